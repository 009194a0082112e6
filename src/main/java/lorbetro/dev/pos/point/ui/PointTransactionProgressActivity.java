/*
 * Runs one card sale on a Bluetooth payment terminal as a dialog-style screen. It takes the fare
 * from the launching intent, polls the terminal state until the terminal reports it is free,
 * starts the operation, and returns the collected TransactionResult to the caller. PointParser
 * delivers terminal replies through the PointTransactionStateInterface callbacks, which only post
 * messages to ReceiverHandler, so views change on the handler's thread. Polling runs on its own
 * thread and stops once checkTerminalState is cleared. Receipts that arrive before the result
 * packet go straight to PrintActivity; later ones are buffered and split into paycheck and copy at
 * end of transaction.
 */
package lorbetro.dev.pos.point.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.pos.point.PointCommandManager;
import lorbetro.dev.pos.point.PointParser;
import lorbetro.dev.pos.point.commands.GetStateResponse;
import lorbetro.dev.pos.point.commands.Packet5;
import lorbetro.dev.pos.point.commands.Packet9;
import lorbetro.dev.pos.point.commands.PacketFR;
import lorbetro.dev.pos.point.interfaces.PointTransactionStateInterface;
import lorbetro.dev.taximeter.commands.TransactionResult;
import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;
import lorbetro.xbt2.R;

public class PointTransactionProgressActivity extends XbtBaseActivity implements PointTransactionStateInterface, View.OnClickListener {

    private final String TAG = "POINT_TRANSACTION";

    /**
     * Number of GET_STATE commands sent 3 s apart before the screen gives up, which is about 15 s
     * of polling plus a 1 s finish delay.
     */
    private final byte GET_STATE_ATTEMPTS = 5;

    /**
     * Values for Message.what; callbacks and the polling thread only post these, and
     * ReceiverHandler does all view work.
     */
    private final byte MSG_UPDATE_TRANSACTION_STATE = 1;
    private final byte MSG_FINISH = 2;
    private final byte MSG_ERROR = 3;
    private final byte MSG_UPDATE_TERMINAL_STATE = 4;
    private final byte MSG_INPUT_REQUEST = 10;
    private final byte MSG_ENABLE_RETRY = 100;

    private TextView txtState;
    private TextView txtDescription;

    private LinearLayout layoutProgress;
    private LinearLayout layoutError;
    private LinearLayout layoutControls;

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the activity, and every message below is handled there.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    /**
     * Fare with two decimals, kept for the start command once the terminal is free.
     */
    private String strFare;
    /**
     * Loop condition of the polling thread. It is cleared when the terminal is free or its batch
     * is full, on timeout, and in shutdown.
     */
    private boolean checkTerminalState = false;

    /**
     * Receipt text received after the result packet, appended in order; endOfTransaction splits it
     * at character code 29.
     */
    private String receipts = "";
    private String receiptSignatureVerification = "";

    /**
     * Null until a result packet arrives, and reset on each poll start; the print and cancel
     * buttons read it.
     */
    private TransactionResult trResult = null;

