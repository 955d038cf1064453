/*
 * Keeps one Instance per integer id in a static map, from Initialize to Shutdown, and runs every
 * call against it. Connect opens a TCP, SSL, serial, HID or in-process mock link and starts a
 * daemon reader thread. readFrames splits the byte stream into ACK/NAK bytes and STX…ETX frames
 * checked by an XOR LRC. ProcessMessage joins a message's request parameters and queued tags into
 * one frame, and send writes it and waits on the ACK queue. The reader's receive stores answer
 * fields as parameters, or holds them back, keeps leftover fields as tags, then wakes a
 * synchronous caller or calls the event handler.
 */
package com.alnolix.rba_sdk;

import static com.alnolix.rba_sdk.Comm_Settings_Constants.*;
import static com.alnolix.rba_sdk.ERROR_ID.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.fazecast.jSerialComm.SerialPort;
import org.hid4java.HidDevice;
import org.hid4java.HidManager;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Engine behind RBASDK: one state per instance id, and frames of STX, text, ETX and LRC to the terminal.
 */
public class RBA_API {

    /**
     * State of the link to the terminal
     */
    public enum ConnectionStatus {
        /**
         * Connected to the terminal
         */
        CONNECTED,
        /**
         * Not connected to the terminal
         */
        DISCONNECTED
    }

    /**
     * A tag taken from a received message
     */
    public static class Tag {
        /**
         * Id of the tag
         */
        public final int tagId;
        /**
         * Number of bytes of the tag appended to the output stream
         */
        public final int length;

        Tag(int tagId, int length) {
            this.tagId = tagId;
            this.length = length;
        }
    }

    /**
     * A frame is STX, the UTF-8 text, ETX and one LRC byte. ACK and NAK travel as single bytes
     * outside frames.
     */
    static final byte STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;
    /**
     * Separates the fields that follow the "code." prefix of a message text.
     */
    static final String FS = "\u001C";
    static final Logger LOG = Logger.getLogger("com.alnolix.rba_sdk");
    /**
     * Ids start at 1 and are not reused, so an id passed to Shutdown afterwards finds no instance
     * instead of another one's state.
     */
    static final AtomicInteger s_lastId = new AtomicInteger();
    static final Map<Integer, Instance> s_instances = new ConcurrentHashMap<>();

    /**
     * The state of one RBASDK instance. Parameters, tags and the link are guarded by the instance itself.
     */
    static class Instance {
        /**
         * These fields are volatile because the reader thread and callers read them without
         * holding the instance lock.
         */
        volatile String m_name;
        volatile Comm_Timeout m_timeouts = new Comm_Timeout();
        Comm_Settings m_settings;
        volatile EventHandlerInterface m_eventHandler;
        volatile ConnectedHandlerInterface m_connectHandler;
        volatile DisconnectedHandlerInterface m_disconnectHandler;
        volatile boolean m_sync, m_startDisplayApp;
        /**
         * Holds one builder per parameter, created on first use by param(). GetMutableParam hands
         * out this same builder, so edits made through it change what the next message sends.
         */
        final Map<PARAMETER_ID, StringBuilder> m_params = new EnumMap<>(PARAMETER_ID.class);
        /** Received values held back while the parameters are locked; null when they are not */
        Map<PARAMETER_ID, String> m_held;
        /** Tags to send with the next message, as fields, by tag id */
        final Map<MESSAGE_ID, Map<Integer, String>> m_tagsOut = new EnumMap<>(MESSAGE_ID.class);
        /** Tag fields received with the last message of each id, not yet taken */
        final Map<MESSAGE_ID, Deque<String>> m_tagsIn = new EnumMap<>(MESSAGE_ID.class);
        /**
         * Non-null exactly while connected. close compares it by identity, so a link is closed and
         * reported only once.
         */
        volatile Closeable m_link;
        /**
         * Shared by senders and by the reader thread, which writes ACK and NAK here; write locks
         * on it.
         */
        volatile OutputStream m_out;
        /** The message that a ProcessMessage call is sending or waiting for; null when none is */
        volatile MESSAGE_ID m_awaited;
        /**
         * ACK and NAK bytes seen by the reader; send clears the queue, then polls it after each
         * write.
         */
        final BlockingQueue<Byte> m_acks = new LinkedBlockingQueue<>();
        /**
         * Receives the id of an awaited answer in synchronous mode; ProcessMessage polls it.
         */
        final BlockingQueue<MESSAGE_ID> m_answers = new LinkedBlockingQueue<>();
    }

