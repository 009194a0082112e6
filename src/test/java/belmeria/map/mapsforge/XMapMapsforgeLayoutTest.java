/*
 * Checks which layer the map tab builds from the files in the app's map folder: setUp signs in and
 * points AppPaths at the app data dir, and the test then rewrites xmain/map/ into three states and
 * builds a fresh tab for each. A generated map file alone gives a TileRendererLayer and no toast;
 * the same name holding HTML gives a TileDownloadLayer and the toast; two valid files give the
 * online tiles again. The three steps share one folder, so each starts from the files the step
 * before left.
 */
package belmeria.map.mapsforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dalrotro.xtaxi.MainScreenSetup;
import dalrotro.xtaxi.R;
import lorbetro.utils.AppPaths;
import standins.MapFileWriter;

/**
 * The map tab's choice of map: the one file in the map folder when mapsforge opens it as a map
 * file, else the online tiles with "No map file found.".
 */
@RunWith(RobolectricTestRunner.class)
public class XMapMapsforgeLayoutTest {

    /**
     * The xmain/map/ folder under the app data dir, created in setUp and filled by the test.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainScreenSetup.signIn(MainScreenSetup.settings("company-soft.json", "imei-5"));
        // Has to come before the folder path is built, because getAppDataDir supplies its prefix.
        AppPaths.setAppDataDir(app.getApplicationInfo().dataDir);
        folder = new File(AppPaths.getAppDataDir() + "/xmain/map/");
        folder.mkdirs();
    }

    @Test
    public void mapFileOpenedOrRefused() throws Exception {
        Path map = folder.toPath().resolve("download.map");
        // MapFileWriter turns the text description in stubs/map/city.txt into map-file bytes.
        Files.write(map, MapFileWriter.write(Path.of("stubs/map/city.txt")));
        assertTrue("a map file: drawn", layers(TileRendererLayer.class));
        assertFalse(ShadowToast.showedToast("No map file found."));

        // Same name, but HTML like a saved error page, so a file exists yet is not a map file.
        Files.writeString(map, "<html>404 Not Found</html>");
        assertTrue("not a map file: online tiles", layers(TileDownloadLayer.class));
        assertEquals("No map file found.", ShadowToast.getTextOfLatestToast());

        Files.write(map, MapFileWriter.write(Path.of("stubs/map/city.txt")));
        // Both files are valid map files here, so the count of files, not their contents, decides
        // the fallback.
        Files.write(folder.toPath().resolve("old.map"), MapFileWriter.write(Path.of("stubs/map/city.txt")));
        assertTrue("two files: online tiles", layers(TileDownloadLayer.class));
    }

    /** whether a new map tab has a layer of that type */
    private static boolean layers(Class<? extends Layer> type) {
        // A fresh Activity and tab on each call, so every check sees a tab built from the folder
        // as it is now.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        XMapMapsforgeLayout tab = new XMapMapsforgeLayout(screen, null);
        // The tab is constructed in code rather than inflated, so onFinishInflate is called by
        // hand before the map view is looked up.
        tab.onFinishInflate();
        MapView view = tab.findViewById(R.id.xmap_view);
        boolean found = false;
        // The |= keeps any match, whatever the layer's position in the list.
        for (Layer l : view.getLayerManager().getLayers()) found |= type.isInstance(l);
        // The tab is shut down before the folder is rewritten and a new tab reads the same files.
        tab.shutDown();
        return found;
    }
}
