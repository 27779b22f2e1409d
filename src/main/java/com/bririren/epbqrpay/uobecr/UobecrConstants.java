/*
 * Holds the codes shared by the request builders, the response parser and UobecrApi. These are the
 * transaction types for the dialog, the function codes naming terminal operations, the field codes
 * used as keys into the parsed response map, and the payWith selectors.
 */
package com.bririren.epbqrpay.uobecr;

public class UobecrConstants {
    /**
     * Passed as transType to UobecrpayView.showDialog: 'A' for sales and 'E' for refunds.
     */
    public static final Character TRANS_TYPE_PAY = 'A';
    public static final Character TRANS_TYPE_REFUND = 'E';
    public static final String PROPERTIES_FUNCTION_CODE = "FUNCTION_CODE";
    public static final String PROPERTIES_RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * UobecrApi treats a RESPONSE_CODE equal to this as the only approval.
     */
    public static final String RESPONSE_APPROVE = "00";
    public static final String FUNCTION_CODE_REQUEST_TERMINAL_STATUS = "55";
    public static final String FUNCTION_CODE_LOGON = "80";
    public static final String FUNCTION_CODE_PAY_CREDIT_CARD = "20";
    public static final String FUNCTION_CODE_PAY_CREDIT_CARD_QR = "UE";
    public static final String FUNCTION_CODE_VOID_CREDIT_CART = "26";
    public static final String FUNCTION_CODE_REFUND_CREDIT_CART = "27";
    public static final String FUNCTION_CODE_PAY_NETS = "30";
    public static final String FUNCTION_CODE_VOID_NETS = "13";
    public static final String FUNCTION_CODE_LAST_APPROVE_TRANSACTION = "56";
    public static final String FIELD_CODE_TRANSACTION_AMOUNT = "40";
    /**
     * STAN and invoice number share key "65", and UobecrApi reads it as one or the other depending
     * on payWith.
     */
    public static final String FIELD_CODE_STAN = "65";
    public static final String FIELD_CODE_INVOICE_NO = "65";
    public static final String FIELD_CODE_NETS_ECR_REFERENCE_NUMBER = "HD";
    public static final String FIELD_CODE_CR_ECR_REFERENCE_NUMBER = "D8";
    public static final String FIELD_CODE_RESPONSE_TEXT = "02";
    public static final String FIELD_CODE_CARD_NAME = "L7";
    public static final String FIELD_CODE_CARD_ISSUER_ID = "D4";
    public static final String FIELD_CODE_CR_QR_TYPE = "35";
    /**
     * UobecrApi tests payWith only against PAY_WITH_NETS, so 1 and 2 both take the credit card
     * paths in uobecrPay and uobecrRefund.
     */
    public static final int PAY_WITH_NETS = 0;
    public static final int PAY_WITH_CREDITCARD = 1;
    public static final int PAY_WITH_CREDITCARD_QR = 2;

	public static final String QR_ALIPAY = "ALIPAY";
    public static final String QR_WECHAT = "WECHAT";
 }