    /**
     * Runs the action on the live instance of the id, holding its lock; RESULT_ERROR_NOT_INITIALIZED when there is none.
     */
    private static ERROR_ID on(int id, Function<Instance, ERROR_ID> action) {
        Instance in = s_instances.get(id);
        if (in == null)
            return RESULT_ERROR_NOT_INITIALIZED;
        synchronized (in) {
            return action.apply(in);
        }
    }

    static int Initialize(String name) {
        Instance in = new Instance();
        in.m_name = name;
        // The new id is returned to the caller, which passes it to every later call.
        int id = s_lastId.incrementAndGet();
        s_instances.put(id, in);
        return id;
    }

    static void Shutdown(int id) {
        // Removed first, so later calls get NOT_INITIALIZED; closing the link then fires the
        // disconnected handler.
        Instance in = s_instances.remove(id);
        if (in != null)
            close(in, in.m_link);
    }

    static String GetVersion() {
        return "01.00.00";
    }

    static void SetInstanceName(int id, String name) {
        Instance in = s_instances.get(id);
        if (in != null)
            in.m_name = name;
    }

    static void SetMessageCallBack(int id, EventHandlerInterface handler) {
        Instance in = s_instances.get(id);
        if (in != null)
            in.m_eventHandler = handler;
    }

    static void SetNotifyRbaConnected(int id, ConnectedHandlerInterface handler) {
        Instance in = s_instances.get(id);
        if (in != null)
            in.m_connectHandler = handler;
    }

    static void SetNotifyRbaDisconnected(int id, DisconnectedHandlerInterface handler) {
        Instance in = s_instances.get(id);
        if (in != null)
            in.m_disconnectHandler = handler;
    }

    static ERROR_ID SetCommTimeouts(int id, Comm_Timeout timeouts) {
        return on(id, in -> {
            if (timeouts == null)
                return RESULT_ERROR_PARAMETER;
            // Stores a copy, so later changes to the caller's object leave the timeouts alone;
            // GetCommTimeouts also returns a copy.
            in.m_timeouts = copy(timeouts);
            return RESULT_SUCCESS;
        });
    }

    static Comm_Timeout GetCommTimeouts(int id) {
        Instance in = s_instances.get(id);
        return in == null ? null : copy(in.m_timeouts);
    }

    private static Comm_Timeout copy(Comm_Timeout timeouts) {
        Comm_Timeout copy = new Comm_Timeout();
        copy.ConnectTimeout = timeouts.ConnectTimeout;
        copy.ReceiveTimeout = timeouts.ReceiveTimeout;
        return copy;
    }

