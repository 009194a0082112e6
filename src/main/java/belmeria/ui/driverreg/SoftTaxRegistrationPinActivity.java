/*
 * Runs the driver sign-in screen: it asks the CCS server whether this device already has an open
 * driver shift and, when a bluebox is in use, waits for its state to reach 4 before asking. If the
 * reply carries a shift, the shift data goes straight to the taximeter activity. Otherwise it
 * uploads logs when an FTP address is set, runs the receipt batch and, for POS types other than 0,
 * a terminal batch, and only then shows the driver number and PIN fields. A validated
 * start-session reply opens a confirmation activity chosen by taximeter type. TCP callbacks and
 * batch results reach the views only through ReceiverHandler message codes, and isWaitingCcsReply
 * marks a request still awaiting its reply.
 */
package belmeria.ui.driverreg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ui.FirstDataBatchActivity;
import lorbetro.dev.pos.fdd200.ui.D200SettlementActivity;
import lorbetro.dev.pos.inpas.ui.InpasBatchActivity;
import lorbetro.dev.pos.point.ui.BatchProgressActivity;
import lorbetro.log.uploader.LogUploaderRunnable;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.ContinueDriverShiftResponse;
import lorbetro.network.commands.GetDriverSession;
import lorbetro.network.commands.GetDriverSessionResponse;
import lorbetro.network.commands.StartDriverSession;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TerminateDriverSessionResponse;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.DriverShiftInfo;
import lorbetro.xbt.XbtService;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.ui.Info;
import belmeria.ui.main.XXXTaxiActivity;
import belmeria.utils.XLogger;

