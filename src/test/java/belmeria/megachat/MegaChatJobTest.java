/*
 * Drives MegaChat end to end on the main screen: MegaChatServer runs on a free port, a raw socket
 * acts as the second car and posts a message before the app signs in, and the settings point
 * CHAT_PORT at that server. Once the archive has arrived, the test types into the chat tab's box,
 * presses Send, switches between the operator and car lists, and injects an operator message
 * through a server command. Each step waits by idling the main looper until the screen or the
 * server's archive shows it. The test ends by comparing the server's archive in order and pinging
 * as the other car to read what was queued for it.
 */
package belmeria.megachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import belmeria.megachat.config.MegaChatConfig;
import belmeria.megachat.network.commands.Command;
import belmeria.ui.XTaxiApplication;
import belmeria.ui.main.XXXTaxiActivity;
import belmeria.utils.XTrackManager;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.utils.AppPaths;
import lorbetro.utils.DriverShiftInfo;
import standins.MegaChatServer;

/**
 * MegaChat (CHAT_TYPE 2) on the main screen of car AB-1234 against the MegaChat stand-in,
 * with car CD-5678 logged in beside it: the archive shows what CD-5678 wrote before, the
 * addressees follow the server, the text goes to everyone, to the operator and to CD-5678 (an
 * empty box sends nothing), and the operator's message shows under the operator.
 */
@RunWith(RobolectricTestRunner.class)
public class MegaChatJobTest {

