/*
 * Runs the driver shift-termination dialog: a tap on the unregister button starts a chain of
 * steps, each started by the callback of the step before it. Optional odometer entry and batch
 * activities run first. Then come an audit-gathering thread, a taximeter data read, an optional
 * taximeter function write with an optional wait for a driver key, and finally a terminate-session
 * command to the central server. Server and taximeter replies change the status text and button
 * through ReceiverHandler messages. Errors post a status text and re-enable the unregister button,
 * and only an accepted server reply closes the dialog with RESULT_OK.
 */
package belmeria.ui.driverreg;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ui.FirstDataBatchActivity;
import lorbetro.dev.pos.fdd200.ui.D200SettlementActivity;
import lorbetro.dev.pos.inpas.ui.InpasBatchActivity;
import lorbetro.dev.pos.point.ui.BatchProgressActivity;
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
import lorbetro.utils.Utils;

import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.preferences.XConfiguration;
import belmeria.utils.XLogger;

/**
 * Implements both callback interfaces so that onCreate can register this instance with
 * TcpCommandHandler and TaximeterParser; shutDown removes both registrations again.
 */
public class DriverUnregisterActivity extends XbtBaseActivity implements DriverRegistrationInterface, TaximeterInterface, View.OnClickListener {

    private final String TAG = "UNREG";

    private final int BUTTON_VISIBILITY_TIMEOUT = 5000;

    private TextView txtStatus;
    private Button btnUnregister;
    private Button btnCancel;
    private ProgressBar mProgress;
    private EditText txtOdometer;

    private XLogger Log = XLogger.getInstance();

    /**
     * Stays 0 when the company has no odometer permission, and terminateShiftOnCcs sends that 0 as
     * the reading.
     */
    private double odometer = 0;

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult; CODE_WAIT is also
     * passed to finishActivity to close the key-waiting dialog.
     */
    private static final int CODE_WAIT = 1;
    private static final int CODE_BATCH = 2;
    private static final int CODE_BATCH_TERMINAL = 3;

    /**
     * Filled by the audit success callback (counters, PCSU) and by taximeterDataResponse
     * (Kenndaten), so terminateShiftOnCcs must run only after both have arrived.
     */
    private Kenndaten mKenndaten;
    private AbsCounters mAbsCounters;
    private int mPCSU;

    /**
     * True from the unregister click and after the terminate command is sent; socketTimeout
     * reports only while it is true, and both connection callbacks clear it.
     */
    private boolean isWaitingCcsReply = false;

    /**
     * Set when the key-waiting dialog opens, so taximeterStatus continues the chain once rather
     * than on every later status 0.
     */
    private boolean isWaitingKey = false;

