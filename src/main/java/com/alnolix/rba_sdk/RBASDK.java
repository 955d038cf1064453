package com.alnolix.rba_sdk;

import java.io.ByteArrayOutputStream;

/**
 * RBASDK class for Android of Ingenico Retail Business Application SDK (RBA-SDK).<BR/>
 * This class contains all the methods required to access all the
 * RBA-SDK services on Android platform.<BR/>
 */
public class RBASDK {

    /**
     * Constructor
     *
     * @param name Name of the instance
     */
    public RBASDK(String name) {
        m_name = name;
        // The id returned here keys every later RBA_API call made by this object. Shutdown treats
        // only a positive id as a live native instance.
        m_instId = RBA_API.Initialize(m_name);
    }

    /**
     * Remove all dynamic allocations
     */
    public void Dispose() {
        // May be called more than once. Shutdown releases the native instance only while the id is
        // positive and then sets it to -1, so a second call, or the later finalize, does not reach
        // RBA_API.Shutdown again.
        Shutdown();
    }

    /**
     * Releases the native instance when the caller never called Dispose. The JVM runs finalizers
     * on its own thread at an unspecified time, or not at all, so an explicit Dispose is the
     * dependable path.
     */
    @Override
    protected void finalize() throws Throwable {
        Dispose();
        super.finalize();
    }

    /**
     * Only a positive id is handed to RBA_API.Shutdown, so an id of 0 or below from Initialize is
     * never shut down. Afterwards the id is -1 and the name is empty, whatever the id was before.
     */
    private void Shutdown() {
        if (m_instId > 0)
            RBA_API.Shutdown(m_instId);
        // Marks the object as disposed. No public method checks the id, so calls made after this
        // still pass -1 to RBA_API.
        m_instId = -1;
        m_name = "";
    }

    /**
     * @return the version of RBA. The version should be indicated as XX.YY.ZZ, where XX uses the major version, YY uses the minor version, ZZ uses the patch level.
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public String GetVersion() throws UnsatisfiedLinkError {
        return RBA_API.GetVersion();
    }

    /**
     * @return name of the instance
     */
    public String GetInstanceName() {
        return m_name;
    }

    /**
     * Sets or modifies name of the instance
     *
     * @param name The name
     */
    public void SetInstanceName(String name) {
        // Stored locally first, so GetInstanceName returns the new name whatever RBA_API does with
        // it, including after Dispose.
        m_name = name;
        RBA_API.SetInstanceName(m_instId, m_name);
    }


    /**
     * @return the instance ID. This is a technical identifier for the instance between the Java layer and the native code
     */
    public int GetInstanceId() {
        // -1 after Dispose or Shutdown.
        return m_instId;
    }


    /**
     * Sets event handler, method is called in response event from the RBASDK
     *
     * @param eventHandler This is optional method, method is called in response to an event from the RBASDK
     */
    public void SetEventHandler(EventHandlerInterface eventHandler) {
        // Handlers are passed with the current instance id. Setting one after Dispose passes -1,
        // not the id of the released instance.
        RBA_API.SetMessageCallBack(m_instId, eventHandler);

    }

    /**
     * Sets Connection handler, method is called when a physical connection is established between terminal and application
     *
     * @param connectHandler This is optional method, method is called when a physical connection is established between terminal and application
     */
    public void SetConnectHandler(ConnectedHandlerInterface connectHandler) {
        RBA_API.SetNotifyRbaConnected(m_instId, connectHandler);
    }

    /**
     * Sets disconnection handler, method is called when a physical connection is closed between terminal and application
     *
     * @param disconnectHandler This is optional method, method is called when a physical connection is closed between terminal and application.
     */
    public void SetDisconnectHandler(DisconnectedHandlerInterface disconnectHandler) {
        RBA_API.SetNotifyRbaDisconnected(m_instId, disconnectHandler);
    }

