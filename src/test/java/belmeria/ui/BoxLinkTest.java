/*
 * Runs the box link end to end. start signs in by passing a CMD 1 reply to AuthCommandHandler,
 * starts the box emulation at the company's box address with a chosen password, and builds
 * WelcomeScreen. It then picks up the service and activity intents WelcomeScreen records and
 * creates them by hand. Each test then watches the commands the box received, XbtService's static
 * state and the registration screen. disconnect closes the link and joins its thread, so no
 * connection outlives a test.
 */
package belmeria.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import belmeria.auth.network.AuthCommandHandler;
import belmeria.preferences.CompanyInfo;
import belmeria.ui.driverreg.DriverRegistrationActivity;
import dalrotro.xtaxi.R;
import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.HaleTaximeterDirect;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtConnectedThread;
import lorbetro.xbt.XbtService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import standins.BlueBox;

/**
 * The box joined as the program joins it: with the settings of
 * stubs/auth/company-tax85.json (PRM_BB 1, a box address, DRV_REG_TYPE 1 with the TAX85 taximeter)
 * WelcomeScreen starts XbtService through XTaxiApplication, the service links to the box stand-in
 * and answers its CONNECTED with BTPASS, and the PIN registration screen hears the outcome: the
 * box connected (green title, the taximeter asked for its data) or the wrong password's error.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start, which both tests call first, so disconnect can rely on it.
     */
    private BlueBox box;

    /** Signs in with the tax85 settings, puts the box beside the phone and runs WelcomeScreen. */
    private DriverRegistrationActivity start(String boxPassword) throws Exception {
        JSONObject settings = new JSONObject(Files.readString(Path.of("stubs/auth/company-tax85.json")));
        // CMD, IMEI and UID are added to the file's settings to give them the shape of the command
        // 1 reply.
        settings.put("CMD", 1).put("IMEI", "dev-1").put("UID", "1");
        // The handler is set before parseCommand, which uses it.
        AuthCommandHandler.setHandler(new Handler(Looper.getMainLooper()), app);
        AuthCommandHandler.parseCommand(settings.toString()); // the CMD 1 reply, as the app takes it
        assertEquals("TAX85", CompanyInfo.getCompany().getTaximeterType());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        box = new BlueBox(boxPassword);
        // The box listens at the address from the company settings, which the service links to.
        box.start(CompanyInfo.getCompany().getBluetoothCtrlMac());
        ActivityController<WelcomeScreen> welcome = Robolectric.buildActivity(WelcomeScreen.class).setup();

        // the host's part: the service and the screen the app starts
        Intent service = await(() -> shadowOf(app).getNextStartedService());
        assertEquals(XbtService.class.getName(), service.getComponent().getClassName());
        Intent screen = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(DriverRegistrationActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(welcome.get().isFinishing());
        // The service is created from the recorded intent, so it gets the extras WelcomeScreen
        // gave it.
        Robolectric.buildService(XbtService.class, service).create();
        return Robolectric.buildActivity(DriverRegistrationActivity.class, screen).setup().get();
    }

    @After
    public void disconnect() throws Exception {
        // The thread is read before disconnecting so that it can still be joined afterwards.
        XbtConnectedThread link = XbtService.connectedThread;
        XbtService.disconnectFromServer();
        box.stop();
        if (link != null) link.join();
    }

    /**
     * Makes up to 1000 tries 10 ms apart, idling the looper each time, and returns the first
     * non-null value.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Maps true to a non-null value, so the generic loop also serves conditions.
        await(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    @Test
    public void boxWithTheCompanyPasswordShowsConnectedOnTheRegistrationScreen() throws Exception {
        DriverRegistrationActivity screen = start("1234");

        // These are the bytes the taximeter driver builds to ask for its data. The box must
        // receive exactly these on port 4.
        byte[] readData = new HaleTaximeterDirect().readTaximeterData().data;
        await(() -> box.received().stream().anyMatch(c -> c.port == 4));
        BluetoothCommand asked = box.received().stream().filter(c -> c.port == 4).findFirst().get();
        assertArrayEquals(readData, asked.data);
        assertEquals(XbtService.STATE_AUTHORIZED, XbtService.getState());
        assertTrue(XBTConfig.isAuthorized);
        TextView title = screen.findViewById(lorbetro.xbt2.R.id.txt_reg_title);
        // The green title is how the registration screen shows a connected box.
        assertEquals(app.getColor(R.color.xgreen), title.getCurrentTextColor());
    }

    @Test
    public void wrongBoxPasswordEndsTheLinkWithTheRegistrationScreensError() throws Exception {
        // The box expects 4321, which is not the company's password, so BTPASS fails.
        DriverRegistrationActivity screen = start("4321");

        AlertDialog dialog = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.msg_txt_bluetooth_wrong_password), message.getText().toString());
        assertFalse(XBTConfig.isAuthorized);
        // The error also stops XbtService, which Robolectric records as a stopped service.
        assertNotNull("the screen stops the service", shadowOf(app).getNextStoppedService());
        // No taximeter request goes out without authorization.
        assertTrue(box.received().stream().noneMatch(c -> c.port == 4));
        assertFalse(screen.isFinishing());
    }
}
