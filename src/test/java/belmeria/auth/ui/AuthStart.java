package belmeria.auth.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import belmeria.auth.network.AuthConnectionService;

/**
 * The device's part of the start, for the tests of this package: the storage is mounted, the
 * launcher activity is started from the manifest, its permission request is granted as a person
 * would, and the services the app starts are started while the main looper runs.
 */
final class AuthStart {

    private AuthStart() {
    }

    static AuthorizationActivity launch() {
        AuthConnectionService.disconnectFromServer(); // a test before may have left the connection open
        Application app = RuntimeEnvironment.getApplication();
        // The storage is reported as mounted, as it would be on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The manifest's launcher intent gives the activity the same intent a launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class, launch).setup().get();

        ShadowActivity.PermissionsRequest req = shadowOf(auth).getLastRequestedPermission();
        if (req == null) fail("the authorization screen asked for no permissions");
        // background location is asked for on its own once the others are granted
        for (ShadowActivity.PermissionsRequest answered = null; req != answered; req = shadowOf(auth).getLastRequestedPermission()) {
            // Permissions are granted in the shadow application first, so permission checks agree
            // with the results passed back.
            shadowOf(app).grantPermissions(req.requestedPermissions);
            int[] granted = new int[req.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            shadowOf(app).clearNextStartedActivities(); // the request went to the permission controller
            answered = req;
            // the answer comes back as the system gives it, so the screen may ask again
            shadowOf(auth).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
        }
        return auth;
    }

    /** Runs the looper and starts the requested services until the condition holds (20 s at most). */
    static void await(String what, BooleanSupplier condition) {
        Application app = RuntimeEnvironment.getApplication();
        // The deadline is 20 s of wall-clock time. The condition is checked about every 20 ms
        // after the looper runs.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent svc;
            while ((svc = shadowOf(app).getNextStartedService()) != null) start(svc);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure.
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The next activity the app started, once it has started one. */
    static Intent awaitStarted() {
        Application app = RuntimeEnvironment.getApplication();
        await("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The condition only peeks, so the intent is taken here. The next call then waits for a
        // newer one.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void start(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each intent builds a fresh service instance, started with flags 0 and start id 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
