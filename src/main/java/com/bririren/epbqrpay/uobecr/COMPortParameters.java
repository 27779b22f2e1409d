/*
 * Immutable holder for a serial port name and four line settings;
 * UobecrUtils.parseCOMPortParameters fills it and SerialTimeoutPortUtils.init hands them to
 * jSerialComm.
 */
package com.bririren.epbqrpay.uobecr;

/**
 * The serial port to open and its settings, as UobecrUtils.parseCOMPortParameters reads them.
 */
public class COMPortParameters {
    private final String portName;
    private final int baudRate;
    /**
     * Parity is passed last to setComPortParameters, after data bits and stop bits, even though it
     * comes second here and in the constructor.
     */
    private final int parity;
    private final int dataBits;
    private final int stopBits;

    public COMPortParameters(String portName, int baudRate, int parity, int dataBits, int stopBits) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.parity = parity;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
    }

    public String getPortName() {
        return portName;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getParity() {
        return parity;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }
}
