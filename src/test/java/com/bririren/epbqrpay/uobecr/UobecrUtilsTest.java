/*
 * Checks UobecrUtils with fixed frames: building requests against expected hex, parsing a sale
 * frame and an empty string, and reading port settings that have a gap in the list.
 */
package com.bririren.epbqrpay.uobecr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The expected frames were worked out by hand from the protocol note (../shared/ecr-protocol.md).
 */
class UobecrUtilsTest {
    /**
     * UobecrApiTest also uses this as an approved 10.50 sale; the parse test reads function code
     * 30, response code 00 and four fields from it.
     */
    static final String NETS_SALE_RESPONSE = "020075323631323137313630383231333030301C343000123030303030303030313035301C484400123236313231373136303832311C363500063030303030311C30320008415050524F5645441C0360";
    /**
     * UobecrApiTest uses this as the declined sale.
     */
    static final String NETS_DECLINE_RESPONSE = "020070323631323137313630383231333031331C343000123030303030303030303030301C484400123236313231373136303832311C30320014494E56414C494420414D4F554E541C0311";

    @Test
    void requestsAreFramedWithAmountInCentsAndNoEmptyFields() {
        // The null STAN is left out, and 10.50 becomes 000000001050 cents.
        assertEquals("020051323631323137313630383231333030301C343000123030303030303030313035301C484400123236313231373136303832311C0341",
                UobecrUtils.getNetsSaleRequestData(new BigDecimal("10.50"), null, "261217160821", "261217160821"));
        // The empty invoice number is left out, and 5 becomes 000000000500.
        assertEquals("020062323631323137313730303030554530301C343000123030303030303030303530301C443800123236313231373136303835391C33350006414C495041591C0305",
                UobecrUtils.getCreditCardSaleWithQrRequestData(new BigDecimal("5"), "", "261217160859", "261217170000", "ALIPAY"));
        // The -20.00 amount is framed as its absolute value, 000000002000.
        assertEquals("020062323631323137313730303030323630301C343000123030303030303030323030301C363500063030303030341C443800123236313231373136303835381C031A",
                UobecrUtils.getCreditCardVoidRequestData(new BigDecimal("-20.00"), "000004", "261217160858", "261217170000"));
    }

    @Test
    void responseGivesCodesAndFieldsAndNothingForABrokenFrame() {
        Map<String, String> response = UobecrUtils.getResponse(true, NETS_SALE_RESPONSE);
        assertEquals("30", response.get(UobecrConstants.PROPERTIES_FUNCTION_CODE));
        assertEquals("00", response.get(UobecrConstants.PROPERTIES_RESPONSE_CODE));
        assertEquals("000000001050", response.get("40"));
        assertEquals("261217160821", response.get("HD"));
        assertEquals("000001", response.get("65"));
        assertEquals("APPROVED", response.get("02"));
        // An empty string fails inside getBcd, and getResponse catches it, so the map has no
        // response code.
        assertFalse(UobecrUtils.getResponse(true, "").containsKey(UobecrConstants.PROPERTIES_RESPONSE_CODE));
    }

    @Test
    void portParametersTakeThePassedNumbersForThoseLeftOut() {
        // The empty third entry keeps parity 0, the fourth sets 7 data bits, and the missing fifth
        // keeps 1 stop bit.
        COMPortParameters parameters = UobecrUtils.parseCOMPortParameters("COM3,115200,,7", 9600, 0, 8, 1);
        assertEquals("COM3", parameters.getPortName());
        assertEquals(115200, parameters.getBaudRate());
        assertEquals(0, parameters.getParity());
        assertEquals(7, parameters.getDataBits());
        assertEquals(1, parameters.getStopBits());
        assertNull(UobecrUtils.parseCOMPortParameters(null, 9600, 0, 8, 1).getPortName());
    }
}
