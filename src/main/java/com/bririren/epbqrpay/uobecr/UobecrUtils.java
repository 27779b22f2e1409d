package com.bririren.epbqrpay.uobecr;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * Builds the terminal requests and reads its responses. A frame travels as one string of upper-case
 * hex: STX, LEN (2 bytes BCD), BODY, ETX, LRC (XOR of LEN, BODY and ETX). BODY is the ECR unique
 * key, the function code, the response code and FS, then each field as code, length (2 bytes BCD),
 * data and FS.
 */
public class UobecrUtils {
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int FS = 0x1C;
    static final HexFormat HEX = HexFormat.of().withUpperCase();

    /**
     * 12 digits: the time as yyMMddHHmmss.
     */
    public static String getEcrUniquekey() {
        return new SimpleDateFormat("yyMMddHHmmss").format(new Date());
    }

    /**
     * value is a port name, optionally followed by comma-separated baud rate, parity, data bits and
     * stop bits; each one left out takes the number passed in. A null value gives a null port name.
     */
    public static COMPortParameters parseCOMPortParameters(String value, int baudRate, int parity, int dataBits, int stopBits) {
        String portName = null;
        int[] numbers = {baudRate, parity, dataBits, stopBits};
        if (value != null) {
            String[] parts = value.split(",");
            portName = parts[0].trim();
            for (int i = 1; i < parts.length && i <= numbers.length; i++) {
                if (!parts[i].trim().isEmpty()) {
                    numbers[i - 1] = Integer.parseInt(parts[i].trim());
                }
            }
        }
        return new COMPortParameters(portName, numbers[0], numbers[1], numbers[2], numbers[3]);
    }

    public static String getNetsSaleRequestData(BigDecimal amount, String stan, String ecrRefNo, String ecrUniqueKey) {
        return getRequestData(ecrUniqueKey, UobecrConstants.FUNCTION_CODE_PAY_NETS,
                UobecrConstants.FIELD_CODE_TRANSACTION_AMOUNT, getAmount(amount),
                UobecrConstants.FIELD_CODE_NETS_ECR_REFERENCE_NUMBER, ecrRefNo,
                UobecrConstants.FIELD_CODE_STAN, stan);
    }

    public static String getCreditCardSaleRequestData(BigDecimal amount, String invoiceNo, String ecrRefNo, String ecrUniqueKey) {
        return getRequestData(ecrUniqueKey, UobecrConstants.FUNCTION_CODE_PAY_CREDIT_CARD,
                UobecrConstants.FIELD_CODE_TRANSACTION_AMOUNT, getAmount(amount),
                UobecrConstants.FIELD_CODE_CR_ECR_REFERENCE_NUMBER, ecrRefNo,
                UobecrConstants.FIELD_CODE_INVOICE_NO, invoiceNo);
    }

    public static String getCreditCardSaleWithQrRequestData(BigDecimal amount, String invoiceNo, String ecrRefNo, String ecrUniqueKey, String qrType) {
        return getRequestData(ecrUniqueKey, UobecrConstants.FUNCTION_CODE_PAY_CREDIT_CARD_QR,
                UobecrConstants.FIELD_CODE_TRANSACTION_AMOUNT, getAmount(amount),
                UobecrConstants.FIELD_CODE_CR_ECR_REFERENCE_NUMBER, ecrRefNo,
                UobecrConstants.FIELD_CODE_CR_QR_TYPE, qrType,
                UobecrConstants.FIELD_CODE_INVOICE_NO, invoiceNo);
    }

    public static String getNetsVoidRequestData(BigDecimal amount, String stan, String ecrRefNo, String ecrUniqueKey) {
        return getRequestData(ecrUniqueKey, UobecrConstants.FUNCTION_CODE_VOID_NETS,
                UobecrConstants.FIELD_CODE_TRANSACTION_AMOUNT, getAmount(amount),
                UobecrConstants.FIELD_CODE_STAN, stan,
                UobecrConstants.FIELD_CODE_NETS_ECR_REFERENCE_NUMBER, ecrRefNo);
    }

