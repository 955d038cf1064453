package com.alnolix.rba_sdk;

import static com.alnolix.rba_sdk.Comm_Settings_Constants.*;

/**
 * Settings of the link to the terminal. The values come from Comm_Settings_Constants.
 */
public class Comm_Settings {
    /**
     * Interface type, one of the *_INTERFACE values
     */
    public int Interface_id = TCPIP_INTERFACE;
    /**
     * IP address of the terminal (TCP/IP, SSL TCP/IP)
     */
    public String IP_Address = "";
    /**
     * TCP port of the terminal (TCP/IP, SSL TCP/IP)
     */
    public int Port;
    /**
     * Serial port name, or the device path for the USB HID interface
     */
    public String ComPort = "";
    /**
     * Baud rate, one of the BaudRate_* values
     */
    public int BaudRate = BaudRate_115200;
    /**
     * Data bits, DataBits7 or DataBits8
     */
    public int DataBits = DataBits8;
    /**
     * Parity, one of the Parity* values
     */
    public int Parity = ParityNone;
    /**
     * Stop bits, StopBits1 or StopBits2
     */
    public int StopBits = StopBits1;
    /**
     * Flow control, one of the FlowCtrl_* values
     */
    public int FlowControl = FlowCtrl_None;
    /**
     * AutoDetect_ON takes the first serial port of the system when ComPort is empty
     */
    public int AutoDetect = AutoDetect_OFF;
}
