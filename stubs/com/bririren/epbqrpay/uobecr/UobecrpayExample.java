/*
 * Example doing the POS program's part, which is not here: it starts each job the way the POS
 * does and prints the map that comes back, one key=value a line.
 *   pay <payWith> <amount> | qrpay <ALIPAY|WECHAT> <amount> | refund <payWith> <amount> <responseData> | test
 */
package com.bririren.epbqrpay.uobecr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class UobecrpayExample {

    public static void main(String[] args) {
        String docId = "DOC" + System.currentTimeMillis();
        Map<String, Object> result;
        switch (args[0]) {
            case "pay":
                result = UobecrpayCall.callPay(Integer.parseInt(args[1]), docId, new Date(), new BigDecimal(args[2]));
                break;
            case "qrpay":
                result = UobecrApi.uobecrQrPay(docId, new Date(), new BigDecimal(args[2]), args[1]);
                break;
            case "refund":
                result = UobecrpayCall.callRefund(Integer.parseInt(args[1]), docId, new Date(), new BigDecimal(args[2]), args[3]);
                break;
            default:
                result = UobecrpayCall.callTestXX();
        }
        if (result == null) {
            System.out.println("null");
        } else {
            result.forEach((key, value) -> System.out.println(key + "=" + value));
        }
        System.exit(0);
    }
}
