/*
 * Runs EcrConnection against a POS played by the test over a local socket. linked registers the
 * POS. purchase builds a start message, and execute runs it on its own thread while the test reads
 * and answers each message. Every frame in both directions is a 2-byte big-endian length and an
 * ISO-8859-1 body, handled by read and write. The later tests map response codes to ECR error
 * codes without any socket.
 */
package lv.welronor.ecremv.lib.base.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.UiLanguage;
import lv.welronor.ecremv.lib.base.events.ecrConnection.LoggerEvent;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage.Id;
import lv.welronor.ecremv.lib.base.messages.RawReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.received.BreakRequestMessage;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.responses.SystemErrorResponse;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A purchase between the ECR3 library and a POS on its socket (the POS is this test): the start
 * message's fields on the wire, the POS's authorization result and extended result read back into
 * the ECR error code and the receipt, and a POS silent after its acknowledgement timing the
 * purchase out; then the response-code tables by which the D200 screens tell approval (P000), a
 * break (B...) and a system error (E..., the payment left pending) apart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseExchangeTest {

    /**
     * The field separator character; bodies are split on it and joined with it.
     */
    private static final String FS = "\u001c";

    private EcrConnection ecr;
    private Socket pos;
    private DataInputStream in;

    /**
     * A listener that ignores every event, since results are read from the transaction instead.
     */
    private static final EcrConnection.EventListener QUIET = new EcrConnection.EventListener() {
        public void onPosRegistered() { }
        public void onPong() { }
        public void onPongTimeout() { }
        public void onFailure(String message, String exceptionMessage) { }
        public void onStopped() { }
        public void log(LoggerEvent event) { }
    };

    /** The ECR listening on a free port, the POS linked and registered as ECR number 01. */
    private void linked() throws Exception {
        // A free port is found by opening a socket on port 0 and closing it, and the ECR is then
        // told to listen on that port.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ecr = new EcrConnection(QUIET).setIncomingPort(port).setUiLanguage(UiLanguage.EN).setReceiptLineLength(40)
                .setReceiptEndLine(EcrConnection.ReceiptEndLine.LF).setRequestTimeout(1000).setResponseTimeout(500)
                .setKeepAliveTimeout(600000);
        ecr.start();
        // The ECR may not be listening yet, so the connect is retried every 50 ms; after 5 s the
        // last failure is rethrown.
        for (long deadline = System.currentTimeMillis() + 5000; pos == null; Thread.sleep(50)) {
            try {
                pos = new Socket("127.0.0.1", port);
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline) throw notYet;
            }
        }
        in = new DataInputStream(pos.getInputStream());
        // Registration: the ECR sends REG00, the POS answers REG01 and then REG02 carrying ECR
        // number 01, and the ECR acknowledges with REG03.
        assertEquals("REG00.", read());
        write("REG01.");
        write("REG02.01");
        assertEquals("REG03.", read());
        // The REG03 reply may come before the status changes, so the status is polled for up to 5
        // s.
        for (long deadline = System.currentTimeMillis() + 5000; ecr.getStatus() != EcrConnection.ConnectionStatus.REGISTERED; ) {
            assertTrue("registered", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() throws IOException {
        // Either field may still be null if linked failed partway, hence the checks.
        if (ecr != null) ecr.stop();
        if (pos != null) pos.close();
    }

    /**
     * The extended-result flag asked for here shows up as the flag bytes checked in the first
     * purchase test.
     */
    private PurchaseTransaction purchase(String receipt, String cents) {
        PurchaseTransaction purchase = ecr.getNewPurchaseTransaction(null);
        purchase.getStartMessage().setEcrNumber(ecr.getRegisteredEcrNumber()).setReceiptNumber(receipt)
                .setTransactionAmount(cents).setCurrencyCode("978").setFlagExtendedAuthorizationResult(true);
        return purchase;
    }

    /** The terminal approves 5.66 EUR under that receipt number with that visual code+CVM+RRN field, and the exchange ends. */
    private void approved(Thread running, String receipt, String verification) throws Exception {
        // response code, ECR, receipt, amounts, PAN, expiry, -, invoice+authorization+date+time, merchant, -,
        // visual code+CVM+RRN, ..., terminal (15), batch, ..., approved (19), -, currency (21)
        write("PUR12." + String.join(FS, "00", "01", receipt, "000000000566", "000000000000", "411111******1111", "2812",
                "", "000042123456" + "1403" + "0915", "MERCHANT 000001", "", verification, "", "", "", "D2000001",
                "000007", "", "", "Y", "", "978"));
        // Each POS message is acknowledged by the ECR with the next number, so PUR12 gets PUR13
        // and PUR20 gets PUR21.
        assertEquals("PUR13.", read());
        write("PUR20." + String.join(FS, "020", "TAXI MERCHANT", "", "", "", "", "C", "BANK CARD", "", "", "", "", "", "N"));
        assertEquals("PUR21.", read());
        // Waits, for at most 5 s, for execute to return after the extended result has been
        // acknowledged.
        running.join(5000);
    }

    @Test
    public void approvedPurchaseIsReadIntoTheErrorCodeAndTheReceipt() throws Exception {
        linked();
        PurchaseTransaction purchase = purchase("42", "566");
        Thread running = new Thread(purchase::execute);
        running.start();

        // Drops the 6-character "PUR10." header. The -1 limit keeps trailing empty fields so that
        // indices stay fixed.
        List<String> start = List.of(read().substring(6).split(FS, -1));
        assertEquals(List.of("01", "0000000042", "000000000566", "", "978"), start.subList(0, 5));
        // ISO-8859-1 maps each character back to exactly one byte, so the flag values above 0x7F
        // survive.
        byte[] flags = start.get(9).getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(List.of(0x80, 0xC0, 0x80), List.of(flags[0] & 0xFF, flags[1] & 0xFF, flags[2] & 0xFF)); // extended result asked
        write("PUR11.");
        // This verification field is what the PIN VERIFIED line below is expected to come from.
        approved(running, "0000000042", "00P000000000042");

        // Response code "00" maps to P000.
        assertEquals("P000", purchase.getResponse().getEcrErrorCode());
        assertEquals("Approved", purchase.getResponse().getMessage().getLocalizedString(UiLanguage.EN));
        String receipt = purchase.getMerchantReceipt().toString();
        // "1403" and "0915" in the invoice field print as DATE: 14/03 and TIME: 09:15. The last
        // six digits of "000042123456" give the authorization number, and 566 minor units print as
        // 5.66 EUR.
        for (String line : new String[] {"TAXI MERCHANT", "411111******1111", "DATE: 14/03", "TIME: 09:15", "5.66 EUR",
                "PIN VERIFIED", "APPROVED", "Authorization No 123456"}) {
            assertTrue(line + " in\n" + receipt, receipt.contains(line));
        }
    }

    @Test
    public void approvedPurchaseWithoutAVerificationCharacterBuildsBothReceipts() throws Exception {
        linked();
        PurchaseTransaction purchase = purchase("44", "566");
        Thread running = new Thread(purchase::execute);
        running.start();
        assertTrue(read().startsWith("PUR10."));
        write("PUR11.");
        // Only the two-character code is sent, with nothing after it, and both receipts must still
        // be built.
        approved(running, "0000000044", "00");

        assertEquals("P000", purchase.getResponse().getEcrErrorCode());
        String merchant = purchase.getMerchantReceipt().toString();
        String cardholder = purchase.getCardHolderReceipt().toString();
        assertTrue(merchant, merchant.contains("APPROVED") && merchant.contains("Authorization No 123456"));
        assertTrue(cardholder, cardholder.contains("APPROVED") && cardholder.contains("Authorization No 123456"));
    }

    @Test
    public void dialogRequestWithoutDisplayDataIsAcknowledged() throws Exception {
        linked();
        Thread running = new Thread(purchase("45", "100")::execute);
        running.start();
        assertTrue(read().startsWith("PUR10."));
        write("PUR11.");
        // Makes the read below fail after 5 s rather than block if the ECR never answers.
        pos.setSoTimeout(5000);
        // A dialog request that carries only its id and no display data.
        write("PUR22.S03");
        assertEquals("PUR23.", read());
    }

    @Test
    public void purchaseWithoutTheTerminalsAnswerTimesOutAsASystemError() throws Exception {
        linked();
        PurchaseTransaction purchase = purchase("43", "100");
        Thread running = new Thread(purchase::execute);
        running.start();
        assertTrue(read().startsWith("PUR10."));
        write("PUR11."); // then nothing
        // The 5 s join allows for the 500 ms response timeout set in linked.
        running.join(5000);
        // The timeout is reported as system error E508.
        assertEquals("E508", purchase.getResponse().getEcrErrorCode());
        assertEquals("Cannot get response from terminal", purchase.getResponse().getMessage().getLocalizedString(UiLanguage.EN));
    }

    @Test
    public void responseCodesTellApprovalsBreaksAndSystemErrorsApart() {
        // All these codes, of two and three characters, count as approval.
        for (String approved : new String[] {"00", "08", "10", "11", "16", "Y1", "Y3", "000", "001", "400"}) {
            assertEquals(approved, "P000", Response.getForAuthorizationResultResponseCode(approved).getEcrErrorCode());
        }
        Response declined = Response.getForAuthorizationResultResponseCode("05");
        assertEquals("P005", declined.getEcrErrorCode());
        assertEquals("Do not honour", declined.getMessage().getLocalizedString(UiLanguage.EN));
        // A three-digit code keeps its digits after the P prefix.
        assertEquals("P116", Response.getForAuthorizationResultResponseCode("116").getEcrErrorCode());
        // A one-character code has no table entry.
        assertNull(Response.getForAuthorizationResultResponseCode("5"));

        assertEquals("B014", Response.getForMessage(breakRequest("014")).getEcrErrorCode()); // the void's "not found"
        assertEquals("B018", Response.getForMessage(breakRequest("018")).getEcrErrorCode()); // settlement needed
        // For a break code the table does not know, the code is kept after a B and the text in the
        // next field becomes the message.
        Response unknown = Response.getForMessage(breakRequest("0X1" + FS + "CARD REMOVED"));
        assertEquals("B0X1", unknown.getEcrErrorCode());
        assertEquals("CARD REMOVED", unknown.getMessage().getLocalizedString(UiLanguage.EN));

        // An unknown system error code falls back to E701.
        assertEquals("E701", SystemErrorResponse.getForEcrErrorCode("E999").getEcrErrorCode());
    }

    /**
     * The prefix keeps its high byte 0, so this only suits bodies under 256 bytes.
     */
    private static BreakRequestMessage breakRequest(String fields) {
        byte[] body = ("PUR16." + fields).getBytes(StandardCharsets.ISO_8859_1);
        BreakRequestMessage message = new BreakRequestMessage(Id.PUR);
        message.parseRawMessage(new RawReceivedMessage(new byte[] {0, (byte) body.length}, body));
        return message;
    }

    private String read() throws IOException {
        // The first two bytes are read as an unsigned big-endian length, and then exactly that
        // many body bytes.
        byte[] body = new byte[in.readUnsignedShort()];
        in.readFully(body);
        return new String(body, StandardCharsets.ISO_8859_1);
    }

    private void write(String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.ISO_8859_1);
        OutputStream out = pos.getOutputStream();
        // The length is written high byte first, matching readUnsignedShort on the other side.
        out.write(new byte[] {(byte) (body.length >> 8), (byte) body.length});
        out.write(body);
        out.flush();
    }
}
