package belmeria.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import dalrotro.xtaxi.R;
import standins.AuthWebForm;

/**
 * The device-registration request: the authorization screen's options menu item
 * "Request registration" (menu_info, in the action bar AppCompat keeps) opens
 * AuthRequestActivity with the device's UUID, whose Send posts it over HTTPS to the web form
 * stand-in on auth-service.example:443 (its certificate trusted through the pom's trust store).
 * ErrorCode 0 is shown as a success that closes the screen; an error code (666, the form's answer
 * to a request without a UUID) as an error, with the form kept for another try.
 * The form runs in this JVM, inside Robolectric's sandbox, where Conscrypt (first among the
 * providers) breaks the JDK's TLS on both sides; without it the app's HTTPS goes through the JDK's.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AuthRequestActivityTest {

    /**
     * One form serves every test in the class. It is started before the first test and closed
     * after the last.
     */
    private static AuthWebForm form;

    @BeforeClass
    public static void startForm() throws Exception {
        // The app's address for the form is fixed, so the form listens on its fixed port rather
        // than a free one.
        form = new AuthWebForm(Path.of("target/stubs"), AuthWebForm.PORT);
    }

    @AfterClass
    public static void stopForm() {
        form.close();
    }

    @Test
    public void menuSendsTheDeviceUuidAndShowsTheSuccess() {
        AuthorizationActivity auth = AuthStart.launch();
        Toolbar bar = findToolbar(auth.getWindow().getDecorView());
        assertEquals(auth.getString(R.string.menu_request_registration), bar.getMenu().findItem(R.id.menu_info).getTitle().toString());
        // This invokes the item as a tap would. It assumes findToolbar found a Toolbar; with null,
        // the line above already throws.
        bar.getMenu().performIdentifierAction(R.id.menu_info, 0);

        Intent request = AuthStart.awaitStarted();
        assertEquals(AuthRequestActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(AuthorizationActivity.IMEI, request.getStringExtra(AuthRequestActivity.ARG_UUID));
        // The authorization screen finishes itself as it opens the request screen.
        assertTrue(auth.isFinishing());

        // Robolectric only records the started intent, so the request screen is built by hand from
        // it.
        AuthRequestActivity screen = Robolectric.buildActivity(AuthRequestActivity.class, request).setup().get();
        AlertDialog dialog = send(screen);
        assertEquals(screen.getString(android.R.string.dialog_alert_title), shadowOf(dialog).getTitle().toString());
        assertEquals("0 - " + screen.getString(R.string.common_ec_srv_ok), shadowOf(dialog).getMessage().toString());

        // Advancing 5 s of looper time lets the dialog close and the screen finish after the
        // success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void errorCodeIsShownAsAnError() {
        // An intent without ARG_UUID makes the form answer 666.
        Intent noUuid = new Intent(RuntimeEnvironment.getApplication(), AuthRequestActivity.class);
        AuthRequestActivity screen = Robolectric.buildActivity(AuthRequestActivity.class, noUuid).setup().get();
        AlertDialog dialog = send(screen);
        assertEquals(screen.getString(R.string.dialog_error_title), shadowOf(dialog).getTitle().toString());
        assertEquals("666 - " + screen.getString(R.string.common_ec_srv_666), shadowOf(dialog).getMessage().toString());
        // After an error the Send button stays visible for another try.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_send).getVisibility());
        assertFalse(screen.isFinishing());
    }

    private static AlertDialog send(AuthRequestActivity screen) {
        assertTrue(screen.findViewById(R.id.btn_send).performClick());
        // The answer comes over the network, so the looper is run until the dialog appears.
        AuthStart.await("the form's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * This is a depth-first search that returns the first Toolbar under v, or null when there is
     * none.
     */
    private static Toolbar findToolbar(View v) {
        if (v instanceof Toolbar) return (Toolbar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Toolbar t = findToolbar(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }
}
