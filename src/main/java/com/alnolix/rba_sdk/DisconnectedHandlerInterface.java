package com.alnolix.rba_sdk;

/**
 * Implemented by the application to learn that the link to the terminal is closed
 */
public interface DisconnectedHandlerInterface {
    /**
     * Called when the link to the terminal is closed, by Disconnect or by the terminal
     */
    void DisconnectedHandler();
}
