/*
 * Builds purchase and registration messages with the library's sending classes and reads them back
 * with its receiving ones. marshal yields a 2-byte length prefix followed by the body, which is
 * split apart for RawReceivedMessage. ResultCommandMessage then splits the body into numbered
 * fields, and the test checks each field's padding and place. A second test checks that fields of
 * the wrong width make marshal throw BadMessagePartException.
 */
package lv.welronor.ecremv.lib.base.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import java.util.Arrays;
import java.util.Map;
import lv.welronor.ecremv.lib.base.exceptions.message.BadMessagePartException;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage.Id;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.messages.sent.InitiateTransactionMessage;
import lv.welronor.ecremv.lib.base.messages.sent.RegisterEcrMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A purchase start message as the library marshals it, read back by the library's own receiving
 * side: the length prefix and header RawReceivedMessage reads, and the separated fields
 * ReceivedMessage.parseRawMessage splits (ResultCommandMessage exposes them all).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SentMessageFieldsTest {

    /**
     * 36 characters long; with one more character it still marshals, and with two more it is
     * refused.
     */
    private static final String TRACK2 = "4000001234567899=2512101123400001230";

    @Test
    public void purchaseFieldsKeepTheirWidthsAndPlaces() throws Throwable {
        InitiateTransactionMessage message = new InitiateTransactionMessage(Id.PUR)
                .setEcrNumber("01").setReceiptNumber("42").setTransactionAmount("1250")
                .setCurrencyCode("978").setTrack2Data(TRACK2);
        byte[] bytes = message.marshal();

        // The first two bytes are the length prefix; the rest is the message body.
        RawReceivedMessage raw = new RawReceivedMessage(Arrays.copyOfRange(bytes, 0, 2), Arrays.copyOfRange(bytes, 2, bytes.length));
        assertEquals(bytes.length - 2, raw.getMessageData().length);
        // The body is under 256 bytes here, so the length sits wholly in the low prefix byte.
        assertEquals(bytes.length - 2, bytes[1] & 0xFF);
        assertEquals("PUR10", raw.getName());
        // the hex form both sides log: length prefix, then "PUR10."
        assertTrue(raw.toString().startsWith(String.format("00%02X", bytes.length - 2) + "50555231302E"));
        assertEquals(message.toString(), raw.toString());

        ResultCommandMessage parsed = new ResultCommandMessage(Id.PUR);
        parsed.parseRawMessage(raw);
        Map<Integer, byte[]> fields = parsed.getMessageDataParts();
        assertEquals("01", new String(fields.get(0)));
        // The receipt number "42" is zero-padded to 10 digits and the amount "1250" to 12. Indices
        // 3, 5 and 6 are not set by this message.
        assertEquals("0000000042", new String(fields.get(1)));
        assertEquals("000000001250", new String(fields.get(2)));
        assertEquals("978", new String(fields.get(4)));
        assertEquals(TRACK2, new String(fields.get(7)));
    }

    @Test
    public void fieldsOfTheWrongWidthAreNotMarshalled() throws Throwable {
        // The currency code must be three characters, and "EURO" has four.
        assertRefused(new InitiateTransactionMessage(Id.PUR).setCurrencyCode("EURO"));
        assertRefused(new InitiateTransactionMessage(Id.PUR).setTrack2Data(TRACK2 + "99"));
        new InitiateTransactionMessage(Id.PUR).setTrack2Data(TRACK2 + "9").marshal();

        RegisterEcrMessage register = new RegisterEcrMessage(Id.REG);
        // A three-character challenge is refused; the same object then marshals once it holds four
        // characters.
        register.setChallenge("123");
        assertRefused(register);
        register.setChallenge("1234");
        // Bytes 2 to 11 are the 10-character header and challenge that follow the length prefix.
        assertEquals("REG00.1234", new String(Arrays.copyOfRange(register.marshal(), 2, 12)));
    }

    /**
     * Passes only when marshal throws BadMessagePartException; any other exception propagates and
     * fails the test.
     */
    private static void assertRefused(SentMessage message) throws Throwable {
        try {
            message.marshal();
            // fail throws AssertionError, which the catch below does not take, so a message that
            // marshals still fails the test.
            fail("marshalled " + message.getId() + message.getType());
        } catch (BadMessagePartException expected) {
        }
    }
}
