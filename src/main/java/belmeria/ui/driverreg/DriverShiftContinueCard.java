/*
 * Runs a dialog-styled screen that extends a driver's shift by card. It checks the taximeter,
 * reads a card through the configured POS reader, asks the CCS server to continue the shift,
 * closes the taximeter shift and writes the driver number the server returns. Control moves
 * through callbacks: taximeterDataResponse leads to readCard, onActivityResult to
 * prolongShiftOnCcs, continueSessionResponse to a function write, functionResponse and
 * taximeterStatus to startTaxShift, and driverNumber closes the screen. The flags
 * isTaxShiftFinished, noStepBack and isWaitingCcsReply carry progress between callbacks and across
 * retries, and most failures end on the retry layout posted through ReceiverHandler.
 */
package belmeria.ui.driverreg;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.dev.halecardreader.ui.HaleCardReaderActivity;
import lorbetro.dev.pos.fd.ui.FirstDataLoyaltyCardActivity;
import lorbetro.dev.pos.fdd200.ui.D200LoyaltyCardActivity;
import lorbetro.dev.pos.point.ui.LoyaltyProgressActivity;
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

public class DriverShiftContinueCard extends XbtBaseActivity implements View.OnClickListener, DriverRegistrationInterface, TaximeterInterface {

    private final String TAG = "SHIFT_PROLONG_CARD";

    /**
     * Request code shared by every card reader launched in readCard, so onActivityResult handles
     * all reader types in one branch.
     */
    private static final int CODE_CARD = 1;
    /**
     * Delay in milliseconds for the MSG_BUTTON_TRIGGER message that disableButton queues (10 s).
     */
    private final int BUTTON_VISIBILITY_TIMEOUT = 10000;
    /**
     * Milliseconds to wait for taximeterStatus after a successful function write before the retry
     * layout is shown (30 s).
     */
    private final int TAX_RESPONSE_TIMEOUT = 30000;

    private Button btnProlong;
    private Button btnRetry;
    private Button btnCancel;
    private Button btnExit;
    private ProgressBar progress;
    private TextView txtCard;
    private TextView txtStatus;

    private XLogger Log = XLogger.getInstance();