    static ERROR_ID Connect(int id, Comm_Settings s) {
        Instance in = s_instances.get(id);
        if (in == null)
            return RESULT_ERROR_NOT_INITIALIZED;
        if (s == null)
            return RESULT_ERROR_PARAMETER;
        // Only one link per instance; Reconnect closes the current one before calling here.
        if (in.m_link != null)
            return RESULT_ERROR_ALREADY_CONNECTED;
        // Kept by reference for Reconnect, so changes made to the caller's object after Connect
        // apply at the next Reconnect.
        in.m_settings = s;
        // ConnectTimeout bounds both the TCP connect and the SSL handshake.
        int type = s.Interface_id, timeout = in.m_timeouts.ConnectTimeout;
        InputStream input;
        OutputStream out;
        Closeable link;
        try {
            if (type == TCPIP_INTERFACE || type == SSL_TCPIP_INTERFACE || type == MOCK_INTERFACE) {
                Socket socket = new Socket();
                // The mock interface ignores IP_Address and Port and connects to the loopback port
                // that startMock returns.
                socket.connect(type == MOCK_INTERFACE ? new InetSocketAddress(InetAddress.getLoopbackAddress(), startMock())
                        : new InetSocketAddress(s.IP_Address, s.Port), timeout);
                if (type == SSL_TCPIP_INTERFACE) {
                    // Layers TLS over the socket that is already connected. The last argument is
                    // true, so closing the SSL socket also closes the plain one.
                    SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, s.IP_Address, s.Port, true);
                    // The timeout bounds the handshake only. It is set back to 0 afterwards, so
                    // the reader thread can block until data arrives.
                    ssl.setSoTimeout(timeout);
                    try {
                        ssl.startHandshake();
                    } catch (IOException e) {
                        // Closed before rethrowing so a failed handshake leaves no socket open.
                        // The catches below map SSLException to ENCRYPTION_FAILED and
                        // SocketTimeoutException to TIMEOUT.
                        ssl.close();
                        throw e;
                    }
                    ssl.setSoTimeout(0);
                    socket = ssl;
                }
                input = socket.getInputStream();
                out = socket.getOutputStream();
                link = socket;
            } else if (type == SERIAL_INTERFACE || type == USB_CDC_INTERFACE || type == BLUETOOTH_INTERFACE || type == USB_INTERFACE) {
                // With AutoDetect_ON and an empty ComPort the first listed port is used. If no
                // port is listed, the index error is caught below as IO_COMMUNICATION.
                SerialPort port = s.ComPort.isEmpty() && s.AutoDetect == AutoDetect_ON ? SerialPort.getCommPorts()[0] : SerialPort.getCommPort(s.ComPort);
                // BaudRate, DataBits and Parity are passed to jSerialComm as they are; only the
                // stop bits are mapped.
                port.setComPortParameters(s.BaudRate, s.DataBits, s.StopBits == StopBits2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, s.Parity);
                port.setFlowControl(s.FlowControl == FlowCtrl_HW ? SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED
                        : s.FlowControl == FlowCtrl_Xon_Xoff ? SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED
                        : SerialPort.FLOW_CONTROL_DISABLED);
                // Blocking reads with no timeout, so the reader waits until bytes arrive or the
                // port closes.
                port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
                if (!port.openPort())
                    return RESULT_ERROR_IO_COMMUNICATION;
                input = port.getInputStream();
                out = port.getOutputStream();
                link = port::closePort;
            } else if (type == USB_HID_INTERFACE) {
                HidDevice found = null;
                // Every attached device is checked; if several have the ComPort path, the last one
                // wins.
                for (HidDevice device : HidManager.getHidServices().getAttachedHidDevices())
                    if (device.getPath().equals(s.ComPort))
                        found = device;
                if (found == null || !found.open())
                    return RESULT_ERROR_IO_COMMUNICATION;
                HidDevice hid = found;
                // Adapts 64-byte input reports to a byte stream. A read that returns no bytes
                // refills again after 100 ms. A closed device or a negative count returns -1,
                // which ends readFrames.
                input = new InputStream() {
                    final byte[] report = new byte[64];
                    int length, next;

                    @Override
                    public int read() {
                        while (next >= length) {
                            if (hid.isClosed() || (length = hid.read(report, 100)) < 0)
                                return -1;
                            next = 0;
                        }
                        // The & 0xFF keeps bytes from 0x80 up positive, so none of them reads as
                        // end of stream.
                        return report[next++] & 0xFF;
                    }
                };
                // Each 64 bytes of a frame go out in one zero-padded output report.
                out = new ByteArrayOutputStream() {
                    @Override
                    public void flush() {
                        // A 70-byte frame, for example, goes out as bytes 0–63 and then bytes
                        // 64–69 padded with 58 zeros.
                        for (int i = 0; i < count; i += 64)
                            hid.write(Arrays.copyOf(Arrays.copyOfRange(buf, i, Math.min(count, i + 64)), 64), 64, (byte) 0);
                        // Emptied so the next flush does not send the same bytes again.
                        reset();
                    }
                };
                link = hid::close;
            } else
                return RESULT_ERROR_UNSUPPORTED;
        } catch (SSLException e) {
            return RESULT_ERROR_ENCRYPTION_FAILED;
        } catch (SocketTimeoutException e) {
            return RESULT_ERROR_TIMEOUT;
        } catch (Exception e) {
            return RESULT_ERROR_IO_COMMUNICATION;
        }
        // Stored only after the link opened, so every failure above leaves the instance
        // disconnected.
        in.m_out = out;
        in.m_link = link;
        // The reader runs until the stream ends or fails, then closes with its own link. If a
        // Reconnect has already installed a new link, the identity check in close leaves the new
        // one open.
        start(() -> {
            try {
                // readFrames ACKs each valid frame itself. The null result means the library never
                // sends a reply frame.
                readFrames(input, out, in.m_acks, text -> {
                    receive(in, text);
                    return null;
                });
            } catch (IOException e) {
                // the link is closed
            }
            close(in, link);
        });
        ConnectedHandlerInterface handler = in.m_connectHandler;
        // Called on the connecting thread, after the reader has started.
        if (handler != null)
            handler.ConnectedHandler();
        // With the attribute set to "1", Connect returns the result of sending ONLINE, even though
        // the link is already open.
        return in.m_startDisplayApp ? ProcessMessage(id, MESSAGE_ID.RESULT_MESSAGE_ID_ONLINE) : RESULT_SUCCESS;
    }

    /**
     * Starts the in-process terminal of the mock interface on a loopback port. It ACKs every frame and answers
     * every message that has an answer with the same text.
     */
    private static int startMock() throws IOException {
        // Port 0 picks a free port. The mock accepts a single connection and then closes the
        // server socket.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        start(() -> {
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                readFrames(socket.getInputStream(), socket.getOutputStream(), new LinkedBlockingQueue<>(), text -> {
                    MESSAGE_ID messageId = find(text);
                    // Echoes the text back for messages that have an answer, so receive stores the
                    // echoed fields under the answer's names. For example, "05.clerk" sets STATUS
                    // to "clerk" and leaves VARIABLE_VALUE unchanged.
                    return messageId != null && messageId.answer != null ? frame(text) : null;
                });
            } catch (IOException e) {
                // the library closed the link
            }
        });
        return server.getLocalPort();
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "rba_sdk link");
        // Daemon threads, so an open link does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    static ERROR_ID Reconnect(int id) {
        Instance in = s_instances.get(id);
        // Needs settings from an earlier Connect call; Connect stores them even when the link then
        // fails to open.
        if (in == null || in.m_settings == null)
            return RESULT_ERROR_NOT_INITIALIZED;
        // The result is ignored. If a link was open, the disconnected handler runs before Connect
        // and the connected handler runs after it.
        close(in, in.m_link);
        return Connect(id, in.m_settings);
    }

    static ERROR_ID Disconnect(int id) {
        Instance in = s_instances.get(id);
        return in == null ? RESULT_ERROR_NOT_INITIALIZED : close(in, in.m_link);
    }

    /**
     * Closes the link once, whoever asks first (Disconnect or the reader at the end of the link), and calls the
     * disconnected handler.
     */
    private static ERROR_ID close(Instance in, Closeable link) {
        synchronized (in) {
            // A stale caller, such as the reader of a link that has been replaced, gets
            // NOT_CONNECTED and does nothing.
            if (link == null || in.m_link != link)
                return RESULT_ERROR_NOT_CONNECTED;
            // Cleared under the lock, so ProcessMessage sees the link as gone. Closing the link
            // and calling the handler happen outside the lock.
            in.m_link = null;
        }
        try {
            // Closing ends the reader's read. The reader then calls close with the same link and
            // returns early, so the handler runs once.
            link.close();
        } catch (IOException e) {
            // closed all the same
        }
        DisconnectedHandlerInterface handler = in.m_disconnectHandler;
        if (handler != null)
            handler.DisconnectedHandler();
        return RESULT_SUCCESS;
    }

    static ConnectionStatus GetConnectionStatus(int id) {
        Instance in = s_instances.get(id);
        return in == null || in.m_link == null ? ConnectionStatus.DISCONNECTED : ConnectionStatus.CONNECTED;
    }

    private static StringBuilder param(Instance in, PARAMETER_ID paramId) {
        // A parameter that was never set reads as an empty string.
        return in.m_params.computeIfAbsent(paramId, k -> new StringBuilder());
    }

    private static void set(Instance in, PARAMETER_ID paramId, String value) {
        // Clears and refills the same builder, so a builder obtained earlier from GetMutableParam
        // sees the new value.
        param(in, paramId).setLength(0);
        param(in, paramId).append(value);
    }

    static ERROR_ID SetParam(int id, PARAMETER_ID paramId, String value) {
        return on(id, in -> {
            set(in, paramId, value);
            return RESULT_SUCCESS;
        });
    }

    static ERROR_ID AddParam(int id, PARAMETER_ID paramId, String value) {
        return on(id, in -> {
            param(in, paramId).append(value);
            return RESULT_SUCCESS;
        });
    }

    static StringBuilder GetMutableParam(int id, PARAMETER_ID paramId) {
        Instance in = s_instances.get(id);
        if (in == null)
            return null;
        synchronized (in) {
            return param(in, paramId);
        }
    }

    static String GetParam(int id, PARAMETER_ID paramId) {
        StringBuilder value = GetMutableParam(id, paramId);
        // Returns an empty string when the instance is gone.
        return value == null ? "" : value.toString();
    }

    static ERROR_ID ResetParam(int id, PARAMETER_ID paramId) {
        return SetParam(id, paramId, "");
    }

    static ERROR_ID LockParam(int id) {
        return on(id, in -> {
            // While the map exists, receive puts answer fields into it instead of into the
            // parameters. Locking twice keeps the values already held.
            if (in.m_held == null)
                in.m_held = new EnumMap<>(PARAMETER_ID.class);
            return RESULT_SUCCESS;
        });
    }

    static ERROR_ID UnlockParam(int id) {
        return on(id, in -> {
            // Returns RESULT_ERROR when the parameters are not locked.
            if (in.m_held == null)
                return RESULT_ERROR;
            Map<PARAMETER_ID, String> held = in.m_held;
            in.m_held = null;
            // Applies all held values in one step under the lock. For a parameter received twice
            // while locked, only the later value remains. Tags are never held.
            for (Map.Entry<PARAMETER_ID, String> value : held.entrySet())
                set(in, value.getKey(), value.getValue());
            return RESULT_SUCCESS;
        });
    }

    static ERROR_ID AddTagParam(int id, MESSAGE_ID messageId, int tagId, byte[] data) {
        return AddTagParam(id, messageId, tagId, null, data);
    }

    /**
     * The default destination of every message is the DATA tag.
     */
    static ERROR_ID AddTagParam(int id, MESSAGE_ID messageId, int tagId, Boolean foundInData, byte[] data) {
        return on(id, in -> {
            // The field is "D" or "T", the hex id, a colon and two hex digits per byte. For
            // example, tag 0x9F02 with bytes {0x12, 0x50} and a null flag gives "D9F02:1250".
            StringBuilder field = new StringBuilder(Boolean.FALSE.equals(foundInData) ? "T" : "D")
                    .append(Integer.toHexString(tagId).toUpperCase()).append(':');
            for (byte b : data)
                field.append(String.format("%02X", b));
            // Adding the same tag id again replaces its field but keeps its first position in the
            // LinkedHashMap.
            in.m_tagsOut.computeIfAbsent(messageId, k -> new LinkedHashMap<>()).put(tagId, field.toString());
            return RESULT_SUCCESS;
        });
    }

    static ERROR_ID ResetTagParam(int id, MESSAGE_ID messageId, int tagId) {
        return on(id, in -> {
            Map<Integer, String> tags = in.m_tagsOut.get(messageId);
            if (tags != null)
                tags.remove(tagId);
            return RESULT_SUCCESS;
        });
    }

    static int GetTagParam(int id, MESSAGE_ID messageId, ByteArrayOutputStream data) {
        Instance in = s_instances.get(id);
        if (in == null)
            return ERROR_ID.toInteger(RESULT_ERROR_NOT_INITIALIZED);
        Tag tag = takeTag(in, messageId, data);
        // Returns the number of bytes taken, or 0 when no tag is left.
        return tag == null ? 0 : tag.length;
    }

    static Tag GetTag(int id, MESSAGE_ID messageId, ByteArrayOutputStream data) {
        Instance in = s_instances.get(id);
        return in == null ? null : takeTag(in, messageId, data);
    }

    /**
     * Returns the next received tag of the message, or null. With an output stream, writes the tag's bytes to
     * it and takes the tag; without one, leaves it for the next call.
     */
    private static Tag takeTag(Instance in, MESSAGE_ID messageId, ByteArrayOutputStream data) {
        String field;
        synchronized (in) {
            // The fresh default deque means a message that was never received yields null without
            // adding an entry.
            Deque<String> tags = in.m_tagsIn.getOrDefault(messageId, new ArrayDeque<>());
            // With no stream the tag is only peeked, so the same tag comes back on the next call.
            field = data == null ? tags.peek() : tags.poll();
        }
        if (field == null)
            return null;
        int colon = field.indexOf(':');
        // For "D9F02:1250" the colon is at index 5, the id parses as 0x9F02 after skipping the
        // first letter, and the length is (10-5-1)/2 = 2.
        Tag tag = new Tag(Integer.parseInt(field.substring(1, colon), 16), (field.length() - colon - 1) / 2);
        for (int b = 0; data != null && b < tag.length; b++)
            data.write(Integer.parseInt(field.substring(colon + 1 + 2 * b, colon + 3 + 2 * b), 16));
        return tag;
    }

    static ERROR_ID ProcessMessage(int id, MESSAGE_ID messageId) {
        Instance in = s_instances.get(id);
        if (in == null)
            return RESULT_ERROR_NOT_INITIALIZED;
        List<String> fields = new ArrayList<>();
        synchronized (in) {
            if (in.m_link == null)
                return RESULT_ERROR_NOT_CONNECTED;
            // One call at a time per instance: another ProcessMessage while one is sending or
            // waiting gets TERMINAL_LOCKED.
            if (in.m_awaited != null)
                return RESULT_ERROR_TERMINAL_LOCKED;
            // Set under the lock together with the link check; the finally block clears it on
            // every path.
            in.m_awaited = messageId;
            for (PARAMETER_ID paramId : messageId.request)
                fields.add(param(in, paramId).toString());
            // Removed, so queued tags go out with this message only, after its parameters and in
            // the order they were added.
            Map<Integer, String> tags = in.m_tagsOut.remove(messageId);
            if (tags != null)
                fields.addAll(tags.values());
        }
        try {
            // Drops answer signals left over from an earlier call, so they cannot end this wait.
            in.m_answers.clear();
            // For example, SET_VARIABLE with "clerk" and "Ann" sends "04.clerk", FS, "Ann". ONLINE
            // has no fields and sends "01.".
            ERROR_ID result = send(in, messageId.code + "." + String.join(FS, fields), false);
            // Asynchronous mode and ACK-only messages return once the ACK arrives. Their answer
            // later reaches the event handler.
            if (result != RESULT_SUCCESS || !in.m_sync || messageId.answer == null)
                return result;
            // Waits one ReceiveTimeout for receive to signal; the answer fields are stored before
            // that signal.
            return in.m_answers.poll(in.m_timeouts.ReceiveTimeout, MILLISECONDS) == null ? RESULT_ERROR_TIMEOUT : RESULT_SUCCESS;
        } catch (InterruptedException e) {
            return RESULT_ERROR;
        } finally {
            in.m_awaited = null;
        }
    }

    static ERROR_ID SendCustomMessage(int id, String message, boolean sensitiveLog) {
        Instance in = s_instances.get(id);
        if (in == null)
            return RESULT_ERROR_NOT_INITIALIZED;
        if (in.m_link == null)
            return RESULT_ERROR_NOT_CONNECTED;
        try {
            // Sends the text as given, without marking a message as awaited; it waits for the ACK
            // only.
            return send(in, message, sensitiveLog);
        } catch (InterruptedException e) {
            return RESULT_ERROR;
        }
    }

    static ERROR_ID SetAttribute(int id, ATTRIBUTE_ID attributeId, String value) {
        return on(id, in -> {
            // Any value other than "1" or "0" is rejected.
            if (!"1".equals(value) && !"0".equals(value))
                return RESULT_ERROR_PARAMETER;
            in.m_startDisplayApp = "1".equals(value);
            return RESULT_SUCCESS;
        });
    }

    static ERROR_ID SetProcessMessageSyncMode(int id) {
        return setSyncMode(id, true);
    }

    static ERROR_ID SetProcessMessageAsyncMode(int id) {
        return setSyncMode(id, false);
    }

    private static ERROR_ID setSyncMode(int id, boolean sync) {
        return on(id, in -> {
            // Affects later ProcessMessage calls and how receive routes the answers.
            in.m_sync = sync;
            return RESULT_SUCCESS;
        });
    }

    /**
     * Sends one frame and waits for its ACK: up to three sends while the terminal answers NAK.
     */
    private static ERROR_ID send(Instance in, String text, boolean sensitiveLog) throws InterruptedException {
        // With sensitiveLog set, the text itself is not logged.
        LOG.fine(in.m_name + ": sent " + (sensitiveLog ? "(sensitive message)" : text));
        byte[] frame = frame(text);
        // Locking the ACK queue stops two senders on one instance from taking each other's ACKs;
        // clearing it drops stale bytes.
        synchronized (in.m_acks) {
            in.m_acks.clear();
            // A NAK resends the same frame; three NAKs in a row end in IO_COMMUNICATION. A timeout
            // on any attempt returns at once.
            for (int sends = 0; sends < 3; sends++) {
                try {
                    write(in.m_out, frame);
                } catch (IOException e) {
                    return RESULT_ERROR_IO_COMMUNICATION;
                }
                Byte answer = in.m_acks.poll(in.m_timeouts.ReceiveTimeout, MILLISECONDS);
                if (answer == null)
                    return RESULT_ERROR_TIMEOUT;
                if (answer == ACK)
                    return RESULT_SUCCESS;
            }
        }
        return RESULT_ERROR_IO_COMMUNICATION;
    }

    /**
     * Stores the fields and tags of a received message, or holds the fields back while the parameters are locked,
     * then hands the message to the ProcessMessage call that waits for it in synchronous mode, else to the event
     * handler.
     */
    private static void receive(Instance in, String text) {
        LOG.fine(in.m_name + ": received " + text);
        MESSAGE_ID messageId = find(text);
        if (messageId == null)
            return;
        // ACK-only messages name their fields by the request list. For "03.1234", FS, "1250", FS,
        // "D9F02:1250", ACCOUNT becomes "1234", AMOUNT becomes "1250" and the rest is kept as a
        // tag.
        PARAMETER_ID[] names = messageId.answer == null ? messageId.request : messageId.answer;
        // substring(3) skips the code and the dot. The -1 limit keeps empty trailing fields, so an
        // empty last value still overwrites its parameter.
        String[] fields = text.substring(3).split(FS, -1);
        Deque<String> tags = new ArrayDeque<>();
        synchronized (in) {
            for (int i = 0; i < fields.length; i++) {
                if (i >= names.length)
                    tags.add(fields[i]);
                else if (in.m_held != null)
                    in.m_held.put(names[i], fields[i]);
                else
                    set(in, names[i], fields[i]);
            }
            // Replaces the tags of the previous message with the same id, including any that were
            // not taken.
            in.m_tagsIn.put(messageId, tags);
        }
        EventHandlerInterface handler = in.m_eventHandler;
        // The handler runs on the reader thread outside the lock, so while it runs no further
        // frames are read.
        if (in.m_sync && messageId == in.m_awaited)
            in.m_answers.offer(messageId);
        else if (handler != null)
            handler.EventHandler(messageId);
    }

    private static MESSAGE_ID find(String text) {
        for (MESSAGE_ID messageId : MESSAGE_ID.values())
            if (text.startsWith(messageId.code + "."))
                return messageId;
        return null;
    }

    static byte[] frame(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // For "01." the frame is STX, 0x30, 0x31, 0x2E, ETX, then the LRC 0x30^0x31^0x2E^0x03 =
        // 0x2C.
        byte[] frame = new byte[bytes.length + 3];
        frame[0] = STX;
        System.arraycopy(bytes, 0, frame, 1, bytes.length);
        frame[bytes.length + 1] = ETX;
        for (int i = 1; i <= bytes.length + 1; i++)
            frame[bytes.length + 2] ^= frame[i];
        return frame;
    }

    private static void write(OutputStream out, byte[] bytes) throws IOException {
        // Locking the stream keeps frames and single ACK/NAK bytes written by different threads
        // from interleaving. The flush is what sends the HID reports.
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    /**
     * Reads the link until it closes. ACK and NAK bytes go to acks; each frame is answered by ACK, or by NAK when
     * its LRC is wrong, and its text handed to onText, whose reply frame, if any, is sent next.
     */
    static void readFrames(InputStream input, OutputStream out, BlockingQueue<Byte> acks, Function<String, byte[]> onText) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b; (b = input.read()) >= 0; ) {
            if (b == ACK || b == NAK)
                acks.offer((byte) b);
            // Bytes outside a frame other than STX, ACK and NAK are dropped.
            if (b != STX)
                continue;
            text.reset();
            // Starts at ETX because the loop stops before folding ETX in; the result matches
            // frame().
            int lrc = ETX;
            while ((b = input.read()) != ETX) {
                // A stream that ends inside a frame throws EOFException, which ends reading just
                // as a closed link does.
                if (b < 0)
                    throw new EOFException();
                text.write(b);
                lrc ^= b;
            }
            // On a mismatch the text is dropped and a NAK tells the sender to resend.
            if (input.read() != lrc) {
                write(out, new byte[]{NAK});
                continue;
            }
            // The ACK goes out before the text is handled, so the sender's wait ends first; any
            // reply frame follows it.
            write(out, new byte[]{ACK});
            byte[] reply = onText.apply(text.toString("UTF-8"));
            if (reply != null)
                write(out, reply);
        }
    }
}
