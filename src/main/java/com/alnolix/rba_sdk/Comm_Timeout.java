package com.alnolix.rba_sdk;

/**
 * Communication timeouts, in milliseconds
 */
public class Comm_Timeout {
    /**
     * Time allowed to open the link
     */
    public int ConnectTimeout = 5000;
    /**
     * Time allowed for each wait for an ACK or an answer of the terminal
     */
    public int ReceiveTimeout = 5000;
}
