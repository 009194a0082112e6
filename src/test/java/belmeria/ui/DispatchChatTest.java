/*
 * Builds the main screen against an AVL server on a free port, then creates TaxiManagerService
 * itself from the intents the screen started. After the car's first datagram arrives, the test
 * types into the chat tab and checks what the server heard. It then has the server send a chat
 * line and checks the message list. tearDown releases the service, the screen, the track manager
 * and the server in that order.
 */
package belmeria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import belmeria.network.TaxiManagerService;
import belmeria.ui.main.XXXTaxiActivity;
import belmeria.utils.XTrackManager;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.utils.AppPaths;
import lorbetro.utils.DriverShiftInfo;
import standins.AvlServer;

/**
 * The dispatch chat (CHAT_TYPE 1, stubs/auth/company-soft-chat.json): the main screen's chat
 * tab sends its text over the dispatch link as $TMSG=<UID>,chat,<base64>, nothing for an empty
 * box, and shows the dispatcher's chat,<from>,<base64> decoded; the text is UTF-8 both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchChatTest {

    private AvlServer avl;
    private ActivityController<XXXTaxiActivity> controller;
    /**
     * Stays null unless the screen started TaxiManagerService, which the assert after the intent
     * loop checks.
     */
    private ServiceController<TaxiManagerService> dispatch;

    @After
    public void tearDown() {
        if (dispatch != null) dispatch.destroy();
        if (controller != null) controller.pause().stop().destroy();
        XTrackManager.getInstance().destroy();
        avl.close();
    }

    @Test
    public void chatTabSendsAndShowsBase64Text() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        avl = new AvlServer(0);
        JsonObject settings = MainScreenSetup.settings("company-soft-chat.json", "imei-14");
        // The settings take the server's port as a string.
        settings.addProperty("AVLP", String.valueOf(avl.getPort()));
        MainScreenSetup.signIn(settings);
        ((XTaxiApplication) app).initXbtConfig();
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir);
        XTrackManager.getInstance().setRootPath(AppPaths.getAppDataDir());
        // Every media source gets a 500 ms length and no preparation delay, so the shadow player
        // can prepare whatever the screen plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        DriverShiftInfo shift = MainScreenSetup.driver101Shift();
        controller = Robolectric.buildActivity(XXXTaxiActivity.class, MainScreenSetup.mainScreen(shift)).setup();
        XXXTaxiActivity screen = controller.get();
        // Drains every recorded service start. Only TaxiManagerService is created, and it is
        // started with flags 0 and start id 1.
        for (Intent svc; (svc = shadowOf(app).getNextStartedService()) != null; ) {
            if (svc.getComponent().getClassName().equals(TaxiManagerService.class.getName())) {
                dispatch = Robolectric.buildService(TaxiManagerService.class, svc).create().startCommand(0, 1);
            }
        }
        assertNotNull("XXXTaxiActivity starts TaxiManagerService", dispatch);
        // The link's first datagram can be slow, hence the 25-second limit.
        await("the car's first datagram", 25000, () -> avl.datagrams() > 0);

        screen.findViewById(R.id.tab_chat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText out = screen.findViewById(R.id.layout_chat).findViewById(R.id.txt_out);
        assertTrue("the chat tab is shown", out.isShown());
        // Sending from an empty box must send nothing, and the count of chat lines below checks
        // that.
        screen.findViewById(R.id.layout_chat).findViewById(R.id.btn_send).performClick(); // an empty box
        out.setText("Arriving in 5 min, Čaks");
        screen.findViewById(R.id.layout_chat).findViewById(R.id.btn_send).performClick();
        await("the chat line", 10000, () -> avl.heard().stream().anyMatch(t -> t.startsWith("$TMSG=1,chat,")));
        List<String> chats = avl.heard();
        // Other texts the server heard are dropped, leaving only chat lines.
        chats.removeIf(t -> !t.startsWith("$TMSG=1,chat,"));
        assertEquals(1, chats.size()); // the empty box sent nothing
        // "$TMSG=1,chat," is 13 characters long, so the base64 text starts at index 13. Decoding
        // it as UTF-8 must bring back the Č intact.
        assertEquals("Arriving in 5 min, Čaks",
                new String(Base64.getDecoder().decode(chats.get(0).substring(13)), StandardCharsets.UTF_8));
        // The box is cleared after a successful send.
        assertEquals("", out.getText().toString());

        // The dispatcher's line appears in the list prefixed with "dispatch> ".
        avl.command("chat Come to the office, Ēriks");
        ListView list = screen.findViewById(R.id.msg_list);
        await("the dispatcher's line", 10000, () -> list.getAdapter().getCount() == 1);
        assertEquals("dispatch> Come to the office, Ēriks", list.getAdapter().getItem(0));
    }

    /**
     * Polls every 20 ms up to the given limit, idling the main looper before each check.
     */
    private static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