public class SoftTaxRegistrationPinActivity extends XbtBaseActivity implements
        DriverRegistrationInterface, View.OnClickListener {

    private final String TAG = SoftTaxRegistrationPinActivity.class.getSimpleName();
    /**
     * Delay in milliseconds that disableButton waits before re-enabling a pressed button through a
     * delayed MSG_BUTTON_TRIGGER message.
     */
    private final int BUTTON_VISIBILITY_TIMEOUT = 15000;

    /**
     * Request code given to each terminal batch activity; onActivityResult reacts only to results
     * carrying it.
     */
    private static final int CODE_BATCH_TERMINAL = 3;

    private String carNumPrefix = "";
    private int taxManualSn = 0;

    /**
     * Set right after each request is sent, and cleared by either reply, by connectionProblem and
     * by a handled socketTimeout; socketTimeout does nothing while it is false.
     */
    private boolean isWaitingCcsReply = false;
    /**
     * True only when the session reply has VALIDATION_STATUS 0 and a non-null SHIFT_ID.
     */
    private boolean isCcsShiftStarted = false;
    private boolean countersRead = false;
    private TextView txtTitle;
    private TextView txtStatus;
    private LinearLayout layoutPinRequest;
    private EditText txtDriver;
    private EditText txtPin;
    private Button btnRegister;
    private Button btnRetry;
    private Button btnExit;
    private ProgressBar progressBar;

    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so it
     * binds to that thread's looper and handleMessage runs there, where the views can be changed.
     */
    private ReceiverHandler handler = new ReceiverHandler();
    private XLogger Log = XLogger.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "DRIVER REGISTRATION - onCreate()", true);
        super.onCreate(savedInstanceState);

        // Theme and orientation are applied before setContentView so the layout is inflated with
        // them.
        setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        setTheme(PrefsActivity.getTheme(getApplicationContext()));
        setContentView(R.layout.driver_registration);

        // Keeps the window from closing on a touch outside it, so leaving happens only through
        // Exit or a screen change.
        this.setFinishOnTouchOutside(false);

        // setShowWhenLocked exists from API 27; older releases get the same effect from the window
        // flag.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        String title = String.format(
                "%s %s", getString(lorbetro.xbt2.R.string.app_name), CompanyInfo.SOFT_VERSION);
        setTitle(title);

        // set pointers to controls
        txtTitle = findViewById(lorbetro.xbt2.R.id.txt_reg_title);
        txtStatus = findViewById(R.id.txt_status);
        progressBar = findViewById(R.id.progressbar);
        layoutPinRequest = findViewById(R.id.layout_pin_request);
        txtDriver = (EditText) findViewById(R.id.txt_driver);
        txtPin = (EditText) findViewById(R.id.txt_pin);
        btnRegister = (Button) findViewById(R.id.btn_register);
        btnRetry = (Button) findViewById(R.id.btn_retry);
        btnExit = (Button) findViewById(R.id.btn_exit);

        // set control listeners
        btnRegister.setOnClickListener(this);
        btnRetry.setOnClickListener(this);
        btnExit.setOnClickListener(this);

        // Register and Retry stay hidden until a server reply or a batch outcome decides which one
        // to show; Exit is never hidden.
        if (handler != null){
            handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
        }

        // check CCS IP and port
        if (XBTConfig.CCS_SERVER_IP.equals("") || (XBTConfig.CCS_SERVER_PORT == 0)) {
            txtStatus.setText(R.string.msg_no_ccs_connection);
            return;
        }

        // set listener for TCP messages from CCS
        TcpCommandHandler.setDriverRegistrationInterface(this);

        // if there is a hardware BT device in use then do the following
        if (CompanyInfo.getCompany().hasPermissionBluebox()) {

            // request current state of bluebox connection (4 = connected)
            if (XbtService.getState() == 4) {

                // set the title color
                txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));

                // bluetooth connection is ready - request driver session
                getDriverSession();

            } else {

                // connection is not ready yet, register receivers
                registerReceiver(bluetoothStateReceiver, new IntentFilter(
                        "lorbetro.xbt.ACTION_STATE_CHANGE"));

            }

        } else {

            // no bluebox - request driver session directly
            getDriverSession();
        }

    }

    /**
     * Neither the receiver nor the TCP listener is removed here; only shutDown does that.
     */
    @Override
    protected void onDestroy() {

        Log.d(TAG, "DRIVER REGISTRATION - onDestroy()", true);
        super.onDestroy();

        finish();
    }

    /**
     * Left empty so Back cannot close the screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.special_info, menu);
        return true;
    }

    /**
     * Only the info entry starts anything, but true is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_info:
                Log.i(TAG, "MENU info click", true);
                Intent info_intent = new Intent(this, Info.class);
                startActivity(info_intent);
                break;

        }

        return true;
    }

    /**
     * Called before leaving by Exit, startXtaxi and confirmRegistration. The receiver is
     * registered only when a bluebox was not connected in onCreate, so unregistering can throw
     * IllegalArgumentException, which is swallowed.
     */
    private void shutDown() {

        Log.d(TAG, "DRIVER REGISTRATION - shutDown()", true);

        // remove listeners
        try {
            unregisterReceiver(bluetoothStateReceiver);
        } catch (IllegalArgumentException e) {
            // can be not registered
        }

        TcpCommandHandler.removeDriverRegistrationInterface();
    }

    /**
     * Asks for an existing session by device IMEI and UID; the answer comes back through
     * getDriverSessionResponse, or through connectionProblem or socketTimeout.
     */
    private void getDriverSession(){

        GetDriverSession request = new GetDriverSession();
        request.IMEI = CompanyInfo.getCompany().getIMEI();
        request.UID = String.valueOf(CompanyInfo.getCompany().getUID());

        TcpCommandHandler.GET_DRIVER_SESSION(request);
        isWaitingCcsReply = true;
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case R.id.btn_register:
                Log.d(TAG, "[onClick] - register", true);

                // With a bluebox that is not connected, the click only shows a toast and the
                // button stays enabled.
                if (CompanyInfo.getCompany().hasPermissionBluebox()) {

                    if (XbtService.getState() != 4) {

                        Log.w(TAG, "No Bluetooth connection!", true);
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.msg_text_bt_not_connected),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                }

                // The button stays disabled for up to 15000 ms, or until a handler message
                // re-enables it sooner.
                disableButton(btnRegister);

                startRegistration();
                break;

            case R.id.btn_retry:
                Log.d(TAG, "[onClick] - retry", true);
                disableButton(btnRetry);

                // Retry repeats the whole session check, including the log and batch steps when no
                // shift is found.
                countersRead = false;
                getDriverSession();
                break;

            case R.id.btn_exit:
                Log.d(TAG, "[onClick] - exit", true);
                shutDown();
                finish();
                break;
        }

    }

    /**
     * Only RESULT_OK from the terminal batch unlocks PIN entry; any other result, such as a
     * cancelled batch, hides both buttons and shows the failure text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CODE_BATCH_TERMINAL){

            if (resultCode == RESULT_OK){

                Log.i(TAG, "Batch is OK. Registration is possible.", true);

                if (handler != null) {
                    handler.obtainMessage(ReceiverHandler.MSG_UI_REGISTER).sendToTarget();
                }
            }
            else{

                Log.e(TAG, "Terminal batch is not OK. Registration is not possible", true);

                if (handler != null) {
                    handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
                    handler.obtainMessage(
                                     ReceiverHandler.MSG_INFO,
                                     getString(R.string.msg_err_term_batch_fail)).sendToTarget();
                }
            }
        }
    }

    /**
     * Picks the batch activity by POS type: 1, 2, 3 and 6 each start one and wait for
     * onActivityResult. Any other type, for example 4, skips the batch and shows PIN entry at
     * once.
     */
    private void sendBatchFromTerminal(){

        Log.i(TAG, "Batch from terminal", true);

        Intent acquirerIntent;

        if (CompanyInfo.getCompany().getPosType() == 1){
            acquirerIntent = new Intent(this, BatchProgressActivity.class);
            startActivityForResult(acquirerIntent, CODE_BATCH_TERMINAL);
        }
        else if (CompanyInfo.getCompany().getPosType() == 2) {
            acquirerIntent = new Intent(this, FirstDataBatchActivity.class);
            startActivityForResult(acquirerIntent, CODE_BATCH_TERMINAL);
        } else if (CompanyInfo.getCompany().getPosType() == 3) {
            acquirerIntent = new Intent(this, InpasBatchActivity.class);
            startActivityForResult(acquirerIntent, CODE_BATCH_TERMINAL);
        }  else if (CompanyInfo.getCompany().getPosType() == 6) {
            acquirerIntent = new Intent(this, D200SettlementActivity.class);
            startActivityForResult(acquirerIntent, CODE_BATCH_TERMINAL);
        }
        else{
            Log.i(TAG, String.format(Locale.getDefault(), "No batch is required for POS=%d", CompanyInfo.getCompany().getPosType()), true);

            if (handler != null) {
                handler.obtainMessage(ReceiverHandler.MSG_UI_REGISTER).sendToTarget();
            }
        }
    }

    /**
     * Reads the driver number and PIN typed by the user and sends them to the server as a
     * start-session request.
     */
    private void startRegistration(){

        String driverNumber = txtDriver.getText().toString();
        String pinCode      = txtPin.getText().toString();

        // driver number and PIN are both required
        if (driverNumber.equals("") || pinCode.equals("")){
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_no_driver_and_pin), Toast.LENGTH_LONG).show();

            if (handler != null) {
                handler.obtainMessage(ReceiverHandler.MSG_UI_REGISTER).sendToTarget();
            }
            return;
        }

        StartDriverSession request = new StartDriverSession();
        request.IMEI = CompanyInfo.getCompany().getIMEI();
        request.UID = String.valueOf(CompanyInfo.getCompany().getUID());
        // IS_PIN_CODE and REG_TYPE 1 are always sent from this screen.
        request.IS_PIN_CODE = true;
        request.REG_TYPE = 1;
        request.DRIVER_NUMBER = driverNumber;
        request.PIN_CODE = pinCode;

        // The bluebox MAC is added only when the company has bluebox permission; otherwise
        // MAC_ADDRESS is not set here.
        if (CompanyInfo.getCompany().hasPermissionBluebox()) {
            request.MAC_ADDRESS = CompanyInfo.getCompany().getBluetoothCtrlMac();
        }

        TcpCommandHandler.START_DRIVER_SESSION(request);
        isWaitingCcsReply = true;
    }

    /**
     * Shows the reply status and then either starts the taximeter or begins the chain of log
     * upload, batches and PIN entry.
     */
    @Override
    public void getDriverSessionResponse(GetDriverSessionResponse command) {

        Log.d(TAG, "REGISTRATION STATUS = " + command.getStatus(), true);
        isWaitingCcsReply = false;

        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, command.getStatus(this)).sendToTarget();
        }

        // For example, VALIDATION_STATUS 0 with SHIFT_ID null still counts as no shift and leads
        // to the batch path.
        isCcsShiftStarted = (command.VALIDATION_STATUS == 0) && (command.SHIFT_ID != null);

        // Check if ccs sent shift info
        if(!isCcsShiftStarted){

            Log.i(TAG, "CCS NO SHIFT", true);

            // A non-empty FTP address means logs are uploaded first and
            // mLogUploaderInterface.completed starts the batch afterwards; an empty address starts
            // the batch directly.
            if(!CompanyInfo.getCompany().getFtpIpAddress().equals(""))
            {
                // If logs upload is enabled - send the Logs and then the Batch
                Log.i(TAG, "Launching logs ftp upload after ccs shift request (no shift)", true);
                new LogUploaderRunnable(mLogUploaderInterface, XLogger.getCurrentLog(), true).start();
            }
            else
            {
                // If logs upload is disabled - send batch only
                Log.i(TAG, "Launching batch after ccs shift request (no shift)", true);
                new StaxReceiptBatchRunnable(this, mStaxReceiptBatchInterface).start();
            }
        }
        else{

            // there is a shift
            Log.i(TAG, "CCS SHIFT", true);

            // stop the communication and start XTAXI
            Log.i(TAG, "Starting XTAXI...", true);

            startXtaxi(command);
        }

    }

    /**
     * Only VALIDATION_STATUS 0 moves on to confirmation; any other status is just shown, and
     * Register comes back when the delayed re-enable message fires.
     */
    @Override
    public void startDriverSessionResponse(StartDriverSessionResponse command) {

        Log.d(TAG, "START REGISTRATION STATUS = " + command.getStatus(), true);
        isWaitingCcsReply = false;

        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, command.getStatus(this)).sendToTarget();
        }

        if (command.VALIDATION_STATUS == 0){
            confirmRegistration(command);
        }
    }

    @Override
    public void confirmDriverSessionResponse(ConfirmDriverSessionResponse command) {
        // not used here
    }

    /**
     * Clears the waiting flag so a later timeout is ignored, then swaps Register for Retry.
     */
    @Override
    public void connectionProblem() {

        isWaitingCcsReply = false;
        Log.d(TAG, "REGISTRATION - connection problem", true);

        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO,
                                  getString(R.string.msg_err_connect_problems)).sendToTarget();
        }

        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
        }
    }

    @Override
    public void terminateSessionResponse(TerminateDriverSessionResponse command) {

    }

    @Override
    public void continueSessionResponse(ContinueDriverShiftResponse command) {

    }

    /**
     * A timeout counts only while a reply is awaited, so timeouts that come after a reply do not
     * switch the screen to Retry.
     */
    @Override
    public void socketTimeout() {

        Log.d(TAG, "REGISTRATION - sokcet timeout [" + isWaitingCcsReply + "]", true);

        // ignore the timeout if no reply is awaited
        if (!isWaitingCcsReply)
            return;

        isWaitingCcsReply = false;

        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO,
                                  getString(R.string.msg_err_connect_timeout)).sendToTarget();
        }

        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
        }
    }

    /**
     * Start the XTAXI.
     */
    private void startXtaxi(GetDriverSessionResponse answer){

        Log.d(TAG, "REGISTRATION - registrationOK, start XTAXI", true);
        Intent taximeter = new Intent(this, XXXTaxiActivity.class);

        Bundle bundle = new Bundle();
        DriverShiftInfo info = new DriverShiftInfo();

        info.car           = answer.CAR_NUMBER;
        info.driverName    = answer.DRIVER_NAME;
        info.driverNum     = answer.DRIVER_NUMBER;
        info.tariffs       = answer.TARIFF_DATA;
        info.license       = answer.LICENSE_NAME;
        info.regCode       = answer.REG_CODE;
        info.vat           = answer.VAT;
        info.shiftId       = answer.SHIFT_ID;
        info.tariffSwitches = answer.TARIFF_SWITCHES;

        bundle.putSerializable("$shiftinfo", info);
        taximeter.putExtras(bundle);

        // The next activity is started before shutDown detaches the listeners and this screen
        // finishes.
        startActivity(taximeter);

        shutDown();
        finish();

    }

    /**
     * Proceed with driver registration confirmation dialogs.
     */
    private void confirmRegistration(StartDriverSessionResponse answer){

        Log.d(TAG, "REGISTRATION confirmRegistration", true);

        shutDown();

        // select the registration activity
        if (CompanyInfo.getCompany().getTaximeterType().equals("TAX85")) {

            Intent confirmation = new Intent(this, DriverRegConfirmationActivity.class);

            Bundle bundle = new Bundle();
            DriverShiftInfo info = new DriverShiftInfo();

            info.car = answer.CAR_NUMBER;
            info.driverName = answer.DRIVER_NAME;
            info.driverNum = answer.DRIVER_NUMBER;
            info.tariffs = answer.TARIFF_DATA;
            info.license = answer.LICENSE_NAME;
            info.regCode = answer.REG_CODE;
            info.vat = answer.VAT;
            info.balance = answer.BALANCE;
            info.unacceptedShifts = answer.COUNT_NO_ACCEPT_SHIFT;
            info.unacceptedBankShifts = answer.COUNT_NO_BANK_PAYED_SHIFT;
            info.tariffSwitches = answer.TARIFF_SWITCHES;

            bundle.putSerializable("$shiftinfo", info);
            confirmation.putExtras(bundle);

            startActivity(confirmation);

        } else if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {

            Intent taxConfirmation = new Intent(this, SoftTaxConfirmationActivity.class);

            Bundle bundle = new Bundle();
            DriverShiftInfo info = new DriverShiftInfo();

            info.car = answer.CAR_NUMBER;
            info.driverName = answer.DRIVER_NAME;
            info.driverNum = answer.DRIVER_NUMBER;
            info.tariffs = answer.TARIFF_DATA;
            info.license = answer.LICENSE_NAME;
            info.regCode = answer.REG_CODE;
            info.vat = answer.VAT;
            info.balance = answer.BALANCE;
            info.unacceptedShifts = answer.COUNT_NO_ACCEPT_SHIFT;
            info.unacceptedBankShifts = answer.COUNT_NO_BANK_PAYED_SHIFT;
            info.shiftId = answer.SHIFT_ID;
            info.tariffSwitches = answer.TARIFF_SWITCHES;

            bundle.putSerializable("$shiftinfo", info);
            taxConfirmation.putExtras(bundle);

            startActivity(taxConfirmation);
        }

        finish();
    }

    /**
     * Handler for UI updates posted from tcp callbacks and batch results.
     */
    @SuppressLint("HandlerLeak")
    private class ReceiverHandler extends Handler {

        public static final byte MSG_INFO = 1;
        public static final byte MSG_BUTTON_TRIGGER = 2;
        public static final byte MSG_BUTTON_ENABLE = 3;
        public static final byte MSG_UI_DISABLE_CONTROLS = 10;
        public static final byte MSG_UI_RETRY = 11;
        public static final byte MSG_UI_REGISTER = 12;

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){

                case MSG_INFO:
                    // MSG_INFO needs a non-null obj, because its text comes from obj.toString().
                    txtStatus.setText(msg.obj.toString());
                    break;

                case MSG_BUTTON_TRIGGER:
                    Button toEnable = (Button)msg.obj;
                    toEnable.setEnabled(true);
                    break;

                case MSG_BUTTON_ENABLE:
                    ((Button)msg.obj).setEnabled(true);
                    // Removes every pending code 2 message, so a delayed re-enable of another
                    // button is cancelled as well.
                    removeMessages(2);
                    break;

                case MSG_UI_DISABLE_CONTROLS:
                    btnRegister.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.GONE);
                    break;

                case MSG_UI_REGISTER:
                    btnRegister.setVisibility(View.VISIBLE);
                    btnRegister.setEnabled(true);
                    btnRetry.setVisibility(View.GONE);
                    // PIN entry shows only after the batches pass, or after an empty-input
                    // attempt; the progress bar becomes invisible but keeps its space.
                    progressBar.setVisibility(View.INVISIBLE);
                    layoutPinRequest.setVisibility(View.VISIBLE);
                    break;

                case MSG_UI_RETRY:
                    btnRegister.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.VISIBLE);

                    // remove possibly pending messages
                    removeMessages(2);
                    btnRetry.setEnabled(true);

                    progressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Disables the button and schedules its return: a click at time t re-enables it at t + 15000
     * ms unless MSG_UI_RETRY or MSG_UI_REGISTER enables it earlier.
     */
    private void disableButton(Button button){

        // disable the button and post a delayed message to enable it again
        button.setEnabled(false);
        Message msg = handler.obtainMessage(ReceiverHandler.MSG_BUTTON_TRIGGER, button);
        handler.sendMessageDelayed(msg, BUTTON_VISIBILITY_TIMEOUT);
    }

    /**
     * Listens for bluebox state broadcasts: it colours the title for states 3, 2, 4, 0 and -1, and
     * ignores the colour for any other state.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("lorbetro.xbt.ACTION_STATE_CHANGE")) {

                Bundle bundle = intent.getExtras();
                int mState = bundle.getInt("$state");

                Log.i(TAG, "Received BT state = " + mState, true);

                // set the coloring based on the BT connection state
                switch (mState) {

                    case 3:
                        txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), lorbetro.xbt2.R.color.xblue));
                        break;

                    case 2:
                        txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xorange));
                        break;

                    case 4:
                        txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));

                        break;

                    case 0:
                    case -1:
                        txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));

                        break;

                    // ...ignore all other states

                }

                // proceed with registration only in connected state
                if (mState == 4) {
                    getDriverSession();
                }
            }
        }
    };

    /**
     * Called when the log upload finishes, and only then starts the receipt batch, so logs always
     * go before the batch.
     */
    private LogUploaderRunnable.ILogUploader mLogUploaderInterface = new LogUploaderRunnable.ILogUploader() {

        @Override
        public void completed() {

            Log.i(TAG, "Logs completed. Launching batch after logs ftp upload", true);
            new StaxReceiptBatchRunnable(SoftTaxRegistrationPinActivity.this,
                                         mStaxReceiptBatchInterface).start();
        }
    };

    private StaxReceiptBatchRunnable.IStaxReceiptBatch mStaxReceiptBatchInterface = new StaxReceiptBatchRunnable.IStaxReceiptBatch() {

        @Override
        public void success() {

            Log.i(TAG, "Batch is OK. Registration is possible.", true);

            // POS type 0 means no terminal batch, so PIN entry shows straight away; any other type
            // goes through sendBatchFromTerminal first.
            if (CompanyInfo.getCompany().getPosType() != 0){
                sendBatchFromTerminal();
            }
            else{
                if (handler != null) {
                    handler.obtainMessage(ReceiverHandler.MSG_UI_REGISTER).sendToTarget();
                }
            }
        }

        // A failed receipt batch hides both Register and Retry, so only Exit is left; the batch's
        // own message is shown above the generic failure text.
        @Override
        public void error(String msg) {

            Log.e(TAG, "Batch is not OK. Registration is not possible", true);

            if (handler != null) {
                handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
                handler.obtainMessage(ReceiverHandler.MSG_INFO,
                                      String.format("%s\n%s", msg,
                                                            getString(R.string.msg_err_batch_fail))).sendToTarget();
            }
        }
    };
}
