/*
 * Runs a dialog in which a driver prolongs a shift by entering a driver number and PIN,
 * coordinating a Bluetooth taximeter with the CCS server. A button press first reads taximeter
 * data. If the meter has a shift, or this dialog already ended it, the entered number and PIN go
 * to CCS. On acceptance the meter shift is ended with function 1 unless that is already done.
 * After a status callback the driver number from the reply is written to the meter, which closes
 * the dialog. Callbacks from both interfaces land on this object and post to ReceiverHandler,
 * which switches buttons, progress and status text, while the flags isWaitingCcsReply,
 * isTaxShiftFinished and noStepBack carry state across steps and retries.
 */
package belmeria.ui.driverreg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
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
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.ContinueDriverShift;
import lorbetro.network.commands.ContinueDriverShiftResponse;
import lorbetro.network.commands.GetDriverSessionResponse;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TerminateDriverSessionResponse;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.Utils;
import lorbetro.xbt.XbtService;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

/**
 * Receives CCS replies through DriverRegistrationInterface and meter replies through
 * TaximeterInterface, but only after onCreate registers it; each step's reply decides the next
 * request.
 */
public class DriverShiftContinuePin extends XbtBaseActivity implements DriverRegistrationInterface, TaximeterInterface, View.OnClickListener {

