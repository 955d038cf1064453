package com.alnolix.rba_sdk;

/**
 * Implemented by the application to receive the messages of the terminal
 */
public interface EventHandlerInterface {
    /**
     * Called when a message is received and stored: an answer in asynchronous mode, or an unsolicited message
     *
     * @param messageId MESSAGE_ID of the received message; its fields are read with GetParam and its tags with GetTagParam
     */
    void EventHandler(MESSAGE_ID messageId);
}
