/*
 * Runs the main screen against a local AvlServer, a CcsServer and a WebServer carrying a
 * MapServer, with the company settings pointed at their ports before each sign-in. setUp creates
 * the servers and grants the location permissions. openMainScreen builds XXXTaxiActivity and then
 * starts by hand the NavigationService and TaxiManagerService the screen asked for, because
 * Robolectric only records service starts; tearDown destroys them and closes the servers. Tests
 * feed GPS fixes through MainScreenSetup.gps and push dispatcher commands through the AVL server.
 * They read what the app sent either from the AVL server or from the CCS messages in the log, and
 * most steps wait with await, which idles the main looper while background threads work.
 */
package belmeria.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import belmeria.map.mapsforge.LocationOverlay;
import belmeria.navigation.NavigationService;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.XConfiguration;
import belmeria.ui.AdjustCoordsActivity;
import belmeria.ui.MapDownloaderActivity;
import belmeria.ui.ProhibitedAppAlertActivity;
import belmeria.ui.XTaxiApplication;
import belmeria.utils.XTrackManager;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import dalrotro.xtaxi.WebEngine;
import lorbetro.network.CcsSender;
import lorbetro.network.structures.Waypoint;
import lorbetro.ui.GeocoderCcsActivity;
import lorbetro.ui.RequestAdditionalOrderInfoActivity;
import lorbetro.utils.AppPaths;
import lorbetro.utils.DriverShiftInfo;
import standins.AvlServer;
import standins.CcsServer;
import standins.MapServer;
import standins.WebServer;

