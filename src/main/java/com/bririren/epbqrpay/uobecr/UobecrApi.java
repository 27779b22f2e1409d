/*
 * Starts sale, QR sale and refund transactions on an ECR terminal. Each public method builds a
 * request command string through UobecrUtils. It then passes that command, with a transaction
 * type, reference number and unique key, to UobecrpayView.showDialog and returns the dialog's map
 * to the caller. Refunds first parse the stored response of the earlier sale to recover the
 * references the void command needs. Any Throwable is logged and yields an empty map.
 */
package com.bririren.epbqrpay.uobecr;

import com.bririren.epbqrpay.utility.CLog;
import com.bririren.framework.BundleControl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UobecrApi {
	
	/**
	 * Supplies the user-facing failure messages for refunds and is loaded once with the library's
	 * bundle control.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("epbqrpay", BundleControl.getLibBundleControl());
	private static final SimpleDateFormat YYMMDDDATETIMEFORMAT=new SimpleDateFormat("yyMMddHHmmss");
	private static final SimpleDateFormat HHMMSSDATETIMEFORMAT=new SimpleDateFormat("HHmmss");
    private final static Log LOG = LogFactory.getLog(UobecrApi.class);
	
	public static void main(String[] args){
	}

	/**
	 * A payWith equal to PAY_WITH_NETS builds a NETS sale, and every other value, including
	 * PAY_WITH_CREDITCARD_QR, builds a plain credit card sale.
	 */
	public static Map<String, Object> uobecrPay(int payWith, String docId, Date docDate, BigDecimal payMoney) {
		Map<String, Object> mapping = new HashMap<String, Object>();
		try {
			// The reference number and the unique key come from two separate calls, and both are
			// passed on to the dialog.
			String ecrRefNo=UobecrUtils.getEcrUniquekey();
			String ecrUniqueKey=UobecrUtils.getEcrUniquekey();
			String invNo = "";
			CLog.fLogToFile("uobecr", "docId:"+docId+",ecrRefNo:"+ecrRefNo+",payMoney:"+payMoney);
			String command;
			if(UobecrConstants.PAY_WITH_NETS==payWith){//nets
				// The NETS request gets null where the credit card request gets the empty invoice
				// number.
				command = UobecrUtils.getNetsSaleRequestData(payMoney, null, ecrRefNo, ecrUniqueKey);
			}
			else {//credit card
				command = UobecrUtils.getCreditCardSaleRequestData(payMoney, invNo, ecrRefNo, ecrUniqueKey);
			}
			return callUobecrUI(UobecrConstants.TRANS_TYPE_PAY, ecrRefNo, payWith, command, ecrUniqueKey);
			
		} catch (Throwable throwable) {
			LOG.error("Failed to uobecrPay", throwable);
		}
		return mapping;
	}
    
	/**
	 * Always reports PAY_WITH_CREDITCARD_QR to the dialog, whatever qrType is, and passes qrType
	 * through to the request builder.
	 */
	public static Map<String, Object> uobecrQrPay(String docId, Date docDate, BigDecimal payMoney, String qrType) {
		Map<String, Object> mapping = new HashMap<String, Object>();
		try {
			String ecrRefNo=UobecrUtils.getEcrUniquekey();
			String ecrUniqueKey=UobecrUtils.getEcrUniquekey();
			String invNo = "";
			CLog.fLogToFile("uobecr", "docId:"+docId+",ecrRefNo:"+ecrRefNo+",payMoney:"+payMoney);
			String command = UobecrUtils.getCreditCardSaleWithQrRequestData(payMoney, invNo, ecrRefNo, ecrUniqueKey, qrType);
			return callUobecrUI(UobecrConstants.TRANS_TYPE_PAY, ecrRefNo, UobecrConstants.PAY_WITH_CREDITCARD_QR, command, ecrUniqueKey);
		
		} catch (Throwable throwable) {
			LOG.error("Failed to uobecrPay", throwable);
		}
		return mapping;
	}
    
	public static Map<String, Object> uobecrRefund(int payWith, String docId, Date docDate, BigDecimal payMoney, String responseData) {
		Map<String, Object> mapping = new HashMap<String, Object>();
		try {
			String ecrUniqueKey=UobecrUtils.getEcrUniquekey();
			String ecrRefNo;String invoiceNo;String stan;
			// The boolean tells the parser which response layout to expect, so payWith must match
			// the method used for the original sale.
			Map<String, String> responseMap = UobecrUtils.getResponse(UobecrConstants.PAY_WITH_NETS==payWith, responseData);
			// Only an original whose code is "00" can be voided. Otherwise a Fail map with msgId
			// and msg is returned and no dialog opens.
			if (!UobecrConstants.RESPONSE_APPROVE.equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))) {
				mapping.put("msgId", "Fail");
				mapping.put("msg", bundle.getString("MESSAGE_INVALID_TRANSACTION"));
				return mapping;
			}
			String command;
			if(UobecrConstants.PAY_WITH_NETS==payWith){//nets
				ecrRefNo = responseMap.get(UobecrConstants.FIELD_CODE_NETS_ECR_REFERENCE_NUMBER);
				stan = responseMap.get(UobecrConstants.FIELD_CODE_STAN);
				String responseTransAmount = responseMap.get(UobecrConstants.FIELD_CODE_TRANSACTION_AMOUNT);
				// Terminal amounts are in cents, so "1250" gives 12.5. Because compareTo ignores
				// scale, a payMoney of -12.50 matches through abs(). Credit card refunds get no
				// such check.
				BigDecimal transAmount=new BigDecimal(responseTransAmount).divide(new BigDecimal(100));
				if(transAmount.compareTo(payMoney.abs())!=0){
					mapping.put("msgId", "Fail");
					mapping.put("msg", bundle.getString("MESSAGE_INVALID_REFUND_MONEY")+"->"+payMoney.abs()+","+transAmount);
					return mapping;
				}
				CLog.fLogToFile("uobecr", "docId:"+docId+",ecrRefNo:"+ecrRefNo+",stan:"+stan+",payMoney:"+payMoney);

				command = UobecrUtils.getNetsVoidRequestData(payMoney, stan, ecrRefNo, ecrUniqueKey);
			}
			else {//credit card
				ecrRefNo = responseMap.get(UobecrConstants.FIELD_CODE_CR_ECR_REFERENCE_NUMBER);
				invoiceNo = responseMap.get(UobecrConstants.FIELD_CODE_INVOICE_NO);
				// The invoice number is read from the same key "65" as the NETS STAN.
				command = UobecrUtils.getCreditCardVoidRequestData(payMoney, invoiceNo, ecrRefNo, ecrUniqueKey);
			}
			return callUobecrUI(UobecrConstants.TRANS_TYPE_REFUND, ecrRefNo, payWith, command, ecrUniqueKey);

		} catch (Throwable throwable) {
			LOG.error("Failed to uobecrPay", throwable);
		}
		return mapping;
	}

	/**
	 * This is the only route to the terminal UI, and all three public methods return its map
	 * directly.
	 */
	private static Map<String, Object> callUobecrUI(Character transType, String ecrRefNo, int payWith, String command, String ecrUniqueKey){
		return UobecrpayView.showDialog(transType, ecrRefNo, payWith, command, ecrUniqueKey);
	}

}