    /**
     * Decides in printRequest whether a receipt is printed at once or buffered.
     */
    private boolean isOperationResultReceived = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The configured orientation is applied on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }

        if (XBTConfig.switchToNightMode) {
            setTheme(R.style.XBT_DIALOG_NIGHT);
        } else {
            setTheme(R.style.XBT_DIALOG_DAY);
        }

        setContentView(R.layout.transaction_progress);
        // With this and the empty onBackPressed, the dialog closes only through its buttons or the
        // paths that call finish.
        setFinishOnTouchOutside(false);

        setTitle(R.string.label_sale);

        receipts = "";
        receiptSignatureVerification = "";

        txtState = (TextView) findViewById(R.id.txt_transaction_state);
        txtDescription = (TextView) findViewById(R.id.txt_description);

        layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);

        layoutError = (LinearLayout) findViewById(R.id.layout_error);
        layoutError.setVisibility(View.GONE);

        layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
        layoutControls.setVisibility(View.GONE);

        ((Button) findViewById(R.id.btn_print_receipt)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_try_again)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);

        // Extras are read without a null check, so the launching intent must carry a double under
        // "fare".
        Bundle b = this.getIntent().getExtras();

        double fare = b.getDouble("fare");
        // A zero fare shows the retry panel, and the terminal state request below is skipped, so
        // no transaction is started from here with a zero amount.
        if (fare == 0) {
            enableRetry(getString(R.string.msg_sum_not_defined));
        }
        // Locale.US keeps the decimal point a dot on any device locale; 7.5 becomes "7.50".
        strFare = String.format(Locale.US, "%.2f", fare);

        PointParser.setTransactionStateReceiver(this);

        if (fare != 0) {
            requestTerminalState();
        }
    }

    /**
     * Posts instead of touching views, so callbacks from any thread can use it.
     */
    private void enableRetry(String message) {
        handler.obtainMessage(MSG_ENABLE_RETRY, message).sendToTarget();
    }

    /**
     * Clears the previous result, the receipt buffer and the receipt flag, then starts a new
     * polling thread; each call starts its own thread.
     */
    private void requestTerminalState() {
        trResult = null;
        receipts = "";
        checkTerminalState = true;
        isOperationResultReceived = false;

        Thread searchTerminalThread = new Thread("STATE_CHECKER") {

            byte counter = 0;

            @Override
            public void run() {
                // Each pass shows the remaining attempts, 5 down to 1, sends one GET_STATE and
                // sleeps 3 s. If the flag is cleared elsewhere, the loop ends after the current
                // sleep without finishing the screen.
                while (checkTerminalState) {
                    Log.d(TAG, "Searching terminal, attempt #" + counter);
                    if (counter < GET_STATE_ATTEMPTS) {
                        if (handler != null) {
                            handler.obtainMessage(MSG_UPDATE_TRANSACTION_STATE, getString(R.string.msg_request_terminal_state) + (GET_STATE_ATTEMPTS - counter)).sendToTarget();
                        }
                        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.getState()));
                        counter++;

                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Error sleeping thread", e);
                        }
                    } else {
                        // On timeout the screen finishes after 1 s without setting a result, so
                        // the caller gets Android's default RESULT_CANCELED.
                        Log.w(TAG, "GET STATE timeout");
                        checkTerminalState = false;
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_FINISH), 1000);
                        break;
                    }
                }
            }
        };
        searchTerminalThread.start();
    }

    private void startTransaction(String fare) {
        // Strips the decimal point and any comma, so "12.50" is sent as "1250", the amount in
        // hundredths.
        fare = fare.replace(".", "");
        fare = fare.replace(",", "");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.startOfOperation(fare)));
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
    }

    /**
     * Stops polling and detaches from PointParser; each caller follows it with finish.
     */
    private void shutdown() {
        Log.d(TAG, "shutdown()");

        checkTerminalState = false;
        PointParser.removeTransactionStateReceiver();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");

        super.onDestroy();
        this.finish();

        // Removing the receiver here too detaches the callbacks however the screen is left.
        PointParser.removeTransactionStateReceiver();
    }

    @Override
    public void updateTransactionState(String state) {
        Log.d(TAG, "update state with " + state);
        handler.obtainMessage(MSG_UPDATE_TRANSACTION_STATE, state).sendToTarget();
    }

    @Override
    public void updateTerminalState(GetStateResponse response) {
        Log.d(TAG, "terminal state = " + new String(response.df1));
        handler.obtainMessage(MSG_UPDATE_TERMINAL_STATE, response).sendToTarget();
    }

    @Override
    public void inputRequest(PacketFR request) {
        if (handler != null) {
            handler.obtainMessage(MSG_INPUT_REQUEST, request).sendToTarget();
        }
    }

    @Override
    public void transactionResult(Packet5 packet) {
        Log.d(TAG, "Transaction result received!");
        if (packet != null) {
            isOperationResultReceived = true;
            trResult = new TransactionResult();

            if (!new String(packet.getDataField(1)).equals("000")) {
                trResult.errMsg = new String(packet.getDataField(1)) + " - " + Utils.bytesToString(packet.getDataField(2), "windows-1257");
                handler.obtainMessage(MSG_ERROR, trResult.errMsg).sendToTarget();
            }

            trResult.transactionId = new String(packet.getDataField(17));
            trResult.creditCard = new String(packet.getDataField(4));
            trResult.trPchNum = new String(packet.getDataField(6));
            trResult.trTermNum = new String(packet.getDataField(9));
        }
    }

    @Override
    public void printRequest(Packet9 packet) {
        Log.w(TAG, "Received print request");
        if (isOperationResultReceived) {
            Log.d(TAG, "isOperationResultReceived = true, adding receipt to receipts");
            receipts += Utils.bytesToString(packet.getDataField(1), "windows-1257");
        } else {
            Log.d(TAG, "isOperationResultReceived = false, printing received receipt");
            Intent intent = new Intent(this, PrintActivity.class);
            Bundle b = new Bundle();
            // Line feeds become carriage returns before printing.
            b.putSerializable("$print_single", Utils.bytesToString(packet.getDataField(1), "windows-1257").replaceAll("\n", "\r"));
            intent.putExtras(b);

            startActivity(intent);
        }
    }

    @Override
    public void endOfTransaction() {
        Log.w(TAG, "EOT received!");

        // Text before the first code-29 character is the paycheck and the next segment is the
        // copy. "A" + 29 + "B" + 29 gives paycheck "A" and copy "B". Plain "A" gives paycheck "A"
        // with nothing left, so the copy falls back.
        if (!receipts.equals("")) {
            // paycheck
            int end = receipts.indexOf(29);
            if (end == -1)
                end = receipts.length();
            trResult.trPaycheck = receipts.substring(0, end).replaceAll("\n", "\r");
            // Math.min keeps the start in range when no separator was found and end equals the
            // length.
            receipts = receipts.substring(Math.min(end + 1, receipts.length()));
            // paycheckCopy
            if (receipts.indexOf(29) != -1) {
                trResult.trPaycheckCopy = receipts.substring(0, receipts.indexOf(29)).replaceAll("\n", "\r");
            } else {
                // Without a second segment, the copy is the signature-verification text if set,
                // otherwise the paycheck itself.
                if (TextUtils.isEmpty(receiptSignatureVerification)) {
                    trResult.trPaycheckCopy = trResult.trPaycheck;
                } else {
                    trResult.trPaycheckCopy = receiptSignatureVerification;
                }
            }

        }

        // An empty errMsg returns the result and closes the screen. Any other value keeps the
        // screen open with the retry panel and prints the paycheck if one was received.
        if (trResult.errMsg.equals("")) {
            Intent transactionResult = new Intent();
            transactionResult.putExtra("$result", trResult);
            setResult(RESULT_OK, transactionResult);

            shutdown();
            finish();
        } else {
            enableRetry(trResult.errMsg);
            if (!trResult.trPaycheck.equals("")) {
                Intent intent = new Intent(this, PrintActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("$print_single", trResult.trPaycheck);
                intent.putExtras(b);
                startActivity(intent);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_print_receipt:
                Log.d(TAG, "[onClick] - PRINT RECEIPT");

                // Nothing to print before any result packet.
                if (trResult == null) {
                    break;
                }
                if (!trResult.trPaycheck.equals("")) {
                    Intent intent = new Intent(this, PrintActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("$print_single", trResult.trPaycheck);
                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), trResult.errMsg, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.btn_try_again:
                Log.d(TAG, "[onClick] - TRY AGAIN");
                // A zero fare never starts polling, so retry does nothing in that case.
                if (getIntent().getExtras().getDouble("fare") == 0) {
                    break;
                }

                layoutControls.setVisibility(View.GONE);
                layoutError.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);

                // Retrying restarts polling from zero and clears the previous result, its receipts
                // and the receipt flag.
                requestTerminalState();

                break;
            case R.id.btn_cancel:
                Log.d(TAG, "[onClick] - CANCEL");

                // Cancel still reports RESULT_OK, with trResult null if no result packet arrived
                // since polling last started.
                Intent transactionResult = new Intent();
                transactionResult.putExtra("$result", trResult);
                setResult(RESULT_OK, transactionResult);

                shutdown();
                finish();
                break;
        }
    }

    private class ReceiverHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TRANSACTION_STATE:
                    txtState.setText(msg.obj.toString());
                    break;
                case MSG_UPDATE_TERMINAL_STATE:
                    GetStateResponse response = (GetStateResponse) msg.obj;

                    // State "0" starts the sale and "5" hands over to BatchProgressActivity. Any
                    // other state only shows busy while the polling thread keeps asking.
                    if (response.getPosState().equals("0")) {
                        checkTerminalState = false;
                        startTransaction(strFare);
                    } else if (response.getPosState().equals("5")) {
                        checkTerminalState = false;

                        txtState.setText(getString(R.string.msg_terminal_batch_full));
                        shutdown();
                        startActivity(new Intent(PointTransactionProgressActivity.this, BatchProgressActivity.class));
                        finish();
                    } else {
                        txtState.setText(getString(R.string.msg_terminal_busy));
                    }
                    break;
                case MSG_ENABLE_RETRY:
                    txtDescription.setText(msg.obj.toString());
                    layoutProgress.setVisibility(View.GONE);
                    layoutError.setVisibility(View.VISIBLE);
                    layoutControls.setVisibility(View.VISIBLE);
                    break;
                case MSG_ERROR:
                    // Only updates the text; the retry panel appears later, when endOfTransaction
                    // sees the error.
                    txtDescription.setText(msg.obj.toString());
                    break;
                case MSG_FINISH:
                    Log.d(TAG, "Finish transaction execution");
                    shutdown();
                    finish();
                    break;
                case MSG_INPUT_REQUEST:
                    // The input request packet is passed on as a serializable extra.
                    Intent intent = new Intent(PointTransactionProgressActivity.this, InputRequestActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("$request", (PacketFR) msg.obj);
                    intent.putExtras(b);
                    startActivity(intent);
                    break;
            }
        }
    }


}
