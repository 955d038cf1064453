package com.alnolix.rba_sdk;

/**
 * Settings of the link to the terminal. The values come from Comm_Settings_Constants.
 */
public class Comm_Settings {
    /**
     * Interface type, one of the *_INTERFACE values
     */
    public int Interface_id = Comm_Settings_Constants.TCPIP_INTERFACE;
    /**
     * IP address of the terminal, for the TCP/IP and SSL TCP/IP interfaces
     */
    public String IP_Address = "";
    /**
     * TCP port of the terminal, for the TCP/IP and SSL TCP/IP interfaces
     */
    public int Port;
    /**
     * Serial port name, or the device path for the USB HID interface
     */
    public String ComPort = "";
    /**
     * Baud rate, one of the BaudRate_* values
     */
    public int BaudRate = Comm_Settings_Constants.BaudRate_115200;
    /**
     * Data bits, DataBits7 or DataBits8
     */
    public int DataBits = Comm_Settings_Constants.DataBits8;
    /**
     * Parity, one of the Parity* values
     */
    public int Parity = Comm_Settings_Constants.ParityNone;
    /**
     * Stop bits, StopBits1 or StopBits2
     */
    public int StopBits = Comm_Settings_Constants.StopBits1;
    /**
     * Flow control, one of the FlowCtrl_* values
     */
    public int FlowControl = Comm_Settings_Constants.FlowCtrl_None;
    /**
     * AutoDetect_ON takes the first serial port of the system when ComPort is empty
     */
    public int AutoDetect = Comm_Settings_Constants.AutoDetect_OFF;
}
