/*
 * Runs a void of the current ECR receipt on the payment terminal from a dialog-style screen and
 * returns the terminal's reply to the caller. When the terminal reports connected, the activity
 * registers with FdD200Service for transaction callbacks and with TcpCommandHandler for paycheck
 * replies. Pressing OK sends the void, and transactionResult later turns the reply into a
 * TransactionResult. The result, cancel and paycheck paths call shutDown before finishing so
 * neither service keeps calling into a finished instance. A Handler shows status text and info or
 * error dialogs from the main looper.
 */
package lorbetro.dev.pos.fdd200.ui;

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

import lv.welronor.ecremv.lib.android.ECR3Command;
import lv.welronor.ecremv.lib.android.ECR3Transaction;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.pos.fdd200.FdD200Service;
import lorbetro.dev.pos.fdd200.interfaces.ID200Transaction;
import lorbetro.dev.taximeter.commands.TransactionResult;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.interfaces.GetLastPaycheckInterface;
import lorbetro.ui.ErrorDialogActivity;
import lorbetro.ui.InformationBoxActivity;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

/**
 * commandResult, socketTimeout and xserverError are empty, so only transaction and paycheck
 * callbacks affect this screen.
 */
public class D200VoidActivity extends Activity implements View.OnClickListener, ID200Transaction, GetLastPaycheckInterface {

    private final String TAG = D200VoidActivity.class.getSimpleName();

    private LinearLayout layoutReceiptRequest, layoutProgress, layoutControls;
    private TextView txtState;
    private Button btnOk, btnCancel;
    /**
     * Set in onClick to XBTConfig.ECR_RECEIPT_NUM as text, passed through Utils.zeroPad with
     * length 10.
     */
    private String receiptNum = "";

    /**
     * Created during construction, which runs on the main thread, so its messages are handled on
     * the UI thread and may touch views.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "STARTING VOID - onCreate()");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);


        // Skipped only on API level 26 (Android 8.0); every other version takes the configured
        // orientation.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }
        if (XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);

        setContentView(R.layout.void_progress_fd);
        // With back also disabled below, only the buttons or a terminal reply can close this
        // dialog.
        setFinishOnTouchOutside(false);

        layoutReceiptRequest = findViewById(R.id.layout_receipt_request);

        layoutProgress = findViewById(R.id.layout_progress);
        layoutProgress.setVisibility(View.GONE);
        layoutControls = findViewById(R.id.layout_controls);
        btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        txtState = findViewById(R.id.txt_transaction_state);
        // A status of 1 means connected, as in PurchaseActivity's polling loop. Otherwise the
        // callbacks are not registered, so no terminal or paycheck reply reaches this activity and
        // only the no-terminal message is shown.
        if (FdD200Service.getEcrConnectionStatus() != 1) {
            Log.e(TAG, "No terminal, extitting...");
            txtState.setText(getString(R.string.msg_no_terminal));
        } else {
            FdD200Service.setTransactionInterface(this);
            TcpCommandHandler.setGetLastPaycheckInterface(this);
        }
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

    /**
     * Unregisters both callbacks. It must run before finish, or the services would keep a
     * reference to this activity and call into it.
     */
    private void shutDown() {
        FdD200Service.removeTransactionInterface();
        TcpCommandHandler.removeGetLastPaycheckInterface();
    }

    @Override
    public void commandResult(ECR3Command ecr3Command) {

    }

