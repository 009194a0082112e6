/*
 * Runs a card payment void on a payment terminal reached through XbtService, and shows its
 * progress in a dialog. On creation it reads the transaction id and price from the intent (except
 * for the SWED bank type), registers for PointParser callbacks, and starts a thread that polls the
 * terminal state every three seconds, up to five times. Callbacks are posted to a Handler, so view
 * changes run on the main thread; a ready state starts the void, and a full batch hands off to a
 * batch screen. Receipt text from print requests builds up until end of transaction, when it is
 * split into customer and merchant copies and sent to the print screen. shutdown has to run before
 * leaving, so the polling flag is cleared and the callback registrations are removed.
 */
package lorbetro.dev.pos.point.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.log.Log;
import lorbetro.network.CcsSender;
import lorbetro.network.LCardServerConnection;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.CcsTransactionVoid;
import lorbetro.network.interfaces.GetLastPaycheckInterface;
import lorbetro.utils.BankType;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;
import lorbetro.xbt2.R;

public class TransactionVoidActivity extends Activity implements PointTransactionStateInterface, GetLastPaycheckInterface,
        View.OnClickListener {
    private final String TAG = "POINT_VOID";

    /**
     * Number of state requests before giving up; with the three second sleep between them, the
     * terminal gets about fifteen seconds to answer.
     */
    private final byte GET_STATE_ATTEMPTS = 5;

    private String transactionId = "";

    /**
     * Price formatted with two decimals in onCreate and stripped of separators in
     * startTransactionVoid; it stays empty for the SWED bank type.
     */
    private String strPrice = "";

    /**
     * Filled from the input screen result when the request it answered was "1003".
     */
    private String transactionNumber = "";

    /**
     * Terminal id taken from the state response that reports the terminal ready.
     */
    private String terminalNum = "";

    private TextView txtState;
    private TextView txtError;

    private LinearLayout layoutProgress;
    private LinearLayout layoutError;
    private LinearLayout layoutControls;

    /**
     * Codes for the handler's what field; handleMessage switches on them, so each must differ from
     * the others.
     */
    private final byte MSG_UPDATE_TRANSACTION_STATE = 1;
    private final byte MSG_FINISH_SUCCESS = 2;
    private final byte MSG_FINISH_FAIL = 66;
    private final byte MSG_ERROR = 3;
    private final byte MSG_UPDATE_TERMINAL_STATE = 4;
    private final byte MSG_INPUT_REQUEST = 10;
    private final byte MSG_ENABLE_RETRY = 100;
    /**
     * Request code for the input screen, checked in onActivityResult; it is separate from the
     * message codes, so sharing a value with one is harmless.
     */
    private final byte CODE_INPUT_REQUEST = 1;

    /**
     * Created with the activity on the main thread, so every message it receives is handled there.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    /**
     * Text of every print request, appended in arrival order and split into receipts in
     * endOfTransaction.
     */
    private String receipts = "";

    /**
     * Stays null until the terminal sends a result packet; the OK button returns it to the caller.
     */
    private TransactionResult trResult = null;

    /**
     * Loop flag for the polling thread, written from both threads; it is cleared by a ready or
     * batch-full state, by the timeout, or by shutdown.
     */
    private boolean checkTerminalState = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // Applies the configured orientation on every API level except O.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(XBTConfig.screenOrientation);

        // The theme must be set before setContentView so the layout inflates with it.
        if (XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);

        setContentView(R.layout.manual_void);

        // With the empty onBackPressed, the dialog can only be left through the buttons or the
        // code paths that call finish.
        this.setFinishOnTouchOutside(false);

        txtState = findViewById(R.id.txt_transaction_state);
        txtError = findViewById(R.id.txt_description);

        layoutProgress = findViewById(R.id.layout_progress);
        layoutError = findViewById(R.id.layout_error);
        layoutError.setVisibility(View.GONE);

        layoutControls = findViewById(R.id.layout_controls);
        layoutControls.setVisibility(View.GONE);

        Button btnPrint = findViewById(R.id.btn_print_receipt);
        btnPrint.setOnClickListener(this);

        Button btnClose = findViewById(R.id.btn_ok);
        btnClose.setOnClickListener(this);

        // For SWED no id or price is read, so strPrice stays empty.
        if (XBTConfig.BANK_TYPE != BankType.SWED) {
            transactionId = getIntent().getExtras().getString("trId");
            double price = getIntent().getExtras().getDouble("price");

            // A missing id or a zero price ends the screen before callbacks are registered or
            // polling starts.
            if (TextUtils.isEmpty(transactionId)) {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.msg_tid_not_defined),
                        Toast.LENGTH_SHORT
                ).show();

                finish();
                return;
            }

            if (price == 0) {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.msg_sum_not_defined),
                        Toast.LENGTH_SHORT
                ).show();

                finish();
                return;
            }

            // Locale.US keeps the decimal point a dot on any device locale; for example 12.5
            // becomes "12.50".
            strPrice = String.format(Locale.US, "%.2f", price);
        }

        // Registered before polling starts, so the first state response can reach this activity.
        PointParser.setTransactionStateReceiver(this);

        if (XBTConfig.BANK_TYPE == BankType.SWED)
            TcpCommandHandler.setGetLastPaycheckInterface(this);

        requestTerminalState();
    }

    private class ReceiverHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TRANSACTION_STATE:
                    txtState.setText(msg.obj.toString());
                    break;
                // Success hides only the spinner, keeping the state text visible, then prints.
                case MSG_FINISH_SUCCESS:
                    Log.d(TAG, "Finish transaction execution");
                    ProgressBar progress = findViewById(R.id.progressBar1);
                    progress.setVisibility(View.GONE);

                    layoutControls.setVisibility(View.VISIBLE);

                    printVoidReceipts();
                    break;
                // Failure shows the error text and still tries to print any receipts that were
                // collected.
                case MSG_FINISH_FAIL:
                    txtError.setText(msg.obj.toString());
                    layoutProgress.setVisibility(View.GONE);
                    layoutError.setVisibility(View.VISIBLE);
                    layoutControls.setVisibility(View.VISIBLE);

                    printVoidReceipts();
                    break;
                // Shows the error without printing; endOfTransaction later sends a fail message
                // that repeats this text.
                case MSG_ERROR:
                    txtError.setText(msg.obj.toString());
                    layoutProgress.setVisibility(View.GONE);
                    layoutError.setVisibility(View.VISIBLE);
                    layoutControls.setVisibility(View.VISIBLE);
                    break;
                case MSG_UPDATE_TERMINAL_STATE:
                    GetStateResponse getState = (GetStateResponse) msg.obj;
                    if (getState.getPosState().equals("0")) {
                        // terminal ready for transaction
                        checkTerminalState = false;
                        terminalNum = getState.getTerminalId();
                        startTransactionVoid();
                    } else if (getState.getPosState().equals("5")) {
                        // terminal batch is full
                        checkTerminalState = false;
                        txtState.setText(getString(R.string.msg_terminal_batch_full));
                        // Callbacks are removed before switching to the batch screen, so this
                        // activity stops receiving terminal events.
                        shutdown();
                        startActivity(new Intent(TransactionVoidActivity.this, BatchProgressActivity.class));
                        finish();
                    } else {
                        // The flag stays set, so the polling thread keeps asking until the
                        // attempts run out.
                        txtState.setText(getString(R.string.msg_terminal_busy));
                    }
                    break;
                case MSG_INPUT_REQUEST:
                    // The terminal's input request is shown on its own screen; the answer comes
                    // back through onActivityResult.
                    Intent inputScreen = new Intent(TransactionVoidActivity.this, InputRequestActivity.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("$request", (PacketFR) msg.obj);

                    inputScreen.putExtras(extras);
                    startActivityForResult(inputScreen, CODE_INPUT_REQUEST);
                    break;
            }
        }
    }

    /**
     * Uses the fail message, so it also tries to print; with no result yet this only logs that
     * there is nothing to print.
     */
    private void displayError(String errorMessage) {
        if (handler != null)
            handler.obtainMessage(MSG_FINISH_FAIL, errorMessage).sendToTarget();
    }

    /**
     * Each call starts a new thread with its own counter, so a retry gets five fresh attempts.
     * Counter values 0 to 4 send five requests and show 5 down to 1 remaining; on the sixth pass
     * the counter equals 5 and the timeout error is shown.
     */
    private void requestTerminalState() {
        Log.d(TAG, "Requesting terminal state");
        checkTerminalState = true;
        Thread getState = new Thread("STATE_CHECKER") {
            byte counter = 0;
            @Override
            public void run() {
                // A ready state that arrives during the sleep clears the flag, so no further
                // request is sent after it.
                while (checkTerminalState) {
                    Log.d(TAG, "Searching terminal, attempt #" + counter);
                    if (counter < GET_STATE_ATTEMPTS) {
                        if (handler != null)
                            handler.obtainMessage(MSG_UPDATE_TRANSACTION_STATE, getString(R.string.msg_request_terminal_state) + String.valueOf(GET_STATE_ATTEMPTS - counter)).sendToTarget();
                        Log.d(TAG, "CHECK STATE " + counter);
                        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.getState()));
                        counter++;
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Error sleeping thread", e);
                        }
                    } else {
                        Log.w(TAG, "GET STATE timeout");
                        checkTerminalState = false;
                        displayError("timeout");
                        break;
                    }
                }
            }
        };
        getState.start();
    }

    /**
     * Removing the separators turns the amount into minor units, for example "12.50" becomes
     * "1250"; on a repeat call the replacements change nothing.
     */
    private void startTransactionVoid() {
        Log.d(TAG, "START VOID");
        strPrice = strPrice.replace(".", "");
        strPrice = strPrice.replace(",", "");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.startOfOperationVoid(transactionId, strPrice)));
    }

    /**
     * Left empty so the back key cannot end the void part way through.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    /**
     * Stops polling and unregisters the callbacks; every path that leaves through finish, except
     * the early returns in onCreate, calls it first.
     */
    private void shutdown() {
        Log.d(TAG, "shutdown()");
        checkTerminalState = false;
        if (XBTConfig.BANK_TYPE == BankType.SWED)
            TcpCommandHandler.removeGetLastPaycheckInterface();
        PointParser.removeTransactionStateReceiver();
    }

    @Override
    public void updateTransactionState(String state) {
        Log.d(TAG, "update state with " + state);
        // Posted to the handler because the text view may only be changed on the main thread.
        handler.obtainMessage(MSG_UPDATE_TRANSACTION_STATE, state).sendToTarget();
    }

    @Override
    public void updateTerminalState(GetStateResponse state) {
        Log.d(TAG, "terminal state = " + new String(state.df1));
        handler.obtainMessage(MSG_UPDATE_TERMINAL_STATE, state).sendToTarget();
    }

    /**
     * Needs a result with at least one non-empty receipt; both copies are joined into one print
     * job.
     */
    private void printVoidReceipts() {
        Log.d(TAG, "printVoidReceipts()");

        if (trResult != null && (!TextUtils.isEmpty(trResult.trPaycheck) || !TextUtils.isEmpty(trResult.trPaycheckCopy))) {
            String print = trResult.trPaycheck + trResult.trPaycheckCopy;

            Intent intent = new Intent(this, PrintActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("$print_single", print);
            intent.putExtras(bundle);

            startActivity(intent);
        } else
            Log.e(TAG, "No data to print! No transaction result or empty receipts.");
    }

    @Override
    public void inputRequest(PacketFR input) {
        if (handler != null)
            handler.obtainMessage(MSG_INPUT_REQUEST, input).sendToTarget();
    }

    /**
     * Data field 1 holds the result code and anything other than "000" is reported as an error,
     * built from that code and field 2 decoded as windows-1257. Fields 17 and 4 are kept as the
     * transaction id and the card.
     */
    @Override
    public void transactionResult(Packet5 resultPacket) {
        Log.d(TAG, "Transaction result received!");
        if (resultPacket != null) {
            trResult = new TransactionResult();

            if (!new String(resultPacket.getDataField(1)).equals("000")) {
                trResult.errMsg = new String(resultPacket.getDataField(1)) + " - "
                        + Utils.bytesToString(resultPacket.getDataField(2), "windows-1257");

                handler.obtainMessage(MSG_ERROR, trResult.errMsg).sendToTarget();
            }

            trResult.transactionId = new String(resultPacket.getDataField(17));
            trResult.creditCard = new String(resultPacket.getDataField(4));
        }
    }

    @Override
    public void printRequest(Packet9 receipt) {
        Log.w(TAG, "Received print request");
        receipts += Utils.bytesToString(receipt.getDataField(1), "windows-1257");
    }

    /**
     * Character 29 separates the receipts. For "A", 29, "B", 29 the customer receipt is "A", the
     * remainder is "B" followed by 29, and the merchant receipt is "B"; with no separator the
     * whole text is the customer receipt and is also used as the copy. Newlines become carriage
     * returns.
     */
    @Override
    public void endOfTransaction() {
        Log.w(TAG, "EOT received!");

        if (!receipts.equals("")) {
            // customer receipt
            int end = receipts.indexOf(29);
            if (end == -1)
                end = receipts.length();
            trResult.trPaycheck = receipts.substring(0, end).replaceAll("\n", "\r");
            // Math.min keeps substring in range when no separator was found and end equals the
            // length.
            receipts = receipts.substring(Math.min(end + 1, receipts.length()));

            // merchant receipt
            if (receipts.indexOf(29) != -1)
                trResult.trPaycheckCopy = receipts.substring(0, receipts.indexOf(29)).replaceAll("\n", "\r");
            else
                trResult.trPaycheckCopy = trResult.trPaycheck;
        }

        // An empty error message means the result code was "000", so the void counts as
        // successful.
        if (trResult.errMsg.equals(""))
            handler.obtainMessage(MSG_FINISH_SUCCESS).sendToTarget();
        else
            handler.obtainMessage(MSG_FINISH_FAIL, trResult.errMsg).sendToTarget();
    }

    /**
     * Sends the void to the card server on its own thread, so the caller does not wait for the
     * send.
     */
    private void sendVoidToCcs(final CcsTransactionVoid data) {

        final LCardServerConnection lcardServerConnection = CcsSender.getCcsConnection();

        Thread sender = new Thread("Sender") {
            @Override
            public void run() {
                lcardServerConnection.sendData(TcpCommandHandler.makeVOID_PAYCHECK(data));
            }

        };
        sender.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only accepted answers count, and only an answer to request "1003" is kept.
        if (requestCode == CODE_INPUT_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data.getExtras().getString("$request").equals("1003")) {
                transactionNumber = data.getExtras().getString("$input");
            }
        }
    }

    /**
     * On the SWED path the paycheck screen is opened with the id and offset, then this screen
     * unregisters and closes.
     */
    @Override
    public void paycheckResponse(int id, int offset) {
        Bundle extras = new Bundle();
        extras.putInt("id", id);
        extras.putInt("offset", offset);

        Intent i = new Intent(this, PaycheckActivity.class);
        i.putExtras(extras);

        startActivity(i);
        shutdown();
        finish();
    }

    @Override
    public void paycheckUnavailableResponse() {
        if (handler != null)
            handler.obtainMessage(MSG_ERROR, getString(R.string.msg_paycheck_unavailable)).sendToTarget();
    }

    /**
     * Print repeats printing or shows the error text in a toast; try again resets the views and
     * restarts polling; OK returns trResult, which may be null, with RESULT_OK.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_print_receipt) {
            Log.d(TAG, "[onClick] - PRINT RECEIPT");
            if (trResult != null)
                printVoidReceipts();
            else
                Toast.makeText(getApplicationContext(), txtError.getText(), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.btn_try_again) {
            Log.d(TAG, "[onClick] - TRY AGAIN");
            layoutControls.setVisibility(View.GONE);
            layoutError.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);

            requestTerminalState();
        } else if (id == R.id.btn_ok) {
            Log.d(TAG, "[onClick] - OK");

            Intent i = new Intent();
            i.putExtra("$result", trResult);
            setResult(RESULT_OK, i);
            shutdown();
            finish();
        }
    }

    /**
     * These interface callbacks need no action on this screen.
     */
    @Override
    public void xserverError() { }

    @Override
    public void socketTimeout() { }

    public void creditCardReceived(String cardData) { }

    public void loyaltyCardReceived(String cardData) { }

    public void finishLoyaltyCardReading() { }
}
