package com.bririren.epbqrpay.uobecr;

import com.bririren.epbqrpay.utility.CLog;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UobecrpayCall {
    private static final Log LOG = LogFactory.getLog(UobecrpayCall.class);

    /**
     * Runs the pay request on a worker thread so the caller waits at most 2 min 15 s, past the
     * dialog's own stop at 2 min 10 s. It returns null on timeout or any failure, so callers must
     * check for null.
     */
    @SuppressWarnings("ConvertToTryWithResources")
    public static Map<String, Object> callPay(int payWith, String docId, Date docDate, BigDecimal payMoney) {
        // A new single-thread pool per call keeps each request separate; it is shut down before
        // returning.
        ExecutorService exec = Executors.newFixedThreadPool(1);
        Callable<Map<String, Object>> call = new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                System.out.println("start callPay");
                Map<String, Object> mapping = UobecrApi.uobecrPay(payWith, docId, docDate, payMoney);
                for (String key : mapping.keySet()) {
                    System.out.println(key + ":" + mapping.get(key));
                }
                return mapping;
            }
        };
        Map<String, Object> returnP;
        try {
            Future<Map<String, Object>> future = exec.submit(call);
            // 9 * 15 * 1000 = 135000 ms, so the answer to the dialog's last-approved-transaction
            // query at 2 min still reaches the caller.
            returnP = future.get(9 * 15 * 1000, TimeUnit.MILLISECONDS); //timeout 2min 15s
        } catch (java.util.concurrent.TimeoutException toEx) {
            CLog.fLogToFile("uobecr", "Time out");
            LOG.error("Failed to callPay", toEx);
            returnP = null;
        } catch (Exception ex) {
            CLog.fLogToFile("uobecr", "Unhandle exception");
            LOG.error("Failed to callPay", ex);
            returnP = null;
        }
        // shutdown does not interrupt a task that is still running after a timeout, so the request
        // may finish in the background and its result is discarded.
        exec.shutdown();
        return returnP;
    }
    /**
     * Follows the same pattern as callPay for a refund, passing responseData through; returns null
     * on timeout or failure.
     */
    @SuppressWarnings("ConvertToTryWithResources")
    public static Map<String, Object> callRefund(int payWith, String docId, Date docDate, BigDecimal payMoney,String responseData) {
        ExecutorService exec = Executors.newFixedThreadPool(1);
        Callable<Map<String, Object>> call = new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                return UobecrApi.uobecrRefund(payWith, docId, docDate, payMoney,responseData);
            }
        };
        Map<String, Object> returnP;
        try {
            Future<Map<String, Object>> future = exec.submit(call);
            returnP = future.get(9 * 15 * 1000, TimeUnit.MILLISECONDS); //timeout 2min 15s
        } catch (java.util.concurrent.TimeoutException toEx) {
            CLog.fLogToFile("uobecr", "Time out");
            LOG.error("Failed to callPay", toEx);
            returnP = null;
        } catch (Exception ex) {
            CLog.fLogToFile("uobecr", "Unhandle exception");
            LOG.error("Failed to callPay", ex);
            returnP = null;
        }
        exec.shutdown();
        return returnP;
    }

    /**
     * Shows the test dialog under a two-minute limit. Returns an empty map if the dialog
     * closes in time, otherwise null.
     */
    static Map<String, Object> callTestXX() {
        ExecutorService exec = Executors.newFixedThreadPool(1);
        Callable<Map<String, Object>> call = new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                System.out.println("start callPay");
                UobecrpayTestView.showDialog();
                System.out.println("end callPay");
                return new HashMap<>();
            }
        };
        Map<String, Object> returnP;
        try {
            Future<Map<String, Object>> future = exec.submit(call);
            returnP = future.get(8 * 15 * 1000, TimeUnit.MILLISECONDS); //timeout 2min
        } catch (java.util.concurrent.TimeoutException toEx) {
            System.out.println("Time out:" + toEx.getMessage());
            returnP = null;
        } catch (Exception ex) {
            System.out.println("Unhandle exception:" + ex.getMessage());
            returnP = null;
        }
        exec.shutdown();
        return returnP;
    }
}
