/*
 * Runs the app's startup checks before its main screen opens. It checks external storage, network
 * access and runtime permissions, then gets a device ID: the IMEI, or a stored UUID from Android Q
 * on. It then starts a connection service and registers two Handlers so that service results reach
 * this activity on the UI thread. AuthCmdHandler drives a chain of checks: registered IDs, forced
 * update, logo, info-button icons and four templates. Any step that lacks a local file starts a
 * background request and returns false, and later message codes resume the chain at a later step.
 * A completed chain stops the service with shutDown, opens WelcomeScreen and finishes this
 * activity.
 */
package belmeria.auth.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.utils.AuthUtils;

import belmeria.auth.network.AuthCommandHandler;
import belmeria.auth.network.AuthConnectionService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.InfoButton;
import belmeria.preferences.PrefsActivity;
import belmeria.ui.WelcomeScreen;
import belmeria.utils.AssetUtils;
import belmeria.utils.CustomExceptionHandler;
import belmeria.utils.Utils;
import belmeria.utils.XLogger;

//////////////////////////////////////////////////////////////////////
/**
 * AuthorizationActivity - application authorization screen.
 */
public class AuthorizationActivity extends AppCompatActivity {

    ///////////////////////////////////////////////////////////////////
    /*-              C L A S S    C O N S T A N T S                 -*/

    private final String TAG = "AUTH";

    /**
     * Request code passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult; FragmentActivity only accepts request codes that fit in 16 bits,
     * which 10000 does.
     */
    private final int REQUEST_PERMISSIONS = 10000;


    ///////////////////////////////////////////////////////////////////
    /*-                   I N S T A N C E   D A T A                  -*/

    private Snackbar mSnackbar;

    /**
     * onCreate sets this logger's root path before its first log call, so that messages go under
     * the app data directory.
     */
    private XLogger Logger = XLogger.getInstance(); // Always get the first instance from UI thread!

    /**
     * Package name looked up by isXtaximeterInstalled and searched for by validateXtaximeter when
     * XBTConfig says this build needs it.
     */
    private final String xtaximeterPackage = "dalrotro.xtaximeter";

    /**
     * Server connection indicator whose text colour ConnectionHandler switches between red, orange
     * and green; displayCustomApplicationStuff hides it for one package name.
     */
    private TextView txtStateSrv = null;
    /**
     * Every passed check adds to this bar. On a first pass, onCreate, verifyIMEI and a connected
     * state add 5 each, so the bar stands at 20 before message code 1 adds 50 and then 10 per
     * step.
     */
    private ProgressBar progressBar;
    private TextView txtStatus;
    private TextView txtError;

    /**
     * Built in a field initializer while the activity is constructed on the main thread, so the
     * no-argument Handler binds to the main Looper and handleMessage may touch views. verifyIMEI
     * passes it to AuthCommandHandler.
     */
    private Handler cmdHandler = new AuthCmdHandler();
    /**
     * Created lazily by startConnectionService and set back to null by stopConnectionService, so
     * that a start after a stop builds a fresh Intent.
     */
    private Intent connectionServiceIntent = null;

    /**
     * Handed to AuthConnectionService in verifyIMEI, so that connection state changes are shown on
     * this screen.
     */
    private Handler connectionHandler = new ConnectionHandler();


    /**
     * Static, so it keeps its value beyond a single activity instance. verifyIMEI fills it,
     * checkIds compares the server's copy to it, and the options menu passes it on as "$uuid".
     */
    public static String IMEI;


    ///////////////////////////////////////////////////////////////////
    /*-                         M E T H O D S                        -*/

