/*
 * Start-up screen that checks the company record, writes a device diagnostic dump to the log and
 * then hands over to a driver registration screen. onCreate validates the company. Only for a taxi
 * company with a UID and an IMEI does it build the dump, send an analytics event, store the
 * version and debug flag in CompanyInfo statics and start TrackLoaderTask. That task sets the
 * track root path on a worker thread, then calls launchDriverRegistration on the UI thread.
 * launchDriverRegistration starts the Bluetooth-based services the company needs and opens the
 * registration activity chosen by the registration type. When Bluetooth is off,
 * checkBluetoothState asks the user to enable it, and onActivityResult re-runs
 * launchDriverRegistration from the top.
 */
package belmeria.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.AppPaths;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.ui.driverreg.DriverRegistrationActivity;
import belmeria.ui.driverreg.DriverRegistrationCardActivity;
import belmeria.ui.driverreg.DriverRegistrationKeyActivity;
import belmeria.ui.driverreg.SoftTaxRegistrationPinActivity;
import belmeria.utils.XLogger;
import belmeria.utils.XTrackManager;

/**
 * A failed check ends on a visible error text or an error dialog instead of moving on; this screen
 * calls finish() only after it has started a registration activity.
 */
public class WelcomeScreen extends XbtBaseActivity {

    private final static int WELCOME_SCREEN_DISPLAY = 1000;

    /**
     * Advanced by 20 before the track task runs and by 70 after it, 90 units in total.
     */
    private ProgressBar progressBar;
    private TextView txtStatus;
    /**
     * Hidden until displayError makes it visible; this screen never hides it again.
     */
    private TextView txtError;

    private static final String TAG = "WELCOME_SCREEN";


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        XLogger.getInstance().d(TAG, "onCreate()", true);

        // Orientation and theme are applied before super.onCreate so the window and the views
        // inflated below use them.
        setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        setTheme(PrefsActivity.getTheme(getApplicationContext()));

        super.onCreate(savedInstanceState);

        // fullscreen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout must be set before the findViewById calls and displayCustomApplicationStuff,
        // which look up its views.
        setContentView(R.layout.loading_welcome);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        txtStatus = (TextView) findViewById(R.id.txt_status);
        txtError = (TextView) findViewById(R.id.txt_error);

        displayCustomApplicationStuff();

        deleteTempFiles();

        displayStatus(getString(R.string.msg_collect_info));