    @Override
    public void transactionResult(ECR3Transaction transactionResult) {
        Log.i(TAG, "transaction result received!");
        Log.d(TAG, "MSG ID = " + transactionResult.ResMessageId);
        Log.d(TAG, "MSG TYPE = " + transactionResult.ResMessageType);

        // B014 clears the pending flag and reports it with the receipt number. The caller then
        // gets RESULT_CANCELED with an empty intent.
        if (transactionResult.ErrorCode.equals("B014")) {
            XBTConfig.IS_PENDING = false;
            TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
            shutDown();
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        // B018 finishes without setResult, so the caller sees Android's default RESULT_CANCELED
        // with no data, and the pending flag is left as it was.
        if (transactionResult.ErrorCode.equals("B018")) {
            shutDown();
            finish();
            return;
        }

        TransactionResult trResult = new TransactionResult();
        Log.d(TAG, String.format("Card entry: %s", transactionResult.ResTransactionDataSource));

        // Only P000 clears the pending flag. Any other code keeps it and stores "code - message"
        // as errMsg.
        if (transactionResult.ErrorCode.equals("P000")) {
            XBTConfig.IS_PENDING = false;
            TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
        } else {
            trResult.errMsg = String.format("%s - %s", transactionResult.ErrorCode, transactionResult.ErrorMessage);
        }

        trResult.trPaycheck = transactionResult.ReceiptMerchant;
        // TextUtils.isEmpty treats null as empty, so three carriage returns are appended only to
        // real receipt text.
        if (!TextUtils.isEmpty(trResult.trPaycheck))
            trResult.trPaycheck = trResult.trPaycheck + "\r\r\r";
        trResult.trPaycheckCopy = transactionResult.ReceiptCardHolder;
        if (!TextUtils.isEmpty(trResult.trPaycheckCopy))
            trResult.trPaycheckCopy = trResult.trPaycheckCopy + "\r\r\r";
        trResult.creditCard = transactionResult.ResPan;

        trResult.trPchNum = transactionResult.ResEcrReceiptNumber;
        trResult.trTermNum = transactionResult.ResTerminalId;

        // The merchant receipt is printed with retry enabled whenever it is non-empty, whatever
        // the error code. RESULT_OK is returned even when errMsg is set, so callers must check
        // errMsg.
        if (!TextUtils.isEmpty(trResult.trPaycheck)) {
            Intent service = new Intent(this, PrintActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("$print_single", trResult.trPaycheck);
            b.putBoolean("$enable_retry", true);
            service.putExtras(b);
            startActivity(service);
        }

        shutDown();
        Intent intent = new Intent();
        intent.putExtra("$result", trResult);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            Log.d(TAG, "[onClick - ok]");

            // This is the number PurchaseActivity increments and marks pending before each sale,
            // so the void targets the last sale attempted.
            receiptNum = String.valueOf(XBTConfig.ECR_RECEIPT_NUM);
            receiptNum = Utils.zeroPad(receiptNum, 10);
            if (receiptNum.equals("")) {
                Log.e(TAG, "No receipt number");
                Toast.makeText(getApplicationContext(), "Enter receipt number", Toast.LENGTH_SHORT).show();
                return;
            }

            // Hiding the request and buttons stops a second void from being sent while this one is
            // in progress.
            layoutReceiptRequest.setVisibility(View.GONE);
            layoutControls.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);

            FdD200Service.makeVoid(D200VoidActivity.this, receiptNum);

        } else if (v.getId() == R.id.btn_cancel) {
            Log.d(TAG, "[onClick - cancel]");
            shutDown();
            finish();
        }
    }

    /**
     * Runs on the main looper. MSG_INFO opens an information box, MSG_INFO_ERR opens an error
     * dialog, and INDICATION_REQUEST updates the status line. msg.obj must be non-null because
     * toString is called on it.
     */
    private class ReceiverHandler extends Handler {
        public final byte INDICATION_REQUEST = 1;
        public final byte DIALOG_REQUEST = 2;
        public final byte MSG_INFO = 3;
        public final byte MSG_INFO_ERR = 4;

        public void handleMessage(Message msg) {
            Intent info = null;
            Bundle args = null;

            switch (msg.what) {
                case MSG_INFO:
                    info = new Intent(D200VoidActivity.this, InformationBoxActivity.class);
                    args = new Bundle();
                    args.putString("$info", msg.obj.toString());
                    info.putExtras(args);
                    startActivity(info);
                    break;
                case MSG_INFO_ERR:
                    info = new Intent(D200VoidActivity.this, ErrorDialogActivity.class);
                    args = new Bundle();
                    args.putString("$info", msg.obj.toString());
                    info.putExtras(args);
                    startActivity(info);
                    break;
                case INDICATION_REQUEST:

                    txtState.setText(msg.obj.toString());

                    break;
            }
        }
    }

    @Override
    public void paycheckResponse(int id, int len) {
        // Unregisters first because this activity finishes and PaycheckActivity takes over. The
        // len argument is passed under the key "offset".
        shutDown();
        Bundle b = new Bundle();
        b.putInt("id", id);
        b.putInt("offset", len);

        Intent i = new Intent(D200VoidActivity.this, PaycheckActivity.class);
        i.putExtras(b);
        startActivity(i);
        finish();
    }

    @Override
    public void paycheckUnavailableResponse() {
        // Posting through the handler makes the error dialog start from the UI thread, whichever
        // thread delivered this callback.
        if (handler != null) {
            handler.obtainMessage(handler.MSG_INFO_ERR, getString(R.string.msg_paycheck_unavailable)).sendToTarget();
        }
    }

    @Override
    public void socketTimeout() {

    }

    @Override
    public void xserverError() {

    }
}
