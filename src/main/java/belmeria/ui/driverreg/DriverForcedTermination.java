/*
 * Runs a forced end of a driver's shift as a dialog-style screen that the back key cannot close,
 * and sends a termination request to the CCS server. The chain starts with an audit-data gather.
 * Its success reads the taximeter's Kenndaten. If the taximeter still holds a shift, a taximeter
 * function write comes next, and registration type 3 also waits for the driver key. Only then is
 * the shift terminated on the server. Taximeter and network callbacks send every view change
 * through one Handler. Each failure shows a message and reveals the retry and exit controls.
 */
package belmeria.ui.driverreg;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.GatherAuditDataRunnable;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.dev.taximeter.commands.HaleResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterDataResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.commands.WriteDiscountResponse;
import lorbetro.dev.taximeter.commands.WriteDriverNumberResponse;
import lorbetro.dev.taximeter.commands.WriteExtraResponse;
import lorbetro.dev.taximeter.commands.WriteFixedPriceResponse;
import lorbetro.dev.taximeter.commands.WriteFutureTariffResponse;
import lorbetro.dev.taximeter.commands.WriteTariffNumResponse;
import lorbetro.dev.taximeter.commands.WriteTaximeterFunctionResponse;
import lorbetro.dev.taximeter.commands.WriteTipsResponse;
import lorbetro.dev.taximeter.interfaces.TaximeterInterface;
import lorbetro.dev.taximeter.structures.AbsCounters;
import lorbetro.dev.taximeter.structures.Kenndaten;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.ContinueDriverShiftResponse;
import lorbetro.network.commands.GetDriverSessionResponse;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TerminateDriverSession;
import lorbetro.network.commands.TerminateDriverSessionResponse;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.ui.WaitingDialogActivity;
import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.preferences.XConfiguration;
import belmeria.utils.XLogger;

/**
 * Registers itself as the taximeter and driver-registration listener in onCreate and removes both
 * registrations in shutDown, so it only receives callbacks between those two points.
 */
