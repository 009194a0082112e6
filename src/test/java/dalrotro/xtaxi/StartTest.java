package dalrotro.xtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ContextThemeWrapper;
import android.widget.ProgressBar;
import android.widget.TextView;
import lorbetro.ui.generics.XbtBaseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start chain's manifest and resources. XTaxiApplication and AuthorizationActivity are left
 * out of the build until the classes they reach are written (README), so a plain Application
 * hosts the manifest here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartTest {

    @Test
    public void manifestLaunchesAuthorizationActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals("belmeria.auth.ui.AuthorizationActivity", launch.getComponent().getClassName());
        assertEquals("belmeria.ui.main.ManageSpaceActivity", app.getApplicationInfo().manageSpaceActivityName);
        assertTrue(app.getApplicationInfo().targetSdkVersion <= 34);
    }

    @Test
    public void authorizationScreenHoldsTheViewsItsActivityBinds() {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.XTAXI_NIGHT);
        View root = LayoutInflater.from(themed).inflate(R.layout.auth, null);
        assertEquals(R.id.layout_auth_container, root.getId());
        assertTrue(root.findViewById(R.id.txt_state_srv) instanceof TextView);
        assertTrue(root.findViewById(R.id.txt_status) instanceof TextView);
        ProgressBar progress = root.findViewById(R.id.progressBar1);
        assertFalse("AuthorizationActivity steps its progress by 5", progress.isIndeterminate());
        progress.incrementProgressBy(5);
        assertEquals(5, progress.getProgress());
        TextView error = root.findViewById(R.id.txt_error);
        assertEquals("shown only by displayError", View.GONE, error.getVisibility());
    }

    @Test
    public void xbtScreensShowErrorsInTheirDialogUntilClosed() {
        XbtBaseActivity screen = Robolectric.buildActivity(XbtBaseActivity.class).setup().get();
        screen.showErrorDialog("No connection to the server");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("No connection to the server", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse("a dialog without auto-finish leaves the screen open", screen.isFinishing());
    }
}
