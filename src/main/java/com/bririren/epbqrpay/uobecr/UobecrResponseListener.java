package com.bririren.epbqrpay.uobecr;

/**
 * What SerialTimeoutPortUtils tells the view: each response frame as hex, or "err=" and a text.
 */
public interface UobecrResponseListener {

    void responseReceived(String response);

    /**
     * True once the listener has ended; responses are then no longer handed on.
     */
    boolean getExitScheduled();

    void appendnoNewLine(String msg);

    void error(String msg);
}
