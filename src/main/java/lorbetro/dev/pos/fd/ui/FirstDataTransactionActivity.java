/*
 * Runs one card sale on an external payment terminal for the fare passed in the intent, and hands
 * a TransactionResult back to the caller. onCreate turns the fare into terminal form and registers
 * this activity with FirstDataParser. A background thread then polls HemsConfig for the terminal
 * link, and checkForPendingOperation either starts the sale or hands over to the void screen.
 * Terminal replies arrive through the FirstDataTransactionInterface callbacks, and their UI work
 * goes through ReceiverHandler. XBTConfig.IS_PENDING is set and reported before a sale starts, and
 * cleared once a final result or most brake codes arrive.
 */
package lorbetro.dev.pos.fd.ui;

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

import java.util.Arrays;
import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.pos.fd.FirstDataCommandManager;
import lorbetro.dev.pos.fd.FirstDataParser;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrBrakeRequest;
import lorbetro.dev.pos.fd.ecr.EcrDialogRequest;
import lorbetro.dev.pos.fd.ecr.EcrExtendedAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrIndicationRequest;
import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.dev.pos.fd.interfaces.FirstDataTransactionInterface;
import lorbetro.dev.pos.fd.structures.BrakeCodes;
import lorbetro.dev.pos.fd.templates.FirstDataTemplateManager;
import lorbetro.dev.taximeter.commands.TransactionResult;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.ui.DialogYesNoActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.DataUtils;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class FirstDataTransactionActivity extends XbtBaseActivity implements FirstDataTransactionInterface, View.OnClickListener {

    private final String TAG = "FD_TRANSACTION";
    /**
     * Number of terminal link checks per search; each failed check waits 5 seconds, so a search
     * gives up after about 50 seconds.
     */
    private final byte GET_STATE_ATTEMPTS = 10;
    /**
     * Request code for the terminal dialog screen; brakeRequest and connectionLost also pass it to
     * finishActivity to close that screen.
     */
    private final byte CODE_DIALOG_REQUEST = 1;
    /**
     * Request code for the yes/no signature prompt, handled in onActivityResult.
     */
    private final byte CODE_VERIFY_SIGNATURE = 2;

    private TextView txtState, txtDescription;

    /**
     * Fare in terminal form; it stays empty when the fare is zero, and getECRConnection then
     * refuses to start a search, including after Try again.
     */
    private String strFare = "";

    /**
     * Created along with the activity, so it binds to the UI thread's looper; messages from the
     * polling thread and the terminal callbacks are handled there.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    private LinearLayout layoutProgress, layoutError, layoutControls;
    /**
     * Keeps the polling thread looping; the thread clears it when it finishes, and shutDown clears
     * it so a running search exits without reporting anything.
     */
    private boolean checkEcrConnection = false;

    /**
     * Stays null until processResultMakeReceipt builds a result; the Cancel button uses it to pick
     * RESULT_OK or RESULT_CANCELED, and the Print button ignores clicks while it is null.
     */
    private TransactionResult trResult = null;
    /**
     * Kept between callbacks so that resultCommand, which arrives later, can pair the extended
     * data with this packet.
     */
    private EcrAuthorizationResultRequest authPacket = null;
    private EcrExtendedAuthorizationResultRequest extendedAuthResult = null;
    /**
     * Taken from a flag bit of the authorization packet; when true, the receipt is built in
     * resultCommand rather than in authorizationResult.
     */
    private boolean hasExtendedResult = false;
    /**
     * Selects the reversal branch of checkForPendingOperation; onCreate resets it before the first
     * search.
     */
    private boolean isReversal = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("FD_TRANSACTION", "SALE - onCreate()");
        super.onCreate(savedInstanceState);

        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT != 26){
            //Set the screen orientation
            setRequestedOrientation(XBTConfig.screenOrientation);
        }
        if (XBTConfig.switchToNightMode) this.setTheme(R.style.XBT_DIALOG_NIGHT); else this.setTheme(R.style.XBT_DIALOG_DAY);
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

        Button btnPrint = findViewById(R.id.btn_print_receipt);
        btnPrint.setOnClickListener(this);

        Button btnTryAgain = findViewById(R.id.btn_try_again);
        btnTryAgain.setOnClickListener(this);

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        // Bundle.getDouble returns 0.0 for a missing key, so a missing fare is handled the same as
        // a zero fare.
        double fare = getIntent().getExtras().getDouble("fare");
        // A zero fare shows the retry panel and setup stops here, so no terminal search starts.
        if (fare == 0) {
            enableRetry(getString(R.string.msg_sum_not_defined));
            return;
        }
        // Locale.US fixes the decimal separator as '.', so 12.5 becomes "12.50" and then "1250"
        // before Utils.zeroPad widens it to 12.
        strFare = String.format(Locale.US, "%.2f", fare);
        strFare = strFare.replace(".", "");
        strFare = strFare.replace(",", "");
        strFare = Utils.zeroPad(strFare, 12);

        // From here on, parsed terminal packets call back into this activity; shutDown detaches it
        // again.
        FirstDataParser.setTransactionInterface(this);

        isReversal = false;
        getECRConnection();
    }

    /**
     * Goes through the handler so it can be called from the polling thread or from terminal
     * callbacks; the handler shows the text along with the error and retry controls.
     */
    private void enableRetry(String text) {
        handler.obtainMessage(handler.MSG_ENABLE_RETRY, text).sendToTarget();
    }

    private void getECRConnection() {
        if (TextUtils.isEmpty(strFare)) {
            enableRetry(getString(R.string.msg_sum_not_defined));
            return;
        }

        // Each search, the first one or a retry, drops earlier packets so a stale authorization
        // cannot mix into the new sale.
        trResult = null;
        authPacket = null;
        extendedAuthResult = null;
        hasExtendedResult = false;

        checkEcrConnection = true;

        Thread checkConnection = new Thread("CHECK_ECR_CONNECTION") {
            // The counter belongs to each new thread, so every Try again gets the full set of
            // attempts.
            byte counter = 0;
            @Override
            public void run() {
                while (checkEcrConnection && counter < GET_STATE_ATTEMPTS) {
                    Log.d(TAG, "Searching pinpad, attempt #" + counter);
                    // Shows a countdown: 10 on the first check, 1 on the last.
                    if (handler != null) handler.obtainMessage(handler.INDICATION_REQUEST, getString(R.string.msg_request_terminal_state) + String.valueOf(GET_STATE_ATTEMPTS - counter)).sendToTarget();
                    if (!HemsConfig.hasEcrConnection()) {
                        counter++;
                        try {
                            sleep(5000);
                        } catch (InterruptedException e) {
                            // An interrupt is only logged; the loop keeps counting attempts.
                            Log.e(TAG, "Error sleeping thread", e);
                        }
                    } else {
                        Log.i(TAG, "Pinpad found!");
                        break;
                    }
                }
                // shutDown during the search makes the thread end here without showing an error or
                // starting a sale.
                if (!checkEcrConnection) return;
                checkEcrConnection = false;
                // The link is checked again because the loop ends either through the break or by
                // running out of attempts.
                if (!HemsConfig.hasEcrConnection()) {
                    Log.e(TAG, "Pinpad not found!");
                    enableRetry(getString(R.string.msg_no_terminal));
                } else {
                    Log.w(TAG, "Pinpad found! Checking for pending operation...");
                    // Runs on the polling thread, not the UI thread, so the terminal command and
                    // any activity switch start from there.
                    checkForPendingOperation();
                }
            }
        };
        checkConnection.start();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored; the screen closes only through Cancel, a successful result, or a switch
        // to another activity.
        Log.w("FD_TRANSACTION", "onBackPressed() - disabled");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    /**
     * Called before each finish or hand-over so that later terminal packets and the polling thread
     * no longer act on this activity.
     */
    private void shutDown() {
        checkEcrConnection = false;
        FirstDataParser.removeTransationInterface();
    }

    private void checkForPendingOperation() {
        Log.i(TAG, "Checking for pending operation...");
        // A flag still set means an earlier sale never got a final result, so that one is voided
        // instead of starting a new sale.
        if (XBTConfig.IS_PENDING) {
            Log.e(TAG, "Pending operation detected");
            shutDown();
            startActivity(new Intent(this, FirstDataVoidActivity.class));
            finish();
        } else if (!isReversal) {
            if (!HemsConfig.REGISTRATION_IN_PROGRESS) {
                Log.d(TAG, "Increment ECR number");
                // The new ECR number and the pending flag are set and reported through
                // TcpCommandHandler before startTransaction, so an interrupted sale leaves
                // IS_PENDING set for the next check.
                XBTConfig.incrementECRNumber();
                XBTConfig.IS_PENDING = true;
                TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
                FirstDataCommandManager.startTransaction(strFare, false, true);
            } else {
                Log.d(TAG, String.format("HEMS, registration = %b, operation = %b", HemsConfig.REGISTRATION_IN_PROGRESS, HemsConfig.OPERATION_IN_PROGRESS));
                Log.e(TAG, "Registration is in progress! Try again!");
                enableRetry(getString(R.string.msg_terminal_busy));
            }
        } else {
            // Receipt number padded to width 10, the same form onActivityResult uses for a
            // reversal.
            String rrn = Utils.zeroPad(String.valueOf(XBTConfig.ECR_RECEIPT_NUM), 10);
            if (!TextUtils.isEmpty(rrn)) {
                Log.e(TAG, "No receipt number");
                return;
            } else {
                FirstDataCommandManager.startReversal(rrn, true);
            }
        }
    }

    @Override
    public void indicationRequest(EcrIndicationRequest ecrPacket) {
        // Terminal status text is shown in txtState; the handler is used because the callback
        // thread may not be the UI thread.
        if (handler != null) handler.obtainMessage(handler.INDICATION_REQUEST, ecrPacket.getMessageByCode()).sendToTarget();
    }

    @Override
    public void dialogRequest(EcrDialogRequest ecrPacket) {
        // Opens DialogRequestActivity through the handler, under CODE_DIALOG_REQUEST.
        if (handler != null) handler.obtainMessage(handler.DIALOG_REQUEST, ecrPacket).sendToTarget();
    }

    @Override
    public void authorizationResult(EcrAuthorizationResultRequest ecrPacket) {
        byte[] flags = ecrPacket.Flags();
        Log.d(TAG, "FLAGS: " + Arrays.toString(flags));
        Log.d(TAG, "FLAGS: " + DataUtils.binToPrintable(flags));

        // Tests bit 6 of the second flag byte: 0x40 gives (64 >> 6) & 1 = 1, so true; 0x3F gives
        // 0, so false.
        hasExtendedResult = ((flags[1] >> 6) & 1) == 1;
        Log.i(TAG, "extended authorization result = " + hasExtendedResult);

        if (hasExtendedResult) {
            Log.d(TAG, "Waiting for extended authorization result...");
            authPacket = ecrPacket;
        } else {
            authPacket = ecrPacket;

            // we are not interested in receipts after reversal
            // so just get approve response from reversal reply and go to processResultMakeReceipt()
            if (authPacket.msgId.equals("REV")) {
                if (authPacket.Approve().equals("Y")) {
                    authPacket.updateDataField(19, "N".getBytes());
                    authPacket.updateDataField(0, "WS".getBytes());
                }
            } else {
                // An approved sale whose verification character is "S" or "C" prints the part of
                // the receipt before "$copystart$" and asks for signature confirmation. It returns
                // without building the result, which continues in onActivityResult.
                if (authPacket.Approve().equals("Y") && (authPacket.CardholderVerificationCharacter().equals("S") || authPacket.CardholderVerificationCharacter().equals("C"))) {
                    String receipt = FirstDataTemplateManager.TransactionSuccess(authPacket, null, false, this);
                    String remakedReciept = receipt.substring(0, receipt.indexOf("$copystart$"));

                    Intent intent = new Intent(this, PrintActivity.class);
                    Bundle data = new Bundle();
                    data.putSerializable("$print_single", remakedReciept);
                    intent.putExtras(data);
                    startActivity(intent);

                    intent = new Intent(this, DialogYesNoActivity.class);
                    data = new Bundle();
                    data.putString("$text", getString(R.string.msg_verify_signature));
                    intent.putExtras(data);
                    startActivityForResult(intent, CODE_VERIFY_SIGNATURE);
                    return;
                }
            }

            processResultMakeReceipt();
        }
    }

    @Override
    public void resultCommand(EcrExtendedAuthorizationResultRequest extendedAuthResult) {
        // Expected only after authorizationResult saw the extended bit, because the steps below
        // read authPacket.
        this.extendedAuthResult = extendedAuthResult;
        Log.w(TAG, "Received extended auth result: " + new String(this.extendedAuthResult.Data()));

        if (extendedAuthResult.msgId.equals("REV")) {
            if (authPacket.Approve().equals("Y")) {
                authPacket.updateDataField(19, "N".getBytes());
                authPacket.updateDataField(0, "WS".getBytes());
            }
        } else {
            // Same signature check as in authorizationResult, but the receipt template also gets
            // the extended result.
            if (authPacket.Approve().equals("Y") && (authPacket.CardholderVerificationCharacter().equals("S") || authPacket.CardholderVerificationCharacter().equals("C"))) {
                String receipt = FirstDataTemplateManager.TransactionSuccess(authPacket, this.extendedAuthResult, false, this);
                String remakedReciept = receipt.substring(0, receipt.indexOf("$copystart$"));

                Intent intent = new Intent(this, PrintActivity.class);
                Bundle data = new Bundle();
                data.putSerializable("$print_single", remakedReciept);
                intent.putExtras(data);
                startActivity(intent);

                intent = new Intent(this, DialogYesNoActivity.class);
                data = new Bundle();
                data.putString("$text", getString(R.string.msg_verify_signature));
                intent.putExtras(data);
                startActivityForResult(intent, CODE_VERIFY_SIGNATURE);
                return;
            }
        }

        processResultMakeReceipt();
    }

    private void processResultMakeReceipt() {
        // Clears the pending flag and reports it, since a final answer for this receipt number has
        // arrived.
        XBTConfig.IS_PENDING = false;                                         // Сброс флага
        TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
        trResult = new TransactionResult();

        if (extendedAuthResult != null) Log.d(TAG, String.format("Card entry: %s", extendedAuthResult.TransactionDataSource()));

        String tmpTrPaycheck;
        // An approved packet gets the success template; otherwise the failure template is used,
        // and errMsg takes the text mapped from the response code.
        if (authPacket.Approve().equals("Y")) {
            tmpTrPaycheck = FirstDataTemplateManager.TransactionSuccess(authPacket, extendedAuthResult, this);
        } else {
            tmpTrPaycheck = FirstDataTemplateManager.TransactionFail(authPacket, extendedAuthResult, this);
            trResult.errMsg = BrakeCodes.getMessageByCode(this, authPacket.ResponseCode());
        }

        if (!TextUtils.isEmpty(tmpTrPaycheck)) {
            // "$copystart$" is 11 characters long, so the text before the marker becomes the first
            // receipt and the text after the marker becomes the copy.
            trResult.trPaycheck = tmpTrPaycheck.substring(0, tmpTrPaycheck.indexOf("$copystart$"));
            trResult.trPaycheckCopy = tmpTrPaycheck.substring(tmpTrPaycheck.indexOf("$copystart$") + 11);
        } else {
            Log.e(TAG, "Unable to load receipt template");
            trResult.trPaycheck = "Cannot find receipt template";
            trResult.trPaycheckCopy = "Cannot find receipt template";
        }

        // Copies data fields 5, 2 and 15 of the authorization packet into the card, receipt and
        // terminal fields of the result.
        trResult.creditCard = new String(authPacket.getDataField(5));
        trResult.trPchNum = new String(authPacket.getDataField(2));
        trResult.trTermNum = new String(authPacket.getDataField(15));

        // An empty errMsg returns the result and closes the screen. Otherwise the screen stays
        // open with the retry controls and prints the first receipt automatically.
        if (trResult.errMsg.equals("")) {
            Intent result = new Intent();
            result.putExtra("$result", trResult);
            setResult(RESULT_OK, result);
            shutDown();
            finish();
        } else {
            enableRetry(trResult.errMsg);
            if (!trResult.trPaycheck.equals("")) {
                Intent intent = new Intent(this, PrintActivity.class);
                Bundle data = new Bundle();
                data.putSerializable("$print_single", trResult.trPaycheck);
                intent.putExtras(data);
                startActivity(intent);
            }
        }
    }

    @Override
    public void brakeRequest(EcrBrakeRequest ecrPacket) {
        Log.w("FD_TRANSACTION", "Finishing activity with CODE_DIALOG_REQUEST");
        // Closes any open terminal dialog before the brake code is handled.
        finishActivity(CODE_DIALOG_REQUEST);

        // Code "017" restarts the sale with the same fare, passing true as the second argument,
        // and leaves the pending flag set. Every other code clears the flag.
        if (new String(ecrPacket.getDataField(0)).trim().equals("017")) {
            FirstDataCommandManager.startTransaction(strFare, true, true);
        } else {
            XBTConfig.IS_PENDING = false;                                         // Сброс флага
            TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
            // Code "018" leaves this screen for FirstDataBatchActivity; any other code shows its
            // message with the retry controls.
            if (new String(ecrPacket.getDataField(0)).trim().equals("018")) {
                shutDown();
                startActivity(new Intent(this, FirstDataBatchActivity.class));
                finish();
            } else {
                enableRetry(ecrPacket.getMessageByCode());
            }
        }
    }

    @Override
    public void connectionLost() {
        // The pending flag is not cleared here, so if a sale had started, Try again reaches the
        // void screen through checkForPendingOperation.
        finishActivity(CODE_DIALOG_REQUEST);
        enableRetry(getString(R.string.msg_terminal_timeout));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_print_receipt:
                Log.d("FD_TRANSACTION", "[onClick] - PRINT RECEIPT");
                // Nothing happens before a result exists; a result without receipt text shows its
                // error message as a toast instead.
                if (trResult != null) {
                    if (!trResult.trPaycheck.equals("")) {

                        Intent intent = new Intent(this, PrintActivity.class);
                        Bundle data = new Bundle();
                        data.putSerializable("$print_single", trResult.trPaycheck);
                        intent.putExtras(data);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), trResult.errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.btn_try_again:
                Log.d("FD_TRANSACTION", "[onClick] - TRY AGAIN");
                // Brings back the progress view, then runs a new search, which resets the stored
                // packets.
                layoutControls.setVisibility(View.GONE);
                layoutError.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);
                getECRConnection();
                break;

            case R.id.btn_cancel:
                Log.d("FD_TRANSACTION", "[onClick] - CANCEL");
                // A declined result is also non-null, so it is returned with RESULT_OK as well;
                // RESULT_CANCELED is used only when no result was built.
                Intent result = new Intent();
                result.putExtra("$result", trResult);
                if (trResult != null) {
                    setResult(RESULT_OK, result);
                } else {
                    setResult(RESULT_CANCELED, result);
                }
                shutDown();
                finish();
                break;
        }
    }

    /**
     * Moves work from the polling thread and the terminal callbacks onto the UI thread; msg.obj
     * carries the text or the dialog packet.
     */
    private class ReceiverHandler extends Handler {

        public final byte INDICATION_REQUEST = 1;
        public final byte DIALOG_REQUEST = 2;
        /**
         * Shows the text in txtDescription and swaps the progress view for the error and retry
         * controls.
         */
        public final byte MSG_ENABLE_RETRY = 100;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INDICATION_REQUEST:
                    txtState.setText(msg.obj.toString());
                    break;

                case DIALOG_REQUEST:
                    Intent intent = new Intent(FirstDataTransactionActivity.this, DialogRequestActivity.class);
                    Bundle data = new Bundle();
                    // The dialog packet is passed to DialogRequestActivity as a Serializable
                    // extra.
                    data.putSerializable("$request", (EcrDialogRequest) msg.obj);
                    intent.putExtras(data);
                    startActivityForResult(intent, CODE_DIALOG_REQUEST);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_VERIFY_SIGNATURE:
                // A confirmed signature finishes the sale through processResultMakeReceipt, using
                // the packets saved earlier.
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "sianature ok");
                    processResultMakeReceipt();
                } else {
                    Log.d(TAG, "sianature not ok, make reversal!");
                    // A rejected signature drops the stored packets and starts a reversal for the
                    // current receipt number padded to width 10. Its reply comes back through the
                    // "REV" branches of authorizationResult or resultCommand.
                    String receiptNum = Utils.zeroPad(String.valueOf(XBTConfig.ECR_RECEIPT_NUM), 10);
                    authPacket = null;
                    extendedAuthResult = null;
                    hasExtendedResult = false;
                    FirstDataCommandManager.startReversal(receiptNum, true);

                }
                break;
        }
    }
}