        // Checks run in order: a UID of 0 means unregistered, a null IMEI means it could not be
        // read, and a non-taxi company gets the invalid UID message. Each of these cases stops
        // with only an error text and never reaches the track loader.
        if (CompanyInfo.getCompany().getUID() == 0) {
            displayError(getString(R.string.message_text_imei_not_registered));
        } else {
            if (CompanyInfo.getCompany().getIMEI() == null) {
                displayError(getString(R.string.message_text_cannot_get_imei));
            } else {
                if (CompanyInfo.getCompany().isTaxiCompany()) {

                    TextView txtTitle = (TextView) findViewById(R.id.text_welcome_title);
                    txtTitle.setText(R.string.app_name_taxi);

                    // get application version
                    String version = "0.0.0";
                    String packageName = "package";
                    PackageInfo packageInfo = null;
                    // True when the APK was built debuggable, that is when the FLAG_DEBUGGABLE bit
                    // is set in the application flags.
                    boolean debug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

                    // On lookup failure, version holds the error message and packageInfo stays
                    // null, so the package name keeps its placeholder; on success both are
                    // overwritten by the null check further down.
                    try {
                        packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        version = getString(R.string.msg_err_cannot_get_version);
                    }

                    // Stays 0.0.0 without the city guide permission, becomes the other app's
                    // versionName when that app is installed, or a not-installed note when the
                    // lookup throws.
                    String versionPassage = "0.0.0";
                    if (CompanyInfo.getCompany().hasPermissionCityGuide()) {
                        try {
                            PackageInfo pass = getPackageManager().getPackageInfo("cityguide.probki.net", 0);
                            if (pass != null) {
                                versionPassage = pass.versionName;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.w(TAG, "CityGuide is not installed!");
                            versionPassage = "CityGuide is not installed";
                        }
                    }

                    if (packageInfo != null) {
                        version = packageInfo.versionName;
                        packageName = packageInfo.packageName;
                    }

                    // The diagnostic dump is written as one log entry; append returns the same
                    // buffer, so the reassignments keep the same object.
                    StringBuffer buf = new StringBuffer();
                    buf.append("==========================================================================\n");
                    if (CompanyInfo.getCompany().isTaxiCompany()) {
                        buf.append("XTAXI" + "\n");
                    } else {
                        buf.append("UNKNOWN\n");
                    }

                    buf = buf.append("COMP = " + CompanyInfo.getCompany().getName() + "\n");

                    buf = buf.append("IMEI = " + CompanyInfo.getCompany().getIMEI() + "\n");

                    buf = buf.append("UID = " + CompanyInfo.getCompany().getUID() + "\n");

                    buf = buf.append("PACKAGE = " + packageName + "\n");

                    buf = buf.append("VER = " + version + "\n");

                    buf = buf.append("DEBUG = " + debug + "\n");

                    buf = buf.append("VERSION CODENAME = " + Build.VERSION.CODENAME + "\n");
                    buf = buf.append("VERSION INCREMENTAL = " + Build.VERSION.INCREMENTAL + "\n");
                    buf = buf.append("VERSION RELEASE = " + Build.VERSION.RELEASE + "\n");
                    buf = buf.append("VERSION SDK_INT = " + Build.VERSION.SDK_INT + "\n");

                    buf = buf.append("MANUFACTURER = " + Build.MANUFACTURER + "\n");
                    buf = buf.append("MODEL = " + Build.MODEL + "\n");
                    buf = buf.append("BRAND = " + Build.BRAND + "\n");
                    buf = buf.append("PRODUCT = " + Build.PRODUCT + "\n");
                    buf = buf.append("DEVICE = " + Build.DEVICE + "\n");
                    buf = buf.append("BOARD = " + Build.BOARD + "\n");
                    buf = buf.append("DISPLAY = " + Build.DISPLAY + "\n");
                    buf = buf.append("TAGS = " + Build.TAGS + "\n");
                    buf = buf.append("TIME = " + Build.TIME + "\n");

                    buf = buf.append("CITYGUIDE = " + versionPassage + "\n");

                    // Metrics are logged here and again after adjustFontScale, so the log shows
                    // scaledDensity both before and after any font scale reset.
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    buf = buf.append("Screen density: " + dm.density + " [" + dm.densityDpi + "] [" + dm.scaledDensity + "]" + "\n");
                    buf = buf.append("Screen: " + dm.widthPixels + " x " + dm.heightPixels + "" + "\n");
                    buf = buf.append("Screen: " + dm.xdpi + " x " + dm.ydpi + "" + "\n");

                    long maxMemory = Runtime.getRuntime().maxMemory();
                    long allocatedMemory = Runtime.getRuntime().totalMemory();
                    long freeMemory = Runtime.getRuntime().freeMemory();

                    // Byte counts use integer division by 1024, so 268435456 bytes is logged as
                    // 262144.
                    buf = buf.append("Memory available: " + maxMemory / 1024 + "" + "\n");
                    buf = buf.append("Memory total: " + allocatedMemory / 1024 + "" + "\n");
                    buf = buf.append("Memory free: " + freeMemory / 1024 + "" + "\n");
                    // Share of the allocated heap in use: with 200000 allocated and 50000 free, 1
                    // - 0.25 = 0.75, logged as 75.0.
                    buf = buf.append("Memory %: " + (1f - (1f * freeMemory / allocatedMemory)) * 100 + "" + "\n");

                    // log to firebase analytics
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

                    // The auth event carries the company name, package and version, including the
                    // fallback values when the package lookup failed.
                    Bundle params = new Bundle();
                    params.putString("company", CompanyInfo.getCompany().getName());
                    params.putString("package", packageName);
                    params.putString("version", version);

                    firebaseAnalytics.logEvent("auth", params);

                    // Resets a non-default font scale; this changes the shared DisplayMetrics,
                    // which is why dm is fetched again below.
                    adjustFontScale(getApplicationContext().getResources().getConfiguration());
                    dm = getResources().getDisplayMetrics();
                    buf = buf.append("Screen density: " + dm.density + " [" + dm.densityDpi + "] [" + dm.scaledDensity + "]" + "\n");
                    buf = buf.append("Screen: " + dm.widthPixels + " x " + dm.heightPixels + "" + "\n");
                    buf = buf.append("Screen: " + dm.xdpi + " x " + dm.ydpi + "" + "\n");

                    buf = buf.append("==========================================================================");
                    XLogger.getInstance().d(TAG, buf.toString(), true);

                    // saving parameters globally
                    CompanyInfo.SOFT_VERSION = version;
                    // Stored in CompanyInfo static fields before the track task starts, so both
                    // are set before any registration screen opens.
                    CompanyInfo.IS_DEBUGGABLE = debug;

                    // The title is the app name and the stored version joined by one space.
                    setTitle(String.format("%s %s", getString(lorbetro.xbt2.R.string.app_name), CompanyInfo.SOFT_VERSION));

                    // load tracks, then continue with driver registration
                    new TrackLoaderTask().execute();


                } else {
                    displayError(getString(R.string.msg_invalid_uid));
                }
            }
        }
    }

