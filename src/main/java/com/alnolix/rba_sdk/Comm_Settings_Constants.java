package com.alnolix.rba_sdk;

/**
 * The possible values for COMM_SETTINGS type
 */
public class Comm_Settings_Constants {
    /**
     * TCP/IP interface
     */
    static public final int TCPIP_INTERFACE = 0;
    /**
     * RS-232 serial interface
     */
    static public final int SERIAL_INTERFACE = 1;
    /**
     * USB HID interface
     */
    static public final int USB_HID_INTERFACE = 2;
    /**
     * Bluetooth interface
     */
    static public final int BLUETOOTH_INTERFACE = 3;
    /**
     * SSL TCP/IP interface
     */
    static public final int SSL_TCPIP_INTERFACE = 5;
    /**
     * USB CDC-ACM interface
     */
    static public final int USB_CDC_INTERFACE = 6;
    /**
     * Mock interface
     */
    static public final int MOCK_INTERFACE = 7;
    /**
     * USB serial interface (for Android devices)
     */
    static public int USB_INTERFACE = 8;
    /**
     * 1200bps
     */
    static public final int BaudRate_1200 = 1200;
    /**
     * 2400bps
     */
    static public final int BaudRate_2400 = 2400;
    /**
     * 4800bps
     */
    static public final int BaudRate_4800 = 4800;
    /**
     * 9600bps
     */
    static public final int BaudRate_9600 = 9600;
    /**
     * 19200bps
     */
    static public final int BaudRate_19200 = 19200;
    /**
     * 38400bps
     */
    static public final int BaudRate_38400 = 38400;
    /**
     * 57600bps
     */
    static public final int BaudRate_57600 = 57600;
    /**
     * 115200bps
     */
    static public final int BaudRate_115200 = 115200;
    /**
     * 7 Data bits
     */
    static public final int DataBits7 = 7;
    /**
     * 8 Data bits
     */
    static public final int DataBits8 = 8;
    /**
     * Parity None
     */
    static public final int ParityNone = 0;
    /**
     * Parity Odd
     */
    static public final int ParityOdd = 1;
    /**
     * Parity Even
     */
    static public final int ParityEven = 2;
    /**
     * StopBits 1
     */
    static public final int StopBits1 = 1;
    /**
     * StopBits 2
     */
    static public final int StopBits2 = 2;
    /**
     * FlowCtrl_None
     */
    static public final int FlowCtrl_None = 0;
    /**
     * FlowCtrl_Xon_Xoff
     */
    static public final int FlowCtrl_Xon_Xoff = 1;
    /**
     * FlowCtrl_HW
     */
    static public final int FlowCtrl_HW = 2;
    /**
     * Auto detect mode
     */
    public static final int AutoDetect_ON = 1;
    /**
     * Manual mode
     */
    public static final int AutoDetect_OFF = 0;
}
