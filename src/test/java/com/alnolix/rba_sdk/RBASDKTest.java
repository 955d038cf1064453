/*
 * Checks RBASDK behaviour that needs no terminal: ids and names, what a disposed instance returns,
 * the version format, timeout copying, and parameter editing and locking over the mock interface.
 */
package com.alnolix.rba_sdk;

import static com.alnolix.rba_sdk.ERROR_ID.*;
import static com.alnolix.rba_sdk.PARAMETER_ID.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class RBASDKTest {

    @Test
    public void instancesAreDistinctAndDisposeReleasesThem() {
        RBASDK first = new RBASDK("first"), second = new RBASDK("second");
        assertTrue(first.GetInstanceId() > 0);
        assertNotEquals(first.GetInstanceId(), second.GetInstanceId());
        second.SetInstanceName("till 2");
        assertEquals("till 2", second.GetInstanceName());
        // Dispose is called twice to show a repeated call is accepted; afterwards each call below
        // gets its not-initialized answer: an error id, an empty string, null, -50 or
        // DISCONNECTED.
        first.Dispose();
        first.Dispose();
        assertEquals(RESULT_ERROR_NOT_INITIALIZED, first.SetParam(RESULT_PARAMETER_ID_AMOUNT, "1"));
        assertEquals("", first.GetParam(RESULT_PARAMETER_ID_AMOUNT));
        assertNull(first.GetCommTimeouts());
        assertEquals(-50, first.GetTagParam(MESSAGE_ID.RESULT_MESSAGE_ID_AUTHORIZATION, null));
        assertEquals(RBA_API.ConnectionStatus.DISCONNECTED, first.GetConnectionStatus());
        second.Dispose();
    }

    @Test
    public void versionIsMajorMinorPatch() {
        // Two digits per part, so 01.02.03 matches but 1.2.3 does not.
        assertTrue(new RBASDK("version").GetVersion().matches("\\d\\d\\.\\d\\d\\.\\d\\d"));
    }

    @Test
    public void timeoutsAreCopiedAndNullIsRefused() {
        RBASDK sdk = new RBASDK("timeouts");
        assertEquals(5000, sdk.GetCommTimeouts().ReceiveTimeout);
        Comm_Timeout timeouts = new Comm_Timeout();
        timeouts.ConnectTimeout = 700;
        assertEquals(RESULT_SUCCESS, sdk.SetCommTimeouts(timeouts));
        // Changing the object after SetCommTimeouts must not reach the stored value, which stays
        // 700.
        timeouts.ConnectTimeout = 1;
        assertEquals(700, sdk.GetCommTimeouts().ConnectTimeout);
        assertEquals(RESULT_ERROR_PARAMETER, sdk.SetCommTimeouts(null));
        sdk.Dispose();
    }

    @Test
    public void parametersAreSetEditedAndHeldBackWhileLocked() {
        RBASDK sdk = new RBASDK("mock");
        // Unlocking with no lock held is an error.
        assertEquals(RESULT_ERROR, sdk.UnlockParam());
        sdk.SetParam(RESULT_PARAMETER_ID_RECEIPT_TEXT, "a");
        sdk.AddParam(RESULT_PARAMETER_ID_RECEIPT_TEXT, "b");
        assertEquals("ab", sdk.GetParam(RESULT_PARAMETER_ID_RECEIPT_TEXT));
        sdk.ResetParam(RESULT_PARAMETER_ID_RECEIPT_TEXT);
        assertEquals("", sdk.GetParam(RESULT_PARAMETER_ID_RECEIPT_TEXT));
        Comm_Settings settings = new Comm_Settings();
        settings.Interface_id = Comm_Settings_Constants.MOCK_INTERFACE;
        assertEquals(RESULT_SUCCESS, sdk.Connect(settings));
        sdk.SetProcessMessageSyncMode();
        sdk.SetParam(RESULT_PARAMETER_ID_VARIABLE_ID, "clerk");
        // GetMutableParam returns a live builder: the append turns the stored value into clerk_id.
        sdk.GetMutableParam(RESULT_PARAMETER_ID_VARIABLE_ID).append("_id");
        // While locked, the mock's answer to GET_VARIABLE is held back, so STATUS stays empty
        // until UnlockParam releases it and shows clerk_id.
        sdk.LockParam();
        assertEquals(RESULT_SUCCESS, sdk.ProcessMessage(MESSAGE_ID.RESULT_MESSAGE_ID_GET_VARIABLE));
        assertEquals("", sdk.GetParam(RESULT_PARAMETER_ID_STATUS));
        assertEquals(RESULT_SUCCESS, sdk.UnlockParam());
        assertEquals("clerk_id", sdk.GetParam(RESULT_PARAMETER_ID_STATUS));
        sdk.Dispose();
    }
}