    public static String getCreditCardVoidRequestData(BigDecimal amount, String invoiceNo, String ecrRefNo, String ecrUniqueKey) {
        return getRequestData(ecrUniqueKey, UobecrConstants.FUNCTION_CODE_VOID_CREDIT_CART,
                UobecrConstants.FIELD_CODE_TRANSACTION_AMOUNT, getAmount(amount),
                UobecrConstants.FIELD_CODE_INVOICE_NO, invoiceNo,
                UobecrConstants.FIELD_CODE_CR_ECR_REFERENCE_NUMBER, ecrRefNo);
    }

    public static String getNetsRequestLogon() {
        return getRequestData(getEcrUniquekey(), UobecrConstants.FUNCTION_CODE_LOGON);
    }

    public static String getRequestTerminalStatus() {
        return getRequestData(getEcrUniquekey(), UobecrConstants.FUNCTION_CODE_REQUEST_TERMINAL_STATUS);
    }

    public static String getRequestLastApproveTransaction() {
        return getRequestData(getEcrUniquekey(), UobecrConstants.FUNCTION_CODE_LAST_APPROVE_TRANSACTION);
    }

    /**
     * Reads a response frame into FUNCTION_CODE, RESPONSE_CODE and each field's data under its code.
     * NETS and credit card responses share one layout. What cannot be read is left out of the map,
     * so a broken frame gives no RESPONSE_CODE.
     */
    public static Map<String, String> getResponse(boolean isNets, String hex) {
        Map<String, String> response = new HashMap<String, String>();
        try {
            byte[] frame = HEX.parseHex(hex);
            int end = 3 + getBcd(frame, 1);
            String header = new String(frame, 15, 4, StandardCharsets.US_ASCII);
            response.put(UobecrConstants.PROPERTIES_FUNCTION_CODE, header.substring(0, 2));
            response.put(UobecrConstants.PROPERTIES_RESPONSE_CODE, header.substring(2));
            for (int i = 20; i + 4 <= end; ) {
                int length = getBcd(frame, i + 2);
                response.put(new String(frame, i, 2, StandardCharsets.US_ASCII), new String(frame, i + 4, length, StandardCharsets.US_ASCII));
                i += 4 + length + 1;
            }
        } catch (RuntimeException ex) {
            // a frame too short or not hex: the map keeps what was read
        }
        return response;
    }

    /**
     * The number in the two BCD bytes at offset: 0x01 0x23 is 123.
     */
    static int getBcd(byte[] data, int offset) {
        return Integer.parseInt(HEX.formatHex(data, offset, offset + 2));
    }

    /**
     * XOR of every byte after STX up to the LRC itself, the last byte.
     */
    static byte getLrc(byte[] frame) {
        byte lrc = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            lrc ^= frame[i];
        }
        return lrc;
    }

    /**
     * The amount in cents, 12 digits, zero padded; a negative amount is written as its absolute value.
     */
    private static String getAmount(BigDecimal amount) {
        return String.format("%012d", amount.abs().movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue());
    }

    /**
     * fields are pairs of code and data; a field whose data is null or empty is left out.
     */
    private static String getRequestData(String ecrUniqueKey, String functionCode, String... fields) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes((ecrUniqueKey + functionCode + "00").getBytes(StandardCharsets.US_ASCII));
        body.write(FS);
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] == null || fields[i + 1].isEmpty()) {
                continue;
            }
            byte[] data = fields[i + 1].getBytes(StandardCharsets.US_ASCII);
            body.writeBytes(fields[i].getBytes(StandardCharsets.US_ASCII));
            body.writeBytes(HEX.parseHex(String.format("%04d", data.length)));
            body.writeBytes(data);
            body.write(FS);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.writeBytes(HEX.parseHex(String.format("%04d", body.size())));
        frame.writeBytes(body.toByteArray());
        frame.write(ETX);
        frame.write(0);
        byte[] bytes = frame.toByteArray();
        bytes[bytes.length - 1] = getLrc(bytes);
        return HEX.formatHex(bytes);
    }
}
