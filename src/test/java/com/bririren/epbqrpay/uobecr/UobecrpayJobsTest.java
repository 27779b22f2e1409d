/*
 * Runs pay, QR pay and refund jobs end to end against TerminalStandIn over socat pseudo-terminal
 * pairs; the UOBPAYCOMPORT property points the jobs at the POS end. The order annotations matter:
 * the logon check in the first test holds only while that test runs first. Tests that switch to
 * another pair or clear the property restore target/test-pos in finally, so later tests still
 * reach the shared terminal.
 */
package com.bririren.epbqrpay.uobecr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ecrterminal.TerminalStandIn;

import java.awt.Window;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Each job started as the POS starts it, against the terminal stand-in on a socat pair, under a
 * display. The stand-in starts logged off, so the first sale also goes through the logon.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UobecrpayJobsTest {
    /**
     * This is the file CLog.fLogToFile writes for the name uobecr; the test reads it to check what
     * a job logged.
     */
    private static final Path LOG = Paths.get("log", "uobecr.log");
    private static Process terminalPair;

    @BeforeAll
    static void startTerminal() throws Exception {
        // The pair is created first so that the terminal end exists when TerminalStandIn opens it.
        terminalPair = startPair("target/test-pos", "target/test-terminal");
        startTerminal("target/test-terminal");
        System.setProperty("UOBPAYCOMPORT", "target/test-pos");
    }

    @AfterAll
    static void stopTerminal() {
        // Ending socat removes the pair, and the terminal thread then gets an IOException and
        // stops.
        terminalPair.destroy();
    }

    private static void startTerminal(String... args) {
        Thread terminal = new Thread(() -> {
            try {
                TerminalStandIn.main(args);
            } catch (IOException ex) {
                // the pair is gone
            }
        });
        // Daemon, so a terminal still blocked in main does not keep the test JVM running.
        terminal.setDaemon(true);
        terminal.start();
    }

    private static Process startPair(String pos, String terminal) throws Exception {
        // Removing an old link first keeps the loop below from seeing one left by an earlier run.
        Files.deleteIfExists(Paths.get(terminal));
        Process pair = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pos, "pty,raw,echo=0,link=" + terminal).start();
        // Polls every 50 ms until socat has made the terminal link; the POS link is not waited
        // for.
        while (!Files.exists(Paths.get(terminal))) {
            Thread.sleep(50);
        }
        return pair;
    }

    private static Map<String, Object> pay(int payWith, String amount) {
        return UobecrpayCall.callPay(payWith, "DOC1", new Date(), new BigDecimal(amount));
    }

    @Test
    @Order(1)
    void netsPayLogsOnThenIsApprovedAndLogged() throws Exception {
        // Only the part of the log written after this offset is checked; the size in bytes works
        // as a character index while the log is ASCII.
        long logStart = Files.exists(LOG) ? Files.size(LOG) : 0;
        Map<String, Object> result = pay(0, "10.50");
        assertEquals("OK", result.get("msgId"));
        assertEquals("30", result.get("FUNCTION_CODE"));
        assertEquals("000000001050", result.get("40"));
        // Only the form of field 65 is checked, not its value.
        assertTrue(((String) result.get("65")).matches("\\d{6}"));
        String log = Files.readString(LOG).substring((int) logStart);
        assertTrue(log.contains("ecrRefNo:" + result.get("HD") + ",payMoney:10.50"));
        assertTrue(log.contains("Logon Response"));
        assertTrue(log.contains("Response Data:" + result.get("responseData")));
    }

    @Test
    @Order(2)
    void creditCardPayIsApprovedWithAnInvoiceNumber() {
        Map<String, Object> result = pay(1, "25");
        assertEquals("OK", result.get("msgId"));
        assertEquals("20", result.get("FUNCTION_CODE"));
        assertTrue(((String) result.get("D8")).matches("\\d{12}"));
        assertTrue(((String) result.get("65")).matches("\\d{6}"));
    }

    @Test
    @Order(3)
    void qrPayIsApproved() {
        Map<String, Object> result = UobecrApi.uobecrQrPay("DOC1", new Date(), new BigDecimal("5"), UobecrConstants.QR_ALIPAY);
        assertEquals("OK", result.get("msgId"));
        assertEquals("UE", result.get("FUNCTION_CODE"));
        assertEquals("ALIPAY", result.get("35"));
    }

    @Test
    @Order(4)
    void netsRefundVoidsTheSale() {
        Map<String, Object> sale = pay(0, "7.20");
        // The NETS refund passes a negative amount and the credit card refund below passes a
        // positive one, and both are expected to succeed.
        Map<String, Object> refund = UobecrpayCall.callRefund(0, "DOC1", new Date(), new BigDecimal("-7.20"), (String) sale.get("responseData"));
        assertEquals("OK", refund.get("msgId"));
        assertEquals("13", refund.get("FUNCTION_CODE"));
        // The void must carry the same field 65 and HD as the sale it cancels.
        assertEquals(sale.get("65"), refund.get("65"));
        assertEquals(sale.get("HD"), refund.get("HD"));
    }

    @Test
    @Order(5)
    void creditCardRefundVoidsTheSale() {
        Map<String, Object> sale = pay(1, "8");
        Map<String, Object> refund = UobecrpayCall.callRefund(1, "DOC1", new Date(), new BigDecimal("8"), (String) sale.get("responseData"));
        assertEquals("OK", refund.get("msgId"));
        assertEquals("26", refund.get("FUNCTION_CODE"));
        assertEquals(sale.get("65"), refund.get("65"));
        assertEquals(sale.get("D8"), refund.get("D8"));
    }

    @Test
    @Order(6)
    void declineEndsWithTheResponseCodeAndText() {
        // An amount of 0 is expected to be declined, with the response code as msgId and the
        // response text as msg.
        Map<String, Object> nets = pay(0, "0");
        assertEquals("13", nets.get("msgId"));
        assertEquals("INVALID AMOUNT", nets.get("msg"));
        Map<String, Object> creditCard = pay(1, "0");
        assertEquals("13", creditCard.get("msgId"));
        assertEquals("INVALID AMOUNT", creditCard.get("msg"));
    }

    @Test
    @Order(7)
    void cancelClosesTheDialogWithAnEmptyMsgId() throws Exception {
        // a pair with no terminal on it: the request is never answered
        Process silentPair = startPair("target/test-silent-pos", "target/test-silent-terminal");
        System.setProperty("UOBPAYCOMPORT", "target/test-silent-pos");
        try {
            // pay blocks until its dialog closes, so it runs on another thread while this one
            // looks for the dialog.
            CompletableFuture<Map<String, Object>> result = CompletableFuture.supplyAsync(() -> pay(0, "3"));
            UobecrpayView view = null;
            while (view == null) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    if (window.isShowing()) {
                        // Any showing window is taken to be the payment dialog, with the view as
                        // its first content component.
                        view = (UobecrpayView) ((JDialog) window).getContentPane().getComponent(0);
                    }
                }
            }
            // The click runs on the Swing thread, as Swing requires.
            SwingUtilities.invokeAndWait(view.cancelButton::doClick);
            assertEquals("", result.get().get("msgId"));
        } finally {
            System.setProperty("UOBPAYCOMPORT", "target/test-pos");
            silentPair.destroy();
        }
    }

    @Test
    @Order(8)
    void noTerminalEndsWithTheErrorAfterTheTries() {
        // With the property cleared, the job is expected to end with the same non-empty text as
        // both msgId and msg once its tries fail.
        System.clearProperty("UOBPAYCOMPORT");
        try {
            Map<String, Object> result = pay(0, "3");
            assertFalse(((String) result.get("msgId")).isEmpty());
            assertEquals(result.get("msgId"), result.get("msg"));
        } finally {
            System.setProperty("UOBPAYCOMPORT", "target/test-pos");
        }
    }

    @Test
    @Order(9)
    void lostReplyIsFoundByTheLastApprovedTransactionAfterTwoMinutes() throws Exception {
        // the terminal approves the sale but sends no reply, so only the 56 query finds it
        Process lostPair = startPair("target/test-lost-pos", "target/test-lost-terminal");
        startTerminal("target/test-lost-terminal", "--silent");
        System.setProperty("UOBPAYCOMPORT", "target/test-lost-pos");
        try {
            assertEquals("OK", pay(0, "4").get("msgId"));
        } finally {
            System.setProperty("UOBPAYCOMPORT", "target/test-pos");
            lostPair.destroy();
        }
    }
}
