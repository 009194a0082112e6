/*
 * Drives MapDownloaderActivity twice against a local web server serving stubs/map: once for a file
 * the server does not have, and once after the server is closed. download signs in with the link
 * as MAP, builds the activity, and polls the main looper for the dialog it shows, returning that
 * dialog's message. The asserts after each call check what is left in the map folder.
 */
package belmeria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dalrotro.xtaxi.MainScreenSetup;
import lorbetro.utils.AppPaths;
import standins.MapServer;
import standins.WebServer;

/**
 * A map download that fails shows the error and leaves no map: the old one is removed before the
 * download starts, and a partial one after it fails.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDownloaderActivityTest {

    @Test
    public void failedDownloadShowsItsErrorAndLeavesNoMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir);
        // This is the folder the downloader writes to. An old map is placed there first so that
        // its removal can be seen.
        File folder = new File(AppPaths.getAppDataDir() + "/xmain/map/");
        folder.mkdirs();
        Files.writeString(folder.toPath().resolve("download.map"), "the old map");
        WebServer web = new WebServer(0);
        new MapServer(web, null, Path.of("stubs/map"));

        String missing = "http://127.0.0.1:" + web.getPort() + "/map/riga.map";
        // The server does not serve riga.map, so the request fails with FileNotFoundException
        // naming the link.
        assertEquals("java.io.FileNotFoundException: " + missing, download(missing));
        // An empty folder shows both that the old map was removed and that no partial file was
        // left.
        assertEquals(0, folder.list().length);

        // Closing the server makes its port refuse connections, so the second download fails at
        // connect.
        web.close();
        assertEquals("java.net.ConnectException: Connection refused", download("http://127.0.0.1:" + web.getPort() + "/map/city.map"));
        assertFalse(new File(folder, "download.map").exists());
    }

    /** what the downloader shows for the settings' MAP */
    private static String download(String link) throws Exception {
        JsonObject settings = MainScreenSetup.settings("company-soft.json", "imei-5");
        settings.addProperty("MAP", link);
        MainScreenSetup.signIn(settings);
        // Resetting drops the previous call's dialog, so getLatestDialog sees only this download's
        // answer.
        ShadowDialog.reset();
        Robolectric.buildActivity(MapDownloaderActivity.class).setup();
        // Polls every 20 ms for up to 10 seconds, with the sleep serving as the loop's step.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null) return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        }
        fail("no answer from the download");
        return null;
    }
}