public class DriverForcedTermination extends XbtBaseActivity
        implements View.OnClickListener, TaximeterInterface, DriverRegistrationInterface {

    /**
     * Extras key whose string value, if the starting intent has extras, becomes the first status
     * text.
     */
    public static final String ARG_REASON = "$reason";
    /**
     * Request code for the key-waiting dialog; taximeterStatus passes the same code to
     * finishActivity to close that dialog.
     */
    private static final int CODE_WAIT = 1;

    /**
     * Non-static inner Handler, so its cases can reach the activity's views and lifecycle methods;
     * callbacks post here instead of touching views themselves.
     */
    private class ReceiverHandler extends Handler {
        public static final byte MSG_INFO = 1;
        public static final byte MSG_BUTTON_TRIGGER = 2;
        public static final byte MSG_BUTTON_ENABLE = 3;
        public static final byte MSG_DELAYED_SHUTDOWN = 4;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Re-enables the button only; layoutControls stays in whatever visibility it had.
                case MSG_BUTTON_TRIGGER:
                    ((Button)msg.obj).setEnabled(true);
                    break;
                // Error path: enables the button, shows the controls row and drops any pending
                // MSG_BUTTON_TRIGGER so the delayed re-enable cannot fire later.
                case MSG_BUTTON_ENABLE:
                    ((Button)msg.obj).setEnabled(true);
                    layoutControls.setVisibility(View.VISIBLE);
                    removeMessages(MSG_BUTTON_TRIGGER);
                    break;
                case MSG_INFO:
                    txtStatus.setText(msg.obj.toString());
                    break;
                // Posted 5000 ms after a successful server termination; ends the screen the same
                // way the exit button does.
                case MSG_DELAYED_SHUTDOWN:
                    Log.d(TAG, "delayed shutdown", true);
                    setResult(Activity.RESULT_OK);
                    shutDown();
                    finish();
                    break;
            }
        }
    }

    private final String TAG = DriverForcedTermination.class.getSimpleName();
    /**
     * Milliseconds, used both for the delayed button re-enable and for the delay before shutting
     * down after a successful termination.
     */
    private final int BUTTON_VISIBILITY_TIMEOUT = 5000;
    private XLogger Log = XLogger.getInstance();

    private LinearLayout layoutControls;
    private Button btnRetry;
    private Button btnExit;
    private TextView txtStatus;

    /**
     * Copied into the termination request as ODOMETER; nothing in this class assigns it, so it
     * goes out as 0.
     */
    private double odometer = 0;

    private Kenndaten mKenndaten;
    private AbsCounters mAbsCounters;
    private int mPCSU;
    /**
     * True from the moment the termination request is sent; socketTimeout reports nothing unless
     * it is set.
     */
    private boolean isWaitingCcsReply = false;

    /**
     * Set when the key-waiting dialog opens; taximeterStatus clears it so the dialog is closed and
     * the server request is sent only once.
     */
    private boolean isWaitingKey = false;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * activity, which is how posted view updates reach the UI thread.
     */
    private ReceiverHandler handler = new ReceiverHandler();
    private GatherAuditDataRunnable gatherAuditDataRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "END SESSION - onCreate()", true);

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The orientation preference is applied on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));

        setContentView(R.layout.driver_forced_term);
        setTitle(R.string.label_forced_term);
        setFinishOnTouchOutside(false);

        // setShowWhenLocked exists from API 27; older versions get the equivalent window flag
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            setShowWhenLocked(true);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        txtStatus = (TextView) findViewById(R.id.txt_status);

        btnRetry = (Button) findViewById(R.id.btn_retry);
        btnExit = (Button) findViewById(R.id.btn_exit);

        btnRetry.setOnClickListener(this);
        btnExit.setOnClickListener(this);

        layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
        // Kept hidden until an error path sends MSG_BUTTON_ENABLE.
        layoutControls.setVisibility(View.GONE);

        // With no CCS address or port, the screen shows a message and returns before registering
        // any listener or starting the audit.
        if (XBTConfig.CCS_SERVER_IP.equals("") || (XBTConfig.CCS_SERVER_PORT == 0)) {
            txtStatus.setText(R.string.msg_no_ccs_connection);
            return;
        }

        // Polls the parser for at most 20 seconds. k starts at 20 and drops after each 1 s sleep,
        // and the loop breaks when k reaches 0. An interrupted sleep skips that decrement, which
        // adds one more round.
        if (TaximeterParser.isBusy()) {
            int k = 20;
            while (TaximeterParser.isBusy()) {
                try {
                    txtStatus.setText(getString(R.string.msg_wait_taximeter, k));
                    Thread.sleep(1000);
                    if (--k == 0)
                        break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Listeners are registered and the chain started only if the parser became free. If it is
        // still busy, only a status message is shown.
        if (!TaximeterParser.isBusy()) {
            TaximeterParser.setTaximeterInterface(this);
            TcpCommandHandler.setDriverRegistrationInterface(this);

            Bundle arg = getIntent().getExtras();
            if (arg != null) {
                txtStatus.setText(arg.getString(ARG_REASON));
            }

            // Disables retry before the first attempt; the same disable-then-audit pair runs on
            // every retry click.
            disableButton(btnRetry);
            requestAudit();
        } else {
            txtStatus.setText(R.string.msg_taximeter_busy);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed, so the screen can only be left through the exit button or the delayed
        // shutdown.
        Log.w(TAG, "back is turned off, xa-xa...", true);
    }

    /**
     * Stops a running audit gather and unregisters both listeners. It runs before finish on both
     * exit paths so no callback reaches a finished activity.
     */
    private void shutDown() {
        Log.d(TAG, "END SESSION - shutDown()", true);
        if (gatherAuditDataRunnable != null)
            gatherAuditDataRunnable.terminate();
        TcpCommandHandler.removeDriverRegistrationInterface();
        TaximeterParser.removeTaximeterInterface();
    }

    /**
     * Terminates any earlier gather before starting a new one, so repeated retries never run two
     * gathers at once.
     */
    private void requestAudit() {
        Log.d(TAG, "request audit");
        if (this.gatherAuditDataRunnable != null)
            this.gatherAuditDataRunnable.terminate();
        this.gatherAuditDataRunnable = new GatherAuditDataRunnable(this, gatherAuditDataInterface);
        this.gatherAuditDataRunnable.start();
    }

    /**
     * Entry point of the chain. Success stores the counters for the later server request and asks
     * for taximeter data, whose answer comes back in taximeterDataResponse.
     */
    private GatherAuditDataRunnable.GatherAuditDataInterface gatherAuditDataInterface = new GatherAuditDataRunnable.GatherAuditDataInterface() {
        @Override
        public void success(int code, AbsCounters absCounters) {
            mAbsCounters = absCounters;
            Log.d(TAG, "request Kenndaten...", true);
            TaximeterController.readTaximeterData();
        }

        @Override
        public void error(int code, String message) {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO,
                        String.format(Locale.US, "%d - %s", code, message)).sendToTarget();
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnRetry).sendToTarget();
        }
    };

    @Override
    public void terminateSessionResponse(TerminateDriverSessionResponse response) {
        Log.d(TAG, "END SESSION STATUS = " + response.getStatus(), true);

        // Validation status 0 or 6 counts as a finished shift. Any other value shows the server's
        // status text and offers retry.
        if ((response.VALIDATION_STATUS == 0)
                || (response.VALIDATION_STATUS == 6)) {
            XLogger.getInstance().w("XTAXI", "SHIFT FINISHED! SWITCHING TO NOT READY!", true);

            // When the current state is 2, UI command 2 goes to the service before client
            // communications are stopped by broadcast.
            if (XConfiguration.getInstance().getState().getCurrentState() == 2) {
                TaxiManagerService.handleUICmd(2);
            }

            // ----- останавливаем клиентские коммуникации
            this.sendBroadcast(new Intent("ACTION_STOP_COMMS"));

            if (handler != null) {
                // Shutdown is posted with a delay instead of run directly, so the screen stays up
                // for BUTTON_VISIBILITY_TIMEOUT before returning RESULT_OK.
                Message m = handler.obtainMessage(ReceiverHandler.MSG_DELAYED_SHUTDOWN);
                handler.sendMessageDelayed(m, BUTTON_VISIBILITY_TIMEOUT);
            }
        } else {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getStatus(this)).sendToTarget();
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnRetry).sendToTarget();
        }
    }

    @Override
    public void connectionProblem() {
        Log.d(TAG, "SHIFT TERMINATION - connection problem [" + isWaitingCcsReply + "]", true);
        // Unlike socketTimeout, a connection problem is always reported, whether or not a reply
        // was awaited.
        isWaitingCcsReply = false;
        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, "Connection problems!").sendToTarget();
            handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnRetry).sendToTarget();
        }
    }

    @Override
    public void socketTimeout() {
        Log.d(TAG, "SHIFT TERMINATION - sokcet timeout [" + isWaitingCcsReply + "]", true);
        // A timeout that arrives while no termination reply is pending is logged and ignored.
        if (!isWaitingCcsReply)
            return;

        isWaitingCcsReply = false;
        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, "Connection timeout!").sendToTarget();
            handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnRetry).sendToTarget();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_retry:
                Log.d(TAG, "END SESSION - retry button click", true);
                disableButton(btnRetry);
                // Retry restarts the whole chain from the audit gather, not just the server
                // request.
                requestAudit();
                break;
            case R.id.btn_exit:
                Log.d(TAG, "END SESSION - exit button click", true);
                setResult(Activity.RESULT_OK);
                shutDown();
                finish();
                break;
        }
    }

    /**
     * Disables the button and hides the controls, then schedules MSG_BUTTON_TRIGGER to re-enable
     * the button after 5000 ms. A later MSG_BUTTON_ENABLE cancels that pending message.
     */
    private void disableButton(Button view) {
        view.setEnabled(false);
        layoutControls.setVisibility(View.GONE);
        Message msg = handler.obtainMessage(ReceiverHandler.MSG_BUTTON_TRIGGER, view);
        handler.sendMessageDelayed(msg, BUTTON_VISIBILITY_TIMEOUT);
    }

    private void terminateShiftOnCcs() {
        // Builds the request from device identity plus what earlier steps stored: Kenndaten from
        // taximeterDataResponse and counters from the audit success. mPCSU is not assigned in this
        // class, so it goes out as its default 0.
        TerminateDriverSession request = new TerminateDriverSession();
        request.IMEI = CompanyInfo.getCompany().getIMEI();
        request.UID = String.valueOf(CompanyInfo.getCompany().getUID());
        request.KENNDATEN = mKenndaten;
        request.ABS_COUNTERS = mAbsCounters;
        request.PCSU = mPCSU;
        request.ODOMETER = this.odometer;

        // ----- make request
        TcpCommandHandler.TERMINATE_DRIVER_SESSION(request);
        // Set only after the send call, marking that a reply or timeout for this request is now
        // expected.
        isWaitingCcsReply = true;
    }

    @Override
    public void taximeterDataResponse(ReadTaximeterDataResponse response) {
        Log.i(TAG, "Taximeter data response", true);
        // isErrorResponse has already posted the error text, so only the retry controls are needed
        // here.
        if (isErrorResponse(response)) {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnRetry).sendToTarget();
            return;
        }
        Log.d(TAG, "TAS STATUS = " + response.kenndaten.getTaximeterStatus(), true);
        mKenndaten = response.kenndaten;
        // An open shift on the taximeter is first closed with function 1. The reply lands in
        // functionResponse. Without a shift the server request goes out at once.
        if (response.kenndaten.hasShift()) {
            Log.w(TAG, "Shift exists", true);
            Log.w(TAG, "Terminating TAX session!", true);
            TaximeterController.writeTaxFunction((short) 1);
        } else {
            Log.w(TAG, "ZWS-Modus", true);
            terminateShiftOnCcs();
        }
    }

    @Override
    public void commandError(TaxCmdAnswer response) {
        Log.e(TAG, "Taximeter command error", true);
        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getMessageByCode(this)).sendToTarget();
            handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnRetry).sendToTarget();
        }
    }

    @Override
    public void functionResponse(WriteTaximeterFunctionResponse response) {
        Log.i(TAG, "Taximeter function response", true);
        if (isErrorResponse(response)) {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnRetry).sendToTarget();
            return;
        }
        // ----- проверка типа регистрации
        if (CompanyInfo.getCompany().getDriverRegistrationType() == 3) {
            Log.e(TAG, "start waiting for key", true);
            Intent screen = new Intent(this, WaitingDialogActivity.class);
            Bundle arg = new Bundle();
            arg.putString("$info",
                    getString(R.string.msg_insert_driver_key));
            screen.putExtras(arg);
            isWaitingKey = true;
            startActivityForResult(screen, CODE_WAIT);
        } else {
            terminateShiftOnCcs();
        }
    }

    /**
     * Posts the error text but leaves the buttons alone; each caller decides whether to offer
     * retry.
     */
    private boolean isErrorResponse(HaleResponse response) {
        if (response.isErrorResponse()) {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getErrorMessage()).sendToTarget();
            return true;
        } else
            return false;
    }

    @Override
    public void taximeterStatus(byte tas, byte status) {
        Log.e(TAG, "TAX STATUS = " + tas + status, true);
        // Acts only for registration type 3, a tas of 0 and a pending key wait. Any other status
        // report is just logged.
        if ((CompanyInfo.getCompany().getDriverRegistrationType() == 3) &&
                (tas == 0) && isWaitingKey) {
            isWaitingKey = false;
            Log.e(TAG, "finished!", true);
            // Closes the waiting dialog started with CODE_WAIT before sending the request, so the
            // dialog does not stay over this screen.
            finishActivity(CODE_WAIT);
            terminateShiftOnCcs();
        }
    }


    /**
     * The trip, tariff and session callbacks below only satisfy the two listener interfaces; they
     * do nothing here.
     */
    @Override
    public void tripDiscount(WriteDiscountResponse response) {

    }

    @Override
    public void tripExtras(WriteExtraResponse response) {

    }

    @Override
    public void tripInfo(ReadTripInfoResponse response) {

    }

    @Override
    public void tripTips(WriteTipsResponse response) {

    }

    @Override
    public void taximeterParameter(ReadTaximeterParameterResponse response) {
        Log.i(TAG, "Taximeter parameter response!", true);
        // A parameter error only posts its message. No retry control is shown on this path.
        if (isErrorResponse(response)) {
            return;
        }

        response.getPinCode();
    }

    @Override
    public void confirmDriverSessionResponse(ConfirmDriverSessionResponse response) {

    }

    @Override
    public void continueSessionResponse(ContinueDriverShiftResponse response) {

    }

    @Override
    public void driverNumber(WriteDriverNumberResponse response) {

    }

    @Override
    public void fixedPriceResponse(WriteFixedPriceResponse response) {

    }

    @Override
    public void futureTariffResponse(WriteFutureTariffResponse response) {

    }

    @Override
    public void getDriverSessionResponse(GetDriverSessionResponse response) {

    }

    @Override
    public void startDriverSessionResponse(StartDriverSessionResponse response) {

    }

    @Override
    public void startTariffNumResponse(WriteTariffNumResponse response) {

    }
}
