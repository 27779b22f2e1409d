/*
 * Runs a stop-and-wait exchange over one serial port on daemon threads: one reader started by init
 * and a new sender for each sendComm. The threads share only the handshakes queue, the closed flag
 * and tryCount. The reader puts each ACK or NAK byte on the queue, and the sender clears the
 * queue, writes and polls. Set the listener before any frame moves, call init before sendComm, and
 * call resetTryCount before each new request.
 */
package com.bririren.epbqrpay.uobecr;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The serial link to the terminal. A frame is sent and waits up to 2 s for ACK; on NAK or silence
 * it is sent again, three tries in all, after which the listener gets "err=" and a text. A
 * response frame is ACKed (NAKed when its LRC is wrong) and handed on as hex. Both happen on the
 * port's own daemon threads, never inside init or sendComm.
 */
public class SerialTimeoutPortUtils {
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int STX = 0x02;
    private static final int MAX_TRY_COUNT = 3;
    private static final long ACK_TIMEOUT = 2000;
    /**
     * It is static, so every instance shares it and the last listener set gets all callbacks,
     * which arrive on port threads.
     */
    private static UobecrResponseListener responseListener;

    private SerialPort serialPort;
    private String portError;
    private volatile boolean closed = false;
    /**
     * Tries are counted across calls to send, so after three failed tries a further sendComm
     * without resetTryCount reports the error at once.
     */
    private volatile int tryCount = 0;
    private final BlockingQueue<Integer> handshakes = new LinkedBlockingQueue<Integer>();

    public static void setResponseListener(UobecrResponseListener listener) {
        responseListener = listener;
    }

    /**
     * Opens the port and starts reading it. A port that cannot be opened is told to the listener
     * once the tries of the first send are over.
     */
    public void init(COMPortParameters parameters) {
        try {
            SerialPort port = SerialPort.getCommPort(parameters.getPortName());
            port.setComPortParameters(parameters.getBaudRate(), parameters.getDataBits(), parameters.getStopBits(), parameters.getParity());
            // Semi-blocking reads with a 500 ms timeout let readBytes return 0 on a quiet line, so
            // read notices closed within half a second.
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 500, 0);
            if (!port.openPort()) {
                portError = "Cannot open port " + parameters.getPortName();
                return;
            }
            serialPort = port;
        } catch (RuntimeException ex) {
            portError = "Cannot open port " + parameters.getPortName() + ": " + ex.getMessage();
            return;
        }
        // The reader starts only if the port opened. Otherwise serialPort stays null, each try
        // just waits out 2 s, and after about 6 s portError reaches the listener.
        startThread("uobecr-reader", this::readResponses);
    }

    public void resetTryCount() {
        tryCount = 0;
    }

    public void sendComm(String requestData) {
        startThread("uobecr-sender", () -> send(requestData));
    }

    public void doSendLastCommAfterTimeout() {
        sendComm(UobecrUtils.getRequestLastApproveTransaction());
    }

    public void closeSerialPort() {
        closed = true;
        if (serialPort != null) {
            serialPort.closePort();
        }
    }

    private void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Synchronized, so two sendComm calls made close together send one after the other and do not
     * mix their handshakes.
     */
    private synchronized void send(String requestData) {
        byte[] frame = UobecrUtils.HEX.parseHex(requestData);
        try {
            while (tryCount < MAX_TRY_COUNT && !closed) {
                tryCount++;
                // Drops an ACK or NAK left over from an earlier try or request, so it is not taken
                // as the answer to this frame.
                handshakes.clear();
                if (serialPort != null) {
                    serialPort.writeBytes(frame, frame.length);
                    responseListener.appendnoNewLine("send:" + requestData + "\n");
                }
                Integer handshake = handshakes.poll(ACK_TIMEOUT, TimeUnit.MILLISECONDS);
                // A NAK ends the wait at once and moves to the next try; null means 2 s passed
                // with no handshake.
                if (handshake != null && handshake == ACK) {
                    return;
                }
            }
        } catch (InterruptedException ex) {
            return;
        }
        if (!closed) {
            responseListener.responseReceived("err=" + (portError != null ? portError : "No answer from the terminal after " + MAX_TRY_COUNT + " tries"));
        }
    }

    private void readResponses() {
        try {
            while (!closed) {
                int first = read(1)[0];
                if (first == ACK || first == NAK) {
                    handshakes.add(first);
                    continue;
                }
                if (first != STX) {
                    continue;
                }
                byte[] length = read(2);
                // LEN counts only the body, and the extra 2 covers ETX and LRC, so 0x00 0x75 reads
                // 77 more bytes for an 80-byte frame.
                byte[] rest = read(UobecrUtils.getBcd(length, 0) + 2);
                byte[] frame = new byte[3 + rest.length];
                frame[0] = STX;
                System.arraycopy(length, 0, frame, 1, 2);
                System.arraycopy(rest, 0, frame, 3, rest.length);
                String response = UobecrUtils.HEX.formatHex(frame);
                responseListener.appendnoNewLine("receive:" + response + "\n");
                boolean valid = UobecrUtils.getLrc(frame) == frame[frame.length - 1];
                // The handshake byte goes back even after the listener has exited.
                serialPort.writeBytes(new byte[]{(byte) (valid ? ACK : NAK)}, 1);
                if (valid && !responseListener.getExitScheduled()) {
                    responseListener.responseReceived(response);
                }
            }
        } catch (IOException | RuntimeException ex) {
            if (!closed) {
                responseListener.error("Failed to read the port: " + ex.getMessage());
            }
        }
    }

    private byte[] read(int count) throws IOException {
        byte[] data = new byte[count];
        int offset = 0;
        while (offset < count) {
            if (closed) {
                throw new IOException("port closed");
            }
            // Reads into data at offset; a return of 0 after the timeout just loops again.
            int read = serialPort.readBytes(data, count - offset, offset);
            if (read < 0) {
                throw new IOException("read failed on " + serialPort.getSystemPortName());
            }
            offset += read;
        }
        return data;
    }
}