    /**
     * Sets timeout values for react to blocked situations (network/serial not available etc...)
     *
     * @param timeouts Timeouts object.
     * @return RESULT_SUCCESS is success else RESULT_ERROR.
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID SetCommTimeouts(Comm_Timeout timeouts) throws UnsatisfiedLinkError {
        return RBA_API.SetCommTimeouts(m_instId, timeouts);
    }

    /**
     * Gets timeout values for react to blocked situations (network/serial not available etc...)
     *
     * @return The Timeouts values of communication
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public Comm_Timeout GetCommTimeouts() throws UnsatisfiedLinkError {
        return RBA_API.GetCommTimeouts(m_instId);
    }

    /**
     * Connects to remote terminal, calling this method is mandatory, RBASDK allows to access physical interface.
     *
     * @param settings Settings configuration
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID Connect(Comm_Settings settings) throws UnsatisfiedLinkError {
        return RBA_API.Connect(m_instId, settings);
    }

    /**
     * Reconnects using same settings used in the connection
     *
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID Reconnect() throws UnsatisfiedLinkError {
        return RBA_API.Reconnect(m_instId);
    }

    /**
     * Disconnects from remote terminal, calling this method is mandatory.
     *
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID Disconnect() throws UnsatisfiedLinkError {
        return RBA_API.Disconnect(m_instId);
    }

    /**
     * Returns connection status: "Connected" (Connected to Terminal) or "Disconnected" (Disconnect from Terminal)
     *
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public RBA_API.ConnectionStatus GetConnectionStatus() throws UnsatisfiedLinkError {
        return RBA_API.GetConnectionStatus(m_instId);
    }

    /**
     * This method is the most important method in the RBASDK.<br/>
     * This method can be used to set some of the main parameters need for processing messages. It can also be used to set parameters for getting or verifying information based on other parameters.<br/>
     * For example: If a check number has been set using SetParam(), using GetParam(PARAMETER_ID.RESULT_GETPARAM_PARAMETERNAME_CHECKINFO) will fill in the abaNumber and accountNumber fields if that data is available.<br/>
     *
     * @param param_id PARAMETER_ID.
     * @param param_value Value of the Parameter.
     * @return RESULT_SUCCESS, if success else ERROR_ID
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID SetParam(PARAMETER_ID param_id, String param_value) throws UnsatisfiedLinkError {
        return RBA_API.SetParam(m_instId, param_id, param_value);
    }

    /**
     * Append the value to an existing parameter
     *
     * @param param_id PARAMETER_ID.
     * @param param_value Value of the Parameter to append
     * @return RESULT_SUCCESS, if success else ERROR_ID
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID AddParam(PARAMETER_ID param_id, String param_value) throws UnsatisfiedLinkError {
        return RBA_API.AddParam(m_instId, param_id, param_value);
    }

    /**
     * Get mutable parameter, method allows to get and modify on value of the parameter.<br/>
     * For example: SendMessage(MESSAGE_ID.RESULT_MESSAGE_ID_RECEIPT) it will print receipt taking value form parameter which can be modified.<br/>
     *
     * @param param_id PARAMETER_ID.
     * @return String variable between the RBASDK and third party application.
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public StringBuilder GetMutableParam(PARAMETER_ID param_id) throws UnsatisfiedLinkError {
        return RBA_API.GetMutableParam(m_instId, param_id);
    }

    /**
     * This method is the most important method in the RBASDK.
     * This method can be used to get the value of the parameter<br/>
     *
     * @param param_id PARAMETER_ID.
     * @return The value related to the specified parameter ID
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public String GetParam(PARAMETER_ID param_id) throws UnsatisfiedLinkError {
        return RBA_API.GetParam(m_instId, param_id);
    }


    /**
     * Lock parameter
     *
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID LockParam() throws UnsatisfiedLinkError {
        return RBA_API.LockParam(m_instId);
    }

    /**
     * Unlock parameter
     *
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID UnlockParam() throws UnsatisfiedLinkError {
        return RBA_API.UnlockParam(m_instId);
    }


    /**
     * Clear the value of a parameter.
     *
     * @param param_id PARAMETER_ID.
     * @return RESULT_SUCCESS, if success else ERROR_ID
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID ResetParam(PARAMETER_ID param_id) throws UnsatisfiedLinkError {
        return RBA_API.ResetParam(m_instId, param_id);
    }

    /**
     * Adds a TLV to the default DATA tag of a message
     *
     * @param messageId            MESSAGE_ID.
     * @param tagId        Tag ID
     * @param dataArray The value of the related tag
     * @return RESULT_SUCCESS, if success else ERROR_ID
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID AddTagParam(MESSAGE_ID messageId, int tagId, byte[] dataArray) throws UnsatisfiedLinkError {
        return RBA_API.AddTagParam(m_instId, messageId, tagId, dataArray);
    }

    /**
     * Adds a TLV to a message
     *
     * @param messageId            MESSAGE_ID.
     * @param tagId        Tag ID
     * @param foundInData   Explicit target tag option. If true, the value is added to the DATA tag. If false, it is added to the RequestTLVTags (ex: 9F33). If unspecified, the destination tag is chosen from the default behavior of the message.
     * @param dataArray The value of the related tag
     * @return RESULT_SUCCESS, if success else ERROR_ID
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID AddTagParam(MESSAGE_ID messageId, int tagId, Boolean foundInData, byte[] dataArray) throws UnsatisfiedLinkError {
        // A boxed Boolean lets null stand for the unspecified target described above. The value is
        // passed to RBA_API unchanged.
        return RBA_API.AddTagParam(m_instId, messageId, tagId, foundInData, dataArray);
    }

    /**
     * Get value of TLV received in a message
     *
     * @param messageId            MESSAGE_ID.
     * @param dataArray The value of the related tag
     * @return Returns the number of available bytes for this tag. Call GetTagParam again to retrieve the tag bytes.
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public int GetTagParam(MESSAGE_ID messageId, ByteArrayOutputStream dataArray) throws UnsatisfiedLinkError {
        return RBA_API.GetTagParam(m_instId, messageId, dataArray);
    }

    /**
     * Get value of TLV received in a message
     *
     * @param messageId            MESSAGE_ID.
     * @param dataArray The value of the related tag
     * @return An object that contains the value of the tag and the length of the appended data.
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public RBA_API.Tag GetTag(MESSAGE_ID messageId, ByteArrayOutputStream dataArray) throws UnsatisfiedLinkError {
        return RBA_API.GetTag(m_instId, messageId, dataArray);
    }

    /**
     * @param messageId            MESSAGE_ID.
     * @param tagId        Tag ID
     * @return RESULT_SUCCESS, if success else ERROR_ID
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID ResetTagParam(MESSAGE_ID messageId, int tagId) throws UnsatisfiedLinkError {
        return RBA_API.ResetTagParam(m_instId, messageId, tagId);
    }

    /**
     * Send any supported message to the remote terminal.<br/>
     *
     * @param messageId one of the available <a href="MESSAGE_ID.html">MESSAGE_ID</a>s.
     * @return RESULT_SUCCESS, if success else ERROR_ID
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID ProcessMessage(MESSAGE_ID messageId) throws UnsatisfiedLinkError {
        return RBA_API.ProcessMessage(m_instId, messageId);
    }

    /**
     * Send any special defined message to the remote terminal<br/>
     *
     * @param message  Message to send.
     * @param sensitiveLog Indicates if the message should be logged or not
     * @return RESULT_SUCCESS, if success else ERROR_ID
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID SendCustomMessage(String message, boolean sensitiveLog) throws UnsatisfiedLinkError {
        return RBA_API.SendCustomMessage(m_instId, message, sensitiveLog);
    }

    /**
     * Sets SDK parameters.<br/>
     *
     * @param attributeId ATTRIBUTE_ID.
     * @param value Value
     * @return RESULT_SUCCESS, if success else ERROR_ID
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID SetAttribute(ATTRIBUTE_ID attributeId, String value) throws UnsatisfiedLinkError {
        return RBA_API.SetAttribute(m_instId, attributeId, value);
    }


    /**
     * Call to set synchronous mode.
     *
     * @return RESULT_SUCCESS, if success else ERROR_ID
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID SetProcessMessageSyncMode() throws UnsatisfiedLinkError {
        return RBA_API.SetProcessMessageSyncMode(m_instId);
    }


    /**
     * Call to set asynchronous mode.
     *
     * @return RESULT_SUCCESS, if success else ERROR_ID
     * @throws UnsatisfiedLinkError if the native library cannot be loaded.
     */
    public ERROR_ID SetProcessMessageAsyncMode() throws UnsatisfiedLinkError {
        return RBA_API.SetProcessMessageAsyncMode(m_instId);
    }


    /**
     * -1 means no live native instance. It holds before the constructor stores the Initialize
     * result and again after Shutdown. Because Shutdown tests for > 0, any value of 0 or below
     * also counts as not live.
     */
    private int m_instId = -1;
    /**
     * Null until the constructor runs, and the empty string after Shutdown.
     */
    private String m_name;


}
