/*
 * Opens the pay dialog for a NETS payment on document "123", with an empty command and the key
 * from UobecrUtils.getEcrUniquekey.
 */
package com.bririren.epbqrpay.uobecr;

public class UobecrpayMain {

    public static void main(String argv[]) throws Exception {
        String command, ecrUniqueKey;
        command = "";
        ecrUniqueKey = UobecrUtils.getEcrUniquekey();
        UobecrpayView.showDialog(UobecrConstants.TRANS_TYPE_PAY, "123", UobecrConstants.PAY_WITH_NETS, command, ecrUniqueKey);
    }



}
