/*
 * Runs one terminal payment, refund or void over a serial port inside a modal dialog and returns
 * the outcome as a map. showDialog builds the view, and its constructor opens the port, registers
 * the view as the port's response listener, starts a timeout thread and sends the caller's
 * command. Replies reach responseReceived and are parsed and dispatched by execResponse. A
 * dispatched reply either ends the exchange through doExit or, on an "LR" code, sends a logon
 * whose approval re-sends the command. msgId, msg, responseData and the static uobecrMap carry the
 * result that showDialog reads once the dialog is disposed.
 */
package com.bririren.epbqrpay.uobecr;

import com.bririren.epbqrpay.utility.CLog;
import com.bririren.framework.BundleControl;

import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

/**
 * Registered in the constructor as the static response listener of SerialTimeoutPortUtils, so
 * terminal replies and port log text arrive through the overridden listener methods.
 */
public class UobecrpayView extends javax.swing.JPanel  implements UobecrResponseListener{
    /**
     * Synchronized on the view, the same lock the timer thread takes before deciding on a timeout,
     * so handling a reply and forcing a timeout never interleave.
     */
    @Override
    public synchronized void responseReceived(String response) {
        LOG.info("******responseReceived******");
        // Null or short replies are dropped without touching the result; for example "err=" alone
        // is 4 characters and is ignored, while "err=AB" passes.
        if (null==response||response.length()<6) {
            LOG.info("the length of response less than 6:"+response);
            return;
        }
        
        // Every "err=" is stripped, so "err=Port busy" leaves "Port busy" in both msgId and msg
        // before the dialog closes.
        if (response.startsWith("err=")){
            LOG.info("err response:"+response);
            msgId =  response.replaceAll("err=", "");
            msg =  response.replaceAll("err=", ""); 
            doExit();
            return;
        }
        
        execResponse(response);
        // Once the timeout query is out, any response that gets this far counts as its answer.
        // execResponse runs first, so a matching approval still exits as OK before the timer sees
        // this flag.
        if (lastApprovelSend) {
            lastApprovelSendResponse = true;
        }
    }
    /**
     * Reports the flag that doExit and cleanup set once the exchange is over.
     */
    @Override
    public boolean getExitScheduled() {
        return exitScheduled;
    }

    /**
     * Port text goes to the "uobecr" file log, not to the class logger.
     */
    @Override
    public void appendnoNewLine(String msg) {
        CLog.fLogToFile("uobecr", msg);
    }

