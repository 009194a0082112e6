package lorbetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The callers (TaxiManagerService and ChatLayout, the receipt screens, PointParser, the auth
 * handler) are still out of the build, so their encode and decode steps are repeated here as
 * they are written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Base64Test {

    @Test
    public void textRoundTripsAsOneFieldOfACommand() throws Exception {
        // TaxiManagerService.sendChatMessage: "$TMSG=<uid>,chat,<base64>" in one datagram.
        String chat = "Passenger waits at the north entrance, door 3; call before you arrive, please!";
        // The field travels inside a comma-separated command in one datagram, so an encoded line
        // break or comma would split it on the receiving side.
        String field = Base64.encodeBytes(chat.getBytes());
        assertFalse(field.contains("\n") || field.contains("\r") || field.contains(","));
        // ChatLayout.onReceivedMessage decodes the bytes of the text after the first comma.
        assertEquals(chat, new String(Base64.decode(field.getBytes("UTF8"))));

        // PaycheckActivity / CheckoutReceiptActivity store SALE_RCPT, HistoryReceipt prints it.
        String receipt = "SALE\rCARD ****1234\rAMOUNT 12.50 EUR\rAPPROVED\r";
        // Receipt lines are separated by carriage returns, and the round trip must keep every one
        // of them, the trailing one included.
        assertEquals(receipt, new String(Base64.decode(Base64.encodeBytes(receipt.getBytes()))));
    }

    @Test
    public void badInputIsTheIOExceptionTheCallersCatch() {
        // ChatLayout shows "###", the receipt screens print an empty text.
        try {
            // Five characters is not a multiple of four. Decode must throw IOException here, not
            // return partial bytes, because that is what the callers catch.
            Base64.decode("aGk=x");
            fail("decoded bad input");
        } catch (IOException expected) {
        }
    }
}
