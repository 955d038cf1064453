package com.alnolix.rba_sdk;

/**
 * Implemented by the application to learn that the link to the terminal is open
 */
public interface ConnectedHandlerInterface {
    /**
     * Called when the link to the terminal is established
     */
    void ConnectedHandler();
}
