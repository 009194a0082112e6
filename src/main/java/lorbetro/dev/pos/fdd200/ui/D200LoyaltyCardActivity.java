/*
 * Reads a loyalty card on the pinpad and returns its track, optionally after a validation step.
 * onCreate registers the activity with FdD200Service and starts a background thread that polls the
 * connection status. Once connected, checkForPendingOperation either hands over to
 * D200VoidActivity or starts a card read. The read arrives in transactionResult, which trims the
 * track and either returns it at once or launches LoyaltyCardValidationActivity, whose answer
 * comes back through onActivityResult. Background steps change the screen only through
 * ReceiverHandler messages, and the result paths call shutDown to stop polling and unregister from
 * the service.
 */
package lorbetro.dev.pos.fdd200.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import lv.welronor.ecremv.lib.android.ECR3Command;
import lv.welronor.ecremv.lib.android.ECR3Transaction;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fdd200.FdD200Service;
import lorbetro.dev.pos.fdd200.interfaces.ID200Transaction;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.ui.LoyaltyCardValidationActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class D200LoyaltyCardActivity
        extends XbtBaseActivity
        implements ID200Transaction {

    private final String TAG = D200LoyaltyCardActivity.class.getSimpleName();
    //--- OPERATION ----------------------------------------------------------------------------------------------------------------------
    private static final int CODE_LCARD_VALIDATION = 1;
    //--- EXTRA --------------------------------------------------------------------------------------------------------------------------
    public static final String EXTRA_PRICE = "$price";
    /**
     * These are intent extra keys read in onCreate. EXTRA_VALIDATION defaults to true when absent,
     * and EXTRA_PRICE is read only when validation is required.
     */
    public static final String EXTRA_VALIDATION = "$validation";
    //--- ATTRIBUTES ---------------------------------------------------------------------------------------------------------------------
    private TextView txtState;
    /**
     * The handler is created with the activity on the main thread, so its messages are handled
     * there; the polling thread and the result callbacks use it for every screen change.
     */
    private ReceiverHandler handler = new ReceiverHandler();
    /**
     * The polling loop runs only while this is true. shutDown clears it, so a search in progress
     * stops and does not act on its outcome.
     */
    private boolean checkEcrConnection;

    /**
     * This is the number of status checks. With the 5-second pause after each failed check, a
     * missing pinpad is reported after about 50 seconds.
     */
    private final byte GET_STATE_ATTEMPTS = 10;

    /**
     * It stays 0.0 unless validation is required and a price extra was given, and 0.0 later turns
     * the "$checksum" flag off.
     */
    private double totalPrice = 0.0;

    /**
     * Holds the last track read, so it can still be returned after validation finishes.
     */
    private String track = "";
    private boolean validationRequired = true;

    //--- XbtBaseActivity ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "LOYALTY READING - onCreate()");
        super.onCreate(savedInstanceState);

        // This must come before setContentView, because Android refuses window features once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Orientation is forced on every SDK level except Android 8.0.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(XBTConfig.screenOrientation);

        if (XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);

        setContentView(R.layout.loyalty_reading);

        // Touching outside the dialog-themed window does not close it, so the screen ends only
        // through a result path.
        setFinishOnTouchOutside(false);

        txtState = findViewById(R.id.txt_transaction_state);

        Bundle extras = getIntent().getExtras();
        // Without extras the activity neither registers with the service nor starts the pinpad
        // search, and it stays on screen.
        if (extras == null)
            return;
        //---
        validationRequired = extras.getBoolean(EXTRA_VALIDATION, true);
        if (validationRequired)
            totalPrice = extras.getDouble(EXTRA_PRICE);

        //---
        FdD200Service.setTransactionInterface(this);
        // Registration happens before polling, so this activity is already the registered
        // interface when the card read is requested later.
        getECRConnection();
    }

    //--- ECR ACTIONS --------------------------------------------------------------------------------------------------------------------
    private void getECRConnection() {
        checkEcrConnection = true;
        new Thread("CHECK_ECR_CONNECTION") {
            // Only this thread uses the counter; it counts failed status checks.
            byte counter = 0;

            @Override
            public void run() {
                // Status 1 is the only value treated as connected. The countdown shown is
                // GET_STATE_ATTEMPTS minus counter, so it reads 10 on the first check and 1 on the
                // last.
                while (checkEcrConnection && counter < GET_STATE_ATTEMPTS) {
                    Log.d(TAG, "Searching pinpad, attempt #" + counter);
                    if (handler != null) {
                        handler.obtainMessage(
                                handler.INDICATION_REQUEST,
                                getString(R.string.msg_request_terminal_state) + String.valueOf(GET_STATE_ATTEMPTS - counter)).sendToTarget();
                    }
                    //---
                    if (FdD200Service.getEcrConnectionStatus() == 1) {
                        Log.i(TAG, "Pinpad found!");
                        break;
                    }
                    counter++;
                    try {
                        // An interruption is only logged, and the loop goes on to the next check.
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Error sleeping thread", e);
                    }
                }
                // If shutDown ran during the search, the thread exits here without setting a
                // result or showing anything.
                if (!checkEcrConnection)
                    return;
                checkEcrConnection = false;
                // Status is read once more after the loop, so a connection that appears during the
                // last pause still counts as found.
                if (FdD200Service.getEcrConnectionStatus() != 1) {
                    Log.e(TAG, "Pinpad not found!");
                    //---
                    setResult(RESULT_CANCELED);
                    //---
                    shutDown();
                    //--- show information message in MAIN thread
                    if (handler != null) {
                        // The error is shown as a dialog on the main thread after the result is
                        // set to cancelled and the activity is unregistered.
                        handler.obtainMessage(
                                handler.MSG_INFO_ERR,
                                getString(R.string.msg_no_terminal)).sendToTarget();
                    }
                    return;
                }
                Log.w(TAG, "Pinpad found! Checking for pending operation...");
                // This runs on the polling thread, not the main thread, which is why its screen
                // text also goes through the handler.
                checkForPendingOperation();
            }
        }.start();
    }

    private void checkForPendingOperation() {
        // When the shared pending flag is set, the activity cancels and hands over to
        // D200VoidActivity, and no card is read.
        if (XBTConfig.IS_PENDING) {
            Log.d(TAG, "Pending operation detected");
            setResult(RESULT_CANCELED);
            shutDown();
            startActivity(
                    new Intent(D200LoyaltyCardActivity.this, D200VoidActivity.class));
            finish();
        } else {
            if (handler != null) {
                handler.obtainMessage(
                        handler.INDICATION_REQUEST,
                        getString(R.string.txt_reading_client_card)).sendToTarget();
            }
            //---
            XBTConfig.incrementECRNumber();
            XBTConfig.IS_PENDING = false;
            // The receipt number is incremented first, so TcpCommandHandler receives the new
            // number together with the cleared pending flag before the read starts.
            TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
            //---
            FdD200Service.makeReadCard(D200LoyaltyCardActivity.this);
        }
    }

    //--- APP ----------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // super is not called, so Back cannot close this screen.
        Log.w(TAG, "onBackPressed() - disabled");
        //disabled
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    //--- SHUT DOWN ----------------------------------------------------------------------------------------------------------------------
    private void shutDown() {
        // Clearing the flag ends any running search; removing the interface detaches this activity
        // from FdD200Service.
        checkEcrConnection = false;
        FdD200Service.removeTransactionInterface();
    }

    private class ReceiverHandler
            extends Handler {
        public final byte INDICATION_REQUEST = 1;
        public final byte DIALOG_REQUEST = 2;
        public final byte MSG_INFO_ERR = 3;

        @Override
        public void handleMessage(Message message) {
            // A message whose code has no case here is ignored.
            switch (message.what) {
                case INDICATION_REQUEST:
                    // Every message carries its text in obj.
                    txtState.setText(message.obj.toString());
                    break;
                case MSG_INFO_ERR:
                    // The text is either "code - message" from a failed read or the no-terminal
                    // message from the polling thread.
                    showErrorDialog(message.obj.toString(), true);
                    break;
            }
        }
    }

    //--- LOYALTY CARD VALIDATION ------------------------------------------------------------------------------------------------------
    private void requestLoyaltyCardValidation(String track, double totalPrice) {
        Intent validation = new Intent(this, LoyaltyCardValidationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("$card", track);
        // "$checksum" is true only for a nonzero price; for example, 12.50 gives true and 0.0
        // gives false.
        bundle.putDouble("$SUM", totalPrice);
        //---
        bundle.putBoolean("$checksum", totalPrice != 0);
        //---
        validation.putExtras(bundle);
        // The answer returns through onActivityResult under CODE_LCARD_VALIDATION.
        startActivityForResult(validation, CODE_LCARD_VALIDATION);
    }

    //--- CLIENT CARD READING RESULT ---------------------------------------------------------------------------------------------------
    @Override
    public void transactionResult(ECR3Transaction transaction) {
        Log.i(TAG, "transaction result received!");
        Log.d(TAG, "MSG ID = " + transaction.ResMessageId);
        Log.d(TAG, "MSG TYPE = " + transaction.ResMessageType);
        // Error code B018 is handled apart from the other errors: instead of reporting, the
        // activity unregisters and hands over to D200SettlementActivity.
        if (transaction.ErrorCode.equals("B018")) {
            shutDown();
            startActivity(new Intent(this, D200SettlementActivity.class));
            finish();
            return;
        }
        // Any code other than P000 counts as a failure, and the dialog shows the code and message
        // joined by a dash.
        if (!transaction.ErrorCode.equals("P000")) {
            //--- show info message in MAIN thread
            if (handler != null) {
                handler.obtainMessage(handler.MSG_INFO_ERR, String.format("%s - %s", transaction.ErrorCode, transaction.ErrorMessage)).sendToTarget();
            }
            shutDown();
            setResult(RESULT_CANCELED, new Intent());
            return;
        }
        //--- parse track
        track = transaction.ResPan;
        // Only the part before the first "=" is kept; for example, 6012345678901234=2512101
        // becomes 6012345678901234.
        if (track.contains("="))
            track = track.substring(0, track.indexOf("="));

        if (validationRequired)
            requestLoyaltyCardValidation(track, totalPrice);
        else {
            shutDown();
            Intent result = new Intent();
            // Without validation the track is returned at once under "$track" with RESULT_OK.
            result.putExtra("$track", track);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_LCARD_VALIDATION) {
            // A cancelled or failed validation still goes to processLoyaltyCardValidationResponse,
            // only with a null response.
            if (resultCode == RESULT_OK)
                processLoyaltyCardValidationResponse((LCardValidationResponse) data.getSerializableExtra("$response"));
            else
                processLoyaltyCardValidationResponse(null);
        }
    }

    //--- LOYALTY CARD VALIDATION RESULT -----------------------------------------------------------------------------------------------
    private void processLoyaltyCardValidationResponse(LCardValidationResponse response) {
        shutDown();
        //---
        Intent result = new Intent();
        result.putExtra("$response", response);
        result.putExtra("$track", track);
        // The result here is always RESULT_OK, so callers tell validation outcomes apart by
        // "$response", which may be null.
        setResult(RESULT_OK, result);
        finish();
    }

    //--- ECR UNUSED OVERRIDE METHODS
    @Override
    public void commandResult(ECR3Command command) {
    }
}
