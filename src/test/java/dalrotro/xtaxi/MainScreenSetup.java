package dalrotro.xtaxi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import belmeria.auth.network.AuthCommandHandler;
import belmeria.navigation.NavigationService;
import belmeria.ui.main.XXXTaxiActivity;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.utils.DriverShiftInfo;
import standins.AuthServer;

/** What the tests do before the screens they open, as the authorization and the PIN registration hand on, and the GPS fixes they give. */
public final class MainScreenSetup {

    private MainScreenSetup() {
    }

    /** The company settings stubs/auth/FILE as the auth server answers CMD 1 to that IMEI. */
    public static JsonObject settings(String file, String imei) throws IOException {
        JsonObject settings = AuthServer.companySettings(Path.of("stubs/auth/" + file));
        settings.addProperty("CMD", 1);
        settings.addProperty("IMEI", imei);
        settings.addProperty("UID", "1");
        return settings;
    }

    /** The CMD 1 reply, as the app takes it. */
    public static void signIn(JsonObject settings) {
        AuthCommandHandler.setHandler(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        AuthCommandHandler.parseCommand(settings.toString());
    }

    /** Driver 101's session (stubs/ccs/drivers.json), as the CCS starts it. */
    public static StartDriverSessionResponse driver101() throws IOException {
        return new Gson().fromJson(JsonParser.parseString(Files.readString(Path.of("stubs/ccs/drivers.json")))
                .getAsJsonObject().getAsJsonArray("drivers").get(0), StartDriverSessionResponse.class);
    }

    /** The shift of that session, as the PIN registration passes it on. */
    public static DriverShiftInfo shift(StartDriverSessionResponse session, String shiftId) {
        DriverShiftInfo shift = new DriverShiftInfo();
        shift.car = session.CAR_NUMBER;
        shift.driverName = session.DRIVER_NAME;
        shift.driverNum = session.DRIVER_NUMBER;
        shift.tariffs = session.TARIFF_DATA;
        shift.shiftId = shiftId;
        return shift;
    }

    public static DriverShiftInfo driver101Shift() throws IOException {
        return shift(driver101(), "1");
    }

    /**
     * A fix of the phone's GPS (5 m, 8 satellites) at that time, as its location service gives it;
     * the GPS service's filter wants fixes 5 s apart by this time.
     */
    public static void gps(double lat, double lon, double kmh, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setSpeed((float) (kmh / 3.6));
        fix.setAccuracy(5);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        fix.setExtras(extras);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's barcode scanner, ZXing's, which IntentIntegrator looks for. */
    public static void installScanner(Application app) {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.Scan");
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, scan);
    }

    /** The main screen's intent with that shift. */
    public static Intent mainScreen(DriverShiftInfo shift) {
        return new Intent(RuntimeEnvironment.getApplication(), XXXTaxiActivity.class).putExtra("$shiftinfo", shift);
    }

    /** The main screen of that shift, with the location permissions and the GPS service it starts. */
    public static XXXTaxiActivity openWithGps(DriverShiftInfo shift) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        XXXTaxiActivity screen = Robolectric.buildActivity(XXXTaxiActivity.class, mainScreen(shift)).setup().get();
        // the host starts the GPS service the screen asks for (from its own thread)
        Intent nav = null;
        for (long end = System.currentTimeMillis() + 5000; nav == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Intent svc; (svc = shadowOf(app).getNextStartedService()) != null; ) {
                if (NavigationService.class.getName().equals(svc.getComponent().getClassName())) nav = svc;
            }
        }
        assertNotNull("XXXTaxiActivity starts NavigationService", nav);
        Robolectric.buildService(NavigationService.class, nav).create().startCommand(0, 1);
        return screen;
    }
}