    /**
     * Built during field initialization with the no-argument Handler constructor, so it binds to
     * the looper of the thread that constructs the activity; callbacks post status text and layout
     * changes through it instead of touching most views directly.
     */
    private ReceiverHandler handler = new ReceiverHandler();
    /**
     * Track string from the reader's "$track" extra; it is shown in txtCard and sent to the CCS as
     * CARD_CODE.
     */
    private String cardTrack;
    /**
     * Set once the CCS accepts the card and never cleared; from then on the retry layout offers
     * Exit instead of Cancel.
     */
    private boolean noStepBack = false;
    /**
     * Driver number from an accepted CCS reply; it stays null until then, and startTaxShift
     * reports the wrong-driver error for null.
     */
    private String driverNumber;
    /**
     * True only between sending the continue request and its reply or connection failure, so
     * socketTimeout reports only while a request is outstanding.
     */
    private boolean isWaitingCcsReply = false;
    /**
     * Set after the taximeter accepts the function write. On a retry it lets the flow read the
     * card even when the taximeter shows no shift, and a later CCS success then writes the driver
     * number without a second function write.
     */
    private boolean isTaxShiftFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "SHIFT CONTINUE - onCreate()", true);

        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the framework rejects the call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The orientation from preferences is applied on every SDK level except Android 8.0 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        }
        setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));

        setContentView(R.layout.shift_continue_card);
        setTitle(R.string.label_shift_prolong);
        // Together with the empty onBackPressed, this leaves the screen only through Exit, Cancel,
        // a completed driver-number write or a taximeter status of 4 or 5.
        setFinishOnTouchOutside(false);

        txtStatus = findViewById(R.id.txt_status);
        txtCard = findViewById(R.id.txt_card);

        btnProlong = findViewById(R.id.btn_prolong);
        btnRetry = findViewById(R.id.btn_retry);
        btnExit = findViewById(R.id.btn_exit);
        btnCancel = findViewById(R.id.btn_cancel);

        btnProlong.setOnClickListener(this);
        btnRetry.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnExit.setOnClickListener(this);

        progress = findViewById(R.id.progress);

        // Listeners are registered only when a CCS address and a non-zero port are configured;
        // otherwise no CCS or taximeter callbacks reach this screen and only a status text is
        // shown.
        if (XBTConfig.CCS_SERVER_IP.equals(""))         {
            txtStatus.setText(R.string.msg_no_ccs_connection);
        } else if (XBTConfig.CCS_SERVER_PORT == 0) {
            txtStatus.setText(R.string.msg_no_ccs_connection);
        } else {
            TcpCommandHandler.setDriverRegistrationInterface(this);
            TaximeterParser.setTaximeterInterface(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Listener removal and the timeout cleanup happen in shutDown on each finish path, not
        // here.
        super.onDestroy();
    }

    /**
     * Removes a pending taximeter timeout so it cannot post the retry layout later, then
     * unregisters both listeners; every finish path calls it before finish().
     */
    private void shutDown() {
        Log.d(TAG, "SHIFT CONTINUE - shutDown()", true);

        if (handler != null) handler.removeMessages(ReceiverHandler.MSG_TAX_RESPONSE_TIMEOUT);

        TcpCommandHandler.removeDriverRegistrationInterface();
        TaximeterParser.removeTaximeterInterface();

    }

    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_exit: {
                Log.d(TAG, "PROLONG SHIFT - exit button click", true);

                // Exit is offered only after the CCS accepted the card; it sets no result and
                // announces the exit with an "ACTION_DRV_REG_EXIT" broadcast instead.
                shutDown();
                Intent intent = new Intent();
                intent.setAction("ACTION_DRV_REG_EXIT");
                sendBroadcast(intent);
                finish();
                break;
            }
            case R.id.btn_cancel: {
                Log.d(TAG, "PROLONG SHIFT - cancel button click", true);

                Log.d(TAG,"Set RJCTT_ORDER flag to FALSE for cancel case", true);
                // Clears the shared prolonging flag before returning RESULT_CANCELED, as the
                // successful driver-number path also does.
                XBTConfig.isProlongingShift = false;

                setResult(RESULT_CANCELED);

                shutDown();
                finish();
                break;
            }
            case R.id.btn_retry: {

                Log.d(TAG, "PROLONG SHIFT - retry butotn click", true);

                // Retry starts again from the taximeter data read rather than the card read.
                // isTaxShiftFinished and driverNumber are kept, so steps that already succeeded
                // are not redone.
                if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();

                TaximeterController.readTaximeterData();


                break;
            }
            case R.id.btn_prolong: {
                Log.d(TAG, "PROLONG SHIFT - prolong button click", true);

                // Any service state other than 4 is reported as a missing Bluetooth link; the
                // buttons stay visible so the user can press again.
                if (XbtService.getState() != 4) {
                    Log.w(TAG, "No Bluetooth connection!", true);
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_text_bt_not_connected), Toast.LENGTH_LONG).show();
                    return;
                }

                // Checks the configuration again because onCreate only shows a message when the
                // CCS settings are missing.
                if (XBTConfig.CCS_SERVER_IP.equals("") || XBTConfig.CCS_SERVER_PORT == 0) {
                    txtStatus.setText(R.string.msg_no_ccs_connection);
                    return;
                }

                if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();

                TaximeterController.readTaximeterData();

                break;
            }
        }
    }

    /**
     * Carries all asynchronous UI changes: MSG_INFO sets the status text from msg.obj,
     * MSG_UI_DISABLE_CONTROLS hides all buttons behind the progress bar, MSG_UI_RETRY swaps back
     * to retry controls, and MSG_TAX_RESPONSE_TIMEOUT posts an info message and a retry message.
     */
    private class ReceiverHandler extends Handler {
        public static final byte MSG_INFO = 1;
        public static final byte MSG_BUTTON_TRIGGER = 2;
        public static final byte MSG_BUTTON_ENABLE = 3;
        public static final byte MSG_UI_DISABLE_CONTROLS = 10;
        public static final byte MSG_UI_RETRY = 11;
        public static final byte MSG_TAX_RESPONSE_TIMEOUT = 20;



        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Only cancels pending MSG_BUTTON_TRIGGER messages; no view changes.
                case MSG_BUTTON_ENABLE:
                    removeMessages(MSG_BUTTON_TRIGGER);
                    break;

                case MSG_INFO:
                    // msg.obj must be non-null, because its toString() becomes the status text.
                    txtStatus.setText(msg.obj.toString());
                    break;

                case MSG_UI_DISABLE_CONTROLS:
                    btnProlong.setVisibility(View.GONE);
                    btnCancel.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.GONE);
                    btnExit.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    break;

                case MSG_UI_RETRY:
                    progress.setVisibility(View.GONE);
                    // Prolong stays hidden after the first attempt; from then on the flow can only
                    // restart through Retry.
                    btnProlong.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.VISIBLE);
                    // Before the CCS accepts the card, Cancel lets the user back out; after that
                    // only Exit is offered.
                    if (noStepBack) btnExit.setVisibility(View.VISIBLE);
                    else btnCancel.setVisibility(View.VISIBLE);
                    removeMessages(MSG_BUTTON_TRIGGER);
                    break;

                case MSG_TAX_RESPONSE_TIMEOUT:
                    Log.w(TAG, "TAX response timeout!", true);
                    // Both messages go into the same queue, so the timeout text is set before the
                    // retry layout appears.
                    if (handler != null)
                        handler.obtainMessage(ReceiverHandler.MSG_INFO, "Tax response timeout!").sendToTarget();
                    if (handler != null)
                        handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
                    break;

            }

        }
    }


    /**
     * Queues MSG_BUTTON_TRIGGER with the button as obj, to arrive after BUTTON_VISIBILITY_TIMEOUT;
     * MSG_BUTTON_ENABLE and MSG_UI_RETRY remove it while it is pending.
     */
    private void disableButton(Button button) {
        Message msg = handler.obtainMessage(ReceiverHandler.MSG_BUTTON_TRIGGER, button);
        if (handler != null) handler.sendMessageDelayed(msg, BUTTON_VISIBILITY_TIMEOUT);
    }


    /**
     * Opens the card reader activity that matches XBTConfig.POS_TERMINAL (1, 2, 4 or 6) with
     * "$validation" false. For 3 a toast is shown. For 3 and any other value the retry controls
     * are shown.
     */
    private void readCard() {

        Log.d(TAG, "read card", true);

        if (XBTConfig.POS_TERMINAL == 1){

            Intent intent = new Intent(DriverShiftContinueCard.this, LoyaltyProgressActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("$validation", false);
            intent.putExtras(extras);
            startActivityForResult(intent, CODE_CARD);

        } else if (XBTConfig.POS_TERMINAL == 2) {

            Intent intent = new Intent(DriverShiftContinueCard.this, FirstDataLoyaltyCardActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("$validation", false);
            intent.putExtras(extras);
            startActivityForResult(intent, CODE_CARD);

        } else if (XBTConfig.POS_TERMINAL == 3) {

            Toast.makeText(getApplicationContext(), "This pinpad does not support loyalty cards!", Toast.LENGTH_SHORT).show();
            if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();

        } else if (XBTConfig.POS_TERMINAL == 4) {

            Intent intent = new Intent(DriverShiftContinueCard.this, HaleCardReaderActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("$validation", false);
            intent.putExtras(extras);
            startActivityForResult(intent, CODE_CARD);

        } else if (XBTConfig.POS_TERMINAL == 6) {

            Intent intent = new Intent(DriverShiftContinueCard.this, D200LoyaltyCardActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("$validation", false);
            intent.putExtras(extras);
            startActivityForResult(intent, CODE_CARD);

        } else {
            if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
        }




    }

    /**
     * Sends a card-based continue request built from the company's IMEI, UID and Bluetooth
     * controller MAC; the reply arrives through continueSessionResponse, or through
     * connectionProblem or socketTimeout.
     */
    private void prolongShiftOnCcs(String code) {


        ContinueDriverShift continueDriverShift = new ContinueDriverShift();
        continueDriverShift.IMEI = CompanyInfo.getCompany().getIMEI();
        continueDriverShift.UID = String.valueOf(CompanyInfo.getCompany().getUID());
        continueDriverShift.IS_PIN_CODE = false;
        continueDriverShift.REG_TYPE = 2;    // Card reader
        continueDriverShift.CARD_CODE = code;
        continueDriverShift.MAC_ADDRESS = CompanyInfo.getCompany().getBluetoothCtrlMac();

        TcpCommandHandler.CONTINUE_DRIVER_SHIFT(continueDriverShift);

        // Set after the send call returns, so it marks the time from sending to the reply.
        isWaitingCcsReply = true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case CODE_CARD: {
                // Only RESULT_OK reads the "$track" extra. Any other code, such as a reader closed
                // with Back, shows the card-reading error and the retry layout.
                if (resultCode == RESULT_OK) {
                    Bundle b = data.getExtras();
                    cardTrack = b.getString("$track");
                    txtCard.setText(cardTrack);

                    prolongShiftOnCcs(cardTrack);
                }
                else {
                    if (handler != null)
                        handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_card_reading)).sendToTarget();
                    if (handler != null)
                        handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
                }
                break;
            }
        }

    }





    /**
     * Only continueSessionResponse, connectionProblem and socketTimeout act in this screen; the
     * other session callbacks are empty.
     */
    @Override
    public void startDriverSessionResponse(StartDriverSessionResponse startDriverSessionResponse) {
        // NOP
    }

    @Override
    public void continueSessionResponse(ContinueDriverShiftResponse continueDriverShiftResponse) {

        // Cleared first, so a socket timeout arriving after this reply is ignored.
        isWaitingCcsReply = false;
        Log.d(TAG, "CONTINUE SHIFT STATUS = " + continueDriverShiftResponse.getStatus(), true);

        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO, continueDriverShiftResponse.getStatus(DriverShiftContinueCard.this)).sendToTarget();

        // VALIDATION_STATUS 0 means accepted; any other value leaves the CCS status text on screen
        // with the retry layout. Example: on a first pass the flag is false, so function 1 is
        // written; functionResponse then starts the 30 s wait and taximeterStatus writes the
        // driver number.
        if (continueDriverShiftResponse.VALIDATION_STATUS == 0) {

            noStepBack = true;

            driverNumber = continueDriverShiftResponse.DRIVER_NUMBER;

            if (!isTaxShiftFinished) {
                Log.w(TAG, "Terminating TAX session!", true);
                // Function 1 is logged as ending the taximeter session; its reply arrives in
                // functionResponse.
                TaximeterController.writeTaxFunction((short) 1);
            } else {
                // Reached on a retry after the function write already succeeded, so the driver
                // number is written directly.
                startTaxShift(driverNumber);
            }

        }
        else {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
        }

    }

    @Override
    public void getDriverSessionResponse(GetDriverSessionResponse getDriverSessionResponse) {
        // NOP
    }

    @Override
    public void terminateSessionResponse(TerminateDriverSessionResponse terminateDriverSessionResponse) {
        // NOP
    }

    @Override
    public void confirmDriverSessionResponse(ConfirmDriverSessionResponse confirmDriverSessionResponse) {
        // NOP
    }


    @Override
    public void connectionProblem() {

        // Clears the waiting flag even when no request was outstanding, and always shows the
        // connection error with retry.
        isWaitingCcsReply = false;
        Log.d(TAG, "REGISTRATION - connection problem", true);

        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_problems)).sendToTarget();
        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();

    }

    @Override
    public void socketTimeout() {

        Log.d(TAG, "REGISTRATION - sokcet timeout ["+isWaitingCcsReply+"]", true);

        // Timeouts outside an outstanding continue request are logged and otherwise ignored.
        if (!isWaitingCcsReply) return;

        isWaitingCcsReply = false;
        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_timeout)).sendToTarget();
        if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();

    }



    @Override
    public void taximeterDataResponse(ReadTaximeterDataResponse response) {

        Log.i(TAG, "Taximeter data response", true);

        // isErrorResponse has already posted the error text and the retry layout when it returns
        // true.
        if (isErrorResponse(response)) return;

        Log.d(TAG, "TAS STATUS = " + (int) response.kenndaten.getTaximeterStatus(), true);

        // A taximeter that still holds a shift goes straight to the card read.
        if (response.kenndaten.hasShift()) {
            Log.w(TAG, "Shift exists", true);
            readCard();
        } else {
            Log.w(TAG, "ZWS-Modus", true);

            // With no shift on the taximeter, the card is read again only if this screen already
            // ended the shift itself; otherwise prolonging is refused.
            if (isTaxShiftFinished) {
                Log.w(TAG, "Shift already finished!", true);
                readCard();
            } else {
                Log.e(TAG, "Cannot prolong shift! No TAX shift!", true);
                if (handler != null)
                    handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_no_tax_shift)).sendToTarget();
                if (handler != null)
                    handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
            }
        }

    }

    /**
     * Parameter, trip, extra, tip, price, discount and tariff callbacks are empty; only data,
     * function, status, driver-number and error replies drive this flow.
     */
    @Override
    public void taximeterParameter(ReadTaximeterParameterResponse response) {

    }

    @Override
    public void tripExtras(WriteExtraResponse response) {

    }

    @Override
    public void tripTips(WriteTipsResponse response) {

    }

    @Override
    public void tripInfo(ReadTripInfoResponse response) {

    }

    @Override
    public void commandError(TaxCmdAnswer errorAnswer) {

        // Any failed taximeter command, at any step, shows its coded message and the retry layout.
        Log.e(TAG, "Taximeter command error", true);

        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO, errorAnswer.getMessageByCode(DriverShiftContinueCard.this)).sendToTarget();

        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();

    }

    @Override
    public void fixedPriceResponse(WriteFixedPriceResponse response) {

    }

    @Override
    public void tripDiscount(WriteDiscountResponse response) {

    }

    @Override
    public void futureTariffResponse(WriteFutureTariffResponse response) {

    }

    @Override
    public void startTariffNumResponse(WriteTariffNumResponse response) {

    }




    /**
     * Writes the driver number the CCS returned into the taximeter. Short.decode accepts decimal,
     * "0x"/"#" hex and leading-zero octal, so "010" becomes 8. A value outside the short range or
     * a non-number (or no number yet) shows an error text with the retry buttons.
     */
    private void startTaxShift(String driverNumber) {

        try {

            TaximeterController.writeDriverNumber(Short.decode(driverNumber));

        } catch (NumberFormatException | NullPointerException e) {
            Log.e(TAG, "Cannot convert driver number - " + driverNumber, e, true);
            if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_wrong_driver)).sendToTarget();
            if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
        }

    }

    @Override
    public void functionResponse(WriteTaximeterFunctionResponse response) {

        Log.i(TAG, "Taximeter function response", true);

        if (isErrorResponse(response)) return;

        // Set only after the function write reports no error.
        isTaxShiftFinished = true;

        // Starts the 30 s wait for taximeterStatus, which removes this message before it writes
        // the driver number.
        Message msg = handler.obtainMessage(ReceiverHandler.MSG_TAX_RESPONSE_TIMEOUT);
        if (handler != null) handler.sendMessageDelayed(msg, TAX_RESPONSE_TIMEOUT);

    }

    @Override
    public void driverNumber(WriteDriverNumberResponse response) {

        Log.i(TAG, "Taximeter driver number response", true);

        // An error reply leaves the shared flag unchanged and shows retry.
        if (isErrorResponse(response)) return;

        Log.d(TAG,"Set RJCTT_ORDER flag to FALSE", true);
        // The success path clears the shared prolonging flag, as Cancel does, before the screen
        // closes.
        XBTConfig.isProlongingShift = false;

        shutDown();
        finish();

    }

    @Override
    public void taximeterStatus(byte tsStatus, byte tasStatus) {

        Log.i(TAG, String.format(Locale.getDefault(), "Taximeter status received %d-%d", tsStatus, tasStatus), true);

        // A first status byte of 4 or 5 closes the screen as cancelled without writing the driver
        // number; tasStatus is only logged.
        if ((tsStatus == 4) || (tsStatus == 5)) {
            Log.e(TAG, "Wrong status for prolonging shift! Exit...");
            setResult(RESULT_CANCELED);
            shutDown();
            finish();
        } else {
            // Removes the pending timeout first so it cannot show the retry layout after the write
            // begins.
            if (handler != null) handler.removeMessages(ReceiverHandler.MSG_TAX_RESPONSE_TIMEOUT);
            startTaxShift(driverNumber);
        }

    }

    /**
     * Returns false only when the reply has no exception and both error bytes are zero. A nonzero
     * byte adds a "FERC" line and an exception adds an "ERC" line, each after the command name;
     * both cases post the retry layout and return true.
     */
    private boolean isErrorResponse(HaleResponse response) {


        if (!response.exception) {
            // Example: err of {0, 5} is an error, while {0, 0} passes.
            if ((response.err[0] != 0) || (response.err[1] != 0)) {
                if (handler != null)
                    handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_taximeter_error) + response.getCommandName() + "\nFERC: " + Utils.binToPrintable(response.err)).sendToTarget();
                if (handler != null)
                    handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
                return true;
            }
        } else {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_taximeter_error) + response.getCommandName() + "\nERC: " + Utils.binToPrintable(response.err)).sendToTarget();
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
            return true;
        }

        return false;
    }

    // Test method only. Simulates processing of a TAX error response
    private void test_SimulateErrorResponse() {

        // Shows the same FERC-style text and retry layout that isErrorResponse produces for a
        // non-exception error, using fixed bytes.
        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO, "FERC: " + Utils.binToPrintable(new byte[]{0x66, 0x66})).sendToTarget();
        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();

    }
}
