/*
 * Stand-in for the payment terminal, not the device: it serves one link at a time over TCP, TLS or a serial
 * device, speaks the library's protocol and answers from what it is sent. Usage: README.md.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.net.ssl.SSLServerSocketFactory;

public class Terminal {
    static final String FS = "\u001C";
    static final Map<String, String> variables = new HashMap<>();

    public static void main(String[] args) throws Exception {
        if (args[0].equals("serial")) {
            try (InputStream in = new FileInputStream(args[1]); OutputStream out = new FileOutputStream(args[1])) {
                serve(in, out);
            }
            return;
        }
        int port = Integer.parseInt(args[1]);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket server = args[0].equals("tls") ? SSLServerSocketFactory.getDefault().createServerSocket(port, 1, loopback)
                : new ServerSocket(port, 1, loopback);
        System.out.println("terminal listening on port " + port);
        while (true)
            try (Socket link = server.accept()) {
                serve(link.getInputStream(), link.getOutputStream());
            } catch (IOException e) {
                System.out.println("link closed: " + e.getMessage());
            }
    }

    /** Reads frames until the link closes: ACKs each good one (NAK for a bad LRC) and sends its answer, again on NAK. */
    static void serve(InputStream in, OutputStream out) throws IOException {
        byte[] last = null;
        int sends = 0;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; out.flush()) {
            if (b == 0x15 && last != null && sends++ < 3)
                out.write(last);
            if (b != 0x02)
                continue;
            text.reset();
            int lrc = 0x03;
            while ((b = in.read()) != 0x03) {
                if (b < 0)
                    return;
                text.write(b);
                lrc ^= b;
            }
            if (in.read() != lrc) {
                out.write(0x15);
                continue;
            }
            out.write(0x06);
            String answer = answer(text.toString("UTF-8"));
            if (answer == null)
                continue;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            last = new byte[bytes.length + 3];
            last[0] = 0x02;
            System.arraycopy(bytes, 0, last, 1, bytes.length);
            last[bytes.length + 1] = 0x03;
            for (int i = 1; i <= bytes.length + 1; i++)
                last[bytes.length + 2] ^= last[i];
            sends = 1;
            out.write(last);
        }
    }

    /** The answer to a message, or null when it has none. */
    static String answer(String text) {
        System.out.println("received " + text.replace(FS, "|"));
        String[] fields = text.substring(Math.min(3, text.length())).split(FS, -1);
        switch (text.substring(0, Math.min(3, text.length()))) {
            case "01.":
                System.out.println("ONLINE: the application is online");
                return null;
            case "02.": // AUTHORIZATION: a test account number, the amount and the tags received
                return "03.4111111111111111" + FS + String.join(FS, fields);
            case "04.":
                variables.put(fields[0], fields.length > 1 ? fields[1] : "");
                return "04.0";
            case "05.":
                String value = variables.get(fields[0]);
                return value == null ? "05.1" + FS : "05.0" + FS + value;
            case "06.":
                System.out.println("RECEIPT:\n" + fields[0]);
                return "06.0";
            default:
                return null;
        }
    }
}
