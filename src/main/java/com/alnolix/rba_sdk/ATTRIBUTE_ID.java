package com.alnolix.rba_sdk;

/**
 * SDK attributes set with SetAttribute
 */
public enum ATTRIBUTE_ID {
    /**
     * "1": every successful Connect or Reconnect sends the ONLINE message; "0": it does not
     */
    RESULT_ATTRIBUTE_ID_START_DISPLAY_APP
}