    private void startConnectionService()
    {
        // Shows the status before the service exists. The start itself runs on a worker thread, so
        // this method returns at once and results arrive later through the handlers.
        displayStatus(getString(R.string.msg_start_connection));

        // Reuses an Intent left by an earlier start; stopConnectionService clears it.
        if (connectionServiceIntent == null)
            connectionServiceIntent = new Intent(AuthorizationActivity.this, AuthConnectionService.class);

        // Starting the service off the UI thread keeps onCreate and the permission callbacks from
        // blocking on service startup.
        new Thread("Connection Service") {
            public void run() {
                // From Android O on, a background start must go through startForegroundService,
                // and the platform then expects the service to call startForeground within a short
                // time limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(AuthorizationActivity.this, connectionServiceIntent);
                } else {
                    startService(connectionServiceIntent);
                }
            }
        }.start();
    }

    /**
     * Ends the connection in two steps: the static disconnect runs first so that the link is
     * closed even if no Intent was kept, then the service itself is stopped.
     */
    private void stopConnectionService()
    {
        AuthConnectionService.disconnectFromServer();

        // Skipped when the service was never started, for example when permissions are still
        // pending or the ID check failed.
        if (connectionServiceIntent != null) {
            stopService(connectionServiceIntent);
            connectionServiceIntent = null;
        }
    }

    //------------------------------------------------------------------

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String xjsDir = lorbetro.utils.AppPaths.getAppDataDir();
        Logger.setRootPath(xjsDir);
        Logger.d(TAG, "onCreate()");

        // super.onCreate runs after the logger setup, so the logger is ready before any framework
        // work.
        super.onCreate(savedInstanceState);

        //---==== сохраняем текущую ориентацию экрана ====---
        if (PrefsActivity.isAppFirstRun(getApplicationContext())) {
            // Only on the first launch: the flag is set at once, so that later launches keep
            // whatever orientation the preferences hold rather than the resource default.
            Logger.i(TAG, "APP FIRST RUN");

            PrefsActivity.setAppFirstRun(getApplicationContext());

            // The orientation integer from resources is stored as a String, because PrefsActivity
            // saves it in that form; getScreenOrientation below reads it back for
            // setRequestedOrientation.
            int screenOrientation = getResources().getInteger(R.integer.orientation);
            PrefsActivity.saveCurrentScreenOrientation(getApplicationContext(), String.valueOf(screenOrientation));

            Logger.d(TAG, "resources orientation = " + screenOrientation);
        }

        Logger.d(TAG, "request orientation = " + PrefsActivity.getScreenOrientation(getApplicationContext()));
        // Applied on every launch, first or not, before the layout is inflated.
        setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // установим тему из настроек + ломаться нельзя - тему обязательно установить!
        //-------------------------------------------------------------
        setTheme(PrefsActivity.getTheme(getApplicationContext()));
        //-------------------------------------------------------------

        setContentView(R.layout.auth);

        // All views must be found right after setContentView, because displayStatus, displayError
        // and increaseProgress dereference these fields from here on.
        txtStateSrv = (TextView)findViewById(R.id.txt_state_srv);

        progressBar = (ProgressBar)findViewById(R.id.progressBar1);

        txtStatus = (TextView)findViewById(R.id.txt_status);
        txtError = (TextView)findViewById(R.id.txt_error);

        //------------------------------------------------------------------
        //-----------------------------------------
        // Custom application stuff
        //-----------------------------------------
        displayCustomApplicationStuff();
        //------------------------------------------------------------------

        //-----------------------------------------
        // проверяем наличие SD-карты
        //-----------------------------------------

        if (!isSDcardPresent())
            return;

        // Reached only when storage is mounted; a failed check has already shown its error and
        // left the screen waiting with no service started.
        increaseProgress(5);

        //-----------------------------------------
        // получаем версию приложения
        //-----------------------------------------
        PackageInfo pInfo = null;
        // Besides logging the version, this points AppPaths at the package's private dataDir, and
        // every later path in this class, such as temp, logo, ic and templates, is built by
        // appending to that value.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            String path = pInfo.applicationInfo.dataDir;
            lorbetro.utils.AppPaths.setAppDataDir(path);
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is only logged: the data dir keeps its earlier value and pInfo
            // stays null, which the log line below handles.
            Log.e(TAG, "Cannot get XTAXI version!");
        }

        Logger.d(TAG, "--==== STARTING XJS AUTH ===---", true);

        Logger.d(TAG, "is_portrait = " + getResources().getBoolean(R.bool.is_portrait));
        Logger.d(TAG, "is_landscape = " + getResources().getBoolean(R.bool.is_landscape));

        // Falls back to the literal "cannotgetversion" when the package lookup above failed and
        // pInfo is still null.
        Logger.i(TAG, String.format(Locale.US,"Launching XTAXI pack = %s, ver = %s", getPackageName(), pInfo != null ? pInfo.versionName : "cannotgetversion"));
        Logger.i(TAG,"app data dir = " + lorbetro.utils.AppPaths.getAppDataDir());


        // Installed after the data dir is final, so the handler is given the same directory the
        // rest of the class uses.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(lorbetro.utils.AppPaths.getAppDataDir(), null));

        // Without a connected network, onCreate stops here with an error shown, before any
        // permission request.
        if (!checkInternetConnection())
            return;

        increaseProgress(5);

        // Проверим необходимые пермиссии. Если что-то нужно - запрос делается в Dialog'е
        // Если все на месте - продолжаем загрузку
        //------------------------------------------------------
        boolean permissionsRequired = (
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);

        // Android 10 (API 29) added a separate background location permission, so from there on it
        // is required too.
        if (Build.VERSION.SDK_INT >= 29) {
            permissionsRequired = permissionsRequired || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED);
        }
        //------------------------------------------------------

        if (permissionsRequired) {
            // onCreate ends here; loading resumes from onRequestPermissionsResult, which calls
            // requestPermissions again until nothing is missing and verifyIMEI runs.
            requestPermissions();
            return;
        }

        // Runs only when every permission was already granted at creation; the permission-callback
        // route goes from requestPermissions straight to verifyIMEI and skips this cleanup.
        cleanupUnusedFiles();

        verifyIMEI();
        //------------------------------------------------------
    }

    /**
     * Changes the screen only when the package name equals one fixed value. It hides the server
     * state label and replaces the container background with a bundled drawable; every other
     * package keeps the layout as inflated.
     */
    private void displayCustomApplicationStuff()
    {
        // Custom application stuff
        //-----------------------------------------
        if (getPackageName().equals("dalrotro.petrol")) {
            Log.d(TAG, "display ACMEFUEL custom stuff");
            // Hide incorrect text view
            findViewById(R.id.txt_state_srv).setVisibility(View.GONE);

            // Custom logo
            findViewById(R.id.layout_auth_container).setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.logo_petrol));
        }
    }

    /**
     * Removes folders on the external storage root and the temp folder under the app data dir.
     * Each path goes through deleteRecursive, which logs and tolerates missing entries, so the
     * cleanup never stops startup.
     */
    private void cleanupUnusedFiles()
    {
        Logger.d(TAG, "cleanupUnusedFiles()");

        deleteRecursive(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/lorbetro/templates/"));

        deleteRecursive(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "xmain/logo/"));

        deleteRecursive(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "xmain/ic/"));

        Logger.d(TAG, "delete temp storage");
        // The temp listing is logged before and after deletion, so the log shows which files were
        // left; File.list returns null for a missing folder, and Arrays.toString prints that as
        // "null".
        String[] temp_List = new File(lorbetro.utils.AppPaths.getAppDataDir() + "temp/").list();
        Logger.d(TAG, "temp files = " + Arrays.toString(temp_List));
        deleteRecursive(new File(lorbetro.utils.AppPaths.getAppDataDir() + "temp/"));
        temp_List = new File(lorbetro.utils.AppPaths.getAppDataDir() + "temp/").list();
        Logger.d(TAG, "temp files (after cleanup) = " + Arrays.toString(temp_List));

        Logger.d(TAG, "delete deprecated storage");
        // Needs the external storage write permission, which is why this cleanup only runs after
        // the permission check in onCreate passes.
        deleteRecursive(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xmain/"));
        deleteRecursive(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/lorbetro/"));
    }

    /**
     * Deletes depth-first. File.delete fails on a non-empty directory, so all children are removed
     * before their parent. A missing path just logs an error with exists = false.
     */
    private void deleteRecursive(File file)
    {
        Logger.d(TAG, String.format("Delete recursive %s", file.getName()));

        if (file.isDirectory()) {
            // listFiles returns null for an unreadable directory; the children are then skipped,
            // and the delete of the directory below fails and is logged.
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children)
                    deleteRecursive(child);
        }

        // The result is only logged, never returned, so callers cannot tell whether the deletion
        // worked.
        boolean fileDeleted = file.delete();
        if (fileDeleted)
            Logger.d(TAG, String.format("File %s deleted successfully", file.getName()));
        else
            Logger.e(TAG, String.format("Error deleting %s, exists = %b", file.getName(), file.exists()));
    }

    //------------------------------------------------------

    /**
     * Получение IMEI (на Android Q и выше - UUID)
     */
    private void verifyIMEI()
    {
        // From Android Q on the IMEI is not readable by ordinary apps, so a UUID is used as the
        // device ID instead; both end up in the static IMEI field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            IMEI = getUUID();
        } else IMEI = getIMEI();

        // An empty ID stops the load here with an error shown; no service is started.
        if (!checkIMEI(IMEI))
            return;

        // The connection service is started only once a non-empty device ID exists.
        increaseProgress(5);

        //---==== Устанавливаем соединение с сервером ====---
        startConnectionService();

        // The handlers are registered right after the start is scheduled on its worker thread.
        // AuthCommandHandler also receives this activity as a context.
        AuthConnectionService.setHandler(connectionHandler);
        AuthCommandHandler.setHandler(cmdHandler, this);
    }

    private void increaseProgress(int value)
    {
        // ProgressBar clamps the value at its maximum, so surplus increments from resumed checks
        // cannot push it beyond full.
        progressBar.incrementProgressBy(value);
    }

    private void displayStatus(String status)
    {
        txtStatus.setText(status);
    }

    private void displayError(String error)
    {
        // The error view is made visible here and nothing in this class hides it again, so one
        // error stays on screen for the rest of the activity's life.
        txtError.setVisibility(View.VISIBLE);
        txtError.setText(error);
    }

    private String getUUID() {
        // Tries a previously stored UUID first. TextUtils.isEmpty treats both null and "" as
        // missing.
        String uuid = AuthUtils.extractUUID();

        if (TextUtils.isEmpty(uuid)) {
            Log.w(TAG, "UUID not found, generating new one");

            // A missing UUID is replaced by a random one, which is passed to AuthUtils.saveToFile
            // before being returned.
            uuid = UUID.randomUUID().toString();

            AuthUtils.saveToFile(uuid);
        }

        Log.d(TAG, "UUID = " + uuid);

        return uuid;
    }

    /**
     * Получение IMEI от устройства
     *
     * @return IMEI
     */
    private String getIMEI()
    {
        // Repeats the permission test from onCreate, because READ_PHONE_STATE must be held before
        // TelephonyManager gives out the IMEI.
        displayStatus(getString(R.string.msg_obtain_imei));

        //------------------------------------------------------
        boolean permissionsRequired = (
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        //------------------------------------------------------

        //------------------------------------------------------
        if (Build.VERSION.SDK_INT >= 29) {
            permissionsRequired = permissionsRequired || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED);
        }
        //------------------------------------------------------

        if (permissionsRequired) {
            // Returns an empty string while permissions are pending, so checkIMEI reports an error
            // and verifyIMEI stops; the permission callback later calls verifyIMEI again.
            requestPermissions();
            return ("");
        }

        // getImei exists from API 26 (O); older releases use getDeviceId for the same value.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getImei() :
                ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    /**
     * Проверка IMEI
     *
     * @param IMEI - полученный IMEI
     *
     * @return true, если IMEI валидный
     */
    private boolean checkIMEI(String IMEI)
    {
        // The only rule is non-emptiness: null or "" fails, and any other string passes, including
        // any format.
        if (TextUtils.isEmpty(IMEI)) {
            Logger.e(TAG, "Cannot get IMEI", true);
            displayError(getString(R.string.message_text_cannot_get_imei));

            return (false);
        }

        return (true);
    }

    /**
     * Проверка полученных UUID и IMEI
     *
     * @return true, если IDs ОК
     */
    private boolean checkIds()
    {
        // Compares the IMEI in CompanyInfo with the static IMEI of this device. An empty stored
        // value also fails, so a server reply without an ID is rejected rather than matched.
        if (CompanyInfo.getCompany().getIMEI().equals("") ||
            !CompanyInfo.getCompany().getIMEI().equals(IMEI))
        { // Несовпадение IMEI
            Logger.e(TAG, "Incorrect IMEI", true);
            displayError(getString(R.string.message_text_imei_error));

            return (false);
        }

        // A UID of 0 is treated as an unregistered device.
        if (CompanyInfo.getCompany().getUID() == 0) {
            Logger.e(TAG, "Cannot get UID - IMEI not registered", true);
            displayError(getString(R.string.message_text_imei_not_registered));

            return (false);
        }

        return (true);
    }

    /**
     * Проверка необходимости принудительного обновления приложения
     *
     * @return true, если требуется обновление или не удалось получить версию, false - в противном случае
     */
    private boolean forcedUpdateRequired()
    {
        // Any failure to read the installed version counts as "update required", so the caller
        // stops loading and offers the store dialog.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Cannot get application version!", true);
            displayError(getString(R.string.msg_txt_cannot_get_app_version));

            return (true);
        }
        if (pInfo == null) {
            Logger.e(TAG, "Cannot get application version! [2]", true);
            displayError(getString(R.string.msg_txt_cannot_get_app_version));

            return (true);
        }

        // The installed versionName is compared with CompanyInfo.FORCED_VERSION; a positive result
        // from Utils.compareVersions sends the user to the update path, and zero or a negative
        // result lets loading continue.
        String builtin_ver = pInfo.versionName;

        // Forced update
        if (Utils.compareVersions(CompanyInfo.FORCED_VERSION, builtin_ver) > 0) {
            Logger.w(TAG, "Forced update required!", true);
            displayError(getString(R.string.msg_txt_app_update_required));

            return (true);
        }

        // Updated
        Logger.i(TAG, "Versions OK. Update is not required!", true);

        return (false);
    }

    //------------------------------------------------------------------
    // SD card
    //------------------------------------------------------------------
    /**
     * Проверка наличия SD карты
     *
     * @return true, если SD карта присутствует
     */
    private boolean isSDcardPresent()
    {
        // Only the MEDIA_MOUNTED state passes. Every other state, including read-only mounts,
        // fails with one of the two errors below.
        displayStatus(getString(R.string.msg_check_sd_card));

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Logger.d(TAG, "SD card OK", true);
            displayStatus(getString(R.string.msg_sdcard_ok));

            return (true);
        }

        // SD-карта отсутствует
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            // MEDIA_REMOVED gets its own "no card" message; any other non-mounted state falls
            // through to the generic access error.
            Logger.e(TAG, "No SD card found", true);
            displayError(getString(R.string.message_text_no_sd_card_found));

            return (false);
        }

        // SD-карта имеет какие-то проблемы
        Logger.e(TAG, "Cannot access SD card", true);
        displayError(getString(R.string.message_text_cannot_access_sd_card));

        return (false);
    }

    //------------------------------------------------------------------
    // Internet
    //------------------------------------------------------------------
    /**
     * Проверка наличия доступа в Интернет
     *
     * @return true, если Internet присутствует
     */
    private boolean checkInternetConnection()
    {
        displayStatus(getString(R.string.msg_check_internet));

        // getActiveNetworkInfo returns null when no network is active, which is checked first so
        // that the calls below cannot throw.
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr.getActiveNetworkInfo() == null) {
            Logger.e(TAG, "Cannot get network info", true);
            displayError(getString(R.string.msg_internet_not_present));

            return (false);
        }

        // Despite their names, these flags describe whatever network is active, of any type, and
        // both must be true to pass.
        boolean isWiFiAvailable = connMgr.getActiveNetworkInfo().isAvailable();
        boolean isWiFiConnected = connMgr.getActiveNetworkInfo().isConnected();
        Logger.d(TAG, String.format("Network status: available = %b, connected = %b", isWiFiAvailable, isWiFiConnected), true);

        if (!isWiFiAvailable || !isWiFiConnected){
            Logger.e(TAG, "Internet not present", true);
            displayError(getString(R.string.msg_internet_not_present));

            return (false);
        }

        Logger.d(TAG, "Internet OK", true);
        displayStatus(getString(R.string.msg_internet_ok));

        return (true);
    }

    //-------------------------------------------------------------------
    /**
     * onBackPressed() означает выход из приложения
     */
    @Override
    public void onBackPressed()
    {
        // Backing out is treated as leaving the app: the connection service is stopped before the
        // activity finishes, so no service is left running after this screen closes.
        Logger.d(TAG, "onBackPressed()", true);
        super.onBackPressed();
        shutDown();
        finish();
    }

    /**
     * Корректно отключаемся от сервера
     */
    private void shutDown()
    {
        Logger.d(TAG, "shutDown()", true);

        // Stopping the service is the only thing this does. It is called on every route that
        // leaves this screen and on most failures after the server has answered.
        stopConnectionService();
    }

    //-------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // Only logs. Stopping the service is left to shutDown, which the exit routes call before
        // finishing.
        Logger.d(TAG, "onDestroy()", true);
        super.onDestroy();
    }

    //------------------------------------------------------------------
    //    Map
    //------------------------------------------------------------------
    private void initMapDatasource()
    {
        // Makes sure the map data folder exists under the app data dir, then copies or updates the
        // bundled "data" asset folder into it.
        String kishontiDirPath = lorbetro.utils.AppPaths.getAppDataDir() + "xmain/kishonti/";
        File kishontiDir = new File(kishontiDirPath);

        if (!kishontiDir.exists())
            kishontiDir.mkdirs();

        Log.d("TEST", "app_files = " + kishontiDir.getPath());
        Log.d("TEST", "res_dir = " + new File(kishontiDir, "data").getPath());

        // A copy failure is logged only, so loading still reaches the welcome screen without map
        // data.
        try {
            AssetUtils.copyOrUpdateAsset(getAssets(), "data", kishontiDir);
        } catch (IOException e) {
            Log.e("TEST", "Init data source failed", e);
        }
    }

    //------------------------------------------------------------------

    private void startXMain()
    {
        // Если включена карта - копирует файлы во внутреннюю память
        //-------------------------------------------------------------
        if (CompanyInfo.getCompany().getMapType() == 2)
            initMapDatasource();

        //---==== для программ таксометра - нужна валидация (PRO) ====---
        if (XBTConfig.requiresXtaximeter(this.getPackageName())) {
            // When XBTConfig says this package needs the companion package, the "SOFT" taximeter
            // type is rejected outright, with the error shown and the service stopped.
            if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                displayError("S-TAX cannot be used within this application!");
                shutDown();

                return;
            }

            // A missing companion package stops the connection and shows a dialog whose only
            // button exits.
            if (!isXtaximeterInstalled()) {
                Log.e(TAG, "XTAXIMETER validation failed!");
                shutDown();
                showDownloadDialogXtaximeter();

                return;
            }

            // The companion is looked up again to compute its APK hash; a failure there shows an
            // error and leaves the screen without continuing.
            if (!validateXtaximeter()) {
                displayError(getString(R.string.msg_err_xtaximeter_val_failed));
                shutDown();

                return;
            }
        }

        //---==== для таксометра SOFT - своя тема ====---
        if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
            // Переключимся на тему "1" (жесткий кодинг)
            PrefsActivity.setDefaultTheme(this, "1");
        }
        //------------------------------------------------------

        shutDown();

        // shutDown has already stopped the service before this, so the welcome screen starts with
        // no live connection from this activity, and finish removes this screen from the back
        // stack.
        Logger.d(TAG, "starting welcome screen", true);
        this.startActivity(new Intent(AuthorizationActivity.this, WelcomeScreen.class));
        finish();
    }

    //------------------------------------------------------------------
    //    Logo
    //------------------------------------------------------------------
    private boolean validateLogo()
    {
        // Returns true once a logo Drawable is in CompanyInfo. Otherwise it starts a background
        // LOGO request and returns false, which ends the current pass of the check chain.
        Log.d(TAG, "Starting to validate logo");
        displayStatus(getString(R.string.msg_get_logo));

        File dir = new File(lorbetro.utils.AppPaths.getAppDataDir() + "xmain/logo/");
        String logoPath = "";

        if (dir.exists()) {
            String[] contents = dir.list();

            // Only a folder holding exactly one file is used. Two files, or a file that
            // createFromPath cannot decode, fall through to the fallback below.
            if (contents.length == 1) {
                logoPath = lorbetro.utils.AppPaths.getAppDataDir() + "xmain/logo/" + contents[0];
                Drawable logoDr = Drawable.createFromPath(logoPath);

                if (logoDr != null) {
                    CompanyInfo.getCompany().setLogo(logoDr);

                    return (true);
                }
            }
        }

        //------------------------------------------------------------------------------------------
        // Если нет или не удалось - проверим старый файл
        //------------------------------------------------------------------------------------------
        logoPath = lorbetro.utils.AppPaths.getAppDataDir() + "xmain/" + CompanyInfo.getCompany().getName() + ".png";
        // The fallback path is the company name plus ".png" directly under xmain; for example, a
        // company named Foo gives ".../xmain/Foo.png".
        File logoFile = new File(logoPath);

        if (logoFile.exists()) {
            Drawable logoDr = Drawable.createFromPath(logoPath);

            CompanyInfo.getCompany().setLogo(logoDr);

            return (true);
        }
        //------------------------------------------------------------------------------------------

        //------------------------------------------------------------------------------------------
        // Если нет - запрашиваем
        //------------------------------------------------------------------------------------------
        new Thread("LOGO_THREAD") {
            // The request runs on its own thread, so the network call is not made on the UI
            // thread.
            public void run() {
                AuthCommandHandler.LOGO(CompanyInfo.getCompany().getIMEI());
            }
        }.start();
        //------------------------------------------------------------------------------------------

        return (false);
    }

    //------------------------------------------------------------------
    //    Info buttons
    //------------------------------------------------------------------
    private boolean validateInfoButtons()
    {
        // Makes sure every info button from the server has its current icon on disk, fetching at
        // most one missing icon per call. Only once all icons are present does it delete icon
        // folders of buttons that are no longer listed.
        Log.d(TAG, "Starting to validate info buttons");
        displayStatus(getString(R.string.msg_get_info_buttons));

        //-----------------------------------------
        // Предварительно - проверим, существуют ли кнопки на сервере
        final InfoButton[] btns = CompanyInfo.getCompany().getInfoButtons();

        // Если таковых нет на сервере
        if (btns == null) {
            // A null array means the server sent no buttons, so the step passes. In that case old
            // icon folders are left in place, since the deletion pass below is never reached.
            Log.d(TAG, "No info buttons!");

            return (true);
        }
        //-----------------------------------------

        String icPath = lorbetro.utils.AppPaths.getAppDataDir() + "xmain/ic/";

        //---==== получим перечень папок в ic (ид-и) ====---
        String[] contents = new File(icPath).list();
        // Starts as every folder name under ic; each button found below removes its own name, so
        // the names left over belong to buttons the server no longer lists.
        ArrayList<String> dirs = new ArrayList<String>();
        if (contents != null)
            Collections.addAll(dirs, contents);

        //-----------------------------------------
        for (int i = 0; i < btns.length; i++) {
            //---==== удалим из списка папок ====---
            dirs.remove(btns[i].icid);

            // The file name carries the icon version: a button with icid "12" and icv "3" is
            // searched at ic/12/12_3.png, so a version change makes the old file miss and triggers
            // a fresh download.
            String filename = btns[i].icid + "_" + btns[i].icv + ".png";

            String dir_path = icPath + btns[i].icid + "/";

            Log.d(TAG, "searching for file " + dir_path + filename);

            File logoFile = new File(dir_path + filename);
            if (logoFile.exists()) {
                Log.i(TAG, "icon already exists");
            }
            else {
                // In the example above, an old 12_2.png in ic/12 would be deleted here before
                // 12_3.png is requested.
                Log.w(TAG, "icon does not exist");

                // Нет файла или ошибка загрузки файла - (пере)загружаем
                new File(dir_path).mkdirs();

                // Очистим содержимое папки с кнопкой (на случай ошибки загрузки файла - файл будет пере-загружен)
                String[] children = new File(dir_path).list();
                // Only plain files inside the button folder can be removed by File.delete; each
                // result is just logged.
                if (children != null)
                    for (int j = 0; j < children.length; j++) {
                        boolean deleted = new File(dir_path + "/" + children[j]).delete();

                        if (deleted)
                            Log.d(TAG, "file successfully deleted");
                        else
                            Log.e(TAG, "error deleting file");
                    }

                // Copied into a final local so the anonymous thread can capture this button's id.
                final String icid = btns[i].icid;
                new Thread("ICON_THREAD") {
                    public void run() {
                        Log.d(TAG, "obtaining info button icon #" + icid);

                        AuthCommandHandler.ICON(CompanyInfo.getCompany().getIMEI(), icid);
                    }
                }.start();

                // Остальные кнопки еще не проверены - их папки удалять нельзя
                return (false);
            }
        }

        //-------------------------------------------------------------
        //---==== если имеются на клиенте папки с кнопками, которых нет на сервере - их надо удалить ====---
        //---==== REMOVE DIRS WITHOUT BUTTONS ====---
        //-------------------------------------------------------------
        for(String dir : dirs) {
            // Each leftover folder is emptied first, because File.delete refuses a non-empty
            // directory.
            String directory = icPath + dir;

            //---==== первым делом надо очистить папку ====---
            String[] children = new File(directory).list();

            if (children != null)
                for (int j = 0; j < children.length; j++) {
                    boolean deleted = new File(directory + "/" + children[j]).delete();

                    if (deleted)
                        Log.d(TAG, "file successfully deleted");
                    else
                        Log.e(TAG, "error deleting file");
                }

            //---==== теперь - удалим пустую папку ====---
            boolean deleted = new File(directory).delete();
            if (deleted)
                Log.d(TAG, "old directory successfully deleted");
            else
                Log.e(TAG, "cannot delete old directory!");
        }

        // Reached only when every listed button already had its icon, so the chain may go on to
        // the templates.
        return (true);
    }

    //------------------------------------------------------------------
    //    TAX templates
    //------------------------------------------------------------------
    private boolean validateTAXTemplate()
    {
        // Returns true when the company has no taximeter template or its file is already under
        // templates/. Otherwise it creates the folder, starts a download and returns false to end
        // this pass of the chain.
        Log.d(TAG, "Starting to validate taximeter paycheck template");
        displayStatus(getString(R.string.msg_get_tax_template));

        // A null template means none is configured, which counts as passing.
        if (CompanyInfo.getCompany().getTaxTemplate() == null)
            return (true);

        String path = lorbetro.utils.AppPaths.getAppDataDir() + "templates/";

        String filename = CompanyInfo.getCompany().getTaxTemplateFileName();
        File templateFile = new File(path);

        // The folder is checked first; when it is missing, the file cannot exist either, so the
        // method goes straight to creating the folder and requesting the template.
        if (templateFile.exists()) {
            templateFile = new File(path + filename);

            if (templateFile.exists())
                return (true);
        }

        // The folder is created before the request, so the download has somewhere to be written.
        new File(path).mkdirs();

        // The template is requested by the company IMEI and the template id from CompanyInfo.
        new Thread("TAX_TEMPLATE_THREAD") {
            public void run() {
                AuthCommandHandler.TAX_TEMPLATE(CompanyInfo.getCompany().getIMEI(), CompanyInfo.getCompany().getTaxTemplate().id);
            }
        }.start();

        return (false);
    }

    //------------------------------------------------------------------

    /**
     * Алгоритм аналогичен загрузке шаблонов для счетчика
     *
     * @return true, если шаблон уже есть или не нужен
     */
    private boolean validateTripDetailsTemplate()
    {
        // Same check as validateTAXTemplate, but for the trip details template. The file name
        // comes from getTripDetailsTemplateFileName, and the request goes through the same
        // TAX_TEMPLATE command with this template's id.
        Log.d(TAG, "Starting to validate trip details template");
        displayStatus(getString(R.string.msg_get_tax_template));

        if (CompanyInfo.getCompany().getTripDetailsTemplate() == null)
            return (true);

        String path = lorbetro.utils.AppPaths.getAppDataDir() + "templates/";

        String filename = CompanyInfo.getCompany().getTripDetailsTemplateFileName();
        File templateFile = new File(path);

        if (templateFile.exists()) {
            templateFile = new File(path + filename);

            if (templateFile.exists())
                return (true);
        }

        new File(path).mkdirs();

        // Reuses the thread name and command of the taximeter template; only the template id
        // passed differs.
        new Thread("TAX_TEMPLATE_THREAD") {
            public void run() {
                AuthCommandHandler.TAX_TEMPLATE(CompanyInfo.getCompany().getIMEI(), CompanyInfo.getCompany().getTripDetailsTemplate().id);
            }
        }.start();

        return (false);
    }

    /**
     * Алгоритм аналогичен загрузке шаблонов для счетчика
     *
     * @return true, если шаблон уже есть или не нужен
     */
    private boolean validateCorporateTemplate()
    {
        // Same check as validateTAXTemplate, applied to the corporate template, with its own file
        // name and id.
        Log.d(TAG, "Starting to validate corporate template");
        displayStatus(getString(R.string.msg_get_tax_template));

        if (CompanyInfo.getCompany().getCorporateTemplate() == null)
            return (true);

        String path = lorbetro.utils.AppPaths.getAppDataDir() + "templates/";

        String filename = CompanyInfo.getCompany().getCorporateTemplateFileName();
        File templateFile = new File(path);

        if (templateFile.exists()) {
            templateFile = new File(path + filename);

            if (templateFile.exists())
                return (true);
        }

        new File(path).mkdirs();

        new Thread("TAX_TEMPLATE_THREAD") {
            public void run() {
                AuthCommandHandler.TAX_TEMPLATE(CompanyInfo.getCompany().getIMEI(), CompanyInfo.getCompany().getCorporateTemplate().id);
            }
        }.start();

        return (false);
    }

    //------------------------------------------------------------------
    //    RSO templates
    //------------------------------------------------------------------
    private boolean validateRsoTemplate()
    {
        // Same pattern as the other template checks, but here the file name is built in place from
        // the RSO template version, and the TAX_TEMPLATE command is sent with the RSO template id.
        Log.d(TAG, "Starting to validate RSO receipt template");
        displayStatus(getString(R.string.msg_get_rso_template));

        if (CompanyInfo.getCompany().getRsoTemplate() == null)
            return (true);

        String path = lorbetro.utils.AppPaths.getAppDataDir() + "templates/";

        // For a version of 4, for example, this looks for templates/RSO_4.tax, so a new version on
        // the server makes the check fail and triggers a download.
        String filename = "RSO_" + CompanyInfo.getCompany().getRsoTemplate().ver + ".tax";
        File templateFile = new File(path);

        if (templateFile.exists()) {
            templateFile = new File(path + filename);

            if (templateFile.exists())
                return (true);
        }

        new File(path).mkdirs();

        new Thread("RSO_TEMPLATE_THREAD") {
            public void run() {
                AuthCommandHandler.TAX_TEMPLATE(CompanyInfo.getCompany().getIMEI(), CompanyInfo.getCompany().getRsoTemplate().id);
            }
        }.start();

        return (false);
    }

    //------------------------------------------------------------------

    private void showDownloaddialogXtaxi()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(AuthorizationActivity.this);
        builder.setTitle(getString(R.string.txt_update_xtaxi));
        builder.setMessage(getString(R.string.txt_update_xtaxi_message));

        builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String appPackageName = getPackageName();

                try {
                    // The store page is addressed by this app's own package name.
                    Uri uri = Uri.parse("market://details?id=" + appPackageName);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) { // Google Play is not installed
                    Log.w(TAG, "Google Play is not installed; cannot install " + appPackageName);
                }

                // Called after the store intent whether or not it started, so the app always exits
                // from here.
                onBackPressed();
            }
        });
        builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        builder.show();
    }

    //------------------------------------------------------------------
    //    XTAXIMETER SERVICE VALIDATION
    //------------------------------------------------------------------
    private boolean isXtaximeterInstalled()
    {
        // Asks the PackageManager for the package by name; NameNotFoundException is the only
        // signal used for "not installed".
        Log.d(TAG, "Check XTAXIMETER installation");
        boolean servicePresent = true;

        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(xtaximeterPackage, 0);
            Log.i(TAG, "XTAXIMETER found!");
        } catch (PackageManager.NameNotFoundException e) {
            servicePresent = false;
            Log.e(TAG, "XTAXIMETER not found!", e);
        }

        return servicePresent;
    }

    //------------------------------------------------------------------

    private boolean validateXtaximeter()
    {
        // Finds the companion package among the installed applications to get its APK path
        // (sourceDir), then hashes that file.
        Log.d(TAG, "Validate XTAXIMETER");
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);

        ApplicationInfo appInfo = null;
        for (ApplicationInfo pi : packages) {
            if (pi.packageName.equals(xtaximeterPackage)) {
                Log.d("PackageList", "package: " + pi.packageName + ", sourceDir: " + pi.sourceDir);
                appInfo = pi;

                break;
            }
        }

        if (appInfo != null) {
            try {
                // The hash is stored in the static XBTConfig.XTAXIMETER_HASH; an I/O error or a
                // missing digest algorithm makes the check fail.
                XBTConfig.XTAXIMETER_HASH = lorbetro.utils.Utils.getHash(appInfo.sourceDir).toString();
                Log.d(TAG, "calculated hash = " + XBTConfig.XTAXIMETER_HASH);
            } catch (IOException e) {
                e.printStackTrace();

                return (false);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();

                return (false);
            }

            // The method passes once a hash has been computed; no hash value is compared in this
            // method.
            return (true);
        }

        Log.e(TAG, "Cannot find XTAXIMETER service");

        return (false);
    }

    //------------------------------------------------------------------

    private AlertDialog showDownloadDialogXtaximeter()
    {
        // Shows an error-style dialog whose only button, "no", exits through onBackPressed.
        Log.d(TAG, "showDownloadDialog()");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AuthorizationActivity.this);
        alertDialogBuilder.setTitle(R.string.title_xtaximeter_download);
        alertDialogBuilder.setMessage(R.string.msg_err_xtaximeter_val_failed);

        alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });

        // The caller ignores the returned dialog.
        return alertDialogBuilder.show();
    }

    //------------------------------------------------------------------
    //    PERMISSIONS
    //------------------------------------------------------------------
    private void requestPermissions()
    {
        // Works out which permissions to request, requests any that are missing, and continues to
        // verifyIMEI only when nothing is missing. onRequestPermissionsResult calls it again after
        // each grant.
        Log.d(TAG, "checking permissions");

        String[] requiredPermissions;
        // On exactly API 29, background location is requested together with the others. Above 29
        // the platform requires it to be asked for separately after foreground location is
        // granted, so it is added only once fine and coarse location are held.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ||
                (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
                 ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                 ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            requiredPermissions = new String[] {
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        } else {
            requiredPermissions = new String[] {
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        // Worked case on API 30: the first call asks for the four foreground permissions. After
        // they are granted, the second call adds background location, and only that one is missing
        // and requested. The third call finds nothing missing and runs verifyIMEI.
        List<String> notGrantedPermissions = new ArrayList<>();

        // Сразу складываем запрашиваемые Permission'ы, которые не были предоставлены в отдельный список для запроса
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED)
            {
                Log.w(TAG, permission + " is not granted!");

                notGrantedPermissions.add(permission);
            }
        }

        // Показываем объяснение
        if (notGrantedPermissions.size() > 0) {
            // 1. Check whether your app needs to provide a contextual rationale to the user.
            //		In this case, call shouldShowRequestPermissionRationale().
            //		This method returns true if the app has requested this permission previously and the user denied the request.
            boolean shouldShowExplanation = false;
            // The flag stays true once any permission needs a rationale;
            // shouldShowRequestPermissionRationale is true when the user has denied that
            // permission before.
            for (String permission : notGrantedPermissions)
                if (shouldShowExplanation || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    shouldShowExplanation = true;
                }

            // 2. If necessary, display a UI with a more detailed explanation,
            // and then request the permission again when the user dismisses the UI.
            if (shouldShowExplanation) {
                Log.d(TAG, "explanation required...");

                // A snackbar still on screen from an earlier round is dismissed, so that only one
                // is ever shown.
                if (mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();

                // LENGTH_INDEFINITE keeps the explanation up until it is dismissed or a new one
                // replaces it.
                mSnackbar = Snackbar.make(findViewById(R.id.layout_auth_container),
                        getString(R.string.msg_grant_permission_phone_state),
                        Snackbar.LENGTH_INDEFINITE)

                        .setAction(getString(R.string.title_enable_permission), new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The action button asks again for the same list of missing
                                // permissions with the same request code.
                                ActivityCompat.requestPermissions(AuthorizationActivity.this, notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]), REQUEST_PERMISSIONS);
                            }
                        });

                // все эти причуды - ради цвета!
                mSnackbar.getView().setBackgroundColor(ContextCompat.getColor(getBaseContext(), lorbetro.xbt2.R.color.xalertdialog));

                mSnackbar.show();
            }

            Log.d(TAG, "requesting...");

            // The request is made whether or not the snackbar was shown, so the system dialog
            // appears at once and the snackbar stays under it as an explanation.
            ActivityCompat.requestPermissions(this, notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]), REQUEST_PERMISSIONS);
        }
        else verifyIMEI();
    }

    /**
     * Handles only REQUEST_PERMISSIONS. Full success loops back into requestPermissions, and any
     * denial stops the service and forces the user out through a modal dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty
                boolean granted = grantResults.length > 0;
                // Collects the names of denied permissions, one per line, to put into the exit
                // dialog's message.
                String denied = "";
                // A cancelled request delivers empty arrays: the loop does not run, granted stays
                // false from the length test, and the dialog lists nothing.
                for (int i = 0; i < permissions.length; i++) {
                    // if not all permissions granted - result is false
                    granted = granted && grantResults[i] == PackageManager.PERMISSION_GRANTED;

                    // For example, if ACCESS_FINE_LOCATION alone was denied, denied becomes that
                    // permission name followed by a newline.
                    denied += grantResults[i] == PackageManager.PERMISSION_GRANTED ? "" : permissions[i] + "\n";
                }

                if (granted) {
                    // all permissions granted - continue loading
                    Log.d(TAG, String.format("Permission %s granted!", permissions[0]));

                    // Background location may still be pending; requestPermissions() calls verifyIMEI() once all are granted
                    requestPermissions();
                } else {
                    // permission denied - show the denied list and exit
                    Log.e(TAG, String.format("Permission %s NOT granted! Exit.", Arrays.toString(permissions)));

                    // The rationale snackbar is dismissed before the exit dialog, so it cannot be
                    // used to request permissions again.
                    if (mSnackbar != null)
                        mSnackbar.dismiss();

                    // The service is stopped before the dialog. If only location was refused, the
                    // service may already be running from an earlier verifyIMEI.
                    shutDown();

                    AlertDialog.Builder builder = new AlertDialog.Builder(AuthorizationActivity.this);
                    builder.setMessage("")
                            .setTitle(getString(android.R.string.dialog_alert_title))
                            .setMessage(getString(R.string.msg_please_grant_permissions, denied))
                            .setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert))
                            .setNegativeButton(getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();

                                            finish();
                                        }
                                    });

                    // The dialog is made non-cancelable and ignores outside touches, so the OK
                    // button and its finish() are the only way out.
                    Dialog alert = builder.create();
                    alert.setCancelable(false);
                    alert.setCanceledOnTouchOutside(false); // don't cancel when touched and outside
                    alert.show();
                }
            }
        }
    }

    /**
     * Auth request menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Android version >= Q - enable auth request button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The auth request menu is inflated only from Android Q on, where the device ID is a
            // UUID; on older devices the menu stays empty.
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_auth, menu);
        }

        return true;
    }

    /**
     * Request old auth dialog
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opening the auth request screen replaces this one: the current ID is passed under
        // "$uuid", the service is stopped and this activity finishes.
        if (item.getItemId() == R.id.menu_info) {

            Logger.i(TAG, "MENU auth click");

            //---==== Pass the UUID to the auth request screen ====---
            Bundle saveData = new Bundle();
            // This is the IMEI field, which holds the UUID on Q and above; on those devices it may
            // still be null if verifyIMEI has not run yet.
            saveData.putString("$uuid", IMEI);
            //--------------------------------------------------

            Intent previewFormIntent = new Intent(this, AuthRequestActivity.class);
            previewFormIntent.putExtras(saveData);
            this.startActivity(previewFormIntent);

            shutDown();
            finish();
        }

        return true;
    }

    //------------------------------------------------------------------
    /**
     *      AuthCmdHandler
     */
    private class AuthCmdHandler extends Handler
    {
        /**
         * Runs on the main thread for each message AuthCommandHandler posts. Code 1 starts the
         * full check chain, codes 2, 3 and 4 resume it at later steps, and the other codes show
         * text, show an error, or jump straight to startXMain.
         */
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                // Goes straight to the main app and skips all of the checks below.
                case 5: {
                    startXMain();

                    break;
                }
                // Shows the error but keeps the connection open, unlike code 6.
                case 7: {
                    displayError(msg.obj.toString());

                    break;
                }
                // Shows a loading status only; no step of the chain runs.
                case 20: {
                    displayStatus(getString(R.string.msg_loading_keys));

                    break;
                }
                // Shows the error and stops the service, which ends loading.
                case 6: {
                    displayError(msg.obj.toString());

                    shutDown();

                    break;
                }
                // Full chain in a fixed order: IDs, forced update, logo, icons, then the
                // taximeter, trip details, corporate and RSO templates. Each validator that
                // returns false has already shown an error or started a download, so the handler
                // just returns and waits for the next message.
                case 1: {
                    increaseProgress(50);

                    //-----------------------------------------------------
                    // Проверка IDs (IMEI и UUID)
                    //===========================================================================
                    if (!checkIds()) {
                        // The ID and version failures stop the service at once, since loading
                        // cannot go on without a registered, up-to-date client.
                        shutDown();

                        return;
                    }

                    //-----------------------------------------------------
                    // ПРОВЕРКА ВЕРСИИ БИЛДА
                    //===========================================================================
                    if (forcedUpdateRequired()) {
                        // The service is stopped before the update dialog, and either answer there
                        // leaves the app.
                        shutDown();
                        showDownloaddialogXtaxi();

                        return;
                    }

                    //-----------------------------------------------------
                    // ПРОВЕРКА ЛОГО
                    //===========================================================================
                    if (!validateLogo())
                        return;

                    // Each passed step adds 10. With the 50 above, a clean run adds 110 in this
                    // message, and ProgressBar clamps anything beyond its maximum.
                    increaseProgress(10);

                    //-----------------------------------------------------
                    // ПРОВЕРКА ИКОНОК ИНФОКНОПОК
                    //===========================================================================
                    if (!validateInfoButtons())
                        return;

                    increaseProgress(10);

                    //-----------------------------------------------------
                    // ПРОВЕРКА НА НАЛИЧИЕ ШАБЛОНА ЧЕКА ТАКСОМЕТРА
                    //===========================================================================
                    if (!validateTAXTemplate())
                        return;

                    increaseProgress(10);

                    // ПРОВЕРКА НА НАЛИЧИЕ ШАБЛОНА ДЕУТАЛЕЙ ПОЕЗДКИ
                    //===========================================================================
                    if (!validateTripDetailsTemplate())
                        return;

                    increaseProgress(10);

                    // ПРОВЕРКА НА НАЛИЧИЕ КОРПОРАТИВНОГО ШАБЛОНА
                    //===========================================================================
                    if (!validateCorporateTemplate())
                        return;

                    increaseProgress(10);

                    // ПРОВЕРКА НА НАЛИЧИЕ ШАБЛОНА ЧЕКА РСО
                    //===========================================================================
                    if (!validateRsoTemplate())
                        return;

                    increaseProgress(10);

                    startXMain();

                    break;
                }
                // Resumes at the trip details template. The first 10 matches the increment case 1
                // adds after the taximeter template step, and the rest is the same tail as case 1.
                case 4: { // продолжаем проверку с шаблона деталей поездки
                    increaseProgress(10);

                    // ПРОВЕРКА НА НАЛИЧИЕ ШАБЛОНА ДЕУТАЛЕЙ ПОЕЗДКИ
                    //===========================================================================
                    if (!validateTripDetailsTemplate())
                        return;

                    increaseProgress(10);

                    // ПРОВЕРКА НА НАЛИЧИЕ КОРПОРАТИВНОГО ШАБЛОНА
                    //===========================================================================
                    if (!validateCorporateTemplate())
                        return;

                    increaseProgress(10);

                    // ПРОВЕРКА НА НАЛИЧИЕ ШАБЛОНА ЧЕКА РСО
                    //===========================================================================
                    if (!validateRsoTemplate())
                        return;

                    increaseProgress(10);

                    startXMain();

                    break;
                }
                // Resumes at the info-button icons like case 2, but without case 2's first
                // increment. Every later step repeats the tail of case 1.
                case 3: {
                    Log.d(TAG, "Notification received! validating again...");

                    //-----------------------------------------------------
                    // ПРОВЕРКА ИКОНОК ИНФОКНОПОК
                    //===========================================================================
                    if (!validateInfoButtons())
                        return;

                    increaseProgress(10);

                    //-----------------------------------------------------
                    // ПРОВЕРКА НА НАЛИЧИЕ ШАБЛОНА ЧЕКА ТАКСОМЕТРА
                    //===========================================================================
                    if (!validateTAXTemplate())
                        return;

                    increaseProgress(10);

                    // ПРОВЕРКА НА НАЛИЧИЕ ШАБЛОНА ДЕУТАЛЕЙ ПОЕЗДКИ
                    //===========================================================================
                    if (!validateTripDetailsTemplate())
                        return;

                    increaseProgress(10);

                    // ПРОВЕРКА НА НАЛИЧИЕ КОРПОРАТИВНОГО ШАБЛОНА
                    //===========================================================================
                    if (!validateCorporateTemplate())
                        return;

                    increaseProgress(10);

                    // ПРОВЕРКА НА НАЛИЧИЕ ШАБЛОНА ЧЕКА РСО
                    //===========================================================================
                    if (!validateRsoTemplate())
                        return;

                    increaseProgress(10);

                    startXMain();

                    break;
                }
                // Resumes at the icon step. The first 10 matches the increment case 1 adds after
                // the logo step. A second missing icon returns false again and waits for the next
                // message.
                case 2: { // продолжаем проверку с иконок инфокнопок
                    increaseProgress(10);

                    // ПРОВЕРКА ИКОНОК ИНФОКНОПОК
                    //===========================================================================================
                    if (!validateInfoButtons())
                        return;

                    increaseProgress(10);

                    //-----------------------------------------------------
                    // ПРОВЕРКА НА НАЛИЧИЕ ШАБЛОНА ЧЕКА ТАКСОМЕТРА
                    //===========================================================================
                    if (!validateTAXTemplate())
                        return;

                    increaseProgress(10);

                    // ПРОВЕРКА НА НАЛИЧИЕ ШАБЛОНА ДЕУТАЛЕЙ ПОЕЗДКИ
                    //===========================================================================
                    if (!validateTripDetailsTemplate())
                        return;

                    increaseProgress(10);

                    // ПРОВЕРКА НА НАЛИЧИЕ КОРПОРАТИВНОГО ШАБЛОНА
                    //===========================================================================
                    if (!validateCorporateTemplate())
                        return;

                    increaseProgress(10);

                    // ПРОВЕРКА НА НАЛИЧИЕ ШАБЛОНА ЧЕКА РСО
                    //===========================================================================
                    if (!validateRsoTemplate())
                        return;

                    increaseProgress(10);

                    startXMain();

                    break;
                }
            }
        }
    }

    //------------------------------------------------------------------
    /**
     *      ConnectionHandler
     */
    private class ConnectionHandler extends Handler
    {
        /**
         * Runs on the main thread for messages from AuthConnectionService. Code 1 sets the status
         * text, and code 2 sets the colour of the server state label from arg1; other codes are
         * ignored.
         */
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                // msg.obj must be non-null, since toString is called on it.
                case 1: { // текстовое сообщение
                    displayStatus(msg.obj.toString());

                    break;
                }
                // Only arg1 values -1, 0, 2 and 3 change the screen; -1 and 0 are handled the same
                // way.
                case 2: { // состояние соединения (в arg1)
                    switch (msg.arg1) {
                        case -1: {
                            txtStateSrv.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));

                            break;
                        }
                        case 0: {
                            txtStateSrv.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));

                            break;
                        }
                        case 2: {
                            txtStateSrv.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xorange));
                            displayStatus(String.valueOf(getString(R.string.msg_connecting)));

                            break;
                        }
                        // Adds 5 each time this state arrives, so repeated reconnects keep adding
                        // to the bar up to its maximum.
                        case 3: {
                            txtStateSrv.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));
                            displayStatus(String.valueOf(getString(R.string.msg_connected)));

                            increaseProgress(5);

                            break;
                        }
                        // Any other arg1 value leaves the label and status unchanged.
                        default: {

                            break;
                        }
                    }

                    break;
                }
            }
        }
    }
}
//////////////////////////////////////////////////////////////////////