    /**
     * Applies only to the dalrotro.petrol package, which hides the welcome title and uses a logo
     * drawable as the layout background; other packages keep the layout as inflated.
     */
    private void displayCustomApplicationStuff() {

        // Logo Changes
        if (getPackageName().equals("dalrotro.petrol")){
            Log.d(TAG, "display FUELCO custom stuff");

            findViewById(R.id.text_welcome_title).setVisibility(View.GONE);
            findViewById(R.id.layout_welcome).setBackground(
                    ContextCompat.getDrawable(getBaseContext(), R.drawable.logo_petrol)
            );
        }
    }

    /**
     * Any fontScale other than exactly 1, larger or smaller, is forced to 1 in the passed
     * configuration. The display metrics are then refreshed from the default display, and
     * scaledDensity is set to density times 1, so a density of 2.0 gives a scaledDensity of 2.0. A
     * scale of exactly 1 leaves everything untouched.
     */
    public void adjustFontScale(Configuration configuration) {
        if (configuration.fontScale != 1) {
            XLogger.getInstance().w(TAG, "fontScale=" + configuration.fontScale);
            XLogger.getInstance().w(TAG, "font too big. scale down...");
            configuration.fontScale = (float) 1;

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            createConfigurationContext(configuration);
        }

    }

    /**
     * Adds to the current progress; the bar's maximum comes from the layout.
     */
    private void increaseProgress(final int percent) {
        progressBar.incrementProgressBy(percent);
    }

    private void displayStatus(String msg) {
        txtStatus.setText(msg);
    }

    private void displayError(String txt) {
        txtError.setVisibility(View.VISIBLE);
        txtError.setText(txt);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        XLogger.getInstance().d(TAG, "onDestroy()", true);
        super.onDestroy();
    }

