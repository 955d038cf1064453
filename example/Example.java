/*
 * Drives one sale against the terminal at the host and port given as arguments. An event handler
 * prints the account, amount and every tag of each message it receives, then releases a latch that
 * main waits on after sending AMOUNT with two tags. In synchronous mode it then sets the clerk
 * variable, reads it back and sends a receipt assembled from three edits of one parameter. At the
 * end it disconnects and disposes the SDK.
 */
import static com.alnolix.rba_sdk.MESSAGE_ID.*;
import static com.alnolix.rba_sdk.PARAMETER_ID.*;

import com.alnolix.rba_sdk.*;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.*;

/** Drives the terminal as a point-of-sale app would. Arguments: the terminal's host and port. */
public class Example {
    public static void main(String[] args) throws Exception {
        RBASDK sdk = new RBASDK("till 1");
        Comm_Settings settings = new Comm_Settings();
        settings.IP_Address = args[0];
        settings.Port = Integer.parseInt(args[1]);
        // One count, released by the handler, so main waits for the first received message before
        // it switches modes.
        CountDownLatch authorized = new CountDownLatch(1);
        sdk.SetEventHandler(messageId -> {
            System.out.println(messageId + ": account " + sdk.GetParam(RESULT_PARAMETER_ID_ACCOUNT) + ", amount " + sdk.GetParam(RESULT_PARAMETER_ID_AMOUNT));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Each pass takes one tag. Resetting data after the print means each line shows only
            // that tag's bytes. The loop ends when GetTag returns null.
            for (RBA_API.Tag tag; (tag = sdk.GetTag(messageId, data)) != null; data.reset())
                System.out.printf("  tag %X: %d bytes %s%n", tag.tagId, tag.length, java.util.Arrays.toString(data.toByteArray()));
            authorized.countDown();
        });
        System.out.println("Connect: " + sdk.Connect(settings));
        sdk.SetParam(RESULT_PARAMETER_ID_AMOUNT, "1250");
        sdk.AddTagParam(RESULT_MESSAGE_ID_AMOUNT, 0x9F02, new byte[]{0, 0, 0, 0, 0x12, 0x50});
        sdk.AddTagParam(RESULT_MESSAGE_ID_AMOUNT, 0x5F2A, false, new byte[]{0x09, 0x78});
        System.out.println("AMOUNT: " + sdk.ProcessMessage(RESULT_MESSAGE_ID_AMOUNT));
        // Returns after 5 seconds even if nothing arrived; the result is ignored and the run goes
        // on.
        authorized.await(5, TimeUnit.SECONDS);

        sdk.SetProcessMessageSyncMode();
        sdk.SetParam(RESULT_PARAMETER_ID_VARIABLE_ID, "clerk");
        sdk.SetParam(RESULT_PARAMETER_ID_VARIABLE_VALUE, "Ann");
        System.out.println("SET_VARIABLE: " + sdk.ProcessMessage(RESULT_MESSAGE_ID_SET_VARIABLE));
        // Clears the value so the one printed after GET_VARIABLE can only come from the answer.
        sdk.ResetParam(RESULT_PARAMETER_ID_VARIABLE_VALUE);
        System.out.println("GET_VARIABLE: " + sdk.ProcessMessage(RESULT_MESSAGE_ID_GET_VARIABLE) + ", value " + sdk.GetParam(RESULT_PARAMETER_ID_VARIABLE_VALUE));
        sdk.SetParam(RESULT_PARAMETER_ID_RECEIPT_TEXT, "Amount 12.50\n");
        sdk.AddParam(RESULT_PARAMETER_ID_RECEIPT_TEXT, "Clerk Ann\n");
        // The returned builder is the stored parameter itself, so the edits change what RECEIPT
        // sends: "CORNER SHOP\nAmount 12.50\nClerk Ann\nThank you".
        sdk.GetMutableParam(RESULT_PARAMETER_ID_RECEIPT_TEXT).insert(0, "CORNER SHOP\n").append("Thank you");
        System.out.println("RECEIPT: " + sdk.ProcessMessage(RESULT_MESSAGE_ID_RECEIPT));
        System.out.println("Disconnect: " + sdk.Disconnect());
        sdk.Dispose();
    }
}