    /**
     * Holds the running audit thread so requestAudit can replace it and shutDown can stop it.
     */
    private GatherAuditDataRunnable gatherAuditDataRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "END SESSION - onCreate()", true);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The orientation preference is applied on every API level except exactly O (26).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        }
        setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));
        setContentView(R.layout.driver_unregistration);
        setTitle(R.string.label_unregistration);
        // Taps outside the dialog do not close it, so leaving always goes through cancel or back,
        // both of which call shutDown.
        setFinishOnTouchOutside(false);
        // setShowWhenLocked exists from API 27 (O_MR1); older devices get the same effect from the
        // window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        txtStatus = findViewById(R.id.txt_status);
        btnUnregister = findViewById(R.id.btn_unregister);
        btnCancel = findViewById(R.id.btn_cancel);
        btnUnregister.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        mProgress = findViewById(R.id.progress);

        // txtOdometer is only assigned under this permission, and readOdometer is only called
        // under the same check in onClick.
        if (CompanyInfo.getCompany().hasPermissionOdometer()) {
            findViewById(R.id.layout_odometer).setVisibility(View.VISIBLE);
            txtOdometer = findViewById(R.id.txt_odometer);
        }

        // Without a server address or port the activity shows the message and returns before
        // registering, so no server or taximeter replies reach it.
        if (XBTConfig.CCS_SERVER_IP.equals("") || XBTConfig.CCS_SERVER_PORT == 0) {
            txtStatus.setText(R.string.msg_no_ccs_connection);
            return;
        }

        TcpCommandHandler.setDriverRegistrationInterface(this);

        TaximeterParser.setTaximeterInterface(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back takes the same cleanup path as cancel but sets no result, so the caller sees the
        // default RESULT_CANCELED.
        shutDown();
        finish();
    }

    /**
     * Stops the audit thread and unregisters both callbacks, so replies that arrive late are not
     * delivered to a finished activity.
     */
    private void shutDown() {
        Log.d(TAG, "END SESSION - shutDown()", true);
        if (gatherAuditDataRunnable != null) {
            gatherAuditDataRunnable.terminate();
        }
        TcpCommandHandler.removeDriverRegistrationInterface();
        TaximeterParser.removeTaximeterInterface();
    }

    /**
     * Created with the no-argument Handler constructor during field initialisation, so it is bound
     * to the looper of the thread that builds the activity; callbacks from other threads post here
     * to touch views.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    /**
     * Terminates any earlier audit run first so only one thread gathers data; its success callback
     * continues the chain.
     */
    private void requestAudit() {
        Log.d("UNREG", "request audit");
        if (gatherAuditDataRunnable != null) {
            gatherAuditDataRunnable.terminate();
        }
        gatherAuditDataRunnable = new GatherAuditDataRunnable(this, gatherAuditDataInterface);
        gatherAuditDataRunnable.start();
    }

    private GatherAuditDataRunnable.GatherAuditDataInterface gatherAuditDataInterface = new GatherAuditDataRunnable.GatherAuditDataInterface() {

        @Override
        public void success(int pcsu, AbsCounters counters) {
            mAbsCounters = counters;
            mPCSU = pcsu;
            Log.d(TAG, "request Kenndaten...", true);
            TaximeterController.readTaximeterData();
        }

        @Override
        public void error(int errCode, String message) {
            if (handler != null) {
                handler.obtainMessage(ReceiverHandler.MSG_INFO, String.format(Locale.US, "%d - %s", errCode, message)).sendToTarget();
            }
            if (handler != null) {
                handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnUnregister).sendToTarget();
            }
        }

    };

    @Override
    public void terminateSessionResponse(TerminateDriverSessionResponse response) {
        Log.d(TAG, "END SESSION STATUS = " + response.getStatus(), true);

        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getStatus(this)).sendToTarget();
        }
        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnUnregister).sendToTarget();
        }

        // Set UI not ready
        if (response.VALIDATION_STATUS == 0 ||
                response.VALIDATION_STATUS == 6) {

            // Order here: optional UI command, then the ACTION_STOP_COMMS broadcast, then the
            // result and shutDown before finish.
            XLogger.getInstance().w("XTAXI", "SHIFT FINISHED! SWITCHING TO NOT READY!", true);
            if (XConfiguration.getInstance().getState().getCurrentState() == 2) {
                TaxiManagerService.handleUICmd(2);
            }
            Intent i = new Intent("ACTION_STOP_COMMS");
            sendBroadcast(i);

            setResult(RESULT_OK);
            shutDown();
            finish();
        }
    }

    @Override
    public void connectionProblem() {
        Log.d(TAG, "SHIFT TERMINATION - connection problem [" + isWaitingCcsReply + "]", true);
        isWaitingCcsReply = false;
        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, "Connection problems!").sendToTarget();
            handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnUnregister).sendToTarget();
        }
    }

    @Override
    public void socketTimeout() {
        Log.d(TAG, "SHIFT TERMINATION - sokcet timeout [" + isWaitingCcsReply + "]", true);
        // A timeout while no server reply is expected is logged and otherwise ignored.
        if(! isWaitingCcsReply){
            return;
        }
        isWaitingCcsReply = false;
        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, "Connection timeout!").sendToTarget();
            handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnUnregister).sendToTarget();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel: {
                Log.d(TAG, "END SESSION - cancel button click", true);
                setResult(RESULT_CANCELED);
                shutDown();
                finish();
                break;
            }
            case R.id.btn_unregister: {
                Log.d(TAG, "END SESSION - unregister button click", true);
                // The button stays disabled until a handler message re-enables it. An empty or
                // unparsable odometer shows a toast and re-enables the button.
                disableButton(btnUnregister);

                if (CompanyInfo.getCompany().hasPermissionOdometer()) {
                    readOdometer();
                } else {

                    if(CompanyInfo.getCompany().hasPermissionFinishBatch()){
                        Intent i = new Intent(this, BatchSenderActivity.class);
                        startActivityForResult(i, CODE_BATCH);

                    }else {
                        requestAudit();
                    }

                }
                // Set here, before the audit or batch steps, so a socket timeout during the chain
                // is reported.
                isWaitingCcsReply = true;
                break;
            }
        }
    }

    private void disableButton(Button button) {
        button.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Empty input gives the "no odometer" toast; "12a" throws NumberFormatException and gives the
     * "wrong odometer" toast; "123.5" parses to 123.5. Double.parseDouble also trims surrounding
     * whitespace and accepts forms such as "1e3" (1000).
     */
    private void readOdometer() {
        String val = txtOdometer.getText().toString();
        if (val.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_no_odometer), Toast.LENGTH_LONG).show();
            if (handler != null) {
                handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnUnregister).sendToTarget();
            }
        } else {
            try {
                odometer = Double.parseDouble(val);


                // Same batch-or-audit choice as in onClick for companies without the odometer
                // permission.
                if(CompanyInfo.getCompany().hasPermissionFinishBatch()){
                    Intent i = new Intent(this, BatchSenderActivity.class);
                    startActivityForResult(i, CODE_BATCH);
                }else {
                    requestAudit();
                }
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_err_wrong_odometer), Toast.LENGTH_LONG).show();
                if (handler != null) {
                    handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnUnregister).sendToTarget();
                }
            }
        }
    }

    /**
     * Reached from taximeterDataResponse when no shift exists, from functionResponse when the
     * registration type is not 3, and from taximeterStatus after the key wait; the server reply
     * comes back in terminateSessionResponse.
     */
    private void terminateShiftOnCcs() {

        TerminateDriverSession session = new TerminateDriverSession();
        session.IMEI = CompanyInfo.getCompany().getIMEI();
        session.UID = String.valueOf(CompanyInfo.getCompany().getUID());
        session.KENNDATEN = mKenndaten;
        session.ABS_COUNTERS = mAbsCounters;
        session.PCSU = mPCSU;
        session.ODOMETER = odometer;

        TcpCommandHandler.TERMINATE_DRIVER_SESSION(session);
        // Set again so a timeout while waiting for the terminate reply is shown.
        isWaitingCcsReply = true;

    }

    @Override
    public void taximeterDataResponse(ReadTaximeterDataResponse response) {
        Log.i(TAG, "Taximeter data response", true);

        if (isErrorResponse(response)) {
            if (handler != null) {
                handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnUnregister).sendToTarget();
            }
            return;
        }

        Log.d(TAG, "TAS STATUS = " + (int) response.kenndaten.getTaximeterStatus(), true);
        mKenndaten = response.kenndaten;


        // With a shift the taximeter function 1 is written first and the chain continues in
        // functionResponse; without one the server is told directly.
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
    public void taximeterParameter(ReadTaximeterParameterResponse response) {
        Log.i(TAG, "Taximeter parameter response!", true);
        if(isErrorResponse(response)){
            return;
        }

        response.getPinCode();

    }

    @Override
    public void commandError(TaxCmdAnswer answer) {
        Log.e(TAG, "Taximeter command error", true);
        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, answer.getMessageByCode(this)).sendToTarget();
            handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnUnregister).sendToTarget();
        }
    }

    @Override
    public void functionResponse(WriteTaximeterFunctionResponse response) {
        Log.i(TAG, "Taximeter function response", true);
        if (isErrorResponse(response)) {
            if (handler != null) {
                handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnUnregister).sendToTarget();
            }
            return;
        }
        int type = CompanyInfo.getCompany().getDriverRegistrationType();
        if (type == 3) {

            Log.e(TAG, "start waiting for key", true);
            Intent i = new Intent(this, WaitingDialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("$info", getString(R.string.msg_insert_driver_key));
            i.putExtras(bundle);
            isWaitingKey = true;
            startActivityForResult(i, CODE_WAIT);

        } else {
            terminateShiftOnCcs();
        }
    }

    /**
     * Returns true in two cases: the exception flag is set ("ERC" text), or it is clear but err[0]
     * or err[1] is non-zero ("FERC" text). For example, exception false with err {0,0} returns
     * false and posts nothing. When exception is false, err must hold at least two bytes.
     */
    private boolean isErrorResponse(HaleResponse response) {
        if (!response.exception) {
            if (response.err[0] != 0 || response.err[1] != 0) {
                if (handler != null) {
                    handler.obtainMessage(ReceiverHandler.MSG_INFO,
                            getString(R.string.msg_taximeter_error) + response.getCommandName() +
                                    "\nFERC: " + Utils.binToPrintable(response.err)).sendToTarget();
                }
                return true;
            }
        } else {
            if (handler != null) {
                handler.obtainMessage(ReceiverHandler.MSG_INFO,
                        getString(R.string.msg_taximeter_error) + response.getCommandName() +
                                "\nERC: " + Utils.binToPrintable(response.err)).sendToTarget();
            }
            return true;
        }
        return false;
    }

    @Override
    public void taximeterStatus(byte status, byte subStatus) {
        Log.e(TAG, "TAX STATUS = " + status + subStatus, true);
        int type = CompanyInfo.getCompany().getDriverRegistrationType();
        if (type == 3) {
            if (status == 0 && isWaitingKey) {
                isWaitingKey = false;
                Log.e(TAG, "finished!", true);
                // Closes the waiting dialog started with CODE_WAIT; its result case in
                // onActivityResult does nothing because the chain continues here.
                finishActivity(CODE_WAIT);
                terminateShiftOnCcs();
            }
        }
    }

    /**
     * Runs on the activity's thread. MSG_INFO needs an obj whose toString() becomes the status
     * text, and both button messages need a Button as obj.
     */
    private class ReceiverHandler extends Handler {

        public static final byte MSG_INFO = 1;
        public static final byte MSG_BUTTON_TRIGGER = 2;
        public static final byte MSG_BUTTON_ENABLE = 3;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INFO: {
                    txtStatus.setText(msg.obj.toString());
                    break;
                }
                case MSG_BUTTON_TRIGGER: {
                    ((Button) msg.obj).setEnabled(true);
                    break;
                }
                case MSG_BUTTON_ENABLE: {
                    // Hides the progress bar shown by disableButton, enables the button and drops
                    // any pending MSG_BUTTON_TRIGGER messages.
                    mProgress.setVisibility(View.GONE);
                    ((Button) msg.obj).setEnabled(true);
                    removeMessages(MSG_BUTTON_TRIGGER);
                    break;
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_WAIT: {

                break;
            }
            case CODE_BATCH: {
                // A successful first batch goes on to a terminal batch when a POS type is set
                // (non-zero), and otherwise straight to the audit.
                if (resultCode == RESULT_OK) {
                    Log.i(TAG, "Batch is OK. Registration is possible.", true);

                    if(CompanyInfo.getCompany().getPosType() != 0){
                        sendBatchFromTerminal();
                    }else {
                        requestAudit();
                    }

                } else {
                    Log.e(TAG, "Batch is not OK. Registration is not possible", true);
                    if (handler != null) {
                        handler.obtainMessage(ReceiverHandler.MSG_INFO,
                                getString(R.string.msg_err_batch_fail)).sendToTarget();
                        handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnUnregister).sendToTarget();
                    }
                }
                break;
            }
            case CODE_BATCH_TERMINAL: {
                // A successful terminal batch continues with the audit; a failure stops the chain
                // and re-enables the button.
                if (resultCode == RESULT_OK) {
                    Log.i(TAG, "Batch is OK. Registration is possible.", true);
                    requestAudit();
                } else {
                    Log.e(TAG, "Terminal batch is not OK. Registration is not possible", true);
                    if (handler != null) {
                        handler.obtainMessage(ReceiverHandler.MSG_INFO,
                                getString(R.string.msg_err_term_batch_fail)).sendToTarget();
                        handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE, btnUnregister).sendToTarget();
                    }
                }
                break;
            }
        }
    }

    /**
     * POS types 1, 2, 3 and 6 each open their own batch activity under CODE_BATCH_TERMINAL. Any
     * other value skips the batch: for example, type 4 logs "No batch is required for POS=4" and
     * calls requestAudit.
     */
    private void sendBatchFromTerminal() {
        Log.i(TAG, "Batch from terminal", true);
        if (CompanyInfo.getCompany().getPosType() == 1) {
            Intent i = new Intent(this, BatchProgressActivity.class);
            startActivityForResult(i, CODE_BATCH_TERMINAL);
        }else  if (CompanyInfo.getCompany().getPosType() == 2) {
            Intent i = new Intent(this, FirstDataBatchActivity.class);
            startActivityForResult(i, CODE_BATCH_TERMINAL);
        }else if (CompanyInfo.getCompany().getPosType() == 3) {
            Intent i = new Intent(this, InpasBatchActivity.class);
            startActivityForResult(i, CODE_BATCH_TERMINAL);
        }else if(CompanyInfo.getCompany().getPosType() == 6){
            Intent i = new Intent(this, D200SettlementActivity.class);
            startActivityForResult(i, CODE_BATCH_TERMINAL);
        } else {
            Log.i(TAG, String.format(Locale.getDefault(), "No batch is required for POS=%d",
                    CompanyInfo.getCompany().getPosType()), true);
            requestAudit();
        }
    }

    /**
     * The remaining callbacks are required by the two interfaces; their replies play no part in
     * ending a shift and are ignored here.
     */
    @Override
    public void fixedPriceResponse(WriteFixedPriceResponse response) { }

    @Override
    public void startTariffNumResponse(WriteTariffNumResponse response) { }

    @Override
    public void futureTariffResponse(WriteFutureTariffResponse response) { }

    @Override
    public void driverNumber(WriteDriverNumberResponse response) { }

    @Override
    public void tripInfo(ReadTripInfoResponse tripInfoResponse) { }

    @Override
    public void tripTips(WriteTipsResponse writeTipsResponse) { }

    @Override
    public void tripExtras(WriteExtraResponse writeExtrasResponse) { }

    @Override
    public void tripDiscount(WriteDiscountResponse writeDiscountResponse) { }

    @Override
    public void startDriverSessionResponse(StartDriverSessionResponse response) { }

    @Override
    public void getDriverSessionResponse(GetDriverSessionResponse response) { }

    @Override
    public void continueSessionResponse(ContinueDriverShiftResponse response) { }

    @Override
    public void confirmDriverSessionResponse(ConfirmDriverSessionResponse response) { }

}
