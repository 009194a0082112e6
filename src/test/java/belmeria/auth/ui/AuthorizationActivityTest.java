/*
 * Drives device activation end to end: each test starts an AuthServer on the fixed AuthServer.PORT
 * with a settings file and a device list, launches the authorization screen through AuthStart, and
 * then checks what the screen did once the server answered. The first test follows the started
 * intents from the authorization screen to WelcomeScreen and on to the registration screen, and
 * compares the files written under the app data dir with their sources. The other two change one
 * input each, the device list or SOFT_VER in the settings, and expect the screen to stay open with
 * no activity started.
 */
package belmeria.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import belmeria.ui.WelcomeScreen;
import belmeria.ui.driverreg.SoftTaxRegistrationPinActivity;
import dalrotro.xtaxi.R;
import lorbetro.utils.AppPaths;
import standins.AuthServer;

/**
 * Device activation: the launcher activity under the manifest's Application, granted its
 * permissions, runs AuthConnectionService against the auth server stand-in on the code's fixed
 * port (auth-server.example:11110, the hosts file's 127.0.0.1). A listed device gets the company
 * settings, stores the logo, icon and templates and goes on through WelcomeScreen to the
 * registration screen the settings choose; a device the server answers with UID 0 is refused on
 * the authorization screen; a SOFT_VER above the app's version asks for the update.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {

    /**
     * The update test copies this file and replaces the exact text "\"SOFT_VER\": \"1.0\"",
     * spacing included; if the file spells it any other way the copy keeps 1.0 unchanged.
     */
    private static final Path SETTINGS = Path.of("stubs/auth/company-soft.json");

    /**
     * Each test gets its own folder for device lists and settings copies, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by each test and closed in stopServer; every test binds the same fixed port, so each
     * server must be closed before the next test starts one.
     */
    private AuthServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) server.close();
    }

    @Test
    public void listedDeviceStoresTheFilesAndReachesTheRegistrationScreen() throws Exception {
        // The success path depends on this list naming the id the screen sends; otherwise the
        // server answers UID 0 and the refusal path runs instead.
        server = new AuthServer(SETTINGS, Path.of("stubs/auth/devices.txt"), AuthServer.PORT);
        AuthorizationActivity auth = AuthStart.launch();

        // awaitStarted idles the looper and starts requested services until an activity start is
        // recorded, so the exchange with the server runs inside this wait.
        Intent welcome = AuthStart.awaitStarted();
        assertEquals(WelcomeScreen.class.getName(), welcome.getComponent().getClassName());
        assertTrue(auth.isFinishing());

        // The paths below are built as data + "xmain/...", so getAppDataDir is expected to end
        // with a separator.
        String data = AppPaths.getAppDataDir();
        assertTrue(data.startsWith(auth.getApplicationInfo().dataDir));
        // Checked both as a file and by decoding it as a bitmap, so a truncated or non-image file
        // fails here.
        assertPng(data + "xmain/Standin Taxi.png");
        assertPng(data + "xmain/ic/7/7_1.png");
        assertSameText("101.tax", data + "templates/SOFT_101_1.tax");
        assertSameText("102.tax", data + "templates/SOFT_102_1.tax");
        // The fourth source, 104.tax, is stored as RSO_1.tax rather than SOFT_104_1.tax, so the
        // stored names do not follow one pattern.
        assertSameText("103.tax", data + "templates/SOFT_103_1.tax");
        assertSameText("104.tax", data + "templates/RSO_1.tax");

        // WelcomeScreen is built from the exact intent the authorization screen started, so its
        // extras reach it; its own start of the next screen is awaited after it.
        WelcomeScreen splash = Robolectric.buildActivity(WelcomeScreen.class, welcome).setup().get();
        Intent registration = AuthStart.awaitStarted();
        assertEquals(SoftTaxRegistrationPinActivity.class.getName(), registration.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deviceTheServerDoesNotListIsRefused() throws Exception {
        // Lists only another device, so the server answers this one with UID 0, as
        // AuthProtocolTest shows for an unlisted id.
        Path devices = tmp.newFile("devices.txt").toPath();
        Files.writeString(devices, "some-other-device 5\n");
        server = new AuthServer(SETTINGS, devices, AuthServer.PORT);
        AuthorizationActivity auth = AuthStart.launch();

        TextView error = auth.findViewById(R.id.txt_error);
        // Waits on the refusal's visibility rather than a fixed delay, running the looper and
        // services until the answer arrives, within AuthStart's 20 s.
        AuthStart.await("the refusal", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(auth.getString(R.string.message_text_imei_not_registered), error.getText().toString());
        assertFalse(auth.isFinishing());
        // No queued activity start means the screen did not move on to WelcomeScreen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void newerServerVersionForcesTheUpdate() throws Exception {
        Path settings = tmp.newFile("company.json").toPath();
        // Raises SOFT_VER from 1.0 to 1.1 in a copy; the test expects 1.1 to be above the app's
        // own version.
        Files.writeString(settings, Files.readString(SETTINGS).replace("\"SOFT_VER\": \"1.0\"", "\"SOFT_VER\": \"1.1\""));
        server = new AuthServer(settings, Path.of("stubs/auth/devices.txt"), AuthServer.PORT);
        AuthorizationActivity auth = AuthStart.launch();

        // ShadowAlertDialog keeps the latest dialog of any kind, so the wait ends on the first
        // dialog shown and the title check below tells whether it is the update one.
        AuthStart.await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(auth.getString(R.string.txt_update_xtaxi), shadowOf(dialog).getTitle().toString());
        assertEquals(auth.getString(R.string.msg_txt_app_update_required), ((TextView) auth.findViewById(R.id.txt_error)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static void assertPng(String path) {
        assertTrue(path, new File(path).isFile());
        assertTrue(path + " is an image", BitmapFactory.decodeFile(path) != null);
    }

    private static void assertSameText(String template, String stored) throws Exception {
        // The stored path is the failure message, so a mismatch names the file that differs.
        assertEquals(stored, Files.readString(Path.of("stubs/auth/templates", template)), Files.readString(Path.of(stored)));
    }
}
