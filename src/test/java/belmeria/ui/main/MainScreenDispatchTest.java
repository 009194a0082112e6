/*
 * Runs the main screen against a live UDP dispatch server (AvlServer) and a CCS server, both on
 * local ports. setUp writes those ports into the company settings, signs in and builds
 * XXXTaxiActivity. It then builds TaxiManagerService from the screen's started intents and waits
 * for the car's first datagram. Each test clicks buttons or sends server commands with
 * avl.command, then waits until the server has heard a line such as a $STATE transition, or until
 * a layout is shown. Every wait goes through await, which keeps running the main looper so posted
 * UI work happens. tearDown undoes the static state (CcsSender, XTrackManager) so the next test
 * starts without it.
 */
package belmeria.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import belmeria.media.AudioPlayer;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.ui.ChooseDistrictActivity;
import belmeria.ui.FreeOrderActivity;
import belmeria.ui.FreeOrderListActivity;
import belmeria.ui.MessageBoxActivity;
import belmeria.ui.XTaxiApplication;
import belmeria.utils.XTrackManager;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.network.CcsSender;
import lorbetro.utils.AppPaths;
import lorbetro.utils.DriverShiftInfo;
import standins.AvlServer;
import standins.CcsServer;

/**
 * The main screen's dispatch job: XXXTaxiActivity and the TaxiManagerService it starts talk
 * over a real UDP socket to the dispatch stand-in, which the company settings point at (AVLP, as
 * AuthCommandHandler reads the auth server's CMD 1 answer). Each state change must reach the
 * stand-in as the dispatch protocol's $STATE line, and what the dispatcher sends must show on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenDispatchTest {

    /**
     * Records the text lines it receives in heard() and counts datagrams; tests send it commands
     * that act as the dispatcher.
     */
    private AvlServer avl;
    private CcsServer ccs;
    /**
     * Kept so tearDown can pause, stop and destroy the screen it built.
     */
    private ActivityController<XXXTaxiActivity> controller;
    /**
     * Stays null until setUp finds the service's intent; tearDown checks for null because setUp
     * may fail before that.
     */
    private ServiceController<TaxiManagerService> dispatch;
    private XXXTaxiActivity screen;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port is read back through getPort below and written into the settings, so nothing
        // depends on a fixed port.
        avl = new AvlServer(0);
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);

        // the company settings as the auth server answers CMD 1, with the stand-ins' ports
        JsonObject settings = MainScreenSetup.settings("company-soft.json", "imei-5");
        settings.addProperty("AVLP", String.valueOf(avl.getPort()));
        settings.addProperty("CCSPORT", ccs.getPort());
        MainScreenSetup.signIn(settings);
        // A null company means the settings were rejected; every later step needs them.
        assertNotNull("the settings are valid", CompanyInfo.getCompany());
        // as WelcomeScreen does: the soft taximeter's settings, the store of sent commands
        ((XTaxiApplication) app).initXbtConfig();
        // XTrackManager takes its root from AppPaths on the next line, so the data dir must be set
        // first.
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir); // as AuthorizationActivity does
        XTrackManager.getInstance().setRootPath(AppPaths.getAppDataDir());
        // Every media source reports a 500 ms duration and no preparation delay, so the new-order
        // sound can prepare and play without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

        // the shift of driver 101, as the PIN registration passes it on
        DriverShiftInfo shift = MainScreenSetup.driver101Shift();

        controller = Robolectric.buildActivity(XXXTaxiActivity.class, MainScreenSetup.mainScreen(shift)).setup();
        screen = controller.get();
        // the host starts the dispatch service the screen asks for
        for (Intent svc; (svc = shadowOf(app).getNextStartedService()) != null; ) {
            if (svc.getComponent() != null && svc.getComponent().getClassName().equals(TaxiManagerService.class.getName())) {
                dispatch = Robolectric.buildService(TaxiManagerService.class, svc).create().startCommand(0, 1);
            }
        }
        assertNotNull("XXXTaxiActivity starts TaxiManagerService", dispatch);
        // The default wait is 15 s; the first datagram gets 25 s below.
        await("the not-ready layout", () -> shown(R.id.layout_not_ready));
        // the car drops what it sends while it rebuilds its socket (a first sync can come before
        // the socket is made): its first datagram heard means the link is up
        await("the car's first datagram", 25000, () -> avl.datagrams() > 0);
    }

    @After
    public void tearDown() throws Exception {
        // The service goes first, then the activity, then the static sender and tracker, and last
        // the sockets the app was talking to.
        if (dispatch != null) dispatch.destroy();
        controller.pause().stop().destroy();
        CcsSender.disconnect();
        XTrackManager.getInstance().destroy();
        avl.close();
        ccs.close();
    }

    @Test
    public void readyThroughADistrictQueueAndNotReady() throws Exception {
        click(R.id.button_ready);
        await("GETQUEUES", () -> avl.heard().contains("$TMSG=1,GETQUEUES"));
        // awaitStarted consumes started intents up to the chooser's. Robolectric does not launch
        // activities, so the chooser is built by hand from that intent.
        Intent choose = awaitStarted(ChooseDistrictActivity.class);
        ChooseDistrictActivity chooser = Robolectric.buildActivity(ChooseDistrictActivity.class, choose).setup().get();
        ListView list = chooser.findViewById(R.id.district_list);
        assertEquals("3/1 Centre", list.getAdapter().getItem(0));
        assertEquals("5/2 Station", list.getAdapter().getItem(2));
        // Clicks the third row (position 2, id 2), the entry checked above as "5/2 Station".
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // Hands the chooser's result code and intent back to the screen, as the system would on
        // finish.
        shadowOf(screen).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        await("rstate,2", () -> avl.heard().contains("$TMSG=1,rstate,2"));
        // For example, "$STATE:1,17,3,2,,3" matches: sequence 17, old state 3, new state 2, then
        // the literal ",,3".
        awaitState(3, 2, ",,3"); // granted by SETSTATE 2; the chosen district (3) goes with it
        await("the ready layout", () -> shown(R.id.layout_ready));

        avl.command("queue 2,4,3");
        ProgressBar queue = screen.findViewById(R.id.progress_queue);
        await("the queue", () -> queue.getProgress() == 75);
        assertEquals(View.VISIBLE, queue.getVisibility());

        // a SYNCCMD makes the car resend its stored $STATE commands
        String ready = last("$STATE:");
        // The size is taken before the sync, so only lines heard afterwards count as resent.
        int heard = avl.heard().size();
        avl.command("sync " + ready.split(",")[1]);
        await("the resent state", () -> avl.heard().subList(heard, avl.heard().size()).contains(ready));
        await("$OK:SYNCCMD", () -> avl.heard().subList(heard, avl.heard().size()).contains("$OK:SYNCCMD"));

        click(R.id.button_not_ready);
        awaitState(2, 3, ",2");
        await("the not-ready layout", () -> shown(R.id.layout_not_ready));
    }

    @Test
    public void syncOfARangeUpToTheLastSequence() throws Exception {
        int heard = avl.heard().size();
        avl.command("sync 32766-32767");
        await("$OK:SYNCCMD", () -> avl.heard().subList(heard, avl.heard().size()).contains("$OK:SYNCCMD"));
        // The filter keeps only SYNCCMD lines, so other traffic such as $STATE lines cannot break
        // the list. The list requires one NOTFOUND per number in the range, in order, then a
        // single $OK.
        assertEquals(List.of("$SYNCCMD:NOTFOUND=32766", "$SYNCCMD:NOTFOUND=32767", "$OK:SYNCCMD"),
                avl.heard().subList(heard, avl.heard().size()).stream().filter(t -> t.contains("SYNCCMD")).toList());
    }

    @Test
    public void orderAcceptedDrivenAndDelivered() throws Exception {
        click(R.id.button_getqueues); // lets the stand-in know the car
        await("GETQUEUES", () -> avl.heard().contains("$TMSG=1,GETQUEUES"));
        avl.command("state 2"); // the dispatcher makes the car ready
        awaitState(3, 2, "");
        // Fields are split on ';'. The assertions below expect the two addresses in upper case
        // joined by " - ", and 1500 shown as "15.00 EUR".
        avl.command("order Brivibas 1;Airport;1500;two bags;+37120000000");
        awaitState(2, 4, "");
        await("the order", () -> text(R.id.txt_address).equals("BRIVIBAS 1 - AIRPORT"));
        assertEquals("15.00 EUR", text(R.id.txt_gain));
        assertEquals("two bags", text(R.id.txt_notes));
        assertTrue("the arrival times are offered", shown(R.id.layout_arrival_time));
        assertTrue("the new-order sound plays", shadowOf(player()).isReallyPlaying());

        // The second button maps to the second ARRIVAL entry, 10, which goes out as the ",10"
        // after the states.
        click(R.id.btn_min_2); // ARRIVAL [5,10,15,20]
        awaitState(4, 5, ",10");
        await("the accepted layout", () -> shown(R.id.layout_accepted_order));
        click(R.id.button_wait_client);
        awaitState(5, 6, "");
        await("waiting for the client", () -> shown(R.id.layout_waiting_client));
        click(R.id.btn_start_trip2);
        awaitState(6, 7, "");
        await("with the client", () -> shown(R.id.layout_with_client));
        click(R.id.btn_end_trip);
        // The transition goes straight from 7 to 9.
        awaitState(7, 9, "");
        await("client delivered", () -> shown(R.id.layout_client_delivered));

        avl.command("state 3");
        awaitState(9, 3, "");
        await("the not-ready layout", () -> shown(R.id.layout_not_ready));
    }

    @Test
    public void messageFreeOrderAndRejectedOrder() throws Exception {
        click(R.id.button_ready);
        await("GETQUEUES", () -> avl.heard().contains("$TMSG=1,GETQUEUES"));
        // The chooser is never built, so no result reaches the screen.
        awaitStarted(ChooseDistrictActivity.class); // left open: the car stays not ready

        avl.command("msg Call the office");
        Intent box = awaitStarted(MessageBoxActivity.class);
        assertEquals("Call the office", box.getStringExtra("$info"));

        avl.command("fpo 55;Centre;Station;950;Near the gate");
        await("the free-order tab", () -> shown(R.id.tab_fpo));
        click(R.id.tab_fpo);
        FreeOrderListActivity list = Robolectric.buildActivity(FreeOrderListActivity.class,
                awaitStarted(FreeOrderListActivity.class)).setup().get();
        ListView orders = list.findViewById(R.id.ofp_list);
        assertEquals(1, orders.getAdapter().getCount());
        orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals("55", detail.getStringExtra("$fpo_id"));
        FreeOrderActivity order = Robolectric.buildActivity(FreeOrderActivity.class, detail).setup().get();
        // Here 950 is shown as "9.50EUR", with no space, unlike the main screen's "15.00 EUR".
        assertEquals("9.50EUR", ((TextView) order.findViewById(R.id.fpo_text_gain)).getText().toString());
        assertEquals("Near the gate", ((TextView) order.findViewById(R.id.fpo_text_notes)).getText().toString());
        order.findViewById(R.id.button_fpo_reserve).performClick();
        await("the reservation", () -> avl.heard().contains("$TMSG=1,afpord,55,0"));

        avl.command("state 2");
        awaitState(3, 2, "");
        avl.command("order Centre;Station;900;;+37120000001");
        awaitState(2, 4, "");
        await("the order", () -> text(R.id.txt_address).equals("CENTRE - STATION"));
        click(R.id.button_reject_order);
        // Rejecting sends state 4 back to 3 with ",2" after it.
        awaitState(4, 3, ",2");
        await("the not-ready layout", () -> shown(R.id.layout_not_ready));
    }

    @Test
    public void rejectedOrderLeavesTheNextOrderItsArrivalTime() throws Exception {
        // longer than the test: Robolectric's looping player doubles its pending events each round
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(R.id.button_getqueues);
        await("GETQUEUES", () -> avl.heard().contains("$TMSG=1,GETQUEUES"));
        avl.command("state 2");
        awaitState(3, 2, "");
        avl.command("order Brivibas 1;Airport;1500;;+37120000000");
        awaitState(2, 4, "");
        await("the order", () -> text(R.id.txt_address).equals("BRIVIBAS 1 - AIRPORT"));
        click(R.id.button_reject_order);
        awaitState(4, 3, ",2");
        // Advances the looper's clock 20 s after the rejection, so timers the rejected order
        // started can come due before the next order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        avl.command("state 2");
        await("the ready layout", () -> shown(R.id.layout_ready));
        avl.command("order Centre;Station;900;;+37120000001");
        await("the next order", () -> text(R.id.txt_address).equals("CENTRE - STATION"));
        // Runs 15 s of looper time on the second order; the arrival-time choice must still be
        // offered afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue("the arrival times are still offered", shown(R.id.layout_arrival_time));
    }

    /**
     * Fails with the button's resource name if it is hidden, rather than clicking a view the user
     * could not reach. The looper is then run so the click's posted work happens before the caller
     * checks anything.
     */
    private void click(int id) {
        View v = screen.findViewById(id);
        assertTrue(screen.getResources().getResourceEntryName(id) + " is shown", v.isShown());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewById returns null for an id that is not in the current layout; that counts as not
     * shown.
     */
    private boolean shown(int id) {
        View v = screen.findViewById(id);
        return v != null && v.isShown();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Scans the whole list and returns the last matching line, or null if none matches.
     */
    private String last(String prefix) {
        String found = null;
        for (String t : avl.heard()) {
            if (t.startsWith(prefix)) found = t;
        }
        return found;
    }

    // "$STATE:<UID>,<seq>,<old>,<new><rest>" reaches the stand-in
    private void awaitState(int from, int to, String rest) throws InterruptedException {
        // The UID is fixed at 1 and the sequence is any digits. rest is quoted, so its commas and
        // text match literally and not as a regex.
        String pattern = "\\$STATE:1,\\d+," + from + "," + to + java.util.regex.Pattern.quote(rest);
        await("$STATE " + from + " -> " + to + rest, () -> avl.heard().stream().anyMatch(t -> t.matches(pattern)));
    }

    private Intent awaitStarted(Class<? extends Activity> type) throws InterruptedException {
        ShadowActivity shadow = shadowOf(screen);
        // The array lets the lambda hand the found intent out. Intents of other types taken while
        // searching are consumed and lost.
        Intent[] found = new Intent[1];
        await(type.getSimpleName(), () -> {
            for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, 15000, condition);
    }

    /**
     * Each round runs the main looper, then checks the condition, and only then the deadline. So
     * the last check happens before the failure, and no round is skipped on a slow machine.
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

    private static MediaPlayer player() throws ReflectiveOperationException {
        // Reads AudioPlayer's static mediaPlayer field with a null receiver, so the field must
        // stay static; a rename makes this throw.
        Field f = AudioPlayer.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(null);
    }
}