    /**
     * Removes the direct children of Android/resources under external storage, then the folder
     * itself. File.delete does not remove a non-empty directory, so a nested folder with content,
     * and with it the parent folder, stays in place. A null listing skips the loop.
     */
    @Deprecated
    private void deleteTempFiles() {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/resources/");
        if (folder.exists()) {
            String[] children = folder.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    new File(folder, children[i]).delete();
                }
            }
            folder.delete();
        }
    }



    /**
     * Request code that onActivityResult matches to tell the Bluetooth enable result apart from
     * other results.
     */
    private final int REQUEST_ENABLE_BT = 30;

    /**
     * Runs on the UI thread, first from TrackLoaderTask.onPostExecute and again from the top after
     * the user enables Bluetooth. Each return below stops the launch without finishing the screen.
     */
    private void launchDriverRegistration() {

        XLogger.getInstance().i(TAG, "launching driver registration");

        // check company type first
        if (!CompanyInfo.getCompany().isTaxiCompany()) {
            XLogger.getInstance().e(TAG, "not a taxi company, exit...");
            showErrorDialog("Wrong company type", true);
            return;
        }

        // Bluebox permission needs Bluetooth on and a controller MAC configured before its service
        // starts; if either is missing, the whole launch stops.
        if (CompanyInfo.getCompany().hasPermissionBluebox()) {
            XLogger.getInstance().i(TAG, "permission mpi found");

            // check bluetooth
            if (!checkBluetoothState()) {
                return;
            }

            if (TextUtils.isEmpty(CompanyInfo.getCompany().getBluetoothCtrlMac())) {
                XLogger.getInstance().e("XTAXI", "No Bluetooth Controller is defined!", true);
                showErrorDialog(getString(R.string.message_txt_no_bt_mac), true);
                return;
            }

            XLogger.getInstance().i(TAG, "launching xbt service");
            ((XTaxiApplication) getApplication()).startXBTService();
        }

        // POS type 6, which the log names as a d200 terminal, also needs Bluetooth on before its
        // service starts.
        if (CompanyInfo.getCompany().getPosType() == 6) {
            XLogger.getInstance().i(TAG, "d200 terminal");

            // check bluetooth
            if (!checkBluetoothState()) {
                return;
            }

            // start D200 Xbt service
            ((XTaxiApplication) getApplication()).startD200Service();
        }


        // The SOFT taximeter type has its config initialised here; the same string also selects
        // the PIN screen for registration type 1 below.
        if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
            XLogger.getInstance().i(TAG, "init xbt config for s-tax");
            ((XTaxiApplication) getApplication()).initXbtConfig();
        }


        // clear shared shift info
        if (XBTConfig.driverShiftInfo != null) {
            // When shift info exists in the shared config, tariffs from a previous shift are
            // dropped before a new registration starts.
            XBTConfig.driverShiftInfo.tariffs = null;
        }

        XLogger.getInstance().i(TAG, "launching driver for type = " + CompanyInfo.getCompany().getDriverRegistrationType());
        // Type 1 opens the PIN screen for SOFT taximeters or the standard registration screen
        // otherwise, type 2 the card screen and type 3 the key screen. Each path calls finish() so
        // the welcome screen leaves the back stack. Any other value shows an error and starts
        // nothing.
        if (CompanyInfo.getCompany().getDriverRegistrationType() == 1) {

            if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                Intent intent = new Intent(this, belmeria.ui.driverreg.SoftTaxRegistrationPinActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, DriverRegistrationActivity.class);
                startActivity(intent);
            }
            finish();

        } else if (CompanyInfo.getCompany().getDriverRegistrationType() == 2) {
            Intent intent = new Intent(this, DriverRegistrationCardActivity.class);
            startActivity(intent);
            finish();

        } else if (CompanyInfo.getCompany().getDriverRegistrationType() == 3) {
            Intent intent = new Intent(this, DriverRegistrationKeyActivity.class);
            startActivity(intent);
            finish();

        } else {
            XLogger.getInstance().e(TAG, "unknown driver registration type");
            showErrorDialog(getString(R.string.msg_unknown_drv_reg_type), true);
        }
    }

    /**
     * Inner class, so its callbacks reach the activity's views and methods; onPreExecute and
     * onPostExecute run on the UI thread and doInBackground on a worker thread.
     */
    class TrackLoaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "pre execute");
            super.onPreExecute();
            displayStatus(getString(R.string.msg_load_track));
            increaseProgress(20);
        }

        @Override
        protected Void doInBackground(Void... v) {
            Log.d(TAG, "do in background");
            String rootPath = AppPaths.getAppDataDir();
            // Only the track root path is set off the UI thread, and the task returns no result.
            XTrackManager.getInstance().setRootPath(rootPath);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG, "post execute");
            super.onPostExecute(aVoid);
            displayStatus(getString(R.string.msg_process_track));
            increaseProgress(70);
            // Registration starts only after doInBackground has returned, so the track root path
            // is already set.
            launchDriverRegistration();
        }

    }

    /**
     * Returns true only when an adapter exists and is enabled. With no adapter it shows an error
     * dialog. With a disabled adapter it starts the system enable request and returns false, so
     * the caller stops and the flow continues in onActivityResult.
     */
    private boolean checkBluetoothState() {
        Log.d("XTAXI", "Checking Bluetooth state");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


// bluetooth not available on the device
        if (bluetoothAdapter == null) {
            XLogger.getInstance().e(TAG, "Bluetooth is not available for this device! exit app");
            showErrorDialog("Bluetooth is not available", true);
            return false;
        } else {

            // bluetooth is turned off
            if (!bluetoothAdapter.isEnabled()) {
                XLogger.getInstance().w("XTAXI", "BlueTooth is not enabled. Trying to enable BlueTooth...");

                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

                // Workflow switched to "onActivityResult"
                return false;
            } else {
                Log.d("XTAXI", "Bluetooth OK");
                return true;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == REQUEST_ENABLE_BT) {
            // Check if the user enabled Bluetooth
            if (resultCode == RESULT_OK) {
                // After the user turns Bluetooth on, the launch restarts from the top and now
                // passes the Bluetooth checks.
                XLogger.getInstance().i(TAG, "REQUEST_ENABLE_BT result = OK");
                launchDriverRegistration();
            } else {
                // Any other result, including the user declining, ends in an error dialog.
                XLogger.getInstance().w(TAG, "REQUEST_ENABLE_BT result = NOK");
                Log.e("XTAXI", "BlueTooth is turned off!, exit app");
                showErrorDialog(getString(R.string.msg_txt_bluetooth_off), true);
            }
        }
    }
}
