/*
 * Dialog-styled screen with progress, error and control sections, of which only progress shows at
 * first. onCreate builds the views and then calls printSaleReceipt. When a request started with
 * CODE_PRINT_RECEIPT returns anything but RESULT_OK, enableRetry posts a message to the
 * ReceiverHandler, which fills the description and switches to the error and control sections. The
 * No button leads to makeReversal, and back is ignored.
 */
package lorbetro.dev.pos.fd.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.xbt2.R;

public class SignatureVerificationActivity extends Activity {
    private final String TAG = SignatureVerificationActivity.class.getSimpleName();
    private TextView txtState, txtDescription;
    private LinearLayout layoutProgress, layoutError, layoutControls;
    private ReceiverHandler handler = new ReceiverHandler();
    /**
     * Request code matched in onActivityResult; only a screen started for a result with this code
     * can trigger the retry state.
     */
    private final int CODE_PRINT_RECEIPT = 11101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "SALE - onCreate()");
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The configured orientation is applied on every API level except 26 (Android O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(XBTConfig.screenOrientation);
        }

        if (XBTConfig.switchToNightMode) {
            this.setTheme(R.style.XBT_DIALOG_NIGHT);
        } else {
            this.setTheme(R.style.XBT_DIALOG_DAY);
        }

        setContentView(R.layout.signature_verification);
        txtState = findViewById(R.id.txt_transaction_state);
        txtDescription = findViewById(R.id.txt_description);
        layoutProgress = findViewById(R.id.layout_progress);
        layoutError = findViewById(R.id.layout_error);
        // Error and control sections stay hidden until a print failure enables retry.
        layoutError.setVisibility(View.GONE);
        layoutControls = findViewById(R.id.layout_controls);
        layoutControls.setVisibility(View.GONE);

        printSaleReceipt();
    }

    private void makeReversal() {
        Log.d(TAG, "makeReversal()");
    }

    @Override
    public void onBackPressed() {
        // Back is ignored, so the screen cannot be left while in progress.
        Log.w(TAG, "onBackPressed() - disabled");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        this.finish();
    }

    private void enableRetry(String description) {
        // Posted through the handler so that the view changes run on the thread that created this
        // activity.
        handler.obtainMessage(handler.MSG_ENABLE_RETRY, description).sendToTarget();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_PRINT_RECEIPT) {
            // Any result other than RESULT_OK for the print request, including a cancel, counts as
            // a print error; other request codes are ignored.
            if (resultCode != Activity.RESULT_OK) {
                enableRetry("print error");
            }
        }
    }

    public void click_btnYes(View v) {
        Log.d(TAG, "click_btnYes()");
    }

    public void click_btnNo(View v) {
        Log.d(TAG, "click_btnNo()");
        makeReversal();
    }

    private void printSaleReceipt() {
    }

    private class ReceiverHandler extends Handler {
        public final byte MSG_STATUSINFO = 1;
        public final byte MSG_ENABLE_RETRY = 2;

        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case MSG_STATUSINFO:
                    txtState.setText(inputMessage.obj.toString());
                    break;
                case MSG_ENABLE_RETRY:
                    txtDescription.setText(inputMessage.obj.toString());
                    layoutProgress.setVisibility(View.GONE);
                    layoutError.setVisibility(View.VISIBLE);
                    layoutControls.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
