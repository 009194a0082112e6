/*
 * Two Robolectric tests: one reads the manifest's application entries through ApplicationInfo, the
 * other builds a bare XbtBaseActivity, shows an error, then closes its dialog with the positive
 * button, flushing the main looper after each step.
 */
package dalrotro.xtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;
import lorbetro.ui.generics.XbtBaseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the start rests on besides the authorization chain (whose launch from the manifest, layout
 * and screens belmeria.auth.ui.AuthorizationActivityTest runs): the manifest's other entries and
 * the error dialog of the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void manifestNamesTheManageSpaceScreenAndAnOlderTarget() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("belmeria.ui.main.ManageSpaceActivity", app.getApplicationInfo().manageSpaceActivityName);
        // Only an upper bound is checked, so a target of 33 or 34 passes and 35 fails.
        assertTrue(app.getApplicationInfo().targetSdkVersion <= 34);
    }

    @Test
    public void xbtScreensShowErrorsInTheirDialogUntilClosed() {
        XbtBaseActivity screen = Robolectric.buildActivity(XbtBaseActivity.class).setup().get();
        screen.showErrorDialog("No connection to the server");
        // Idling runs the main looper's queued work, so a dialog that is posted rather than shown
        // at once exists before getLatestDialog looks for it.
        shadowOf(Looper.getMainLooper()).idle();

        // The newest dialog Robolectric recorded; the cast fails if it is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("No connection to the server", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's dismissal is flushed here so that isShowing sees it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse("a dialog without auto-finish leaves the screen open", screen.isFinishing());
    }
}
