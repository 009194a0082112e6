package belmeria.ui.main;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import dalrotro.xtaxi.R;
import lorbetro.dev.softtaximeter.interfaces.SoftTaximeterInterface;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.integration.XBT_Interface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt.XbtService;
import belmeria.map.XMap;
import belmeria.media.AudioPlayer;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.telephony.RequestCallActivity;
import belmeria.telephony.TelephonyConfig;
import belmeria.telephony.TodoCallback;
import belmeria.utils.XLogger;

public class XXXTaxiActivity extends XbtBaseActivity
        implements View.OnClickListener,
        XBT_Interface, SoftTaximeterInterface, NavigationView.OnNavigationItemSelectedListener {
    private TextView txtBtIndicator;
    private TextView txtGpsIndicator;
    private XMap xmapView;
    private boolean isOnShift;

    /** Auto get-ready task */
    private ScheduledExecutorService mScheduledExecutorService;
    private int mFailedGetReadyCounter;
    private Runnable mAutoGetReadyRunnable;


    private void scheduleAutoGetReady() {
        XLogger.getInstance().w("XTAXI", "scheduleAutoGetReady()");
        // Restarting the schedule also restarts the failure count, so earlier failed attempts do
        // not carry over.
        mFailedGetReadyCounter = 0;
        if (mScheduledExecutorService == null) {
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        // First run comes 60 seconds after scheduling, then every 300 seconds (60 * 5). Each call
        // adds another periodic task to the same executor, so scheduling twice without stopping in
        // between runs the task twice per period.
        mScheduledExecutorService.scheduleAtFixedRate(mAutoGetReadyRunnable, 60, 60 * 5, TimeUnit.SECONDS);
    }

    private void stopAutoGetReady() {
        XLogger.getInstance().w("XTAXI", "stopAutoGetReady()");
        mFailedGetReadyCounter = 0;
        if (mScheduledExecutorService != null)
            mScheduledExecutorService.shutdown();
        // Nulling the reference after shutdown makes the next scheduleAutoGetReady() create a
        // fresh executor; a shut-down executor rejects new tasks.
        mScheduledExecutorService = null;
    }

    /********************************************************************************************************/
    /*                                                        Telephony                                                     */
    /********************************************************************************************************/

    private void handleRequestCall(TodoCallback.CallbackTarget callTo) {
        Log.d("XTAXI", "handle request call for = " + callTo);
        // Without a telephony config the request is ignored silently.
        if (CompanyInfo.getCompany().hasTelephonyConfig()) {
            TelephonyConfig config = CompanyInfo.getCompany().getTelephonyConfig();
            // Type 1 opens the request-call screen only when a request URL is set; type 1 without
            // a URL falls through to the error dialog, as does any type other than 1 or 2.
            if (config.type == 1 &&
                    !TextUtils.isEmpty(config.requestCallUrl)) {
                // make request call
                XLogger.getInstance().d("UI", "make request call", true);
                Intent intent = new Intent(this, RequestCallActivity.class);
                Bundle extras = new Bundle();
                // The target is passed as a Serializable extra under "$callto", so
                // RequestCallActivity must read it with the same key.
                extras.putSerializable("$callto", callTo);
                intent.putExtras(extras);
                startActivity(intent);
            } else if (config.type == 2) {
                switch (callTo) {
                    case Operator:
                        makeDirectCall(config.operatorNumber);
                        break;
                    case Dispatcher:
                        makeDirectCall(config.dispatcherNumber);
                        break;
                    case Client:
                        // The order is read from the shared state on each access; with no current
                        // order a client call does nothing and shows no error.
                        if (((StateTaxi) XConfiguration.getInstance().getState()).sOrder != null)
                            makeDirectCall(((StateTaxi) XConfiguration.getInstance().getState()).sOrder.clientPhone);
                        break;
                }
            } else {
                showErrorDialog("Wrong telephony config!");
            }
        }
    }

    private void makeDirectCall(String phone) {
        Log.d("XTAXI", String.format("makeDirectCall(%s)", phone));
        if (TextUtils.isEmpty(phone)) {
            Log.e("XTAXI", "Phone number is not defined!");
            showErrorDialog(getString(R.string.msg_err_call_no_number));
        } else {

            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone));
            // resolveActivity returns null when no app handles the dial intent; starting it then
            // would throw, so an error dialog is shown instead.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Log.e("XTAXI", "cannot make call, cannot resolve activity");
                showErrorDialog(getString(R.string.msg_err_call_unable));
            }
        }
    }

    @Override
    public void dataServiceStatus(boolean b) {
    }

    @Override
    public void receiptAvailable() {

    }

    /**
     * Runs on the thread whose Looper the handler was built on; it touches views, so messages must
     * arrive on the UI thread.
     */
    private class BluetoothHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // obj must be non-null, since toString() is called on it.
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    Toast.makeText(getApplicationContext(), "Wrong Bluetooth password!", Toast.LENGTH_LONG).show();
                    break;
                case 105:
                    // Bluetooth state changed, state in arg1
                    switch (msg.arg1) {
                        case 0:
                            XLogger.getInstance().i("Bluetooth", "Bluetooth State = None", true);
                            txtBtIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));
                            break;
                        case 2:
                            txtBtIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xorange));
                            break;
                        case 1:
                            txtBtIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), lorbetro.xbt2.R.color.xblue));
                            break;
                        case 3:
                            XLogger.getInstance().i("Bluetooth", "Bluetooth State = Connected", true);
                            txtBtIndicator.setTextColor(Color.CYAN);
                            break;
                        case 4:
                            XLogger.getInstance().i("Bluetooth", "Bluetooth State = Authorized", true);
                            txtBtIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));
                            // Trip info is read on authorization only for the TAX85 taximeter and
                            // only during a shift; other types or an off-shift state just turn the
                            // indicator green.
                            if (CompanyInfo.getCompany().getTaximeterType().equals("TAX85")) {
                                if (isOnShift){
                                    XLogger.getInstance().i("XTAXI", "READ TRIP INFO [on BT connection established]", true);
                                    TaximeterController.readTripInfo();
                                }
                            }
                            break;
                        // The error text in obj is dereferenced and cast to String, so the sender
                        // must supply a non-null String here.
                        case -1:
                            XLogger.getInstance().i("Bluetooth", "Bluetooth State = Error: " + msg.obj.toString(), true);
                            txtBtIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));
                            // The server connection is dropped before the Bluetooth error shutdown
                            // begins.
                            XbtService.disconnectFromServer();
                            bluetoothErrorShutdown((String) msg.obj);
                            break;
                    }
                    break;
            }
        }
    }

    private class NavigationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // GPS state changed, state in arg1
                    switch (msg.arg1) {
                        case 1:
                            XLogger.getInstance().w("UI", "GPS CONNECTION AVAILABLE!!!", true);
                            txtGpsIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));
                            // GPS state 1 cancels the absence notifier started by state 0; state 2
                            // changes only the colour and leaves a running notifier alone.
                            stopGpsAbsenceNotificator();
                            break;
                        case 0:
                            XLogger.getInstance().w("UI", "GPS CONNECTION UNAVAILABLE!!!", true);
                            txtGpsIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));
                            startGpsAbsenceNotificator();
                            break;
                        case 2:
                            XLogger.getInstance().w("UI", "GPS CONNECTION TEMPORARILY UNAVAILABLE!!!", true);
                            txtGpsIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xorange));
                            break;
                        case 3:
                            txtGpsIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), lorbetro.xbt2.R.color.xblue));
                            break;
                    }
                    break;
                case 3:
                    AudioPlayer.getInstance(getApplicationContext()).playGPSAbsenceNotification();
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
                // Restart sequence: stop the navigation service, show the indicator as lost and
                // disable the map location layer, then start the service again.
                case 2:
                    XLogger.getInstance().w("NAVIGATION", "- = PATCH = -", true);

                    Toast.makeText(getApplicationContext(), getString(R.string.msg_gps_patch), Toast.LENGTH_LONG).show();
                    stopNavigationService();
                    txtGpsIndicator.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));
                    // The map view may not exist yet, so location updates are skipped when it is
                    // null.
                    if (xmapView != null)
                        xmapView.locationDisable();
                    startNavigationService();
                    break;
                case 10:
                    // Code 10 means location permission is missing; the activity shuts down with a
                    // message instead of continuing without GPS.
                    shutDownWithError(getString(R.string.msg_please_grant_location_permission));
                    break;
                case 4:
                    if (xmapView != null)
                        xmapView.locationShow((Location) msg.obj);
                    break;
            }
        }
    }

}
