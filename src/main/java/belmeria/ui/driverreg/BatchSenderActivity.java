/*
 * Sends the locally cached paychecks and then the cached void paychecks to CCS, and closes the
 * screen once both caches are empty. The path depends on the company's taximeter type. TAX85
 * registers this activity for TCP and controller callbacks and starts when XbtService reaches
 * state 4, either at once or after a state-change broadcast. SOFT registers only the TCP callback
 * and starts straight away. Each send sets isWaitingCcsReply and schedules a checker that looks at
 * the cache again after CACHE_CHECK_TIME, then resends or moves on. Error callbacks cancel pending
 * checkers and show the retry and exit controls, and shutDown detaches every callback.
 */
package belmeria.ui.driverreg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalrotro.xtaxi.R;

import lorbetro.cache.PaycheckContainer;
import lorbetro.cache.TransactionVoidPaychecks;
import lorbetro.config.XBTConfig;
import lorbetro.dev.controller.ControllerCommandMaker;
import lorbetro.dev.controller.ControllerInterface;
import lorbetro.dev.controller.ControllerParser;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.interfaces.CacheInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt.XbtService;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

public class BatchSenderActivity extends XbtBaseActivity implements
        CacheInterface, ControllerInterface, View.OnClickListener {
    private final String TAG = "BATCH_SENDER";
    private XLogger Log = XLogger.getInstance();

    private LinearLayout layoutProgress;
    private LinearLayout layoutControls;
    private TextView txtStatus;

    /**
     * Delay in milliseconds (10000 = 10 s) between a send and the cacheChecker or voidChecker run
     * that inspects the cache again.
     */
    private final int CACHE_CHECK_TIME = 10000;
    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so
     * messages and posted runnables run on that thread's looper. This is why status text and
     * control changes are routed through it.
     */
    private ReceiverHandler handler = new ReceiverHandler();
    /**
     * Set to true when a batch or void send starts, and cleared only by connectionProblem or
     * socketTimeout. While it is false those two callbacks return at once, so a network error
     * reported outside a send does not change the screen.
     */
    private boolean isWaitingCcsReply = false;

    private class ReceiverHandler extends Handler {
        /**
         * These are values of msg.what. MSG_INFO expects msg.obj to be the status text, and
         * toString is called on it, so obj must not be null.
         */
        public final byte MSG_INFO = 1;
        public final byte MSG_RECHECK_CACHE = 2;
        public final byte MSG_DISPLAY_CONTROLS = 3;
        public final byte MSG_CACHE_EMPTY_SHUTDOWN = 4;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INFO:
                    txtStatus.setText(msg.obj.toString());
                    break;
                case MSG_DISPLAY_CONTROLS:
                    displayControls();
                    break;
                case MSG_RECHECK_CACHE:
                    break;
                // Detaches callbacks and finishes with RESULT_OK, the same steps that cacheEmpty
                // posts as a delayed runnable.
                case MSG_CACHE_EMPTY_SHUTDOWN:
                    shutDown();
                    BatchSenderActivity.this.setResult(RESULT_OK);
                    BatchSenderActivity.this.finish();
                    break;
            }
        }
    }

    /**
     * Registered only on the TAX85 path when the electronics are not yet in state 4. Every state-4
     * broadcast received while it is registered starts another paycheck fetch.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("lorbetro.xbt.ACTION_STATE_CHANGE")) {
                Log.w(TAG, "STATE CHANGE RECEIVED!", true);

                // state 4 = electronics connected
                int newState = intent.getExtras().getInt("$state");
                if (newState == 4) {
                    getPaycheckCache();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "BATCH_SENDER - onCreate()", true);

        super.onCreate(savedInstanceState);

        // set screen orientation
        setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));

        // set activity theme
        setTheme(PrefsActivity.getTheme(getApplicationContext()));

        // set content view
        setContentView(R.layout.cache_sender);

        // disable touch outside
        setFinishOnTouchOutside(false);

        // show activity, when system on lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        txtStatus = (TextView) findViewById(R.id.txt_status);
        layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
        layoutControls = (LinearLayout) findViewById(R.id.layout_controls);

        Button btnRetry = (Button) findViewById(R.id.btn_retry);
        btnRetry.setOnClickListener(this);

        Button btnExit = (Button) findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(this);

        // With no CCS address, or with port 0, only a message is shown: no callbacks are attached
        // and nothing is sent.
        if (XBTConfig.CCS_SERVER_IP.equals("") || XBTConfig.CCS_SERVER_PORT == 0) {
            txtStatus.setText(R.string.msg_no_ccs_connection);
        } else {
            // TAX85 also needs the controller callback because paychecks are requested from the
            // controller (GET_ALL, then GET_PCH per index) before sending. A taximeter type other
            // than TAX85 or SOFT starts nothing.
            if(CompanyInfo.getCompany().getTaximeterType().equals("TAX85")) {
                TcpCommandHandler.setCacheInterface(this);
                ControllerParser.setControllerInterface(this);

                // If the state is already 4 no state-change broadcast will arrive, so the fetch
                // starts here. Otherwise the receiver waits for it.
                if (XbtService.getState() == 4) {
                    getPaycheckCache();
                } else {    // wait for electronics connection
                    registerReceiver(bluetoothStateReceiver, new IntentFilter("lorbetro.xbt.ACTION_STATE_CHANGE"));
                }
            } else if(CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                TcpCommandHandler.setCacheInterface(this);
                // start process receipts cache
                getPaycheckCache();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "BATCH_SENDER - onDestroy()", true);
        // shutDown also runs on the exit and empty-cache paths. Running it twice does no harm,
        // because its unregister failure is caught and removing callbacks that are not posted does
        // nothing.
        shutDown();
        super.onDestroy();
    }

    private void displayControls() {
        // INVISIBLE keeps the progress area's space, while retry hides the controls with GONE.
        layoutProgress.setVisibility(View.INVISIBLE);
        layoutControls.setVisibility(View.VISIBLE);
    }

    /**
     * Only resets the view. onClick then picks which stage to restart from the cache sizes.
     */
    private void retry() {
        txtStatus.setText("");
        layoutProgress.setVisibility(View.VISIBLE);
        layoutControls.setVisibility(View.GONE);
    }

    /**
     * Shows the empty-cache message and waits 3000 ms before shutDown and finishing with
     * RESULT_OK, so the text stays on screen for 3 s.
     */
    private void cacheEmpty() {
        Log.i(TAG, "Cache empty, shutting down...", true);

        if (handler != null)
            handler.obtainMessage(handler.MSG_INFO, getString(R.string.msg_cache_empty)).sendToTarget();

        if (handler != null)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shutDown();
                    BatchSenderActivity.this.setResult(RESULT_OK);
                    BatchSenderActivity.this.finish();
                }
            }, 3000);
    }

    private void shutDown() {
        Log.d(TAG, "BATCH_SENDER - shutDown()", true);

        if (handler != null) {
            // Removing both checkers stops a scheduled recheck from sending again after the screen
            // is closing.
            handler.removeCallbacks(cacheChecker);
            handler.removeCallbacks(voidChecker);
        }

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered (SOFT, or state already 4) or was already removed. That exception is
            // ignored here.
            unregisterReceiver(bluetoothStateReceiver);
        } catch (IllegalArgumentException e) { }

        // Clears the static hooks so TcpCommandHandler and ControllerParser stop calling back into
        // this activity.
        TcpCommandHandler.removeCacheInterface();
        ControllerParser.removeControllerInterface();
    }

    /**
     * Runs CACHE_CHECK_TIME after SEND_BATCH. It refreshes the container and, if any paychecks
     * remain, resends through batchReceived, which schedules this checker again. Example: 3 left
     * gives a resend and another check 10 s later; 0 left moves on to voids.
     */
    private Runnable cacheChecker = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "Timeout. Checking cache again!", true);

            int cacheSize;

            Log.w(TAG, "Refreshing cache...", true);

            PaycheckContainer.refresh();
            cacheSize = PaycheckContainer.getActualSize();

            Log.d(TAG, "Cache size = " + cacheSize, true);

            if (cacheSize != 0) {
                batchReceived();
            } else {
                sendVoids();
            }
        }
    };

    private void getPaycheckCache() {
        Log.w(TAG, "get paycheck cache", true);

        // The file is loaded before refresh so the in-memory cache reflects what was stored before
        // this screen opened.
        PaycheckContainer.loadFromFile();

        if (handler != null)
            handler.obtainMessage(handler.MSG_INFO, getString(R.string.msg_collect_receipts)).sendToTarget();

        // get cache
        PaycheckContainer.refresh();

        // order batch to be sent
        if(CompanyInfo.getCompany().getTaximeterType().equals("TAX85")) {
            Log.w(TAG, "GTA from batch sender", true);

            // A FULL device is asked for everything with GET_ALL, and its count comes back through
            // batchAvailable. LIGHT skips the controller and sends what the loaded cache already
            // holds.
            if(CompanyInfo.getCompany().getBluetoothDeviceType().equals("FULL")) {
                ControllerCommandMaker.GET_ALL();
            } else if(CompanyInfo.getCompany().getBluetoothDeviceType().equals("LIGHT")) {
                batchReceived();
            } else {
                // An unrecognised device type sends nothing and leaves the user to retry or exit.
                Log.e(TAG, "Unknown BlueBox type!");

                if (handler != null) {
                    handler.removeCallbacks(cacheChecker);
                    handler.obtainMessage(handler.MSG_INFO, getString(lorbetro.xbt2.R.string.msg_err_unknown_bluebox_type)).sendToTarget();
                    handler.obtainMessage(handler.MSG_DISPLAY_CONTROLS).sendToTarget();
                }
            }
        } else if(CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
            batchReceived();
        }
    }

    @Override
    public void errorPaycheckResponse(String code) {
        Log.e(TAG, "error paycheck response", true);

        if (handler != null) {
            handler.removeCallbacks(cacheChecker);
            handler.obtainMessage(handler.MSG_INFO, getString(R.string.msg_broken_receipt)).sendToTarget();
            handler.obtainMessage(handler.MSG_DISPLAY_CONTROLS).sendToTarget();
        }
    }

    @Override
    public void shiftIdResult(boolean result){

    }

    @Override
    public void voidResponseError() {
        Log.e(TAG, "error void response", true);

        if (handler != null) {
            handler.removeCallbacks(voidChecker);
            handler.obtainMessage(handler.MSG_INFO, getString(R.string.msg_void_err)).sendToTarget();
            handler.obtainMessage(handler.MSG_DISPLAY_CONTROLS).sendToTarget();
        }
    }

    @Override
    public void connectionProblem() {
        Log.e(TAG, "Connection problems - [" + isWaitingCcsReply + "]", true);

        if (!isWaitingCcsReply)
            return;

        isWaitingCcsReply = false;

        if (handler != null) {
            handler.removeCallbacks(cacheChecker);
            handler.removeCallbacks(voidChecker);
            handler.obtainMessage(handler.MSG_INFO, getString(R.string.msg_err_connect_problems)).sendToTarget();
            handler.obtainMessage(handler.MSG_DISPLAY_CONTROLS).sendToTarget();
        }
    }

    @Override
    public void socketTimeout() {
        Log.e(TAG, "Socket timeout - [" + isWaitingCcsReply + "]", true);

        if (!isWaitingCcsReply)
            return;

        isWaitingCcsReply = false;

        if (handler != null) {
            handler.removeCallbacks(cacheChecker);
            handler.removeCallbacks(voidChecker);
            handler.obtainMessage(handler.MSG_INFO, getString(R.string.msg_err_connect_timeout)).sendToTarget();
            handler.obtainMessage(handler.MSG_DISPLAY_CONTROLS).sendToTarget();
        }
    }

    @Override
    public void batchAvailable(byte size) {
        Log.w(TAG, "GTA Batch available [" + (size & 0xff) + "]", true);

        if (size == 0) {
            batchReceived();
        } else {
            for (int i = 0; i < (size & 0xff); i++) {
                Log.d(TAG, "Get #" + i, true);
                ControllerCommandMaker.GET_PCH((byte) i);
            }
        }
    }

    @Override
    public void batchReceived() {
        Log.w(TAG, "Batch received", true);

        // check cache size
        int cacheSize = PaycheckContainer.getActualSize();

        Log.d(TAG, "Cache size = " + cacheSize, true);

        if (handler != null)
            handler.obtainMessage(handler.MSG_INFO, getString(R.string.msg_receipts_collected)).sendToTarget();

        if (cacheSize != 0) {
            // send cached data to CCS
            if (handler != null)
                handler.obtainMessage(handler.MSG_INFO, getString(R.string.msg_sending_receipts)).sendToTarget();

            Log.w(TAG, "Start to send batch...", true);

            ControllerCommandMaker.SEND_BATCH();
            isWaitingCcsReply = true;

            if (handler != null) {
                Log.w(TAG, "Start cache checking timer", true);
                handler.postDelayed(cacheChecker, CACHE_CHECK_TIME);
            }
        } else {
            sendVoids();
        }
    }

    // check, if voids are in cache and it is necessary to send them
    private void sendVoids() {
        Log.w(TAG, "Send voids", true);

        int cacheSize;

        Log.d(TAG, "Loading voids from file", true);
        TransactionVoidPaychecks.loadFromFile();

        cacheSize = TransactionVoidPaychecks.getActualSize();

        Log.d(TAG, "Void cache size = " + cacheSize, true);

        if (cacheSize != 0) {
            // send cached data to CCS
            if (handler != null)
                handler.obtainMessage(handler.MSG_INFO, getString(R.string.msg_send_voids)).sendToTarget();

            ControllerCommandMaker.SEND_VOID_CACHE();
            isWaitingCcsReply = true;

            if (handler != null) {
                Log.w(TAG, "Start void cache checking timer", true);
                handler.postDelayed(voidChecker, CACHE_CHECK_TIME);
            }
        } else {
            cacheEmpty();
        }
    }

    /**
     * Checks the in-memory void count without reloading it. If any remain, sendVoids reloads from
     * file and sends again. If none remain, the screen closes.
     */
    private Runnable voidChecker = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "Void timeout. Checking cache again!", true);

            int cacheSize = TransactionVoidPaychecks.getActualSize();

            Log.d(TAG, "Cache size = " + cacheSize, true);

            if (cacheSize != 0) {
                sendVoids();
            } else {
                cacheEmpty();
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Retry resumes at the first stage that still has data: paychecks, then voids, otherwise
        // the screen closes. The paycheck size is read without a reload.
        switch (view.getId()) {
            case R.id.btn_retry:
                Log.d(TAG, "[onClick] - retry", true);

                retry();
                int cacheSize = PaycheckContainer.getActualSize();

                if (cacheSize != 0) {
                    batchReceived();
                } else {
                    cacheSize = TransactionVoidPaychecks.getActualSize();
                    if (cacheSize != 0) {
                        sendVoids();
                    } else {
                        cacheEmpty();
                    }
                }

                break;
            case R.id.btn_exit:
                Log.d(TAG, "[onClick] - exit", true);
                // Exit broadcasts ACTION_DRV_REG_EXIT and finishes without setResult, so the
                // result stays RESULT_CANCELED.
                shutDown();
                Intent intent = new Intent();
                intent.setAction("ACTION_DRV_REG_EXIT");
                sendBroadcast(intent);
                finish();

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // to declare this method with no body is intended
        // it disables user to return to previous activity
    }
}
