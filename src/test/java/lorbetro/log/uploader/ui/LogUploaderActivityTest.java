/*
 * Robolectric test that runs LogUploaderActivity against FtpHost, an FTP server on port 21 whose
 * account does not accept the password from the sign-in settings. The settings reach
 * AuthCommandHandler as a CMD 1 reply, XBTConfig is set from them, and XLogger writes one line so
 * that a current log exists. The activity works on a thread named ZIPPER-UPLOADER. await polls
 * until that thread is gone, then idles the main looper so the error is shown before the screen is
 * checked.
 */
package lorbetro.log.uploader.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import belmeria.auth.network.AuthCommandHandler;
import belmeria.ui.XTaxiApplication;
import belmeria.utils.XLogger;
import lorbetro.utils.AppPaths;
import lorbetro.xbt2.R;
import standins.FtpHost;

/**
 * The log upload when the FTP server refuses the settings' password: the app's error with
 * Try again, nothing stored, the zip not kept and the logs not cleared. The FTP stand-in listens on
 * FTP's port, 21, the one FTPUploader connects to.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderActivityTest {

    private FtpHost ftp;

    @After
    public void tearDown() {
        // Null when the test fails before the server is created; closing it frees port 21.
        if (ftp != null) ftp.close();
    }

    @Test
    public void wrongPasswordShowsTheErrorAndKeepsTheLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject settings = new JSONObject(Files.readString(Path.of("stubs/auth/company-soft.json")));
        // FTP_PASSW is the password the upload will use.
        settings.put("CMD", 1).put("IMEI", "imei-logs").put("UID", "1").put("FTP_PASSW", "wrong");
        // The handler is bound to the main looper, so the command's posted work runs there.
        AuthCommandHandler.setHandler(new Handler(Looper.getMainLooper()), app);
        AuthCommandHandler.parseCommand(settings.toString()); // the CMD 1 reply, as the app takes it
        ((XTaxiApplication) app).initXbtConfig();
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir);
        XLogger.getInstance().setRootPath(AppPaths.getAppDataDir());
        // One line is written so that the current log file exists and can be checked after the
        // failed upload.
        XLogger.getInstance().d("TEST", "a line of the log", true);
        Path home = Files.createTempDirectory("ftp");
        // This account's password differs from FTP_PASSW, so the login is refused.
        ftp = new FtpHost("xtaxi", "xtaxi", home, FtpHost.PORT);

        // as the registration screens start it: the current log named, the others to be cleared
        LogUploaderActivity uploader = Robolectric.buildActivity(LogUploaderActivity.class,
                new Intent(app, LogUploaderActivity.class).putExtra(LogUploaderActivity.EXTRA_CURLOG, XLogger.getCurrentLog())).setup().get();
        // Searched by name among all live threads.
        await("the worker's end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ZIPPER-UPLOADER")));

        assertEquals(app.getString(R.string.msg_ftp_not_login), ((TextView) uploader.findViewById(R.id.txt_error)).getText().toString());
        assertTrue(uploader.findViewById(R.id.btn_try_again).isShown());
        assertFalse(uploader.isFinishing());
        // The FTP home stays empty, so nothing was stored.
        assertArrayEquals("nothing stored", new String[0], home.toFile().list());
        // File.list returns null for a missing folder, which fails assertArrayEquals, so the temp
        // folder must exist and be empty.
        assertArrayEquals("the zip is not kept", new String[0], new File(AppPaths.getAppDataDir() + "temp").list());
        assertTrue("the logs are kept", new File(AppPaths.getAppDataDir() + "/lorbetro/log/belmeria/" + XLogger.getCurrentLog()).exists());
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // A real-time limit of 15 s, polled every 20 ms; the looper is not idled inside the loop,
        // only once after the wait.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The failure message names what was awaited.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
