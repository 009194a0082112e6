/*
 * Runs a settlement on the pinpad, prints and stores the merchant report, and then requests an
 * initialization. onCreate registers with FdD200Service and polls the connection on a background
 * thread. Once connected, checkForPendingOperation either hands over to D200VoidActivity or
 * requests the settlement. The settlement answer arrives in transactionResult, which saves and
 * prints the report and, on code P000, calls initialization. The initialization answer arrives in
 * commandResult, which ends the activity. The state field records which step is outstanding, and
 * the exit paths call shutDown to stop polling and unregister.
 */
package lorbetro.dev.pos.fdd200.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import lv.welronor.ecremv.lib.android.ECR3Command;
import lv.welronor.ecremv.lib.android.ECR3Transaction;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.pos.fdd200.FdD200Service;
import lorbetro.dev.pos.fdd200.interfaces.ID200Transaction;
import lorbetro.dev.pos.point.BatchFileManager;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.ui.InformationBoxActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class D200SettlementActivity
        extends XbtBaseActivity
        implements ID200Transaction {

    private final String TAG = D200SettlementActivity.class.getSimpleName();

    private TextView txtState;
    private ReceiverHandler handler = new ReceiverHandler();
    /**
     * Polling runs only while this is true. shutDown clears it, so a search in progress exits
     * without acting.
     */
    private boolean checkEcrConnection = false;
    private boolean shouldSendIni = true;

    /**
     * Ten checks with a 5-second pause after each failed one mean a missing pinpad is reported
     * after about 50 seconds.
     */
    private final byte GET_STATE_ATTEMPTS = 10;

    //--- STATES -------------------------------------------------------------------------------------------------------------------------
    private final byte STATE_IDLE = 0;
    /**
     * The state becomes STATE_SETTLEMENT when the settlement is requested, STATE_INITIALIZATION
     * when initialization is requested, and STATE_IDLE when either result arrives.
     */
    private final byte STATE_HOST_LIST = 1;
    private final byte STATE_SETTLEMENT = 2;
    private final byte STATE_INITIALIZATION = 3;
    //---
    private byte state = STATE_IDLE;

    //--- OPERATION ----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "STARTING SETTLEMENT - onCreate()");
        super.onCreate(savedInstanceState);

        // Orientation is forced on every SDK level except Android 8.0.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(XBTConfig.screenOrientation);

        if (XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);

        // This must precede setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.batch_progress);
        setFinishOnTouchOutside(false);
        setTitle(R.string.label_batch);
        //---
        txtState = findViewById(R.id.txt_batch_state);
        //---
        FdD200Service.setTransactionInterface(this);
        // Registration comes before polling, so this activity is already the registered interface
        // when the settlement is requested.
        getECRConnection();
    }

    //--- ECR ACTIONS --------------------------------------------------------------------------------------------------------------------
    private void getECRConnection() {
        checkEcrConnection = true;
        new Thread("CHECK_ECR_CONNECTION") {
            byte counter = 0;

            @Override
            public void run() {
                // Only a status of 1 counts as connected. The countdown shown is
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
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        // An interruption is only logged, and the loop continues with the next
                        // check.
                        Log.e(TAG, "Error sleeping thread", e);
                    }
                }
                // A shutDown during the search leaves the flag false, and the thread returns
                // without touching the result.
                if (!checkEcrConnection)
                    return;
                checkEcrConnection = false;
                // Status is read again after the loop, so a connection that appears during the
                // last pause still counts.
                if (FdD200Service.getEcrConnectionStatus() != 1) {
                    Log.e(TAG, "Pinpad not found!");
                    //--- show info message in MAIN thread
                    if (handler != null) {
                        // Here the failure is shown only as the state text, and the activity then
                        // cancels, unregisters and finishes.
                        handler.obtainMessage(
                                handler.INDICATION_REQUEST,
                                getString(R.string.msg_no_terminal)).sendToTarget();
                    }
                    setResult(RESULT_CANCELED);
                    shutDown();
                    finish();
                    return;
                }
                Log.w(TAG, "Pinpad found! Checking for pending operation...");
                // This runs on the polling thread, so its screen updates also go through the
                // handler.
                checkForPendingOperation();
            }
        }.start();
    }

    //--- APP ----------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        Log.w(TAG, "onBackPressed() - disabled");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    //--- SHUT DOWN ----------------------------------------------------------------------------------------------------------------------
    private void shutDown() {
        checkEcrConnection = false;
        FdD200Service.removeTransactionInterface();
    }

    private class ReceiverHandler
            extends Handler {
        public final byte INDICATION_REQUEST = 1;
        public final byte DIALOG_REQUEST = 2;
        public final byte MSG_INFO = 3;

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case INDICATION_REQUEST:
                    txtState.setText(message.obj.toString());
                    break;
                case MSG_INFO:
                    // MSG_INFO opens InformationBoxActivity as a separate screen, with the text
                    // passed under "$info".
                    Intent intent = new Intent(D200SettlementActivity.this, InformationBoxActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("$info", message.obj.toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
            }
        }
    }

    private void checkForPendingOperation() {
        // When the shared pending flag is set, no settlement is sent; the activity cancels and
        // hands over to D200VoidActivity.
        if (XBTConfig.IS_PENDING) {
            Log.d(TAG, "Pending operation detected");
            setResult(RESULT_CANCELED);
            shutDown();
            startActivity(new Intent(D200SettlementActivity.this, D200VoidActivity.class));
            finish();
        } else {
            state = STATE_SETTLEMENT;
            //---
            if (handler != null) {
                handler.obtainMessage(
                        handler.INDICATION_REQUEST,
                        getString(R.string.msg_sending_settlement)).sendToTarget();
            }
            //---
            XBTConfig.incrementECRNumber();
            XBTConfig.IS_PENDING = false;
            // The number is incremented first, so TcpCommandHandler gets the new receipt number
            // with the cleared pending flag before the settlement request.
            TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
            //---
            FdD200Service.makeSettlement(D200SettlementActivity.this);
        }
    }

    private void initialization() {
        state = STATE_INITIALIZATION;
        if (handler != null) {
            handler.obtainMessage(
                    handler.INDICATION_REQUEST,
                    getString(R.string.msg_initialization)).sendToTarget();
        }
        try {
            // This blocks the calling thread for two seconds before initialization is requested;
            // an interruption only cuts the pause short.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        FdD200Service.makeInitialization(D200SettlementActivity.this);
    }

    //--- ECR COMMAND RESULTS ------------------------------------------------------------------------------------------------------------
    @Override
    public void commandResult(ECR3Command command) {
        Log.i(TAG, "command result received!");
        // Any command result is taken as the end of initialization, and the activity returns
        // RESULT_OK and closes whatever command.Data holds.
        state = STATE_IDLE;
        //--- processing command result
        Log.i(TAG, "Initialization: " + command.Data);
        setResult(RESULT_OK);
        shutDown();
        finish();
    }

    @Override
    public void transactionResult(ECR3Transaction transaction) {
        Log.i(TAG, "transaction result received!");
        Log.d(TAG, "MSG ID = " + transaction.ResMessageId);
        Log.d(TAG, "MSG TYPE = " + transaction.ResMessageType);
        state = STATE_IDLE;
        //--- processing result
        String batch = transaction.ReceiptMerchant;
        // TextUtils.isEmpty covers both a null and an empty report, and only a nonempty one gets
        // three carriage returns appended.
        if (!TextUtils.isEmpty(batch))
            batch += "\r\r\r";
        //---
        BatchFileManager.saveToFile(batch);
        if (!TextUtils.isEmpty(batch)) {
            Intent printReceipt = new Intent(D200SettlementActivity.this, PrintActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("$print_single", batch);
            // The print screen opens with retry enabled, while this activity goes on to
            // initialization or finishes.
            bundle.putBoolean("$enable_retry", true);
            printReceipt.putExtras(bundle);
            startActivity(printReceipt);
        }
        // Only P000 leads to initialization. Any other code still returns RESULT_OK, so the result
        // code alone does not show whether settlement succeeded.
        if (transaction.ErrorCode.equals("P000")) {
            Log.d(TAG, "send INI after successful settlement");
            initialization();
        } else {
            Log.w(TAG, "exit without sending INI");
            setResult(RESULT_OK);
            shutDown();
            finish();
        }
    }
}
