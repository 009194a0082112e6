/*
 * Checks the activity that the manifest names as manageSpaceActivity by building
 * ManageSpaceActivity with that class name, after writing one 2048-byte template into the data
 * directory's templates folder. The shown size, the clear buttons' enabled state, the deletion of
 * the templates and the intent started for the log upload are read straight from the screen's
 * views and from Robolectric's record of started activities.
 */
package belmeria.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalrotro.xtaxi.R;
import lorbetro.log.uploader.ui.LogUploaderActivity;

/**
 * The "manage space" screen that the system's storage settings open from the manifest's
 * android:manageSpaceActivity: the templates' size, clearing them, and the log upload it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceActivityTest {

    @Test
    public void storageSettingsOpenItToClearTheTemplatesAndUploadTheLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent targets the class the manifest names rather than a hard-coded one.
        String manageSpace = app.getApplicationInfo().manageSpaceActivityName;
        Path templates = Path.of(app.getApplicationInfo().dataDir, "templates"); // as the authorization keeps them
        Files.createDirectories(templates);
        // 2048 zero bytes show as 2.00 KB, so the screen counts 1024 bytes to the KB;
        // String.format uses the default locale's decimal separator, as the screen's text is
        // expected to.
        Files.write(templates.resolve("SOFT_101_1.tax"), new byte[2048]);

        ManageSpaceActivity screen = Robolectric.buildActivity(ManageSpaceActivity.class, new Intent().setClassName(app, manageSpace)).setup().get();
        assertEquals(String.format("%.2f KB", 2.0), ((TextView) screen.findViewById(R.id.txtTemplatesSpace)).getText().toString());
        // Nothing was written for a map, so its clear button starts disabled.
        assertFalse("no map", screen.findViewById(R.id.btn_clear_map).isEnabled());
        screen.findViewById(R.id.btn_clear_templates).performClick();
        assertFalse(Files.exists(templates));
        assertEquals(String.format("%.2f KB", 0.0), ((TextView) screen.findViewById(R.id.txtTemplatesSpace)).getText().toString());
        // After the templates are cleared, the clear-all button is expected to be disabled too.
        assertFalse(screen.findViewById(R.id.btn_clear_all).isEnabled());

        ArrayList<View> upload = new ArrayList<>();
        // The upload button is found by its English label, so this lookup depends on the default
        // strings.
        screen.getWindow().getDecorView().findViewsWithText(upload, "Upload logs", View.FIND_VIEWS_WITH_TEXT);
        upload.get(0).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LogUploaderActivity.class.getName(), next.getComponent().getClassName());
        // The default of true means a missing extra also fails this check: the screen has to pass
        // false explicitly.
        assertFalse("its upload keeps the logs", next.getBooleanExtra(LogUploaderActivity.EXTRA_CLEAR_LOGS, true));
        assertTrue(next.hasExtra(LogUploaderActivity.EXTRA_CURLOG));
    }
}
