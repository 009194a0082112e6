/*
 * Checks the dispatch protocol at the byte level with little-endian ByteBuffers. One test builds a
 * car datagram for each business state with XCommand and walks every field of it. It then maps the
 * matching server code back through State. The other test feeds a hand-built server datagram to
 * TaxiCommandManager and reads the parsed order from the shared XConfiguration state. Both tests
 * rely on setUp signing in with UID 258.
 */
package belmeria.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.State;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.utils.SimpleOrder;
import dalrotro.xtaxi.MainScreenSetup;

/**
 * The rules of the dispatch protocol the main screen's job rests on: the datagram layout and
 * the car's state codes XCommand writes, the server's codes State reads, and the order fields
 * TaxiCommandManager takes from a SETSTATE 4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DispatchProtocolTest {

    @Before
    public void setUp() throws Exception {
        JsonObject settings = MainScreenSetup.settings("company-soft.json", "imei-5");
        // 258 does not fit in one byte, so the UID check below tests the full four-byte field and
        // not just its low byte.
        settings.addProperty("UID", "258");
        MainScreenSetup.signIn(settings);
        assertNotNull(CompanyInfo.getCompany());
    }

    @After
    public void tearDown() {
        // The listener is static, so clearing it keeps the proxy set by the order test out of
        // other tests.
        TaxiManagerService.UI_UPDATE_LISTENER = null;
    }

    @Test
    public void datagramLayoutAndStateCodes() {
        // business state -> the car's code (XCommand) and the server's code (State)
        int[][] codes = {{2, 0x03, 4}, {3, 0x11, 18}, {4, 0x05, 6}, {5, 0x07, 8},
                {6, 0x09, 10}, {7, 0x0D, 14}, {9, 0x0F, 16}, {10, 0x0B, 12}};
        // Each row holds a business state, the car's code and the server's code, and in every row
        // the server code is the car code plus one. For example, state 3 must be written as 0x11
        // (17), and the server code 18 must map back to 3.
        for (int[] c : codes) {
            // The layout read below is: marker, total length, sync id byte, UID, extension count
            // 2, then extension 1 (type 1, state code, the short 300) and extension 2 (type 2,
            // short length 8, the text).
            byte[] d = XCommand.makeComplexMessage((byte) c[0], (short) 300, "$OK:TMSG", "");
            ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
            // 0xFFD0 read little-endian is the bytes D0 FF. The mask turns the signed short into
            // 65488 before comparing.
            assertEquals(0xFFD0, b.getShort() & 0xffff);
            assertEquals(d.length, b.getShort());
            b.get(); // syncId
            assertEquals(258, b.getInt());
            assertEquals(2, b.get());
            assertEquals(1, b.get());
            assertEquals("state " + c[0], c[1], b.get());
            assertEquals(300, b.getShort());
            assertEquals(2, b.get());
            assertEquals(8, b.getShort());
            byte[] text = new byte[8];
            b.get(text);
            assertEquals("$OK:TMSG", new String(text, StandardCharsets.UTF_8));
            // Nothing may follow the text, since the length field counts the whole datagram.
            assertEquals(0, b.remaining());
            assertEquals("server code " + c[2], c[0], State.getBusinessStateBySyncServer((byte) c[2]));
        }
    }

    @Test
    public void newOrderFieldsAreParsed() {
        // The proxy answers every listener call with null, so parse can notify the UI without a
        // screen existing.
        TaxiManagerService.UI_UPDATE_LISTENER = (Taxi_UI_UpdateListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Taxi_UI_UpdateListener.class}, (p, m, a) -> null);
        // The car is put in state 2 before the order arrives, and the assert after parse expects
        // 4.
        XConfiguration.getInstance().getState().setState((byte) 2);

        // Fields are numbered in brackets. 1500 in field 3 must become "15.00 EUR" and 0930 in
        // field 5 must become "09:30". Fields 7 and 21 hold lat;lon pairs, the phone stands alone
        // after a comma, and 13 is the order id.
        TaxiCommandManager.parse(serverDatagram("$ST+SETSTATE=000074,1:[Brivibas 1]2:[Airport]3:[1500]5:[0930]"
                + "6:[two bags]7:[56.95;24.1],+37120000000,13:[778]21:[56.92;23.97]"));

        assertEquals(4, XConfiguration.getInstance().getState().getCurrentState());
        SimpleOrder order = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
        assertEquals("Brivibas 1", order.from);
        assertEquals("Airport", order.to);
        assertEquals("15.00 EUR", order.estGain);
        assertEquals("09:30", order.time);
        assertEquals("two bags", order.notes);
        assertEquals(56.95, order.fromLat, 0);
        assertEquals(24.1, order.fromLon, 0);
        assertEquals("+37120000000", order.clientPhone);
        assertEquals(778, order.orderId);
        assertEquals(56.92, order.toLat, 0);
        assertEquals(23.97, order.toLon, 0);
    }

    // D0 FF | length | syncId 0 | UID | 2 extensions: 01 | new order (6) | iteration 0, 02 | length | text
    private static byte[] serverDatagram(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        // The 17 fixed bytes are 2 marker + 2 length + 1 sync id + 4 UID + 1 count, then 4 for
        // extension 1 and 3 for extension 2's type and length. A 3-byte text therefore gives a
        // 20-byte datagram.
        ByteBuffer b = ByteBuffer.allocate(17 + t.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0xFFD0).putShort((short) (17 + t.length)).put((byte) 0).putInt(258).put((byte) 2);
        b.put((byte) 1).put((byte) 6).putShort((short) 0);
        b.put((byte) 2).putShort((short) t.length).put(t);
        return b.array();
    }
}