/**
 * Maps and navigation on the main screen, with the stand-ins the settings point at: the map
 * file downloaded from the web server and opened by the map tab, the GPS service's status,
 * tracking and absence alarm, a fake-GPS app ending the shift, and an order's map tools (Waze,
 * the pickup adjusted by CCS 39, a waypoint geocoded by CCS 38), the web map's route sent as CCS 36.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    private WebServer web;
    private AvlServer avl;
    private CcsServer ccs;
    /**
     * Controllers of the services openMainScreen started, kept so closeMainScreen can destroy
     * them; it also clears the list, so a later openMainScreen counts from zero.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Replaced on each openMainScreen and set to null by closeMainScreen; screen is the activity
     * this controller holds.
     */
    private ActivityController<XXXTaxiActivity> controller;
    private XXXTaxiActivity screen;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each server is built with 0 as its port and asked for its port later with getPort, and
        // openMainScreen copies those ports into the settings.
        web = new WebServer(0);
        // Registers the map routes from stubs/map on the web server; the MapServer object itself
        // is not kept.
        new MapServer(web, null, Path.of("stubs/map"));
        avl = new AvlServer(0);
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir); // as AuthorizationActivity does
        XTrackManager.getInstance().setRootPath(AppPaths.getAppDataDir());
        // Every media source reports a 500 ms duration and no preparation delay, so sounds the
        // screen plays can be prepared under Robolectric's MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The location permissions are granted up front so that permission checks by the screen
        // and the GPS service pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // The screen and its services are closed before the servers they talk to.
        closeMainScreen();
        NavigationService.getData(); // takes the last fix's flags, static: a later screen's syncs would wait on them
        CcsSender.disconnect();
        XTrackManager.getInstance().destroy();
        avl.close();
        ccs.close();
        web.close();
    }

    @Test
    public void mapDownloadedThenOpenedByTheMapTab() throws Exception {
        openMainScreen("company-soft.json");
        drawer(R.id.nav_map_download);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Starting MapDownloaderActivity also finishes the main screen, which is closed here so
        // the downloader runs alone.
        Intent download = started(MapDownloaderActivity.class);
        assertTrue("the app closes to download the map", screen.isFinishing());
        closeMainScreen();

        Robolectric.buildActivity(MapDownloaderActivity.class, download).setup();
        // The downloader fetches from the MAP URL set in openMainScreen, and a dialog with this
        // message marks the end.
        await("the download", () -> "Map download completed.".equals(dialogText()));
        // The file is saved as xmain/map/download.map, not under the URL's file name city.map.
        assertTrue(new File(AppPaths.getAppDataDir() + "/xmain/map/download.map").length() > 0);

        // started again, the map tab draws the downloaded file and follows the GPS
        ShadowToast.reset();
        openMainScreen("company-soft.json");
        click(R.id.tab_map);
        MapView map = screen.findViewById(R.id.xmap_view);
        assertTrue("the local map is drawn", layer(map, TileRendererLayer.class) != null);
        assertTrue("no \"No map file found.\"", !ShadowToast.showedToast("No map file found."));
        // A fix at speed 0 must center the map on exactly this point and show the position layer.
        gps(56.9510, 24.1100, 0);
        assertTrue("the position marker", layer(map, LocationOverlay.class).isVisible());
        assertEquals(new LatLong(56.9510, 24.1100), map.getModel().mapViewPosition.getCenter());
    }

    @Test
    public void gpsStatusTrackingAndAbsenceAlarm() throws Exception {
        openMainScreen("company-soft.json");
        // without a fix, the alarm the screen armed goes off every 5 minutes
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The repeating alarm the screen armed has an interval of 5 * 60 * 1000 = 300000 ms.
        ShadowAlarmManager.ScheduledAlarm absence = alarms.peekNextScheduledAlarm();
        assertEquals(5 * 60 * 1000, absence.interval);
        // Fired by hand instead of waiting five minutes; idling then lets its toast appear.
        alarms.fireAlarm(absence);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No GPS position for a long time. Check the GPS receiver.", ShadowToast.getTextOfLatestToast());

        gps(56.9496, 24.1052, 0);
        TextView status = screen.findViewById(R.id.txt_GPS_status);
        assertEquals(ContextCompat.getColor(screen, R.color.xgreen), status.getCurrentTextColor());
        // One fix cancels every alarm, so the scheduled list is empty.
        assertTrue("a fix stops the alarm", alarms.getScheduledAlarms().isEmpty());
        // a sync (every 10 s) after a fix is the fix's tracking line: UID, time, lon, lat, km/h, ...
        long[] next = {0};
        // Waits 30 s rather than the default 15 so that at least one 10-second sync follows a fix.
        await("the tracking line", 30000, () -> {
            if (System.currentTimeMillis() > next[0]) { // the GPS gives a fix a second
                gps(56.9496, 24.1052, 0);
                next[0] = System.currentTimeMillis() + 1000;
            }
            // The dots are escaped so the coordinates match literally; longitude 24.1052 comes
            // before latitude 56.9496, then speed 0, and anything may follow.
            return avl.heard().stream().anyMatch(t -> t.matches("1,\\d+,24\\.1052,56\\.9496,0,.*"));
        });
    }

    @Test
    public void fakeGpsAppEndsTheShift() throws Exception {
        openMainScreen("company-soft.json");
        PackageInfo fake = new PackageInfo();
        fake.packageName = "com.example.fakegps"; // in the settings' BLOCK_LIST
        shadowOf(app.getPackageManager()).installPackage(fake);
        controller.pause().resume(); // the driver comes back to the app

        // The check on resume starts ProhibitedAppAlertActivity and finishes the main screen.
        Intent alert = started(ProhibitedAppAlertActivity.class);
        assertTrue("the app closes", screen.isFinishing());
        Activity shown = Robolectric.buildActivity(ProhibitedAppAlertActivity.class, alert).setup().get();
        // The alert names the app, then its package in brackets, then the instruction, one per
        // line.
        assertEquals("Fake GPS\n[com.example.fakegps]\nA fake GPS application is installed. Remove it to continue working.",
                ((TextView) shown.findViewById(R.id.txt_info)).getText().toString());
    }

    @Test
    public void orderNavigatedPickupAdjustedAndWaypointMarked() throws Exception {
        openMainScreen("company-soft-map.json"); // Waze, adjusting coordinates
        gps(56.9494, 24.1097, 0);
        // Up to 25 s for the first AVL datagram, which shows the app is connected before any
        // command is sent.
        await("the car's first datagram", 25000, () -> avl.datagrams() > 0);
        // A command the AVL server pushes to the app; state 2 brings up the ready layout.
        avl.command("state 2");
        await("ready", () -> shown(R.id.layout_ready));
        // Semicolon-separated order fields; the last two pairs are the pickup 56.9494,24.1098,
        // which reappears in the Waze link, and the destination 56.9584,24.1293.
        avl.command("order Kalku iela 15;Brivibas iela 70;1500;;+37120000000;;;;;;56.9494,24.1098;56.9584,24.1293");
        await("the order", () -> shown(R.id.layout_arrival_time));
        // Choosing btn_min_2 starts RequestAdditionalOrderInfoActivity, which the lines below run.
        click(R.id.btn_min_2);
        Intent info = started(RequestAdditionalOrderInfoActivity.class); // CCS 34, then Waze to the pickup
        Activity infoScreen = Robolectric.buildActivity(RequestAdditionalOrderInfoActivity.class, info).setup().get();
        await("CCS 34 answered", infoScreen::isFinishing);
        // Its result is passed back to the main screen by hand, after which the screen opens Waze.
        shadowOf(screen).receiveResult(info, shadowOf(infoScreen).getResultCode(), shadowOf(infoScreen).getResultIntent());
        Intent waze = startedOutside("waze");
        // The link gives the pickup with six decimals: 56.9494 becomes 56.949400 and 24.1098
        // becomes 24.109800.
        assertEquals("waze://?ll=56.949400,24.109800&navigate=yes", waze.getDataString());

        click(R.id.button_wait_client);
        await("waiting for the client", () -> shown(R.id.layout_waiting_client));
        // drawer fails if the settings leave the adjust item hidden.
        drawer(R.id.nav_adj_coords);
        AdjustCoordsActivity adjust = Robolectric.buildActivity(AdjustCoordsActivity.class, started(AdjustCoordsActivity.class)).setup().get();
        TextView adjusted = adjust.findViewById(R.id.txt_state);
        // The activity shows this success text in txt_state once CCS 39 has been answered.
        await("CCS 39 answered", () -> adjusted.getText().toString().equals("Coordinates adjusted successfully."));

        click(R.id.btn_start_trip2);
        await("with the client", () -> shown(R.id.layout_with_client));
        click(R.id.tab_map);
        // Marking a waypoint from the map tab starts GeocoderCcsActivity.
        click(R.id.btn_mark_waypoint);
        Intent mark = started(GeocoderCcsActivity.class);
        GeocoderCcsActivity geocoder = Robolectric.buildActivity(GeocoderCcsActivity.class, mark).setup().get();
        await("CCS 38 answered", geocoder::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(geocoder).getResultCode());
        // The geocoder's result data is passed back so the screen adds the waypoint to the current
        // order.
        shadowOf(screen).receiveResult(mark, Activity.RESULT_OK, shadowOf(geocoder).getResultIntent());
        // Reads the order straight from the shared state, cast to StateTaxi to reach sOrder.
        Waypoint added = ((belmeria.preferences.StateTaxi) belmeria.preferences.XConfiguration.getInstance().getState()).sOrder.waypoints.get(0);
        assertEquals("Kalku iela 15", added.toString()); // the address nearest the car
    }

    @Test
    @Config(shadows = WebEngine.class)
    public void webMapRouteSentAsCcs36OnTheWayToTheClient() throws Exception {
        openMainScreen("company-soft-webmap.json");
        gps(56.9494, 24.1097, 0);
        await("the car's first datagram", 25000, () -> avl.datagrams() > 0);
        avl.command("state 2");
        await("ready", () -> shown(R.id.layout_ready));
        // The sixth field, 77, is the order id that comes back in CCS 36's ORDER_ID.
        avl.command("order Kalku iela 15;Brivibas iela 70;1500;;+37120000000;77;;;;;56.9494,24.1098;56.9584,24.1293");
        // the page's route to the pickup, in state 4: shown, not sent
        await("the route to the pickup", () -> ShadowToast.showedToast("{\"Distance\":6,\"Time\":1}"));
        click(R.id.btn_min_2);
        // State 10 is pushed by the server, and the wait reads the shared state rather than a
        // layout.
        avl.command("state 10");
        await("the dispatcher's call to the client done", () -> XConfiguration.getInstance().getState().getCurrentState() == 10);
        // Up to here the route was only shown, so no CCS 36 is in the log.
        assertNull("no route sent before", ccs(36));

        // Moves the main looper's clock on by 10 s before the next fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        gps(56.9500, 24.1100, 30); // 10 s on, the page routes again from the car
        await("CCS 36", () -> ccs(36) != null);
        JsonObject plan = ccs(36);
        // Distance 68 and time 8 come from this leg's route, unlike the 6 and 1 of the pickup
        // route shown earlier.
        assertEquals(68, plan.get("DISTANCE").getAsInt());
        assertEquals(8, plan.get("TIME").getAsInt());
        assertEquals(77, plan.get("ORDER_ID").getAsLong());
        // LAT and LON carry the last coordinate pair of the order command, its destination.
        assertEquals("the order's destination", 56.9584, plan.get("LAT").getAsDouble(), 1e-9);
        assertEquals(24.1293, plan.get("LON").getAsDouble(), 1e-9);
    }

    /** the last CCS message of that type the app sent, as it logs it */
    private static JsonObject ccs(int type) {
        JsonObject found = null;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("CCS_COMMAND_HANDLER")) {
            int at = l.msg.indexOf("SND: ");
            if (at < 0) continue;
            // The text after "SND: " (five characters, hence at + 5) is a JSON envelope whose
            // MESSAGE field holds the message as a JSON string, so it is parsed twice.
            JsonObject m = JsonParser.parseString(JsonParser.parseString(l.msg.substring(at + 5).trim())
                    .getAsJsonObject().get("MESSAGE").getAsString()).getAsJsonObject();
            // A later match overwrites an earlier one, so the last message of that type is
            // returned, or null if there is none.
            if (m.get("MESSAGE_TYPE").getAsInt() == type) found = m;
        }
        return found;
    }

    // ---- the main screen and its host ----

    private void openMainScreen(String settingsFile) throws Exception {
        JsonObject settings = MainScreenSetup.settings(settingsFile, "imei-5"); // with the stand-ins' ports
        settings.addProperty("AVLP", String.valueOf(avl.getPort()));
        settings.addProperty("CCSPORT", ccs.getPort());
        // The map file and web map URLs point at the WebServer on the loopback address.
        settings.addProperty("MAP", "http://127.0.0.1:" + web.getPort() + "/map/city.map");
        settings.addProperty("URL_WEBMAP", "http://127.0.0.1:" + web.getPort() + "/webmap/");
        MainScreenSetup.signIn(settings);
        // A null company means sign-in did not accept the settings.
        assertNotNull("the settings are valid", CompanyInfo.getCompany());
        ((XTaxiApplication) app).initXbtConfig();

        DriverShiftInfo shift = MainScreenSetup.driver101Shift();
        controller = Robolectric.buildActivity(XXXTaxiActivity.class, MainScreenSetup.mainScreen(shift)).setup();
        screen = controller.get();
        // the host starts the services the screen asks for (each from a thread of its own)
        await("the GPS and dispatch services", () -> {
            // Each poll drains all services started so far; only NavigationService and
            // TaxiManagerService are built, each created and given one start command, and any
            // other is dropped.
            for (Intent svc; (svc = shadowOf(app).getNextStartedService()) != null; ) {
                String name = svc.getComponent().getClassName();
                if (name.equals(NavigationService.class.getName())) services.add(Robolectric.buildService(NavigationService.class, svc).create().startCommand(0, 1));
                if (name.equals(TaxiManagerService.class.getName())) services.add(Robolectric.buildService(TaxiManagerService.class, svc).create().startCommand(0, 1));
            }
            // The wait ends at exactly two entries; since closeMainScreen clears the list, a
            // second open in one test counts afresh.
            return services.size() == 2;
        });
    }

    private void closeMainScreen() {
        // mapDownloadedThenOpenedByTheMapTab calls this itself and tearDown calls it again; the
        // cleared list and the null controller make the repeated call do nothing.
        for (ServiceController<?> s : services) s.destroy();
        services.clear();
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    private void gps(double lat, double lon, double kmh) {
        // Each fix is stamped with the current wall-clock time.
        MainScreenSetup.gps(lat, lon, kmh, System.currentTimeMillis());
    }

    private void drawer(int item) {
        NavigationView nav = screen.findViewById(R.id.nav_view);
        // Fails with the item's resource name if the menu hides the item, before firing it.
        assertTrue(screen.getResources().getResourceEntryName(item) + " is offered", nav.getMenu().findItem(item).isVisible());
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        View v = screen.findViewById(id);
        // isShown also needs every ancestor to be visible, so a control on a hidden layout or tab
        // fails here.
        assertTrue(screen.getResources().getResourceEntryName(id) + " is shown", v.isShown());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int id) {
        View v = screen.findViewById(id);
        // Returns false rather than throwing when the id is not in the current layout, so it can
        // be polled.
        return v != null && v.isShown();
    }

    private Intent started(Class<? extends Activity> type) throws InterruptedException {
        // Matches by component class name; intents without a component, such as the Waze link, are
        // skipped.
        return awaitStarted(type.getSimpleName(), i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
    }

    /** an intent to another app, by its data's scheme */
    private Intent startedOutside(String scheme) throws InterruptedException {
        return awaitStarted(scheme, i -> i.getData() != null && scheme.equals(i.getData().getScheme()));
    }

    /**
     * Each poll drains the app's started-activity queue and keeps the last match; intents that do
     * not match are consumed and cannot be found by a later lookup.
     */
    private Intent awaitStarted(String what, java.util.function.Predicate<Intent> match) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(what, () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (match.test(i)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String dialogText() {
        // Null when no dialog has been shown or the latest has no standard message view, so await
        // can poll before the downloader shows anything.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Layer> T layer(MapView map, Class<T> type) {
        for (Layer l : map.getLayerManager().getLayers()) {
            if (type.isInstance(l)) return (T) l;
        }
        return null;
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, 15000, condition);
    }

    /**
     * Idles the main looper before every check, including the first, so work already posted runs
     * before the condition is read; it then polls every 20 ms until the deadline.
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
