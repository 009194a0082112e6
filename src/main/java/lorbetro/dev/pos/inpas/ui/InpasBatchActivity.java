/*
 * Runs a batch command on the pinpad as a dialog-style screen and ends with the receipt printed.
 * onCreate registers the activity with InpasParser as the batch listener, then startBatch bumps
 * the ECR receipt number, passes it to TcpCommandHandler and issues InpassCommandManager.Batch.
 * InpasParser later calls batchResult or noResponseFromPinpad; both unregister the listener and
 * finish, returning RESULT_OK or RESULT_CANCELED to the caller.
 */
package lorbetro.dev.pos.inpas.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.PrinterController;
import lorbetro.dev.pos.inpas.InpasParser;
import lorbetro.dev.pos.inpas.InpassCommandManager;
import lorbetro.dev.pos.inpas.commands.InpasMessage;
import lorbetro.dev.pos.inpas.interfaces.InpasBatchInterface;
import lorbetro.dev.pos.point.BatchFileManager;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.xbt2.R;

public class InpasBatchActivity extends Activity implements InpasBatchInterface {

    private final String TAG = InpasBatchActivity.class.getSimpleName();

    /**
     * Message code for ReceiverHandler, which acts on no other value.
     */
    private final byte MSG_ERROR = 3;

    private TextView txtState;
    /**
     * Created while the activity is built on the main thread, so its messages run there even if
     * batchResult is called from another thread.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Orientation is not forced on Android 8.0
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }

        if (XBTConfig.switchToNightMode) {
            setTheme(R.style.XBT_DIALOG_NIGHT);
        }
        else {
            setTheme(R.style.XBT_DIALOG_DAY);
        }

        setContentView(R.layout.batch_progress);
        setFinishOnTouchOutside(false);

        txtState = (TextView)findViewById(R.id.txt_batch_state);

        // Registered before the batch starts, so a listener is in place before any reply can come
        // in.
        InpasParser.setBatchInterface(this);
        startBatch();
    }

    @Override
    public void onBackPressed() {

        Log.i(TAG, "SHIT!!! Back pressed!");

        Log.d(TAG, "onBackPressed()");


        // Removes this activity as the batch listener before it finishes with RESULT_CANCELED.
        shutdown();
        setResult(RESULT_CANCELED);
        finish();

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    private void shutdown() {
        InpasParser.removeBatchInterface();
    }

    private void startBatch() {
        Log.d(TAG, "Increment ECR number");
        // Each batch takes a new ECR receipt number, which is then reported to TcpCommandHandler
        // together with the pending flag.
        XBTConfig.incrementECRNumber();
        TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
        InpassCommandManager.Batch();
    }

    @Override
    public void batchResult(InpasMessage iMessage) {

        // Status "1" is success; the four codes below only change the on-screen text, and any
        // other code shows nothing.
        if (!iMessage.getTransactionStatus().equals("1")) {

            if(iMessage.getTransactionStatus().equals("16")){ // DENIED

                if (handler != null)
                    handler.obtainMessage(MSG_ERROR, "DENIED").sendToTarget();
            }

            else if(iMessage.getTransactionStatus().equals("34")){  //NO CONNECTION

                if (handler != null)
                    handler.obtainMessage(MSG_ERROR, "NO CONNECTION").sendToTarget();
            }

            else if(iMessage.getTransactionStatus().equals("53")){ // OPERATION INTERRUPTED

                if (handler != null)
                    handler.obtainMessage(MSG_ERROR, "OPERATION INTERRUPTED").sendToTarget();
            }


            else if(iMessage.getTransactionStatus().equals("0")){ // UNDEFINED STATUS

                if (handler != null)
                    handler.obtainMessage(MSG_ERROR, "UNDEFINED STATUS. TRANSACTION FAILED.").sendToTarget();
            }
        }

        // Whatever the status, the receipt is saved and printed and the activity finishes with
        // RESULT_OK, so the error text stays visible only until finish takes effect.
        String strReceipt = iMessage.getReceiptData();

        Log.d(TAG, "RECEIPT:\n" + strReceipt);

        BatchFileManager.saveToFile(strReceipt);
        PrinterController.print(strReceipt);

        shutdown();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void noResponseFromPinpad() {
        Log.e(TAG, "Pinpad does not answer!");

        shutdown();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Puts the text carried in msg.obj into the state label, on the thread that owns the handler.
     */
    private class ReceiverHandler extends Handler {
        public void handleMessage(Message msg) {
            if(msg.what == MSG_ERROR) {
                txtState.setText(msg.obj.toString());
            }
        }
    }
}