    /**
     * Built with port 0, so a free port is picked and the settings carry chat.getPort().
     */
    private MegaChatServer chat;
    /**
     * Kept so tearDown can take the screen through pause, stop and destroy; null if the test
     * failed before building it.
     */
    private ActivityController<XXXTaxiActivity> controller;
    private XXXTaxiActivity screen;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        // XTrackManager is a singleton given this run's root path, so it is destroyed after each
        // test.
        XTrackManager.getInstance().destroy();
        chat.close();
    }

    @Test
    public void archiveAddresseesMessagesAndTheOperator() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        chat = new MegaChatServer(0);
        // The other car's socket stays open for the whole test and is used again at the end to
        // collect what reached it.
        try (Socket other = new Socket(InetAddress.getLoopbackAddress(), chat.getPort())) {
            // Posted before the app connects, so the app can only get it through the archive,
            // where it counts as read.
            ping(other, "{\"CMD\":2,\"SENDER\":\"CD-5678\",\"MSG\":{\"RECEIVER\":\"AB-1234\",\"TEXT\":\"Coffee at 5?\",\"TYPE\":1}}");

            JsonObject settings = MainScreenSetup.settings("company-soft.json", "imei-16");
            settings.addProperty("MAP_TYPE", 0);
            // The app connects to this port instead of a fixed one.
            settings.addProperty("CHAT_PORT", chat.getPort());
            MainScreenSetup.signIn(settings);
            ((XTaxiApplication) app).initXbtConfig();
            AppPaths.setAppDataDir(app.getApplicationInfo().dataDir);
            XTrackManager.getInstance().setRootPath(AppPaths.getAppDataDir());
            DriverShiftInfo shift = MainScreenSetup.driver101Shift();
            controller = Robolectric.buildActivity(XXXTaxiActivity.class, MainScreenSetup.mainScreen(shift)).setup();
            screen = controller.get();
            // The chat tab is used only after the archive has arrived, so its message is already
            // in the lists.
            await("the archive", () -> MegaChatConfig.archiveReceived);

            screen.findViewById(R.id.tab_chat).performClick();
            ListView conversation = screen.findViewById(R.id.list_active_chat);
            ListView operators = screen.findViewById(R.id.list_operators);
            ListView cars = screen.findViewById(R.id.list_drivers);
            // An empty box is sent first; send skips its wait for empty text, and the archive
            // check at the end shows nothing went out.
            send("");
            send("Hello all");
            // Two entries: the other car's message and "Hello all".
            await("the message to everyone", () -> chat.archive().size() == 2);
            // The addressee lists arrive from the server separately from the message, so they get
            // their own wait: one operator and one car.
            await("the addressees", () -> operators.getAdapter().getCount() == 1 && cars.getAdapter().getCount() == 1);
            assertEquals("Operator (0)", row(operators, 0));
            assertEquals("CD-5678 (0)", row(cars, 0)); // with the archive's message, read
            assertTrue(row(conversation, 0).endsWith("AB-1234   Hello all"));

            click(R.id.btn_operators);
            operators.performItemClick(null, 0, 0);
            send("Hello operator");
            await("the message to the operator", () -> chat.archive().size() == 3);
            // The operator's message to AB-1234, issued as a server command; it is expected to
            // show as one unread under Operator until the operator is selected.
            chat.command("mchat AB-1234 Please call the office");
            click(R.id.btn_drivers);
            cars.performItemClick(null, 0, 0);
            // The archived message is shown with sender and receiver joined by " - ".
            assertTrue(row(conversation, 0).endsWith("CD-5678 - AB-1234   Coffee at 5?"));
            send("Yes, at the station");
            await("the operator's message", () -> row(operators, 0).equals("Operator (1)"));
            click(R.id.btn_operators);
            operators.performItemClick(null, 0, 0);
            // The operator's conversation holds both directions in order: this car's message, then
            // the operator's.
            assertEquals(2, conversation.getAdapter().getCount());
            assertTrue(row(conversation, 0).endsWith("AB-1234 - Operator   Hello operator"));
            assertTrue(row(conversation, 1).endsWith("Operator - AB-1234   Please call the office"));

            StringBuilder sent = new StringBuilder();
            // Flattens the archive as SENDER>TEXT| so the whole order is compared in one assert.
            chat.archive().forEach(m -> sent.append(m.get("SENDER").getAsString()).append('>').append(m.get("TEXT").getAsString()).append('|'));
            assertEquals("CD-5678>Coffee at 5?|AB-1234>Hello all|AB-1234>Hello operator|Operator>Please call the office|"
                    + "AB-1234>Yes, at the station|", sent.toString()); // nothing for the empty box
            // A ping without MSG as CD-5678 returns what is queued for it in MSGS: the message to
            // everyone and the one to CD-5678, not "Hello operator".
            JsonArray toOther = ping(other, "{\"CMD\":2,\"SENDER\":\"CD-5678\"}").getAsJsonArray("MSGS");
            assertEquals(2, toOther.size());
            assertEquals("Hello all", toOther.get(0).getAsJsonObject().get("TEXT").getAsString());
            assertEquals("Yes, at the station", toOther.get(1).getAsJsonObject().get("TEXT").getAsString());
        }
    }

    // the other car's ping, framed as the app frames it (Command), and the pong
    private static JsonObject ping(Socket car, String message) throws Exception {
        // The message JSON travels as a string in MESSAGE, next to NUMBER_PACKET.
        JsonObject shell = new JsonObject();
        shell.addProperty("NUMBER_PACKET", 1);
        shell.addProperty("MESSAGE", message);
        OutputStream out = car.getOutputStream();
        out.write(Command.makeSndCommand(shell.toString()));
        out.flush();
        DataInputStream in = new DataInputStream(car.getInputStream());
        byte[] head = new byte[6];
        in.readFully(head);
        // The length is read from header bytes 2 and 3, little-endian, and counts the whole frame
        // including its 6 header bytes; bytes 0x2C 0x01 give 300, so 294 payload bytes follow. The
        // payload is read as plain UTF-8 text.
        byte[] payload = new byte[(head[2] & 0xff | (head[3] & 0xff) << 8) - 6];
        in.readFully(payload);
        // The pong's MESSAGE is itself JSON text, so it is parsed a second time.
        String pong = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject().get("MESSAGE").getAsString();
        return JsonParser.parseString(pong).getAsJsonObject();
    }

    // the text into the box, then Send; as the message goes out the screen shows it
    private void send(String text) throws InterruptedException {
        EditText out = screen.findViewById(R.id.layout_megachat).findViewById(R.id.txt_out);
        ListView conversation = screen.findViewById(R.id.list_active_chat);
        // Row count before sending, so the wait below ends once a new row appears.
        int shown = conversation.getAdapter().getCount();
        out.setText(text);
        click(R.id.btn_send);
        // Empty text adds no row, so waiting for one would time out; the wait is skipped.
        if (!text.isEmpty()) await("the message shown", () -> conversation.getAdapter().getCount() > shown);
    }

    private void click(int id) {
        screen.findViewById(R.id.layout_megachat).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(ListView list, int position) {
        // Idles first so rows queued on the main looper are in the adapter before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter().getItem(position).toString();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 15 s; the condition is checked before the deadline, so one that already holds returns
        // without sleeping.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
