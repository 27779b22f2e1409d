/*
 * Checks that uobecrRefund answers with a Fail map and a bundle message in two cases: a declined
 * sale response, and an amount other than the sale's. It uses the frames from UobecrUtilsTest.
 */
package com.bririren.epbqrpay.uobecr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class UobecrApiTest {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("epbqrpay");

    @Test
    void refundFailsBeforeAnyDialogForADeclinedSaleOrAnotherAmount() {
        Map<String, Object> declined = UobecrApi.uobecrRefund(0, "DOC1", new Date(), new BigDecimal("10.50"), UobecrUtilsTest.NETS_DECLINE_RESPONSE);
        assertEquals("Fail", declined.get("msgId"));
        assertEquals(bundle.getString("MESSAGE_INVALID_TRANSACTION"), declined.get("msg"));

        Map<String, Object> otherAmount = UobecrApi.uobecrRefund(0, "DOC1", new Date(), new BigDecimal("-20"), UobecrUtilsTest.NETS_SALE_RESPONSE);
        assertEquals("Fail", otherAmount.get("msgId"));
        // The message ends with the refund amount without its sign and then the sale's amount, 20
        // and 10.5.
        assertEquals(bundle.getString("MESSAGE_INVALID_REFUND_MONEY") + "->20,10.5", otherAmount.get("msg"));
    }
}