    private final String TAG = "SHIFT_PROLONG_PIN";
    /**
     * Delay, 10 s, before a MSG_BUTTON_TRIGGER scheduled by disableButton is delivered.
     */
    private final int BUTTON_VISIBILITY_TIMEOUT = 10000;
    /**
     * Wait of 30 s after the meter accepts the function write for taximeterStatus to arrive;
     * otherwise the handler shows a timeout and the retry buttons.
     */
    private final int TAX_RESPONSE_TIMEOUT = 30000;
    private XLogger Log = XLogger.getInstance();
    private TextView txtStatus;
    private EditText txtDriver, txtPin;
    private Button btnProlong, btnRetry, btnCancel, btnExit;
    private ProgressBar progress;
    /**
     * Set once CCS accepts the PIN and never reset, so from then on the retry layout offers Exit
     * instead of Cancel.
     */
    private boolean noStepBack = false;
    /**
     * True from sending ContinueDriverShift until a reply, connection problem or handled socket
     * timeout; socketTimeout acts only while it is true.
     */
    private boolean isWaitingCcsReply = false;
    /**
     * Set after the meter accepts the function write; a retry then skips ending the shift again
     * and passes a meter without a shift on to the PIN check.
     */
    private boolean isTaxShiftFinished = false;
    private ReceiverHandler handler = new ReceiverHandler();
    private String cardTrack;
    /**
     * Driver number taken from the CCS reply rather than the text field; both paths into
     * startTaxShift use it.
     */
    private String driverNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "SHIFT CONTINUE - onCreate()", true);

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));

        setContentView(R.layout.shift_continue_pin);
        setTitle(R.string.label_shift_prolong);
        // Together with the empty onBackPressed, this leaves the buttons as the only way out of
        // the dialog.
        setFinishOnTouchOutside(  false );

        // UI Elements
        txtStatus = (TextView) findViewById(R.id.txt_status);
        txtDriver = (EditText) findViewById(R.id.txt_driver);
        txtPin = (EditText) findViewById(R.id.txt_pin);

        btnProlong = (Button) findViewById(R.id.btn_prolong);
        btnRetry = (Button) findViewById(R.id.btn_retry);
        btnExit = (Button) findViewById(R.id.btn_exit);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        btnProlong.setOnClickListener(this);
        btnRetry.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnExit.setOnClickListener(this);

        progress = (ProgressBar) findViewById(R.id.progress);

        // Check CCS settings
        if (XBTConfig.CCS_SERVER_IP.equals("") || XBTConfig.CCS_SERVER_PORT == 0) {
            // Disable all
            txtStatus.setText(R.string.msg_no_ccs_connection);
            // Without a CCS address or port, nothing is registered, so no reply can arrive and
            // only Cancel leads out.
            btnProlong.setVisibility(View.GONE);
            btnCancel.setVisibility(View.VISIBLE);
        }
        else {
            // Enable interface and register
            TcpCommandHandler.setDriverRegistrationInterface(this);
            // Both registrations route later callbacks to this instance; shutDown removes them.
            TaximeterParser.setTaximeterInterface(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Listener removal happens in shutDown, which the button and response paths call, not
        // here.
        super.onDestroy();
    }

    /**
     * Terminate activity
     */
    private void shutDown() {
        Log.d(TAG, "SHIFT CONTINUE - shutDown()", true);

        // Dropping a pending tax timeout keeps it from posting status and retry messages after the
        // dialog closes; callers call finish themselves afterwards.
        if (handler != null) handler.removeMessages(ReceiverHandler.MSG_TAX_RESPONSE_TIMEOUT);
        TcpCommandHandler.removeDriverRegistrationInterface();
        TaximeterParser.removeTaximeterInterface();
    }

    /**
     * Block back press
     */
    public void onBackPressed() {}

    /***************************************************************************
     ***************************************************************************
     * BUTTONS
     ***************************************************************************
     **************************************************************************/

    @Override
    public void onClick(View view) {
        // Prolong and Retry start the same chain with readTaximeterData; only Prolong checks the
        // Bluetooth state first.
        switch (view.getId()) {
            // PROLONG BUTTON
            case R.id.btn_prolong:
                Log.d(TAG, "PROLONG SHIFT - prolong button click", true);
                // State 4 - bluetooth connected
                if (XbtService.getState() != 4) {
                    Log.w(TAG, "No Bluetooth connection!", true);
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_text_bt_not_connected), Toast.LENGTH_LONG).show();
                    return;
                }

                // Buttons are hidden and progress shown before the request; every failure path
                // later posts MSG_UI_RETRY to bring buttons back.
                if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
                TaximeterController.readTaximeterData();
                break;
            // RETRY BUTTON
            case R.id.btn_retry:
                Log.d(TAG, "PROLONG SHIFT - retry butotn click", true);

                // Retry starts again from the data read, so the full decision in
                // taximeterDataResponse runs again with the current flags.
                if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
                TaximeterController.readTaximeterData();
                break;
            // CANCEL BUTTON
            case R.id.btn_cancel:
                Log.d(TAG, "PROLONG SHIFT - cancel button click", true);
                Log.d(TAG, "Set RJCTT_ORDER flag to FALSE for cancel case", true);
                // Cancel clears the global prolonging flag and hands RESULT_CANCELED to the caller
                // before closing.
                XBTConfig.isProlongingShift = false;

                setResult(Activity.RESULT_CANCELED);
                shutDown();
                finish();
                break;
            // Exit button
            case R.id.btn_exit:
                Log.d(TAG, "PROLONG SHIFT - exit click", true);

                // Exit appears only once noStepBack is set; it sets no result and leaves
                // isProlongingShift unchanged, relying on receivers of this action string to
                // close.
                shutDown();
                // Send broadcast to close all activities
                Intent intent = new Intent();
                intent.setAction("ACTION_DRV_REG_EXIT");
                sendBroadcast(intent);

                finish();
                break;
        }

    }

    /**
     * Schedules a button trigger message after timeout
     * @param button - button passed with the message
     */
    private void disableButton(Button button) {
        // The button travels as the message object, but the MSG_BUTTON_TRIGGER case does nothing
        // with it, and MSG_UI_RETRY or MSG_BUTTON_ENABLE drop any pending one.
        Message disable = handler.obtainMessage(ReceiverHandler.MSG_BUTTON_TRIGGER, button);
        if (handler != null) handler.sendMessageDelayed(disable, BUTTON_VISIBILITY_TIMEOUT);
    }

    /**
     * Get information from UI elements (driver, pin) and validate on CCS
     * Called after taximeter data response
     */
    private void readPin() {
        Log.d(TAG, "read pin", true);

        // Read dialog elements
        String txtDrvNumber = txtDriver.getText().toString();
        // Text is used as typed, with only an emptiness check, so whitespace-only input still goes
        // to CCS.
        String txtPinCode = txtPin.getText().toString();
        // Check if data is correct
        if (txtDrvNumber.equals("") || txtPinCode.equals("")) {
            // Empty input stops here with a message and the retry layout; CCS is not contacted.
            if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_no_driver_or_pin)).sendToTarget();
            if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
            return;
        }

        // Register driver on CCS
        prolongShiftOnCcs(txtDrvNumber, txtPinCode);
    }

    /**
     * Builds the request from company IMEI, UID and the taximeter Bluetooth MAC, marking it as
     * PIN-based with REG_TYPE 1, then raises the wait flag once the command is handed to
     * TcpCommandHandler.
     */
    private void prolongShiftOnCcs(String drvNumber, String pin) {

        // Prepare command object
        ContinueDriverShift command = new ContinueDriverShift();

        command.IMEI = CompanyInfo.getCompany().getIMEI();
        command.UID = String.valueOf(CompanyInfo.getCompany().getUID());
        // Driver number and pin
        command.IS_PIN_CODE = true;
        command.REG_TYPE = 1;
        command.DRIVER_NUMBER = drvNumber;
        command.PIN_CODE = pin;
        // Taximeter bluetooth MAC
        command.MAC_ADDRESS = CompanyInfo.getCompany().getBluetoothCtrlMac();

        // Send command to CCS
        TcpCommandHandler.CONTINUE_DRIVER_SHIFT(command);
        // Update wait flag
        isWaitingCcsReply = true;
    }

    /**
     * Short.decode accepts decimal, 0x or # hex and leading-zero octal, so "42", "0x2A" and "052"
     * all give 42. "70000" exceeds the short range and throws NumberFormatException, while a null
     * number throws NullPointerException. Both failures show the wrong-driver message with retry.
     */
    private void startTaxShift(String drvNumber) {
        // Start new tax session to start all tax-related activities
        try {
            // Decode short
            Short driverNumber = Short.decode(drvNumber);
            // Success continues in the driverNumber callback, which closes the dialog.
            TaximeterController.writeDriverNumber(driverNumber);

        } catch(NumberFormatException | NullPointerException e) {
            Log.e(TAG, "Cannot convert driver number - " + drvNumber, e, true);
            // After a failed decode, the message is shown together with the retry UI.
            if (handler != null) {
                handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_wrong_driver)).sendToTarget();
                handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
            }
        }
    }

    /***************************************************************************
     ***************************************************************************
     * INTERFACE OVERRIDES
     ***************************************************************************
     **************************************************************************/

    /**
     * Response on pin code validation
     * @param response - result of validation
     */
    @Override
    public void continueSessionResponse(ContinueDriverShiftResponse response) {
        // Update flag
        isWaitingCcsReply = false;
        // Get status from response and show
        Log.d(TAG, "CONTINUE SHIFT STATUS = " + response.getStatus(), true);
        // The server's status text is shown for success and failure alike before branching.
        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getStatus(this)).sendToTarget();

        // Check status
        if (response.VALIDATION_STATUS != 0) {// Error
            // A nonzero VALIDATION_STATUS leaves noStepBack unchanged, so Cancel stays available
            // if it was before.
            if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
            return;
        }
        // Success - save driver ID and continue shift
        noStepBack = true;
        // From here on any failure offers Exit rather than Cancel.
        driverNumber = response.DRIVER_NUMBER;
        // Terminate TAX session
        if (!isTaxShiftFinished) {
            // Terminate tax shift
            Log.w(TAG, "Terminating TAX session!", true);
            // The reply arrives in functionResponse, after which the code waits for
            // taximeterStatus under the 30 s timeout before writing the driver number.
            TaximeterController.writeTaxFunction((short) 1);
        }
        else {
            // All is done - start tax shift
            startTaxShift(driverNumber);
        }

    }

    @Override
    public void connectionProblem() {
        // Update flag
        isWaitingCcsReply = false;

        // Unlike socketTimeout, this clears the wait flag and shows retry whether or not a CCS
        // request is pending.
        Log.d(TAG, "REGISTRATION - connection problem", true);
        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_problems)).sendToTarget();
        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
    }

    @Override
    public void socketTimeout() {
        Log.d(TAG, "REGISTRATION - sokcet timeout [" +isWaitingCcsReply + "]", true);
        // Timeouts arriving while no CCS request is pending are only logged.
        if (!isWaitingCcsReply) return;

        // Update flag
        isWaitingCcsReply = false;

        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_timeout)).sendToTarget();
        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
    }

    /**
     * TAXIMETER RESPONSE
     */
    @Override
    public void taximeterDataResponse(ReadTaximeterDataResponse response) {
        Log.i(TAG, "Taximeter data response", true);
        // isErrorResponse has already posted the error text and retry layout.
        if (isErrorResponse(response)) return;

        // Check response for shift status
        Log.d(TAG, "TAS STATUS = " + (int) response.kenndaten.getTaximeterStatus(), true);
        // Has shift: check PIN. No shift but already ended here: check PIN, so a retry after
        // ending still proceeds. No shift and not ended: error and retry without contacting CCS.
        if (response.kenndaten.hasShift()) {
            Log.w(TAG, "Shift exists", true);
            readPin();
        }
        else { // No shift - need to relogin
            Log.w(TAG, "ZWS-Modus", true);
            if (isTaxShiftFinished) {// Operation completed, start tax shift
                Log.w(TAG, "Shift already finished!", true);
                readPin();
            }
            else {
                Log.e(TAG, "Cannot prolong shift! No TAX shift!", true);
                if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_no_tax_shift)).sendToTarget();
                // Enable retry button
                if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
            }
        }


    }

    @Override
    public void taximeterParameter(ReadTaximeterParameterResponse response) {

    }

    @Override
    public void commandError(TaxCmdAnswer response) {
        Log.e(TAG, "Taximeter command error", true);
        // The message comes from the response's own code lookup, followed by the retry layout.
        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getMessageByCode(this)).sendToTarget();
        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
    }

    /**
     * Tax functions response - terminate tax session
     * @param response
     */
    @Override
    public void functionResponse(WriteTaximeterFunctionResponse response) {
        Log.i(TAG, "Taximeter function response", true);
        // Any successful function write here is taken as the shift having ended.
        if (isErrorResponse(response)) return;

        // Update flag
        isTaxShiftFinished = true;
        // Start response timeout
        Message timeout = handler.obtainMessage(ReceiverHandler.MSG_TAX_RESPONSE_TIMEOUT);
        // If taximeterStatus does not arrive in 30 s, the handler shows a timeout;
        // isTaxShiftFinished stays true, so Retry will not end the shift again.
        if (handler != null) handler.sendMessageDelayed(timeout, TAX_RESPONSE_TIMEOUT);
    }

    /**
     * Driver number function response
     * @param response
     */
    @Override
    public void driverNumber(WriteDriverNumberResponse response) {
        Log.i(TAG, "Taximeter driver number response", true);
        // This is the only path that closes the dialog on success; it clears the global prolonging
        // flag and unregisters before finish.
        if (isErrorResponse(response)) return;
        Log.d(TAG, "Set RJCTT_ORDER flag to FALSE", true);
        // Reset driver registration flag
        XBTConfig.isProlongingShift = false;
        // Finish activity
        shutDown();
        finish();
    }

    /**
     * Taximeter call status
     * @param call
     * @param freeCall
     */
    public void taximeterStatus(byte call, byte freeCall) {
        // Call values 0x04 and 0x05 abort with RESULT_CANCELED. Any other value cancels the
        // pending timeout and writes the driver number. If no CCS reply has set driverNumber,
        // startTaxShift catches the NullPointerException and shows the wrong-driver message.
        Log.i(TAG, String.format(Locale.getDefault(), "Taximeter status received %d-%d", call, freeCall), true);
        // Check status
        if (call == 0x04 || call == 0x05) {
            Log.e(TAG, "Wrong status for prolonging shift! Exit...");
            setResult(Activity.RESULT_CANCELED);
            shutDown();
            finish();
            return;
        }
        // Remove timeout message
        if (handler != null) handler.removeMessages(ReceiverHandler.MSG_TAX_RESPONSE_TIMEOUT);
        // Write
        startTaxShift(driverNumber);
    }

    /**
     * Rejects a reply flagged as an exception with an ERC text. Otherwise it rejects any reply
     * whose first two err bytes are not both zero with an FERC text, so err must hold at least two
     * bytes. For example, {0x00, 0x00} passes while {0x00, 0x01} fails. Either rejection posts the
     * text and the retry layout, and callers just return.
     */
    private boolean isErrorResponse(HaleResponse response) {
        // Check if exception from device
        if(response.exception) {
            if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_taximeter_error) + response.getCommandName() + "\n" +
                    "ERC: " + Utils.binToPrintable(response.err)).sendToTarget();
            if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
            return true;
        }
        else {
            // Check if response has error code
            if(!(response.err[0] == 0x00 && response.err[1] == 0x00)) {
                // Error
                if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_taximeter_error) + response.getCommandName() + "\n" +
                        "FERC: " + Utils.binToPrintable(response.err)).sendToTarget();
                if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Posts the same message pair as the FERC branch with a fixed two-byte code, without any
     * taximeter exchange.
     */
    private void test_SimulateErrorResponse() {
        // Error
        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, "FERC: " + Utils.binToPrintable(new byte[]{0x66, 0x66})).sendToTarget();
        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
    }

    /**
     * The remaining taximeter callbacks are required by TaximeterInterface and ignore their input
     * in this dialog.
     */
    @Override
    public void tripInfo(ReadTripInfoResponse response) {

    }

    @Override
    public void tripDiscount(WriteDiscountResponse response) {

    }

    @Override
    public void futureTariffResponse(WriteFutureTariffResponse response) {

    }

    @Override
    public void fixedPriceResponse(WriteFixedPriceResponse response) {

    }

    @Override
    public void tripExtras(WriteExtraResponse response) {

    }

    @Override
    public void tripTips(WriteTipsResponse response) {

    }

    @Override
    public void startTariffNumResponse(WriteTariffNumResponse response) {

    }

    /**
     * These CCS callbacks are required by DriverRegistrationInterface and ignore their input here.
     */
    @Override
    public void confirmDriverSessionResponse(ConfirmDriverSessionResponse ccsReply) {

    }

    @Override
    public void startDriverSessionResponse(StartDriverSessionResponse ccsReply) {

    }

    @Override
    public void getDriverSessionResponse(GetDriverSessionResponse response) {

    }

    @Override
    public void terminateSessionResponse(TerminateDriverSessionResponse ccsReply) {

    }

    /**
     * Receiver used to handle messages in main thread from Handler in another thread.
     */
    @SuppressLint("HandlerLeak")
    private class ReceiverHandler extends Handler {
        /**
         * Message ids only need to be distinct within this handler; they are matched against
         * msg.what.
         */
        public static final byte MSG_INFO = 1;
        public static final byte MSG_BUTTON_TRIGGER = 2;
        public static final byte MSG_BUTTON_ENABLE = 3;
        public static final byte MSG_UI_DISABLE_CONTROLS = 10;
        public static final byte MSG_UI_RETRY = 11;
        public static final byte MSG_TAX_RESPONSE_TIMEOUT = 20;


        /**
         * The no-argument Handler is built while the activity is constructed, so it dispatches on
         * the main thread, where touching views is allowed.
         */
        @Override
        public void handleMessage(Message msg) {
            // Switch according to message ID
            switch (msg.what) {
                // Simple text information message
                case MSG_INFO:
                    // Uses obj.toString(), so every MSG_INFO must carry a non-null object.
                    txtStatus.setText(msg.obj.toString()); 	// Update decoded message text view
                    break;
                // Button trigger is not handled
                case MSG_BUTTON_TRIGGER:
                    break;
                // Remove message trigger
                case MSG_BUTTON_ENABLE:
                    // Only pending button triggers are cleared; visibility is left unchanged.
                    removeMessages(MSG_BUTTON_TRIGGER); // Clean message queue
                    break;
                // UI Actions
                case MSG_UI_DISABLE_CONTROLS:
                    // All four buttons are hidden, leaving only the progress bar until a retry or
                    // finish.
                    btnProlong.setVisibility(View.GONE);
                    btnCancel.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.GONE);
                    btnExit.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    break;
                case MSG_UI_RETRY:
                    // Prolong stays hidden after the first attempt; Retry is shown, plus Exit or
                    // Cancel depending on noStepBack.
                    progress.setVisibility(View.GONE);
                    btnProlong.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.VISIBLE);
                    if (DriverShiftContinuePin.this.noStepBack) {
                        btnExit.setVisibility(View.VISIBLE);
                    }
                    else {
                        btnCancel.setVisibility(View.VISIBLE);
                    }

                    this.removeMessages(MSG_BUTTON_TRIGGER); // Remove buttons visibility timeout
                    break;
                // TAX Response timeout
                case MSG_TAX_RESPONSE_TIMEOUT:
                    Log.w(TAG, "TAX response timeout!", true);
                    // Posting back to this same handler means the text and retry layout are
                    // applied in later dispatches, not inline; the text is a literal rather than a
                    // resource string.
                    if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, "Tax response timeout!").sendToTarget();
                    if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();

                    break;
            }

        }
    }
}
