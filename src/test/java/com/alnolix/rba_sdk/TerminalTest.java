/*
 * Runs RBASDK against real TCP peers. Before the tests, a separate JVM starts the stub terminal on
 * a free port with its output in a temp file; tests that talk to it wait on that file with
 * awaitOutput and read the stub's log lines to see what it received. framesFollowTheAckRules
 * instead plays the terminal itself on its own ServerSocket, reading frames with readFrame and
 * writing ACK (0x06) or NAK (0x15) bytes by hand to drive retries and timeouts.
 */
package com.alnolix.rba_sdk;

import static com.alnolix.rba_sdk.ERROR_ID.*;
import static com.alnolix.rba_sdk.MESSAGE_ID.*;
import static com.alnolix.rba_sdk.PARAMETER_ID.*;
import static java.util.concurrent.CompletableFuture.supplyAsync;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import org.junit.*;

public class TerminalTest {
    static Process terminal;
    static File output;
    static int port;

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket and returns its
     * number, leaving nothing listening there.
     */
    static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @BeforeClass
    public static void startTerminal() throws Exception {
        port = freePort();
        output = File.createTempFile("terminal", ".out");
        // Launches the stub as a single-file source program with the running JVM's java binary,
        // merging stderr into the file; tests start only after it prints its listening line.
        terminal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Terminal.java", "tcp", "" + port)
                .redirectErrorStream(true).redirectOutput(output).start();
        awaitOutput("listening");
    }

    @AfterClass
    public static void stopTerminal() {
        terminal.destroy();
    }

    static void awaitOutput(String text) throws Exception {
        // Rereads the whole file every 100 ms; the assertion fails the test after 300 polls, about
        // 30 seconds.
        for (int i = 0; !new String(Files.readAllBytes(output.toPath()), "UTF-8").contains(text); i++) {
            assertTrue(i < 300);
            Thread.sleep(100);
        }
    }

    static Comm_Settings tcp(int port) {
        Comm_Settings settings = new Comm_Settings();
        settings.IP_Address = "localhost";
        settings.Port = port;
        return settings;
    }

    @Test
    public void connectAndDisconnectCallTheHandlers() throws IOException {
        RBASDK sdk = new RBASDK("tcp");
        List<String> calls = new CopyOnWriteArrayList<>();
        sdk.SetConnectHandler(() -> calls.add("connected"));
        sdk.SetDisconnectHandler(() -> calls.add("disconnected"));
        assertEquals(RESULT_ERROR_NOT_INITIALIZED, sdk.Reconnect());
        assertEquals(RESULT_ERROR_IO_COMMUNICATION, sdk.Connect(tcp(freePort())));
        assertEquals(RESULT_ERROR_PARAMETER, sdk.Connect(null));
        Comm_Settings unknown = tcp(port);
        unknown.Interface_id = 4;
        assertEquals(RESULT_ERROR_UNSUPPORTED, sdk.Connect(unknown));
        assertEquals(RESULT_SUCCESS, sdk.Connect(tcp(port)));
        assertEquals(RBA_API.ConnectionStatus.CONNECTED, sdk.GetConnectionStatus());
        assertEquals(RESULT_ERROR_ALREADY_CONNECTED, sdk.Connect(tcp(port)));
        // Reconnect counts as a disconnect then a connect, which is why the handler list below
        // holds two pairs.
        assertEquals(RESULT_SUCCESS, sdk.Reconnect());
        assertEquals(RESULT_SUCCESS, sdk.Disconnect());
        assertEquals(RBA_API.ConnectionStatus.DISCONNECTED, sdk.GetConnectionStatus());
        assertEquals(RESULT_ERROR_NOT_CONNECTED, sdk.Disconnect());
        assertEquals(RESULT_ERROR_NOT_CONNECTED, sdk.ProcessMessage(RESULT_MESSAGE_ID_ONLINE));
        assertEquals(Arrays.asList("connected", "disconnected", "connected", "disconnected"), calls);
        sdk.Dispose();
    }

