package lorbetro.dev.pos.inpas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.inpas.commands.InpasMessage;
import lorbetro.dev.pos.inpas.ui.InpasSaleActivity;
import lorbetro.dev.taximeter.commands.TransactionResult;
import lorbetro.xbt.XbtConnectedThread;
import lorbetro.xbt.XbtService;
import lorbetro.xbt2.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import standins.BlueBox;

/**
 * The Inpas pinpad's answers to a sale as InpasParser and InpasQueue take them over the box's port
 * 2, and what InpasSaleActivity makes of them: approved ends the sale with the card and the slip,
 * declined offers a retry, a frame with a bad CRC is refused (NAK) and changes nothing, and a sale
 * the pinpad refuses three times ends in "Pinpad does not answer!". The test is the pinpad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InpasParserTest {

    private static final byte ACK = 6;
    private static final byte NAK = 21;

    private final BlueBox box = new BlueBox("1234");
    private final List<byte[]> fromApp = new CopyOnWriteArrayList<>();
    // the pinpad's frames in answer to a message of the app's
    private volatile Function<byte[], List<byte[]>> pinpad = m -> List.of();

    @Before
    public void connect() throws Exception {
        XBTConfig.BT_MAC_ADDRESS = "00:11:22:33:44:55";
        XBTConfig.BT_TYPE = "FULL";
        XBTConfig.BT_PASSW = "1234";
        XBTConfig.XTAXIMETER_HASH = "";
        XBTConfig.POS_TERMINAL = 3;
        XBTConfig.BASE_CURRENCY = "978";
        XBTConfig.INPAS_PINPAD_ID = "1";
        box.setPortHandler((b, cmd) -> {
            if (cmd.port == 2) {
                fromApp.add(cmd.data);
                if (cmd.data[0] == 2) pinpad.apply(cmd.data).forEach(f -> b.send((byte) 2, f));
            }
            return BlueBox.ACK;
        });
        box.start(XBTConfig.BT_MAC_ADDRESS);
        Robolectric.buildService(XbtService.class).create();
        await(() -> XbtService.getState() == XbtService.STATE_AUTHORIZED);
    }

    @After
    public void disconnect() throws Exception {
        XbtConnectedThread link = XbtService.connectedThread;
        XbtService.disconnectFromServer();
        box.stop();
        link.join();
    }

    @Test
    public void approvedSaleEndsWithTheCardAndTheSlipAndDeclinedOffersARetry() throws Exception {
        pinpad = m -> List.of(new byte[] {ACK}, result("1"));
        ActivityController<InpasSaleActivity> sale = sale();
        await(() -> sale.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sale.get()).getResultCode());
        TransactionResult r = (TransactionResult) shadowOf(sale.get()).getResultIntent().getSerializableExtra("$result");
        assertEquals("411111******1111", r.creditCard);
        assertEquals("SALE\rAPPROVED\r\r\r", r.trPaycheck);
        assertEquals("", r.errMsg);
        String sent = new String(fromApp.get(0)); // amount 566, operation 1, pinpad 1
        assertTrue(sent.contains("\u0000\u0003\u0000566") && sent.contains("\u0019\u0001\u00001") && sent.contains("\u001b\u0001\u00001"));
        await(() -> fromApp.stream().anyMatch(f -> f.length == 1 && f[0] == ACK)); // the result taken

        pinpad = m -> List.of(new byte[] {ACK}, result("16"));
        ActivityController<InpasSaleActivity> declined = sale();
        await(() -> text(declined, R.id.txt_description).equals("DENIED"));
        assertFalse(declined.get().isFinishing());
        assertEquals(View.VISIBLE, declined.get().findViewById(R.id.btn_try_again).getVisibility());
    }

    @Test
    public void badFrameIsRefusedAndASaleRefusedThreeTimesHasNoAnswer() throws Exception {
        pinpad = m -> {
            byte[] broken = result("1");
            broken[broken.length - 1] ^= 1; // the CRC's low byte
            return List.of(new byte[] {ACK}, broken);
        };
        ActivityController<InpasSaleActivity> sale = sale();
        await(() -> fromApp.stream().anyMatch(f -> f.length == 1 && f[0] == NAK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sale.get().isFinishing());
        assertEquals(View.VISIBLE, sale.get().findViewById(R.id.layout_progress).getVisibility());
        sale.pause().stop().destroy();

        fromApp.clear();
        pinpad = m -> List.of(new byte[] {NAK});
        ActivityController<InpasSaleActivity> refused = sale();
        await(() -> text(refused, R.id.txt_description).equals("Pinpad does not answer!"));
        assertEquals(3, fromApp.size());
        assertArrayEquals(fromApp.get(0), fromApp.get(2)); // the same sale sent again
    }

    /** InpasSaleActivity for a 5.66 fare, as PaycheckActivity starts it. */
    private ActivityController<InpasSaleActivity> sale() {
        Intent i = new Intent().putExtra("fare", 5.66);
        return Robolectric.buildActivity(InpasSaleActivity.class, i).setup();
    }

    /** The pinpad's answer to a sale: its status, the card and a slip. */
    private static byte[] result(String status) {
        InpasMessage r = new InpasMessage();
        r.setOperationCode(1);
        r.setTransactionStatus(Integer.parseInt(status));
        r.setField(10, "411111******1111".getBytes());
        r.setReceiptData("0^0^SALE\r~0^0^" + (status.equals("1") ? "APPROVED" : "DECLINED") + "~");
        return r.getBytes();
    }

    private static String text(ActivityController<? extends Activity> c, int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
