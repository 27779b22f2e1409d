/*
 * Builds a modal dialog with a log area and three buttons; each button resets the try count and
 * sends one request string through the view's own SerialTimeoutPortUtils. Port threads call back
 * through the listener methods: a response is parsed and its fields are printed, and every line
 * goes to the uobecr log and onto the Swing thread. Closing the window sets exitScheduled and
 * closes the port, which stops further output.
 */
package com.bririren.epbqrpay.uobecr;

import com.bririren.epbqrpay.utility.CLog;
import com.bririren.framework.BundleControl;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Terminal test dialog: sends terminal status (55), logon (80) and last approved transaction (56)
 * over the UOBPAYCOMPORT port and shows what is sent and received, with each response's fields.
 */
public class UobecrpayTestView extends JPanel implements UobecrResponseListener {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("epbqrpay", BundleControl.getLibBundleControl());
    private final JTextArea textArea = new JTextArea(20, 70);
    private final SerialTimeoutPortUtils serialPortX = new SerialTimeoutPortUtils();
    private boolean exitScheduled = false;

    private UobecrpayTestView() {
        super(new BorderLayout());
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(new JButton(getSendAction("ACTION_TERMINAL_STATUS", UobecrUtils::getRequestTerminalStatus)));
        buttonPanel.add(new JButton(getSendAction("ACTION_LOGON", UobecrUtils::getNetsRequestLogon)));
        buttonPanel.add(new JButton(getSendAction("ACTION_LAST_APPROVE_TRANSACTION", UobecrUtils::getRequestLastApproveTransaction)));
        textArea.setEditable(false);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        // Defaults are 9600 baud, parity 0, 8 data bits and 1 stop bit; a property of COM3,115200
        // changes only the port and the baud rate.
        serialPortX.init(UobecrUtils.parseCOMPortParameters(System.getProperty("UOBPAYCOMPORT"), 9600, 0, 8, 1));
        // Replaces the static listener, so callbacks from any SerialTimeoutPortUtils now reach
        // this view.
        SerialTimeoutPortUtils.setResponseListener(this);
    }

    /**
     * Returns once the user has closed the dialog; the port is closed then.
     */
    public static void showDialog() {
        final UobecrpayTestView view = new UobecrpayTestView();
        final JDialog dialog = new JDialog((Frame) null, bundle.getString("STRING_TERMINAL_TEST"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {

            @Override
            public void windowClosing(final WindowEvent e) {
                // The flag is set before the port is closed, so a frame the reader finishes in the
                // meantime is not handed on.
                view.exitScheduled = true;
                view.serialPortX.closeSerialPort();
            }
        });
        dialog.getContentPane().add(view);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // The dialog is modal, so this call blocks here until the window closes.
        dialog.setVisible(true);
    }

    private AbstractAction getSendAction(String name, final Supplier<String> request) {
        return new AbstractAction(bundle.getString(name)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Without this reset, a button pressed after three failed tries would report the
                // error without sending anything.
                serialPortX.resetTryCount();
                serialPortX.sendComm(request.get());
            }
        };
    }

    @Override
    public void responseReceived(String response) {
        if (response.startsWith("err=")) {
            appendnoNewLine(response + "\n");
            return;
        }
        // The TreeMap sorts fields by code so they print in the same order each time; an
        // unreadable frame prints only some fields or none.
        for (Map.Entry<String, String> field : new TreeMap<String, String>(UobecrUtils.getResponse(true, response)).entrySet()) {
            appendnoNewLine("  " + field.getKey() + ": " + field.getValue() + "\n");
        }
    }

    @Override
    public boolean getExitScheduled() {
        return exitScheduled;
    }

    @Override
    public void appendnoNewLine(final String msg) {
        CLog.fLogToFile("uobecr", msg);
        // Callers are port threads, so the text area is updated on the Swing thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                textArea.append(msg);
            }
        });
    }

    @Override
    public void error(String msg) {
        appendnoNewLine(msg + "\n");
    }
}