    /**
     * Reads one frame: each byte up to and including 0x03, then the single check byte after it.
     * The loop reads before it writes, so the starting 0 is never stored.
     */
    static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int b = 0; b != 0x03; frame.write(b))
            b = in.read();
        frame.write(in.read());
        return frame.toByteArray();
    }

    @Test
    public void framesFollowTheAckRules() throws Exception {
        RBASDK sdk = new RBASDK("frames");
        CountDownLatch closed = new CountDownLatch(1);
        sdk.SetDisconnectHandler(closed::countDown);
        Comm_Timeout timeouts = new Comm_Timeout();
        timeouts.ReceiveTimeout = 500;
        sdk.SetCommTimeouts(timeouts);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(RESULT_SUCCESS, sdk.Connect(tcp(server.getLocalPort())));
            try (Socket link = server.accept()) {
                InputStream in = link.getInputStream();
                OutputStream out = link.getOutputStream();
                // ProcessMessage blocks until the exchange ends, so it runs on another thread
                // while this one plays the terminal.
                Future<ERROR_ID> resent = supplyAsync(() -> sdk.ProcessMessage(RESULT_MESSAGE_ID_ONLINE));
                byte[] first = readFrame(in);
                // Expected: 0x02, the text 01., 0x03, then a check byte equal to the XOR of every
                // byte after 0x02 up to 0x03.
                assertArrayEquals(new byte[]{0x02, '0', '1', '.', 0x03, '0' ^ '1' ^ '.' ^ 0x03}, first);
                out.write(0x15);
                assertArrayEquals(first, readFrame(in));
                out.write(0x06);
                assertEquals(RESULT_SUCCESS, resent.get());

                Future<ERROR_ID> refused = supplyAsync(() -> sdk.ProcessMessage(RESULT_MESSAGE_ID_ONLINE));
                // Three sends, each answered with NAK, and the SDK gives up with an I/O
                // communication error.
                for (int i = 0; i < 3; i++) {
                    readFrame(in);
                    out.write(0x15);
                }
                assertEquals(RESULT_ERROR_IO_COMMUNICATION, refused.get());

                // The last byte is 0x7F, but the XOR of 0, 6, . and 0x03 is 0x2B, so the SDK
                // rejects the frame with a NAK.
                out.write(new byte[]{0x02, '0', '6', '.', 0x03, 0x7F});
                assertEquals(0x15, in.read());

                sdk.SetProcessMessageSyncMode();
                // In sync mode the RECEIPT is acknowledged but never answered: while it waits, a
                // second ProcessMessage is refused as terminal-locked, and the first ends in a
                // timeout.
                Future<ERROR_ID> unanswered = supplyAsync(() -> sdk.ProcessMessage(RESULT_MESSAGE_ID_RECEIPT));
                readFrame(in);
                out.write(0x06);
                assertEquals(RESULT_ERROR_TERMINAL_LOCKED, sdk.ProcessMessage(RESULT_MESSAGE_ID_RECEIPT));
                assertEquals(RESULT_ERROR_TIMEOUT, unanswered.get());

                // The frame is read but neither ACK nor NAK is sent, which also ends in a timeout.
                Future<ERROR_ID> unacknowledged = supplyAsync(() -> sdk.ProcessMessage(RESULT_MESSAGE_ID_ONLINE));
                readFrame(in);
                assertEquals(RESULT_ERROR_TIMEOUT, unacknowledged.get());
            }
            // Leaving the try closes the accepted socket; the SDK must notice, call the disconnect
            // handler within five seconds and report DISCONNECTED.
            assertTrue(closed.await(5, SECONDS));
            assertEquals(RBA_API.ConnectionStatus.DISCONNECTED, sdk.GetConnectionStatus());
        }
        sdk.Dispose();
    }

    @Test
    public void messagesCarryParametersAndTags() throws Exception {
        RBASDK sdk = new RBASDK("till");
        MESSAGE_ID amount = RESULT_MESSAGE_ID_AMOUNT, authorization = RESULT_MESSAGE_ID_AUTHORIZATION;
        BlockingQueue<MESSAGE_ID> events = new LinkedBlockingQueue<>();
        sdk.SetEventHandler(events::add);
        assertEquals(RESULT_ERROR_PARAMETER, sdk.SetAttribute(ATTRIBUTE_ID.RESULT_ATTRIBUTE_ID_START_DISPLAY_APP, "2"));
        sdk.SetAttribute(ATTRIBUTE_ID.RESULT_ATTRIBUTE_ID_START_DISPLAY_APP, "1");
        assertEquals(RESULT_SUCCESS, sdk.Connect(tcp(port)));
        awaitOutput("ONLINE");
        sdk.SetParam(RESULT_PARAMETER_ID_AMOUNT, "1250");
        // 0x9F03 is added and then removed, so only two tags go out; the stub log below shows
        // 0x9F02 from this form with a D prefix and 0x5F2A, sent with the false flag, with T.
        sdk.AddTagParam(amount, 0x9F02, new byte[]{0x12, 0x50});
        sdk.AddTagParam(amount, 0x5F2A, false, new byte[]{0x09});
        sdk.AddTagParam(amount, 0x9F03, new byte[]{1});
        sdk.ResetTagParam(amount, 0x9F03);
        // The stub answers 02. with a 03. message holding a test account number followed by every
        // field it received; this arrives as an AUTHORIZATION event and fills ACCOUNT and the
        // tags.
        assertEquals(RESULT_SUCCESS, sdk.ProcessMessage(amount));
        assertEquals(authorization, events.poll(5, SECONDS));
        awaitOutput("received 02.1250|D9F02:1250|T5F2A:09\n");
        assertEquals("4111111111111111", sdk.GetParam(RESULT_PARAMETER_ID_ACCOUNT));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Passing null only reports the first tag's length, 2, and leaves it in place; passing a
        // stream copies its bytes and moves on, so GetTag next yields 0x5F2A, then null.
        assertEquals(2, sdk.GetTagParam(authorization, null));
        assertEquals(2, sdk.GetTagParam(authorization, data));
        assertArrayEquals(new byte[]{0x12, 0x50}, data.toByteArray());
        assertEquals(0x5F2A, sdk.GetTag(authorization, data).tagId);
        assertNull(sdk.GetTag(authorization, data));

        // The stub stores clerk=42 on SET_VARIABLE; clearing the local value first proves that
        // GET_VARIABLE fetched 42 back, and no event is queued for these sync answers.
        sdk.SetProcessMessageSyncMode();
        sdk.SetParam(RESULT_PARAMETER_ID_VARIABLE_ID, "clerk");
        sdk.SetParam(RESULT_PARAMETER_ID_VARIABLE_VALUE, "42");
        assertEquals(RESULT_SUCCESS, sdk.ProcessMessage(RESULT_MESSAGE_ID_SET_VARIABLE));
        sdk.ResetParam(RESULT_PARAMETER_ID_VARIABLE_VALUE);
        assertEquals(RESULT_SUCCESS, sdk.ProcessMessage(RESULT_MESSAGE_ID_GET_VARIABLE));
        assertEquals("42", sdk.GetParam(RESULT_PARAMETER_ID_VARIABLE_VALUE));
        assertNull(events.poll());
        sdk.Dispose();
    }

    @Test
    public void customMessageIsAnsweredAndItsSensitiveTextIsNotLogged() throws Exception {
        RBASDK sdk = new RBASDK("custom");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        handler.setLevel(Level.FINE);
        Logger.getLogger("com.alnolix.rba_sdk").setLevel(Level.FINE);
        Logger.getLogger("com.alnolix.rba_sdk").addHandler(handler);
        BlockingQueue<MESSAGE_ID> events = new LinkedBlockingQueue<>();
        sdk.SetEventHandler(events::add);
        sdk.Connect(tcp(port));
        // The stub reads 05. as a variable request; no variable named secret is stored, so it
        // answers 05.1 and STATUS becomes 1. With true passed, the log shows the answer but not
        // the sent text.
        assertEquals(RESULT_SUCCESS, sdk.SendCustomMessage("05.secret", true));
        assertEquals(RESULT_MESSAGE_ID_GET_VARIABLE, events.poll(5, SECONDS));
        assertEquals("1", sdk.GetParam(RESULT_PARAMETER_ID_STATUS));
        handler.flush();
        assertTrue(log.toString().contains("custom: received 05.1"));
        assertFalse(log.toString().contains("secret"));
        sdk.Dispose();
    }
}
