/*
 * Voids the sale for the current ECR receipt number on the card terminal and hands a
 * TransactionResult back to the caller under "$result". Pressing OK starts the void through
 * FirstDataCommandManager, and from then on terminal callbacks routed through FirstDataParser
 * drive the screen. Text updates and dialogs go through the ReceiverHandler so that views and
 * activities are touched on the thread that created this activity. An authorization result either
 * finishes the void at once or, when its flag announces an extended result, is kept in authPacket
 * until resultCommand arrives and completes it. The terminal callbacks and Cancel call shutDown
 * before finishing, which removes this activity from the static interfaces it registered.
 */
package lorbetro.dev.pos.fd.ui;

import android.app.Activity;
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

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.PrinterController;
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
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.interfaces.GetLastPaycheckInterface;
import lorbetro.ui.ErrorDialogActivity;
import lorbetro.ui.InformationBoxActivity;
import lorbetro.utils.DataUtils;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class FirstDataVoidActivity extends Activity implements FirstDataTransactionInterface, View.OnClickListener, GetLastPaycheckInterface {
    private final String TAG = "FD_VOID";
    /**
     * Filled only when OK is pressed, from XBTConfig.ECR_RECEIPT_NUM padded to 10 characters, not
     * from user input.
     */
    private String receiptNum = "";
    /**
     * Created with the activity, so its messages run on the thread that built the activity and may
     * change views.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    /**
     * The first authorization result, kept while the extended result is awaited; resultCommand
     * reads approval, response code and data fields from it, so an authorizationResult must have
     * set it first.
     */
    private EcrAuthorizationResultRequest authPacket = null;
    private boolean hasExtendedResult = false;

    private TextView txtState;
    private LinearLayout layoutReceiptRequest, layoutControls, layoutProgress;
    private Button btnOk, btnCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "STARTING VOID - onCreate()");
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The configured orientation is applied on every API level except 26 (Android O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(XBTConfig.screenOrientation);
        }

        // The theme is set before setContentView so that the inflated layout uses the day or night
        // dialog style.
        if (XBTConfig.switchToNightMode) {
            this.setTheme(R.style.XBT_DIALOG_NIGHT);
        } else {
            this.setTheme(R.style.XBT_DIALOG_DAY);
        }

        setContentView(R.layout.void_progress_fd);
        this.setFinishOnTouchOutside(false);

        layoutReceiptRequest = findViewById(R.id.layout_receipt_request);
        layoutProgress = findViewById(R.id.layout_progress);
        // The progress section stays hidden until OK starts the void.
        layoutProgress.setVisibility(View.GONE);
        layoutControls = findViewById(R.id.layout_controls);

        btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        txtState = findViewById(R.id.txt_transaction_state);
        // Without an ECR connection the listeners below are never registered, so no terminal
        // callback reaches this screen and only the buttons act.
        if (!HemsConfig.hasEcrConnection()) {
            Log.e(TAG, "No terminal, extitting...");
            txtState.setText(getString(R.string.msg_no_terminal));
            return;
        }

        // These static registrations route terminal messages and paycheck responses here; shutDown
        // undoes both.
        FirstDataParser.setTransactionInterface(this);
        TcpCommandHandler.setGetLastPaycheckInterface(this);
    }

    @Override
    public void onBackPressed() {
        Log.w(TAG, "onBackPressed() - disabled");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        this.finish();
    }

    /**
     * Must run before finishing so that later parser or TCP callbacks are not delivered to a
     * finished activity.
     */
    private void shutDown() {
        FirstDataParser.removeTransationInterface();
        TcpCommandHandler.removeGetLastPaycheckInterface();
    }

    @Override
    public void indicationRequest(EcrIndicationRequest request) {
        if (handler != null) {
            handler.obtainMessage(handler.INDICATION_REQUEST, request.getMessageByCode()).sendToTarget();
        }
    }

    @Override
    public void dialogRequest(EcrDialogRequest request) {
        if (handler != null) {
            handler.obtainMessage(handler.DIALOG_REQUEST, request).sendToTarget();
        }
    }

    @Override
    public void authorizationResult(EcrAuthorizationResultRequest authPacket) {
        // Results for any message other than "VOI" close the screen without setResult, so the
        // caller receives RESULT_CANCELED.
        if (!authPacket.msgId.equals("VOI")) {
            Log.e(TAG, String.format("Filtered out %s message", authPacket.msgId));
            shutDown();
            this.finish();
            return;
        }

        byte[] flags = authPacket.Flags();
        Log.d(TAG, "FLAGS: " + Arrays.toString(flags));
        Log.d(TAG, "FLAGS: " + DataUtils.binToPrintable(flags));
        // bit 6 of the second flag byte announces a following extended result
        hasExtendedResult = ((flags[1] >> 6) & 1) == 1;
        Log.i(TAG, "extended authorization result = " + hasExtendedResult);
        if (hasExtendedResult) {
            Log.d(TAG, "Waiting for extended authorization result...");
            // Nothing is returned or printed yet; resultCommand finishes the void using this
            // stored packet.
            this.authPacket = authPacket;
            return;
        } else {
            // template
            TransactionResult result = new TransactionResult();
            String receipt;
            // Only "Y" counts as approval; any other value follows the rejection path.
            if (authPacket.Approve().equals("Y")) {
                // approved
                receipt = FirstDataTemplateManager.VoidSuccess(authPacket, null, this);
                // Clears the pending flag and reports the receipt number with that flag to the TCP
                // handler.
                XBTConfig.IS_PENDING = false;
                TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
            } else {
                // rejected
                result.errMsg = BrakeCodes.getMessageByCode(this, authPacket.ResponseCode());
                receipt = FirstDataTemplateManager.VoidFail(authPacket, null, this);
            }
            if (!TextUtils.isEmpty(receipt)) {
                // The template must contain the "$copystart$" marker; the 11 skipped characters
                // are its length, so "A$copystart$B" gives "A" as the receipt and "B" as the copy.
                result.trPaycheck = receipt.substring(0, receipt.indexOf("$copystart$"));
                result.trPaycheckCopy = receipt.substring(receipt.indexOf("$copystart$") + 11);
            } else {
                // failed to load template
                Log.e(TAG, "Unable to load receipt template");
                result.trPaycheck = "Cannot find receipt template";
                result.trPaycheckCopy = "Cannot find receipt template";
            }
            // Data fields 5, 3 and 15 of the packet are copied into the card, receipt number and
            // terminal number of the result.
            result.creditCard = new String(authPacket.getDataField(5));
            result.trPchNum = new String(authPacket.getDataField(3));
            result.trTermNum = new String(authPacket.getDataField(15));

            // print receipt
            PrinterController.print(result.trPaycheck);

            // shut down
            shutDown();
            Intent intent = new Intent();
            intent.putExtra("$result", result);
            this.setResult(Activity.RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    public void resultCommand(EcrExtendedAuthorizationResultRequest request) {
        if (!request.msgId.equals("VOI")) {
            Log.e(TAG, String.format("Filtered out %s message", request.msgId));
            shutDown();
            this.finish();
            return;
        }
        Log.w(TAG, "Received extended auth result: " + new String(request.Data()));
        // template
        TransactionResult result = new TransactionResult();
        String receipt;

        Log.d(TAG, String.format("Card entry: %s", request.TransactionDataSource()));
        // Approval and response code still come from the stored first packet; the extended request
        // only adds data for the receipt template.
        if (authPacket.Approve().equals("Y")) {
            // approved
            receipt = FirstDataTemplateManager.VoidSuccess(authPacket, request, this);
            XBTConfig.IS_PENDING = false;
            TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
        } else {
            // rejected
            receipt = FirstDataTemplateManager.VoidFail(authPacket, request, this);
            result.errMsg = BrakeCodes.getMessageByCode(this, authPacket.ResponseCode());
        }
        if (!TextUtils.isEmpty(receipt)) {
            result.trPaycheck = receipt.substring(0, receipt.indexOf("$copystart$"));
            result.trPaycheckCopy = receipt.substring(receipt.indexOf("$copystart$") + 11);
        } else {
            // failed to load template
            Log.e(TAG, "Unable to load receipt template");
            result.trPaycheck = "Cannot find receipt template";
            result.trPaycheckCopy = "Cannot find receipt template";
        }
        result.creditCard = new String(authPacket.getDataField(5));
        result.trPchNum = new String(authPacket.getDataField(3));
        result.trTermNum = new String(authPacket.getDataField(15));

        // print receipt
        if (!TextUtils.isEmpty(result.trPaycheck)) {
            // PrintActivity is started before this activity finishes and is allowed to retry; an
            // empty receipt skips printing.
            Intent intent = new Intent(this, PrintActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("$print_single", result.trPaycheck);
            b.putBoolean("$enable_retry", true);
            intent.putExtras(b);
            startActivity(intent);
        }

        // shut down
        shutDown();
        Intent intent = new Intent();
        intent.putExtra("$result", result);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void brakeRequest(EcrBrakeRequest request) {
        // Same "VOI" filter as authorizationResult; a foreign message ends the screen with
        // RESULT_CANCELED.
        if (!request.msgId.equals("VOI")) {
            Log.e(TAG, String.format("Filtered out %s message", request.msgId));
            shutDown();
            this.finish();
            return;
        }
        if (handler != null) {
            handler.obtainMessage(handler.MSG_INFO_ERR, request.getMessageByCode()).sendToTarget();
        }
        // Code "014" clears the pending flag just as an approved void does.
        if (new String(request.getDataField(0)).trim().equals("014")) {
            XBTConfig.IS_PENDING = false;
            TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
        }
        // Code "018" opens FirstDataBatchActivity instead of setting a result, so the caller gets
        // the default RESULT_CANCELED; every other code cancels explicitly.
        if (new String(request.getDataField(0)).trim().equals("018")) {
            shutDown();
            startActivity(new Intent(FirstDataVoidActivity.this, FirstDataBatchActivity.class));
            this.finish();
        } else {
            shutDown();
            this.setResult(Activity.RESULT_CANCELED, new Intent());
            this.finish();
        }
    }

    @Override
    public void connectionLost() {
        if (handler != null) {
            handler.obtainMessage(handler.MSG_INFO_ERR, getString(R.string.msg_terminal_timeout)).sendToTarget();
        }
        shutDown();
        this.setResult(Activity.RESULT_CANCELED, new Intent());
        this.finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            // request entered
            Log.d(TAG, "[onClick - ok]");
            receiptNum = String.valueOf(XBTConfig.ECR_RECEIPT_NUM);
            receiptNum = Utils.zeroPad(receiptNum, 10);
            // This branch runs only if zeroPad returns an empty string.
            if (receiptNum.equals("")) {
                Log.e(TAG, "No receipt number");
                Toast.makeText(getApplicationContext(), "Enter receipt number", Toast.LENGTH_SHORT).show();
            } else {
                layoutReceiptRequest.setVisibility(View.GONE);
                layoutControls.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);

                // Clears any state left by an earlier attempt, so a stale packet is not reused by
                // resultCommand.
                authPacket = null;
                hasExtendedResult = false;
                FirstDataCommandManager.startVoid(receiptNum, true);
            }
        } else if (v.getId() == R.id.btn_cancel) {
            // exit
            Log.d(TAG, "[onClick - cancel]");
            shutDown();
            this.finish();
        }
    }

    @Override
    public void socketTimeout() {
    }

    @Override
    public void paycheckResponse(int id, int offset) {
        shutDown();
        Bundle b = new Bundle();
        b.putInt("id", id);
        b.putInt("offset", offset);
        Intent intent = new Intent(this, PaycheckActivity.class);
        intent.putExtras(b);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void paycheckUnavailableResponse() {
        if (handler != null) {
            handler.obtainMessage(handler.MSG_INFO_ERR, getString(R.string.msg_paycheck_unavailable)).sendToTarget();
        }
    }

    @Override
    public void xserverError() {
    }

    /**
     * Turns posted messages into screen changes: indication text goes to txtState, dialog requests
     * open DialogRequestActivity, and info or error text opens an information or error dialog
     * under "$info".
     */
    private class ReceiverHandler extends Handler {
        public final byte INDICATION_REQUEST = 1;
        public final byte DIALOG_REQUEST = 2;
        public final byte MSG_INFO = 3;
        public final byte MSG_INFO_ERR = 4;

        @Override
        public void handleMessage(Message inputMessage) {
            Intent intent;
            Bundle b;
            switch (inputMessage.what) {
                case INDICATION_REQUEST:
                    txtState.setText(inputMessage.obj.toString());
                    break;
                case DIALOG_REQUEST:
                    intent = new Intent(FirstDataVoidActivity.this, DialogRequestActivity.class);
                    b = new Bundle();
                    b.putSerializable("$request", (EcrDialogRequest) inputMessage.obj);
                    intent.putExtras(b);
                    startActivity(intent);
                    break;
                case MSG_INFO:
                    intent = new Intent(FirstDataVoidActivity.this, InformationBoxActivity.class);
                    b = new Bundle();
                    b.putString("$info", inputMessage.obj.toString());
                    intent.putExtras(b);
                    startActivity(intent);
                    break;
                case MSG_INFO_ERR:
                    intent = new Intent(FirstDataVoidActivity.this, ErrorDialogActivity.class);
                    b = new Bundle();
                    b.putString("$info", inputMessage.obj.toString());
                    intent.putExtras(b);
                    startActivity(intent);
                    break;
            }
        }
    }
}
