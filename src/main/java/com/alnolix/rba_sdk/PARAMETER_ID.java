package com.alnolix.rba_sdk;

/**
 * Parameters: the fields of the messages sent and received
 */
public enum PARAMETER_ID {
    /**
     * Amount of the transaction (AMOUNT, AUTHORIZATION)
     */
    RESULT_PARAMETER_ID_AMOUNT,
    /**
     * Account number (AUTHORIZATION)
     */
    RESULT_PARAMETER_ID_ACCOUNT,
    /**
     * Variable id (SET_VARIABLE, GET_VARIABLE)
     */
    RESULT_PARAMETER_ID_VARIABLE_ID,
    /**
     * Variable value (SET_VARIABLE, answer of GET_VARIABLE)
     */
    RESULT_PARAMETER_ID_VARIABLE_VALUE,
    /**
     * Status of an answer, "0" when the terminal succeeded (SET_VARIABLE, GET_VARIABLE, RECEIPT)
     */
    RESULT_PARAMETER_ID_STATUS,
    /**
     * Text to print (RECEIPT)
     */
    RESULT_PARAMETER_ID_RECEIPT_TEXT
}