    @Override
    public void error(String msg) {
        LOG.info( msg);
    }
    /**
     * Closes the port and stops the timer but neither disposes the window nor sets msgId or msg,
     * so any result left by an earlier reply stays as it was.
     */
    public void cleanup() {
        try {
            LOG.info("clean up");
            if (serialPortX != null) {
                LOG.info("*****close serial port******");
                serialPortX.closeSerialPort();
            }
            if (timerThread != null) {
                timerThread.interrupt();
            }
            exitScheduled = true;
        } catch (Throwable throwable) {
            LOG.error("error cleanup", throwable);
            // If closing the port throws, the timer is still interrupted here, but exitScheduled
            // is not set on that path.
            if (timerThread != null) {
                timerThread.interrupt();
            }
        }
    }
    /**
     * Static synchronized, so a second caller waits until the first dialog has closed; this
     * matters because serialPortX and uobecrMap are static and each new view replaces or clears
     * them. setVisible blocks until the dialog is disposed, and only then is the result read.
     */
    public static synchronized Map<String,Object> showDialog(Character transType,String ecrRefNo,int payWith,String command,String ecrUniqueKey) {
        // The constructor opens the port and sends the command before the dialog exists, so a fast
        // reply can end the view before it is shown.
        final UobecrpayView view = new UobecrpayView(transType,ecrRefNo,payWith,command,ecrUniqueKey);
        final JDialog dialog = new JDialog((Frame)null,true);
        // The window's close box does not dispose the dialog directly; it runs the cancel action,
        // which closes the port and stops the timer through doExit.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            
            @Override
            public void windowClosing(final WindowEvent e) {
                // The cancel action ignores its event, so null is passed.
                view.getCancelAction().actionPerformed(null);
            }

            @Override
            public void windowOpened(final WindowEvent e) {
                // A reply that ended the view before the dialog was on screen found no window to close.
                if (view.exitScheduled) {
                    dialog.dispose();
                }
            }
        });
        dialog.getContentPane().add(view);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setTitle(UobecrConstants.TRANS_TYPE_REFUND.equals(transType)? bundle.getString("STRING_REFUND"):bundle.getString("STRING_PAY"));
        dialog.setAlwaysOnTop(true);
        // Modal, so this call returns only after disposeContainer has disposed the dialog.
        dialog.setVisible(true);
        // After a cancel with no reply, msgId and msg are still the empty defaults; an "LR" reply
        // that was waiting on a logon leaves "LR" in msgId.
        Map<String,Object> returnMap = new HashMap();
        returnMap.put("msgId", view.msgId);
        returnMap.put("msg", view.msg);
        returnMap.put("responseData", view.responseData);
        // Parsed terminal fields are added last, so a field key equal to "msgId", "msg" or
        // "responseData" would replace that entry.
        returnMap.putAll(uobecrMap);
        return  returnMap;
    }

 
    private Action getCancelAction() {
        return cancelAction;
    }
    /**
     * Each handled function code follows one pattern: an approval sets msgId to OK, clears msg,
     * keeps the raw reply, copies the parsed fields into uobecrMap and calls doExit. A decline
     * records the response code and text and exits. An "LR" code sends a logon and keeps the
     * dialog open.
     */
    private void execResponse(String responseDataHex){
        CLog.fLogToFile("uobecr", "Response Data:" + responseDataHex);
        // A payWith of 0 selects NETS parsing. The message keys in doSend treat 2 as credit card
        // QR and any other value as credit card.
        Map<String,String> responseMap=UobecrUtils.getResponse(UobecrConstants.PAY_WITH_NETS==payWith, responseDataHex);
        for(String key:responseMap.keySet()){
            System.out.println(key+":"+responseMap.get(key));
        }
        // A reply with no function code, or with a code not listed below, changes nothing and
        // leaves the dialog waiting.
        if(responseMap.containsKey(UobecrConstants.PROPERTIES_FUNCTION_CODE)){
            System.out.println("functionCode:"+responseMap.get(UobecrConstants.PROPERTIES_FUNCTION_CODE));
            // Terminal status replies are only logged; they neither exit nor send.
            if(UobecrConstants.FUNCTION_CODE_REQUEST_TERMINAL_STATUS.equals(responseMap.get(UobecrConstants.PROPERTIES_FUNCTION_CODE))){
                CLog.fLogToFile("uobecr", "Request Terminal Status Response");
                if(UobecrConstants.RESPONSE_APPROVE.equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))){
                    CLog.fLogToFile("uobecr", "Approved");
                }
            }else if(UobecrConstants.FUNCTION_CODE_LOGON.equals(responseMap.get(UobecrConstants.PROPERTIES_FUNCTION_CODE))){
                CLog.fLogToFile("uobecr", "Logon Response");
                if(UobecrConstants.RESPONSE_APPROVE.equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))){
                    CLog.fLogToFile("uobecr", "Approved");
                    doSend();
                }
            }else if(UobecrConstants.FUNCTION_CODE_LAST_APPROVE_TRANSACTION.equals(responseMap.get(UobecrConstants.PROPERTIES_FUNCTION_CODE))){
                CLog.fLogToFile("uobecr", "Last approved transaction Response");
                // Only an approval carrying this view's ecrRefNo counts, and ecrRefNo is
                // dereferenced here, so it must be non-null. An unmatched answer does not exit;
                // responseReceived then marks the query answered and the timer ends with a
                // timeout.
                if(UobecrConstants.RESPONSE_APPROVE.equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))&&ecrRefNo.equals(responseMap.get(UobecrConstants.FIELD_CODE_NETS_ECR_REFERENCE_NUMBER))){
                    CLog.fLogToFile("uobecr", "Approved");
                    msgId =  OK;
                    msg = EMPTY;
                    responseData = responseDataHex;
                    uobecrMap.putAll(responseMap);
                    doExit();
                }
            }else if(UobecrConstants.FUNCTION_CODE_PAY_CREDIT_CARD.equals(responseMap.get(UobecrConstants.PROPERTIES_FUNCTION_CODE))||UobecrConstants.FUNCTION_CODE_PAY_CREDIT_CARD_QR.equals(responseMap.get(UobecrConstants.PROPERTIES_FUNCTION_CODE))){
                if(UobecrConstants.FUNCTION_CODE_PAY_CREDIT_CARD_QR.equals(responseMap.get(UobecrConstants.PROPERTIES_FUNCTION_CODE))){
                    CLog.fLogToFile("uobecr", "Pay With Credit Card(QR)");
                }else{
                    CLog.fLogToFile("uobecr", "Pay With Credit Card");
                }
                // Hides the progress bar before the outcome is decided; an "LR" path shows it
                // again with the logon message.
                adjustProgressBar(false, null);
                if(UobecrConstants.RESPONSE_APPROVE.equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))){
                    CLog.fLogToFile("uobecr", "Approved");
                    msgId =  OK;
                    msg = EMPTY;
                    responseData = responseDataHex;
                    uobecrMap.putAll(responseMap);
                    doExit();
                }else if("LR".equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))){
                    CLog.fLogToFile("uobecr", "responseCode:"+responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE));
                    msgId =  responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE);
                    msg = "NA".equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))?"Transaction not valiable":responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE);
                    String requestDataOfLogon=UobecrUtils.getNetsRequestLogon();
                    adjustProgressBar(true, bundle.getString("MESSAGE_LOGIN"));
                    serialPortX.sendComm(requestDataOfLogon);
                    
                }else{
                    CLog.fLogToFile("uobecr", "responseCode:"+responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE));
                    msgId =  responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE);
                    // For a decline, "NA" gets a fixed message and every other code takes the
                    // terminal's response text field.
                    msg = "NA".equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))?"Transaction not valiable":responseMap.get(UobecrConstants.FIELD_CODE_RESPONSE_TEXT);
                    uobecrMap.putAll(responseMap);
                    doExit();
                }
            }else if(UobecrConstants.FUNCTION_CODE_PAY_NETS.equals(responseMap.get(UobecrConstants.PROPERTIES_FUNCTION_CODE))){
                CLog.fLogToFile("uobecr", "Pay With Nets");
                adjustProgressBar(false, null);
                if(UobecrConstants.RESPONSE_APPROVE.equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))){
                    CLog.fLogToFile("uobecr", "Approved");
                    msgId =  OK;
                    msg = EMPTY;
                    responseData = responseDataHex;
                    uobecrMap.putAll(responseMap);
                    doExit();
                }else{
                    CLog.fLogToFile("uobecr", "responseCode:"+responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE));
                    msgId =  responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE);
                    // "US" is reported as a user cancel, and any other decline takes the
                    // terminal's response text.
                    msg = "US".equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))?"Cancelled by user":responseMap.get(UobecrConstants.FIELD_CODE_RESPONSE_TEXT);
                    if("LR".equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))){
                        String requestDataOfLogon=UobecrUtils.getNetsRequestLogon();
                        adjustProgressBar(true, bundle.getString("MESSAGE_LOGIN"));
                        serialPortX.sendComm(requestDataOfLogon);
                        // Returning here keeps the port open and the dialog up while the logon
                        // reply is awaited.
                        return;
                    }
                    uobecrMap.putAll(responseMap);
                    doExit();
                }
            }else if(UobecrConstants.FUNCTION_CODE_VOID_NETS.equals(responseMap.get(UobecrConstants.PROPERTIES_FUNCTION_CODE))){
                CLog.fLogToFile("uobecr", "NETS void");
                adjustProgressBar(false, null);
                if(UobecrConstants.RESPONSE_APPROVE.equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))){
                    CLog.fLogToFile("uobecr", "Approved");
                    msgId =  OK;
                    msg = EMPTY;
                    responseData = responseDataHex;
                    uobecrMap.putAll(responseMap);
                    doExit();
                }else{
                    CLog.fLogToFile("uobecr", "responseCode:"+responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE));
                    msgId =  responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE);
                    // Void declines always use the terminal's response text, with no special
                    // cases.
                    msg = responseMap.get(UobecrConstants.FIELD_CODE_RESPONSE_TEXT);
                    if("LR".equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))){
                        String requestDataOfLogon=UobecrUtils.getNetsRequestLogon();
                        adjustProgressBar(true, bundle.getString("MESSAGE_LOGIN"));
                        serialPortX.sendComm(requestDataOfLogon);
                        return;
                    }
                    uobecrMap.putAll(responseMap);
                    doExit();
                }
            }else if(UobecrConstants.FUNCTION_CODE_VOID_CREDIT_CART.equals(responseMap.get(UobecrConstants.PROPERTIES_FUNCTION_CODE))){
                CLog.fLogToFile("uobecr", "Credit Card void");
                adjustProgressBar(false, null);
                if(UobecrConstants.RESPONSE_APPROVE.equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))){
                    CLog.fLogToFile("uobecr", "Approved");
                    msgId =  OK;
                    msg = EMPTY;
                    responseData = responseDataHex;
                    uobecrMap.putAll(responseMap);
                    doExit();
                }else{
                    CLog.fLogToFile("uobecr", "responseCode:"+responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE));
                    msgId =  responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE);
                    msg = responseMap.get(UobecrConstants.FIELD_CODE_RESPONSE_TEXT);
                    if("LR".equals(responseMap.get(UobecrConstants.PROPERTIES_RESPONSE_CODE))){
                        String requestDataOfLogon=UobecrUtils.getNetsRequestLogon();
                        adjustProgressBar(true, bundle.getString("MESSAGE_LOGIN"));
                        serialPortX.sendComm(requestDataOfLogon);
                        return;
                    }
                    uobecrMap.putAll(responseMap);
                    doExit();
                }
            }

        }
    }
   /**
    * Sends the caller's command unchanged, both at start-up and after an approved logon. A null or
    * empty command sends nothing, so the dialog then waits for cancel or the timer.
    */
   private void doSend() { 
        final String requestData = command;
        if (requestData == null || requestData.length() == 0) {
            return;
        }
        // Disables the send action so the button cannot queue a second request while one is
        // outstanding.
        sendAction.setEnabled(false);
        CLog.fLogToFile("uobecr", "epb requestData:" + requestData);
        if (UobecrConstants.TRANS_TYPE_REFUND.equals(transType)) {
            // The message depends on transType and payWith; for example, a refund with payWith
            // equal to PAY_WITH_CREDITCARD_QR shows MESSAGE_REFUND_WITH_CREDITCARD_QR, and any
            // payWith other than NETS or QR falls to the credit-card text.
            adjustProgressBar(true,UobecrConstants.PAY_WITH_NETS==payWith?bundle.getString("MESSAGE_REFUND_WITH_NET"):UobecrConstants.PAY_WITH_CREDITCARD_QR==payWith?bundle.getString("MESSAGE_REFUND_WITH_CREDITCARD_QR"):bundle.getString("MESSAGE_REFUND_WITH_CREDITCARD"));
        } else {
            adjustProgressBar(true,UobecrConstants.PAY_WITH_NETS==payWith?bundle.getString("MESSAGE_PAY_WITH_NET"):UobecrConstants.PAY_WITH_CREDITCARD_QR==payWith?bundle.getString("MESSAGE_PAY_WITH_CREDITCARD_QR"):bundle.getString("MESSAGE_PAY_WITH_CREDITCARD"));
        }
        // The port's try count is reset before each send, including the resend after a logon.
        serialPortX.resetTryCount();
        serialPortX.sendComm(requestData);
    }
   /**
    * Shared exit path for replies, cancel and timeout, so it can run on the port's callback
    * thread, the event thread or the timer thread. Callers set msgId and msg before calling it.
    */
   private void doExit(){
        try {
            if (serialPortX != null) {
                LOG.info("*****close serial port******");
                serialPortX.closeSerialPort();
            }
            // Set before the timer is interrupted so the timer loop also stops on its condition.
            // windowOpened reads the flag to close a dialog that appeared after the exit.
            exitScheduled = true;
            if (timerThread != null) {
                timerThread.interrupt();
            }
            LOG.info("exist uobecrpay");
            // If the view is not yet inside a window, nothing is disposed here.
            disposeContainer();
        } catch (Throwable throwable) {
            LOG.error("Failed to doExit", throwable);
            if (timerThread != null) {
                timerThread.interrupt();
            }
        }
   }
    /**
     * Walks up the parent chain to the first Window or JInternalFrame and disposes it. For
     * showDialog that is the JDialog. If no such ancestor exists, the loop runs off the top with a
     * null container and nothing happens.
     */
    protected void disposeContainer() {
        Container container = this;

        while (container != null) {
            container = container.getParent();
            if (container instanceof Window || container instanceof JInternalFrame) {
                break;
            }
        }
        if (container instanceof Window) {
            ((Window) container).dispose();
        } else if (container instanceof JInternalFrame) {
            ((JInternalFrame) container).dispose();
        }
    }
    /**
     * Runs at the end of the constructor, after the port is open and this view is the response
     * listener, so the reply to doSend has somewhere to go. The timer starts before the first
     * send.
     */
    private void postInit(){
        sendButton.setAction(sendAction);
        cancelButton.setAction(cancelAction);
        sendButton.setAction(sendAction);
        connect();
        timerThread.start();
        // Restarts the timer's two-minute window just after the thread starts, before the first
        // send.
        _lastActionPerformedTime = System.currentTimeMillis();
        customizeUI();
        progressBar.setStringPainted(true);
        progressBar.setFont(progressBar.getFont().deriveFont(Font.BOLD));
        // adjustProgressBar queues its updates on the event thread in call order, so this hide
        // runs before the progress text shown by doSend.
        adjustProgressBar(false, null);
        doSend();
    }
    private void customizeUI() {
        
    }
    private void connect() {
        
    }
    /**
     * Callers include the port callback and timer threads, so the Swing update is posted to the
     * event thread instead of run in place. active false hides the bar and stops its animation,
     * and a null description clears its text.
     */
    private void adjustProgressBar(final boolean active, final String description) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                progressBar.setVisible(active);
                progressBar.setIndeterminate(active);
                progressBar.setString(description);
                progressBar.setToolTipText(description);
            }
        });
    }
    private static final org.apache.commons.logging.Log LOG = org.apache.commons.logging.LogFactory.getLog(UobecrpayView.class);
    /**
     * Supplies every label and message key used here, loaded through the library's bundle control.
     */
    private static final java.util.ResourceBundle bundle = ResourceBundle.getBundle("epbqrpay",BundleControl.getLibBundleControl());
    private static final String OK = "OK";
    private static final String EMPTY = "";
    private final javax.swing.Action cancelAction;
    private final javax.swing.Action sendAction;
    private boolean isSecure = false;
    /**
     * Set by doExit and cleanup. It ends the timer loop, is reported through getExitScheduled, and
     * makes windowOpened dispose a dialog whose exchange has already finished.
     */
    private boolean exitScheduled = false;
    private boolean isCancelled = true;
    private final int payWith;
    private final String command;
    private final String ecrRefNo;
    private final String ecrUniqueKey;
    /**
     * Static, cleared by each new view and filled only on a final terminal answer; showDialog
     * copies it into the returned map.
     */
    private static final Map<String,String> uobecrMap = new HashMap();
    /**
     * msgId, msg and responseData start empty and form the result read by showDialog after the
     * dialog closes.
     */
    private String msgId = "";
    private String msg = "";
    private String responseData = "";
    private String stan = "";
    private Character transType;
    Map<String, String> modeToIdMapping = new HashMap();
    /**
     * Static and replaced by each new view, so it always refers to the port of the latest dialog.
     */
    private static SerialTimeoutPortUtils serialPortX;
    private final Thread timerThread;
    /**
     * Start of the timeout window; the timer measures elapsed time from this value.
     */
    private long _lastActionPerformedTime = System.currentTimeMillis();
    /**
     * True once the timer has sent the last-approved-transaction query, which it sends at most
     * once per view.
     */
    private boolean lastApprovelSend = false;
    /**
     * Set by responseReceived once any reply arrives after that query.
     */
    private boolean lastApprovelSendResponse = false;

    /**
     * Creates new form uobecrpayView
     */
    private UobecrpayView(Character transType,String ecrRefNo,int payWith,String command,String ecrUniqueKey) {
        // Components are built first so postInit can attach actions to the buttons and progress
        // bar.
        this.initComponents();
        // Clears fields left by an earlier dialog so they do not reach this caller's result.
        uobecrMap.clear();
        this.payWith=payWith;
        this.command=command;
        this.transType=transType;
        this.ecrRefNo=ecrRefNo;
        this.ecrUniqueKey=ecrUniqueKey;
        cancelAction = new AbstractAction(bundle.getString("ACTION_CANCEL")) { 
            @Override
            public void actionPerformed(ActionEvent e) {
                doExit();
            }
        };
        sendAction = new AbstractAction(bundle.getString("ACTION_SEND")) { 
            @Override
            public void actionPerformed(ActionEvent e) {
                doSend();
            }
        };
        // The port settings come from the UOBPAYCOMPORT system property and are parsed by
        // UobecrUtils together with the numeric values given.
        String uobpayComPort=System.getProperty("UOBPAYCOMPORT");
        LOG.info("uobpayComPort:"+uobpayComPort);
        COMPortParameters comPortParameters = UobecrUtils.parseCOMPortParameters(uobpayComPort, 9600, 0, 8, 1);
        serialPortX = new SerialTimeoutPortUtils();
        serialPortX.init(comPortParameters);
        // The listener is registered before postInit sends, so the first reply has a handler.
        SerialTimeoutPortUtils.setResponseListener(this);
        _lastActionPerformedTime = System.currentTimeMillis();
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Worked timing: ticks come about once a second. The first tick with span at or
                // above 120000 ms sends the query once. A reply that arrives, say, 123 s after the
                // start ends the view on the next tick. With no reply, the first tick past 130000
                // ms exits.
                final long operationTimeLimit = 1000 * 60 * 2;
                final long additionalTimeLimit = 1000 * 10;
                try {
                    // The loop ends once an exit is scheduled. An interrupt during sleep leaves
                    // through the catch below instead.
                    while (_lastActionPerformedTime > 0 && !exitScheduled) {
                        Thread.sleep(1000);
                        final long now = System.currentTimeMillis();
                        final long span = now - _lastActionPerformedTime;
                        if (span < operationTimeLimit) {
                            continue;
                        }
                        // The flag stops the query being re-sent on every later tick.
                        if (!lastApprovelSend) {
                            lastApprovelSend = true;
                            lastApprovelSendResponse = false;
                            serialPortX.resetTryCount();
                            serialPortX.doSendLastCommAfterTimeout();
                        }
                        // Exit with a timeout once the last-approved query has been answered, or
                        // once more than 130000 ms have passed. The terminal may never answer, and
                        // 130000 ms is the hard stop. If the answer was a matching approval,
                        // execResponse has already exited with OK. Responses are handled under the
                        // same lock, so an approval that has exited is never overwritten here.
                        synchronized (UobecrpayView.this) {
                            if (!exitScheduled && ((lastApprovelSend && lastApprovelSendResponse)||span>operationTimeLimit+additionalTimeLimit)) {
                                LOG.info("Time out, exit program.");
                                msgId = "timeout";
                                msg = bundle.getString("STRING_TIMEOUT");
                                doExit();
                                
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // An interrupt from doExit or cleanup is the normal way this thread stops, so
                    // it is logged at debug level only.
                    if (throwable instanceof InterruptedException) {
                        LOG.debug("timer thread interrupted");
                    } else {
                        LOG.error("error in timer thread", throwable);
                    }
                } finally {
                    LOG.debug("timer thread terminated");
                }
            }
        });
        // Runs last so the actions, the port and the timer thread are all assigned before the
        // first send.
        this.postInit();
    }
    

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        buttonGroup = new javax.swing.ButtonGroup();
        mainPanel = new javax.swing.JPanel();
        sendButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        // Both fillers can stretch to 32767 pixels wide, so they take up spare width on either
        // side and keep the two buttons centred.
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        progressBar = new javax.swing.JProgressBar();

        mainPanel.setOpaque(false);

        sendButton.setFont(new java.awt.Font("SansSerif", 1, 12)); // NOI18N
        sendButton.setText("Send");
        sendButton.setMaximumSize(new java.awt.Dimension(80, 23));
        sendButton.setMinimumSize(new java.awt.Dimension(80, 23));
        sendButton.setName("cancelButton"); // NOI18N
        sendButton.setPreferredSize(new java.awt.Dimension(80, 23));

        cancelButton.setFont(new java.awt.Font("SansSerif", 1, 12)); // NOI18N
        cancelButton.setText("Cancel");
        cancelButton.setMaximumSize(new java.awt.Dimension(80, 23));
        cancelButton.setMinimumSize(new java.awt.Dimension(80, 23));
        cancelButton.setName("cancelButton"); // NOI18N
        cancelButton.setPreferredSize(new java.awt.Dimension(80, 23));

        progressBar.setPreferredSize(new java.awt.Dimension(100, 14));

        javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addComponent(filler1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sendButton, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(filler2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 416, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // Vertically, a stretchable 18-pixel gap separates the 36-pixel-high progress bar from the
        // button row.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, Short.MAX_VALUE)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(sendButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(filler1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(filler2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // The outer layout places mainPanel with zero gaps on every side.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
    }

    // Variables declaration
    private javax.swing.ButtonGroup buttonGroup;
    /**
     * Public, so code outside the class can reach the buttons directly, while postInit binds them
     * to the cancel and send actions.
     */
    public javax.swing.JButton cancelButton;
    private javax.swing.Box.Filler filler1;
    private javax.swing.Box.Filler filler2;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JProgressBar progressBar;
    public javax.swing.JButton sendButton;
    // End of variables declaration
}
