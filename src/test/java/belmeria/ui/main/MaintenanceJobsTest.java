/*
 * Drives the main taxi screen under Robolectric through its maintenance paths and checks the
 * results on disk, in preferences and in the activities it starts. Each test first calls
 * mainScreen, which signs in against a local CcsServer, sets the app data directory, the log roots
 * and the black theme, and then builds XXXTaxiActivity. The shared main, ccs and ftp fields are
 * what tearDown later closes. Drawer items are fired through the navigation menu, and each
 * activity the screen starts is built by hand from the recorded intent, because Robolectric only
 * records the start. Answers from confirmation screens are handed back with receiveResult, and
 * background work is awaited by polling while the main looper is idled.
 */
package belmeria.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.preferences.XConfiguration;
import belmeria.ui.ConfigurationChangeConfirmationActivity;
import belmeria.ui.ShutdownConfirmationActivity;
import belmeria.ui.XTaxiApplication;
import belmeria.utils.XLogger;
import belmeria.utils.XTrackManager;
import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.log.uploader.ui.LogUploaderActivity;
import lorbetro.network.CcsSender;
import lorbetro.utils.AppPaths;
import standins.CcsServer;
import standins.FtpHost;

/**
 * The main screen's maintenance (the settings and the restart they ask for, the shutdown,
 * the sequence reset) and its log upload to the FTP stand-in, on driver 101's soft shift
 * (stubs/auth/company-soft.json, CCS stand-in). The FTP stand-in listens on FTP's port, 21, the
 * one FTPUploader connects to.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobsTest {

    /**
     * IMEI put into the settings: the FTP upload files the zip in a directory of this name and
     * uses it as the zip's prefix, and the crash report's first line ends with it.
     */
    private static final String IMEI = "imei-maint";

    private final Application app = RuntimeEnvironment.getApplication();
    private CcsServer ccs;
    private FtpHost ftp;
    /**
     * Set only by mainScreen, so it is still null when a test fails before the screen is built,
     * which tearDown checks.
     */
    private ActivityController<XXXTaxiActivity> main;

    @After
    public void tearDown() throws Exception {
        // Only a screen that exists and is not yet destroyed is taken through pause, stop and
        // destroy.
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        // The CCS connection and the track manager are static singletons that outlive this test
        // instance, so they are reset for the next test in the same JVM.
        CcsSender.disconnect();
        XTrackManager.getInstance().destroy();
        if (ccs != null) ccs.close();
        if (ftp != null) ftp.close();
        // Drops every default handler set during the test, including the app's crash handler, so
        // later tests do not route uncaught exceptions through it.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void drawerUploadsTheZippedLogsUnderTheImeiAndTheCrashesUnderTheVersion() throws Exception {
        // Temporary root that the FtpHost serves; the upload assertions read the uploaded files
        // straight from it.
        Path home = Files.createTempDirectory("ftp");
        ftp = new FtpHost("xtaxi", "xtaxi", home, FtpHost.PORT);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the platform's, after the app's
        mainScreen();
        // a crash, as the app's handler (installed by the main screen) keeps it
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));

        // Selecting the upload item only records a start of LogUploaderActivity; the next lines
        // build and run that activity from the recorded intent.
        drawer(R.id.nav_upload_logs);
        Intent upload = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LogUploaderActivity.class.getName(), upload.getComponent().getClassName());
        Activity uploader = Robolectric.buildActivity(LogUploaderActivity.class, upload).setup().get();
        // The upload runs off the main thread, and the uploader finishing marks its end; this is
        // polled for up to 15 seconds.
        await("the upload's end", uploader::isFinishing);

        File[] zips = home.resolve(IMEI).toFile().listFiles();
        assertEquals(1, zips.length);
        // Expected name: the IMEI, a dash, groups of four, two and two digits joined by dots, a
        // dot, six digits, then .zip.
        assertTrue(zips[0].getName(), zips[0].getName().matches(IMEI + "-\\d{4}\\.\\d{2}\\.\\d{2}\\.\\d{6}\\.zip"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        // The current log must be inside the zip; it is matched by suffix, so any leading
        // directories in the entry name are accepted.
        assertTrue(entries.toString(), entries.stream().anyMatch(e -> e.endsWith("/lorbetro/log/belmeria/" + XLogger.getCurrentLog())));
        // Crash reports land under the package name and then the version that mainScreen read from
        // the package info.
        File[] crashes = home.resolve("dalrotro.xtaxi/1.0").toFile().listFiles();
        assertEquals(1, crashes.length);
        // The report's first line gives the package, the version and a company name, and ends with
        // the IMEI.
        assertEquals("dalrotro.xtaxi 1.0 StandinTaxi " + IMEI, Files.readAllLines(crashes[0].toPath()).get(0));
        // The temp directory under the app data directory, where the zip is built, must be empty
        // once the upload ends.
        assertEquals("the zip is not kept", Collections.emptyList(), List.of(new File(AppPaths.getAppDataDir() + "temp").list()));
        assertTrue("the drawer's upload keeps the logs", new File(AppPaths.getAppDataDir() + "/lorbetro/log/belmeria/" + XLogger.getCurrentLog()).exists());
    }

    @Test
    public void aNewThemeAsksForTheRestartWhichEndsTheApp() throws Exception {
        mainScreen();
        chooseTheme(0); // Black -> White
        // The confirmation is only asked once the main screen is back on top, so resumedMainAsks
        // restarts it before reading the request.
        ShadowActivity.IntentForResult confirm = resumedMainAsks();
        assertEquals(ConfigurationChangeConfirmationActivity.class.getName(), confirm.intent.getComponent().getClassName());
        // 777 is the request code of this confirmation; the cancel test relies on the same number
        // to spot a repeated question.
        assertEquals(777, confirm.requestCode);
        answer(confirm, R.string.button_ok); // "OK": the app closes, the next start takes the theme
        assertTrue(main.get().isFinishing());
        // After OK the stored colour stays White in preferences, even though the app is finishing.
        assertEquals(PrefsActivity.THEME_WHITE, PrefsActivity.getColor(app));
    }

    @Test
    public void cancelledRestartPutsTheNightThemeBack() throws Exception {
        mainScreen();
        chooseTheme(0);
        // Cancel must put the previous Black theme back in preferences and leave the screen
        // running.
        answer(resumedMainAsks(), R.string.button_cancel);
        assertFalse(main.get().isFinishing());
        assertEquals(PrefsActivity.THEME_BLACK, PrefsActivity.getColor(app));
        // A further pause and resume must not ask again: the loop drains every start recorded
        // since and fails on any that carries request code 777.
        main.pause().resume();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(main.get()).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals("no second question", 777, next.requestCode);
        }
    }

    @Test
    public void sequenceResetFromTheDrawerAndShutdownOnBack() throws Exception {
        mainScreen();
        // Puts a nonzero sequence on the shared configuration state so the reset to 0 can be seen.
        XConfiguration.getInstance().getState().setCurrentSeq((short) 7);
        drawer(R.id.nav_maintenance_resetseq);
        assertEquals(0, XConfiguration.getInstance().getState().getCurrentSeq());

        // Back does not finish the main screen by itself; it starts ShutdownConfirmationActivity
        // for a result.
        main.get().onBackPressed();
        ShadowActivity.IntentForResult shutdown = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ShutdownConfirmationActivity.class.getName(), shutdown.intent.getComponent().getClassName());
        // No leaves the screen running; only the second back press, answered Yes, finishes it.
        answer(shutdown, R.string.button_no);
        assertFalse(main.get().isFinishing());
        main.get().onBackPressed();
        answer(shadowOf(main.get()).getNextStartedActivityForResult(), R.string.button_yes);
        assertTrue(main.get().isFinishing());
    }

    /** The main screen of driver 101's soft shift, as the PIN registration opens it. */
    private void mainScreen() throws Exception {
        // ccs.getPort() is copied into the settings' CCSPORT below, so the app dials whatever port
        // this server holds.
        ccs = new CcsServer(Path.of("stubs/ccs/drivers.json"), 0);
        JsonObject settings = MainScreenSetup.settings("company-soft.json", IMEI);
        settings.addProperty("CCSPORT", ccs.getPort());
        // All of this global state is set before buildActivity(...).setup(), which runs the
        // screen's create, start and resume with it.
        MainScreenSetup.signIn(settings);
        CompanyInfo.SOFT_VERSION = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName; // as WelcomeScreen does
        ((XTaxiApplication) app).initXbtConfig();
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir); // as AuthorizationActivity does
        XLogger.getInstance().setRootPath(AppPaths.getAppDataDir());
        XTrackManager.getInstance().setRootPath(AppPaths.getAppDataDir());
        PrefsActivity.setDefaultTheme(app, PrefsActivity.THEME_BLACK); // as AuthorizationActivity does for SOFT
        main = Robolectric.buildActivity(XXXTaxiActivity.class, MainScreenSetup.mainScreen(MainScreenSetup.driver101Shift())).setup();
    }

    /**
     * Fires a drawer item as a tap would, without opening the drawer, then idles the main looper
     * so posted work finishes before the assertions.
     */
    private void drawer(int item) {
        Menu menu = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer's settings: the colour theme's list, that entry picked, then back. */
    private void chooseTheme(int entry) {
        drawer(R.id.nav_settings);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<PrefsActivity> prefs = Robolectric.buildActivity(PrefsActivity.class, next).setup();
        // The main screen is paused and stopped while settings are on top, as in a real
        // transition, so that resumedMainAsks can restart it later.
        main.pause().stop();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) prefs.get().getSupportFragmentManager().findFragmentById(R.id.preferences);
        ListPreference theme = screen.findPreference(PrefsActivity.PREFS_COLOR_LIST);
        theme.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Maps the wanted entry to a row: entry 0 clicks row 1 and any other entry clicks row 0,
        // so chooseTheme(0) picks the list's second row.
        list.performItemClick(list.getChildAt(entry == 0 ? 1 : 0), entry == 0 ? 1 : 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Settings are left with back and then destroyed, as when a user closes them before the
        // main screen returns.
        prefs.get().onBackPressed();
        prefs.pause().stop().destroy();
    }

    /** The main screen back on top: what it starts for a result. */
    private ShadowActivity.IntentForResult resumedMainAsks() {
        // restart then resume brings the stopped screen back; whatever it starts for a result
        // meanwhile is next in the shadow's queue.
        main.restart().resume();
        ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
        assertNotNull("the main screen asks", next);
        return next;
    }

    /** The question's screen, its button of that text tapped, the answer back to the main screen. */
    private void answer(ShadowActivity.IntentForResult question, int button) {
        // Builds the question's activity from the recorded intent, with its class resolved by
        // classOf.
        Activity dialog = Robolectric.buildActivity(classOf(question.intent), question.intent).setup().get();
        ArrayList<android.view.View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, dialog.getString(button), android.view.View.FIND_VIEWS_WITH_TEXT);
        // The text search also matches labels and other views, so only Buttons are kept, and
        // exactly one must carry the text.
        found.removeIf(v -> !(v instanceof android.widget.Button));
        assertEquals(1, found.size());
        found.get(0).performClick();
        assertTrue(dialog.isFinishing());
        // Hands the dialog's result code and data to the main screen as onActivityResult would
        // receive them, then idles so the screen's reaction runs.
        shadowOf(main.get()).receiveResult(question.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resolves the intent's component to an Activity subclass; an unknown class name becomes an
     * IllegalStateException, and a class that is not an Activity fails in asSubclass with a
     * ClassCastException.
     */
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls every 20 ms, idling the main looper between checks so that callbacks posted by
     * background threads run, and fails after 15 seconds; a condition that is already true returns
     * without sleeping.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
