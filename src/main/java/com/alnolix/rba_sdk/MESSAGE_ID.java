package com.alnolix.rba_sdk;

import static com.alnolix.rba_sdk.PARAMETER_ID.*;

/**
 * Messages exchanged with the terminal. Each carries its two-digit code, the parameters of its request
 * and the parameters of its answer (null when the terminal only ACKs it).
 */
public enum MESSAGE_ID {
    /**
     * Tells the terminal that the application is online; ACK only
     */
    RESULT_MESSAGE_ID_ONLINE("01", new PARAMETER_ID[0], null),
    /**
     * Sends the amount and its tags; ACK only, the terminal later sends AUTHORIZATION
     */
    RESULT_MESSAGE_ID_AMOUNT("02", new PARAMETER_ID[]{RESULT_PARAMETER_ID_AMOUNT}, null),
    /**
     * Sent by the terminal: account, amount and the tags of the AMOUNT message
     */
    RESULT_MESSAGE_ID_AUTHORIZATION("03", new PARAMETER_ID[0], new PARAMETER_ID[]{RESULT_PARAMETER_ID_ACCOUNT, RESULT_PARAMETER_ID_AMOUNT}),
    /**
     * Sets a variable of the terminal; answered with a status
     */
    RESULT_MESSAGE_ID_SET_VARIABLE("04", new PARAMETER_ID[]{RESULT_PARAMETER_ID_VARIABLE_ID, RESULT_PARAMETER_ID_VARIABLE_VALUE}, new PARAMETER_ID[]{RESULT_PARAMETER_ID_STATUS}),
    /**
     * Reads a variable of the terminal; answered with a status and the value
     */
    RESULT_MESSAGE_ID_GET_VARIABLE("05", new PARAMETER_ID[]{RESULT_PARAMETER_ID_VARIABLE_ID}, new PARAMETER_ID[]{RESULT_PARAMETER_ID_STATUS, RESULT_PARAMETER_ID_VARIABLE_VALUE}),
    /**
     * Prints a receipt; answered with a status
     */
    RESULT_MESSAGE_ID_RECEIPT("06", new PARAMETER_ID[]{RESULT_PARAMETER_ID_RECEIPT_TEXT}, new PARAMETER_ID[]{RESULT_PARAMETER_ID_STATUS});

    final String code;
    final PARAMETER_ID[] request;
    final PARAMETER_ID[] answer;

    MESSAGE_ID(String code, PARAMETER_ID[] request, PARAMETER_ID[] answer) {
        this.code = code;
        this.request = request;
        this.answer = answer;
    }
}
