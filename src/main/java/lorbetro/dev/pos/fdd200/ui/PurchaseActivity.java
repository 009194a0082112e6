/*
 * Runs a card sale for a given fare on the payment terminal and returns the outcome to the caller
 * as a TransactionResult. onCreate turns the fare into a 12-character amount string, registers for
 * terminal callbacks and starts a background thread that polls the connection up to ten times,
 * five seconds apart. Once connected, checkForPendingOperation either hands off to
 * D200VoidActivity while an earlier sale is still marked pending, or advances the ECR receipt
 * number, marks it pending and starts the purchase. transactionResult either asks for signature
 * verification, reversing the sale if it is refused, or goes to processResultMakeReceipt, which
 * updates the pending flag and finishes or shows the retry layout. XBTConfig.IS_PENDING and
 * ECR_RECEIPT_NUM are shared with the void screen and reported to TcpCommandHandler after each
 * change here.
 */
package lorbetro.dev.pos.fdd200.ui;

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

import java.util.ArrayList;
import java.util.Locale;

import lv.welronor.ecremv.lib.android.ECR3Command;
import lv.welronor.ecremv.lib.android.ECR3Transaction;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.pos.fdd200.FdD200Service;
import lorbetro.dev.pos.fdd200.interfaces.ID200Transaction;
import lorbetro.dev.taximeter.commands.TransactionResult;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.ui.DialogYesNoActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class PurchaseActivity extends XbtBaseActivity implements ID200Transaction, View.OnClickListener {
    private final String TAG = PurchaseActivity.class.getSimpleName();

    /**
     * Ten attempts with a 5000 ms sleep after each failure gives roughly 50 seconds of searching
     * before the retry layout appears.
     */
    private final byte GET_STATE_ATTEMPTS = 10;
    private final byte CODE_DIALOG_REQUEST = 1;
    /**
     * Request code for the signature dialog, matched in onActivityResult.
     */
    private final byte CODE_VERIFY_SIGNATURE = 2;

    private LinearLayout layoutProgress, layoutError, layoutControls;
    private TextView txtState, txtDescription;
    private String strFare = "";
    private ReceiverHandler handler = new ReceiverHandler();
    /**
     * Written by the UI thread in shutDown and read by the polling thread. Setting it false stops
     * the loop and skips the step that follows it.
     */
    private boolean checkEcrConnection = false;

    /**
     * Selects the reversal branch in checkForPendingOperation; onCreate resets it to false.
     */
    private boolean isReversal = false;
    /**
     * Latest terminal reply. processResultMakeReceipt reads it, so it must be assigned before that
     * runs. onActivityResult clears it before starting a reversal.
     */
    private ECR3Transaction transactionResult = null;

    /**
     * Stays null until a reply is processed. The cancel button uses that to choose between
     * RESULT_OK and RESULT_CANCELED.
     */
    private TransactionResult trResult = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "SALE - onCreate()");

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }
        if (XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);

        setContentView(R.layout.transaction_progress);
        setFinishOnTouchOutside(false);
        setTitle(R.string.label_sale);

        txtState = findViewById(R.id.txt_transaction_state);
        txtDescription = findViewById(R.id.txt_description);
        layoutProgress = findViewById(R.id.layout_progress);

        layoutError = findViewById(R.id.layout_error);
        layoutError.setVisibility(View.GONE);
        layoutControls = findViewById(R.id.layout_controls);
        layoutControls.setVisibility(View.GONE);

        Button btnPrintReceipt = findViewById(R.id.btn_print_receipt);
        btnPrintReceipt.setOnClickListener(this);
        Button btnTryAgain = findViewById(R.id.btn_try_again);
        btnTryAgain.setOnClickListener(this);
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        Bundle b = getIntent().getExtras();
        double fare = b.getDouble("fare");
        // A zero fare shows the retry layout, and the connection check and purchase below are
        // skipped.
        if (fare == 0) {
            enableRetry(getString(R.string.msg_sum_not_defined));
        }
        // Locale.US fixes the decimal point. For example, a fare of 12.5 formats as "12.50", and
        // dropping the separator leaves "1250" (hundredths), which Utils.zeroPad takes to 12
        // characters.
        strFare = String.format(Locale.US, "%.2f", fare);
        strFare = strFare.replace(".", "");
        strFare = strFare.replace(",", "");
        strFare = Utils.zeroPad(strFare, 12);

        // Registered even for a zero fare, so shutDown on cancel always has something to remove.
        FdD200Service.setTransactionInterface(this);

        isReversal = false;
        if (fare != 0) {
            getECRConnection();
        }
    }

    private void enableRetry(String msg) {
        // Called from the polling thread, so the layout change is posted to the handler instead of
        // touching views here.
        if (handler != null) {
            handler.obtainMessage(handler.MSG_ENABLE_RETRY, msg).sendToTarget();
        }
    }

    private void getECRConnection() {
        checkEcrConnection = true;
        Thread thread = new Thread("CHECK_ECR_CONNECTION") {
            // Each call builds a new thread, so the counter restarts at 0 on every Try Again.
            byte counter = 0;

            @Override
            public void run() {
                // The status text shows the remaining attempts, 10 down to 1. A status of 1 breaks
                // out before the counter increments. An interrupted sleep is only logged, and
                // polling continues.
                while (checkEcrConnection && counter < GET_STATE_ATTEMPTS) {
                    Log.d(TAG, "Searching pinpad, attempt #" + counter);

                    if (handler != null) {
                        handler.obtainMessage(
                                handler.INDICATION_REQUEST,
                                getString(R.string.msg_request_terminal_state) + String.valueOf(GET_STATE_ATTEMPTS - counter)
                        ).sendToTarget();
                    }

                    int connectionStatus = FdD200Service.getEcrConnectionStatus();
                    if (connectionStatus == 1) {
                        Log.i(TAG, "Pinpad found!");
                        break;
                    }

                    counter++;
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Error sleeping thread", e);
                    }
                }
                // If the flag is already false, shutDown ran during polling (cancel or a result),
                // so nothing else happens. Otherwise the status is read again, because the loop
                // may have ended on the attempt limit.
                if (checkEcrConnection) {
                    checkEcrConnection = false;

                    int connectionStatus = FdD200Service.getEcrConnectionStatus();
                    if (connectionStatus != 1) {
                        Log.e(TAG, "Pinpad not found!");
                        enableRetry(getString(R.string.msg_no_terminal));
                        return;
                    }

                    Log.w(TAG, "Pinpad found! Checking for pending operation...");
                    // Runs on the polling thread, so the activity start or purchase request below
                    // is issued from that thread.
                    checkForPendingOperation();
                }
            }
        };

        thread.start();
    }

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

    private void shutDown() {
        checkEcrConnection = false;
        FdD200Service.removeTransactionInterface();
    }

    private void checkForPendingOperation() {
        Log.i(TAG, "Checking for pending operation...");

        // A still-pending earlier sale must be resolved first. The void screen opens, and this
        // sale ends without setting a result.
        if (XBTConfig.IS_PENDING) {
            Log.e(TAG, "Pending operation detected");
            shutDown();
            startActivity(new Intent(this, D200VoidActivity.class));
            finish();
        } else {
            if (!isReversal) {
                Log.d(TAG, "Increment ECR number");
                // The number is advanced and marked pending before the purchase is sent. If no
                // reply ever clears the flag, the next sale is redirected to the void screen for
                // this number.
                XBTConfig.incrementECRNumber();
                XBTConfig.IS_PENDING = true;
                TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);

                FdD200Service.makePurchase(this, strFare);
            } else {
                String receiptNum = String.valueOf(XBTConfig.ECR_RECEIPT_NUM);
                receiptNum = Utils.zeroPad(receiptNum, 10);
                if (!TextUtils.isEmpty(receiptNum)) {
                    Log.e(TAG, "No receipt number");
                    return;
                }
                FdD200Service.makeReversal(this, receiptNum);
            }
        }
    }

    /**
     * Builds trResult from transactionResult. Anything but P000 gives "code - message" as errMsg.
     * A successful reversal (P000 with id REV) is given the BWS text, so it also takes the error
     * path.
     */
    private void processResultMakeReceipt() {
        trResult = new TransactionResult();
        Log.d(TAG, String.format("Card entry: %s", transactionResult.ResTransactionDataSource));

        if (!transactionResult.ErrorCode.equals("P000")) {
            trResult.errMsg = String.format("%s - %s", transactionResult.ErrorCode, transactionResult.ErrorMessage);
        }

        if (transactionResult.ErrorCode.equals("P000") && transactionResult.ResMessageId.equals("REV")) {
            trResult.errMsg = getString(R.string.BWS);
        }

        // A failed reversal keeps the sale pending. Otherwise any code not starting with "E"
        // clears the flag, and E codes leave it unchanged. Trace: P000 purchase clears the flag,
        // and a non-P000 REV reply sets it true.
        if (!transactionResult.ErrorCode.equals("P000") && transactionResult.ResMessageId.equals("REV")) {
            XBTConfig.IS_PENDING = true;
        } else {
            if (!transactionResult.ErrorCode.startsWith("E")) {
                XBTConfig.IS_PENDING = false;
            }
        }

        TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);


        trResult.trPaycheck = transactionResult.ReceiptMerchant;
        if (!TextUtils.isEmpty(trResult.trPaycheck))
            trResult.trPaycheck = trResult.trPaycheck + "\r\r\r";
        trResult.trPaycheckCopy = transactionResult.ReceiptCardHolder;
        if (!TextUtils.isEmpty(trResult.trPaycheckCopy))
            trResult.trPaycheckCopy = trResult.trPaycheckCopy + "\r\r\r";
        trResult.creditCard = transactionResult.ResPan;

        trResult.trPchNum = transactionResult.ResEcrReceiptNumber;
        trResult.trTermNum = transactionResult.ResTerminalId;

        // Only an empty errMsg counts as success. The result is returned and the activity closes;
        // every other case stays open with the retry layout.
        if (TextUtils.isEmpty(trResult.errMsg)) {
            Intent intent = new Intent();
            intent.putExtra("$result", trResult);
            setResult(RESULT_OK, intent);
            shutDown();
            finish();
        } else {
            enableRetry(trResult.errMsg);
            if (!TextUtils.isEmpty(trResult.trPaycheck)) {
                // After a successful reversal, the merchant receipt is sent twice as a print list.
                // Other failures print it once.
                if (transactionResult.ErrorCode.equals("P000") && transactionResult.ResMessageId.equals("REV")) {
                    ArrayList<String> printList = new ArrayList<>();
                    printList.add(trResult.trPaycheck);
                    printList.add(trResult.trPaycheck);

                    Intent service = new Intent(this, PrintActivity.class);
                    Bundle b = new Bundle();
                    b.putBoolean("$is_list", true);
                    b.putSerializable("$print_list", printList);
                    service.putExtras(b);
                    startActivity(service);
                } else {
                    Intent service = new Intent(this, PrintActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("$print_single", trResult.trPaycheck);
                    service.putExtras(b);

                    startActivity(service);
                }
            }
        }
    }

    @Override
    public void commandResult(ECR3Command ecr3Command) {
    }

    @Override
    public void transactionResult(ECR3Transaction transactionResult) {
        Log.i(TAG, "transaction result received!");
        Log.d(TAG, "MSG ID = " + transactionResult.ResMessageId);
        Log.d(TAG, "MSG TYPE = " + transactionResult.ResMessageType);

        this.transactionResult = transactionResult;
        // B018 clears the pending flag and hands over to D200SettlementActivity instead of
        // returning a result.
        if (this.transactionResult.ErrorCode.equals("B018")) {
            XBTConfig.IS_PENDING = false;
            TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
            shutDown();
            startActivity(new Intent(PurchaseActivity.this, D200SettlementActivity.class));
            finish();
            return;
        }

        // "S".equals keeps a null verification char from throwing. An approved sale needing a
        // signature prints the merchant receipt, then asks for confirmation. The answer arrives in
        // onActivityResult with CODE_VERIFY_SIGNATURE.
        if (transactionResult.ErrorCode.equals("P000") && ("S".equals(transactionResult.ResCardholderVerChar) || "C".equals(transactionResult.ResCardholderVerChar))) {

            Intent service = new Intent(this, PrintActivity.class);
            Bundle b = new Bundle();
            String strPrint = transactionResult.ReceiptMerchant;
            if (!TextUtils.isEmpty(strPrint))
                strPrint = strPrint + "\r\r\r";

            b.putSerializable("$print_single", strPrint);
            service.putExtras(b);
            startActivity(service);

            Intent infoWithArgs = new Intent(this, DialogYesNoActivity.class);
            Bundle args = new Bundle();
            args.putString("$text", getString(R.string.msg_verify_signature));

            infoWithArgs.putExtras(args);
            startActivityForResult(infoWithArgs, CODE_VERIFY_SIGNATURE);

        } else {
            processResultMakeReceipt();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_print_receipt) {
            Log.d(TAG, "[onClick] - PRINT RECEIPT");

            // Does nothing until a reply has been processed. An empty receipt shows the stored
            // error text instead of printing.
            if (trResult != null) {
                if (!trResult.trPaycheck.equals("")) {
                    Intent i = new Intent(PurchaseActivity.this, PrintActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("$print_single", trResult.trPaycheck);
                    i.putExtras(b);
                    startActivity(i);
                } else {
                    Toast.makeText(getApplicationContext(), trResult.errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (v.getId() == R.id.btn_try_again) {
            Log.d(TAG, "[onClick] - TRY AGAIN");
            // A zero fare can never be retried, so that screen only offers print or cancel.
            if (getIntent().getExtras().getDouble("fare") == 0) {
                return;
            }

            layoutControls.setVisibility(View.GONE);
            layoutError.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);
            getECRConnection();
        } else if (v.getId() == R.id.btn_cancel) {
            Log.d(TAG, "[onClick] - CANCEL");

            // RESULT_OK is returned whenever a reply was processed, even a failed one, so the
            // caller still receives its errMsg.
            Intent intent = new Intent();
            intent.putExtra("$result", trResult);
            if (trResult != null) {
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED, intent);
            }
            shutDown();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CODE_VERIFY_SIGNATURE) {
            // A confirmed signature continues to normal result handling. Any other answer reverses
            // the current receipt number, and the reply comes back through transactionResult into
            // the REV branches of processResultMakeReceipt.
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "sianature ok");
                processResultMakeReceipt();
            } else {
                Log.d(TAG, "sianature not ok, make reversal!");

                String receiptNum = String.valueOf(XBTConfig.ECR_RECEIPT_NUM);
                receiptNum = Utils.zeroPad(receiptNum, 10);
                transactionResult = null;
                FdD200Service.makeReversal(this, receiptNum);
            }
        }
    }

    /**
     * INDICATION_REQUEST updates the status line. MSG_ENABLE_RETRY shows the error text and swaps
     * the progress view for the error layout and buttons.
     */
    private class ReceiverHandler extends Handler {
        public final byte INDICATION_REQUEST = 1;
        public final byte DIALOG_REQUEST = 2;
        public final byte MSG_ENABLE_RETRY = 100;

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INDICATION_REQUEST:
                    txtState.setText(msg.obj.toString());
                    break;

                case MSG_ENABLE_RETRY:
                    txtDescription.setText(msg.obj.toString());

                    layoutProgress.setVisibility(View.GONE);
                    layoutError.setVisibility(View.VISIBLE);
                    layoutControls.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
