/*
 * Runs a card-payment void on an Inpas pinpad as a dialog that cannot be dismissed, and returns
 * the outcome to the calling activity. onCreate reads the amount and turns it into a digit string.
 * It registers the activity as the parser's sale callback, then startVoid sends the command.
 * Replies arrive through saleResult or noResponseFromPinpad. Success finishes at once; every other
 * outcome is posted through ReceiverHandler, which swaps the progress view for the error view and
 * buttons on the main thread. The buttons then print the last failed receipt, retry with a fresh
 * ECR number, or cancel, and shutdown unregisters the callback before each finish.
 */
package lorbetro.dev.pos.inpas.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.pos.inpas.InpasParser;
import lorbetro.dev.pos.inpas.InpassCommandManager;
import lorbetro.dev.pos.inpas.commands.InpasMessage;
import lorbetro.dev.pos.inpas.interfaces.InpasSaleInterface;
import lorbetro.dev.taximeter.commands.TransactionResult;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.xbt2.R;

public class InpasVoidActivity extends Activity implements InpasSaleInterface, View.OnClickListener {

    private final String TAG = InpasVoidActivity.class.getSimpleName();

    /**
     * Intent extra key for the amount, stored as a double; a missing key reads as 0 and ends the
     * activity.
     */
    public static final String EXTRA_AMOUNT = "$amount";

    private LinearLayout layoutControls, layoutError, layoutProgress;

    private TextView txtDescription, txtState;
	private String strPrice = "";
	/**
	 * Created with the activity on the main thread, so its messages are handled there whichever
	 * thread delivers the pinpad callbacks.
	 */
	private ReceiverHandler handler = new ReceiverHandler();
    /**
     * Latest failed reply that carried receipt data; it stays null until one arrives and is read
     * by the print and cancel buttons.
     */
    private TransactionResult trResult = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		// Must come before setContentView below, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Orientation is applied on every API level except 26 (Android O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }

        if (XBTConfig.switchToNightMode) {
            setTheme(R.style.XBT_DIALOG_NIGHT);
        }
        else {
            setTheme(R.style.XBT_DIALOG_DAY);
        }

        setContentView(R.layout.transaction_progress);

        // Together with the empty onBackPressed, this leaves only a button or a pinpad reply able
        // to close the dialog.
        setFinishOnTouchOutside(false);

        txtState = findViewById(R.id.txt_transaction_state);
        txtDescription = findViewById(R.id.txt_description);

        layoutProgress = findViewById(R.id.layout_progress);
        layoutError = findViewById(R.id.layout_error);
        layoutError.setVisibility(LinearLayout.GONE);
        layoutControls = findViewById(R.id.layout_controls);
        layoutControls.setVisibility(LinearLayout.GONE);

        Button btn_print_receipt = (Button) findViewById(R.id.btn_print_receipt);
        btn_print_receipt.setOnClickListener(this);

        Button btn_try_again = (Button) findViewById(R.id.btn_try_again);
        btn_try_again.setOnClickListener(this);

        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

		// getDouble returns 0 when the key is absent, so a missing amount and a zero amount both
		// take the toast-and-finish branch.
		double dblSum = getIntent().getExtras().getDouble(EXTRA_AMOUNT);

		if (dblSum == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_sum_not_defined), Toast.LENGTH_SHORT).show();
			finish();
		}
		else {
			// Formatting to two decimals and then stripping both separators gives minor units
			// whatever the locale's decimal mark: 12.5 becomes "12.50" or "12,50" and then "1250".
			strPrice = String.format("%.2f", dblSum);
			strPrice = strPrice.replace(".", "");
			strPrice = strPrice.replace(",", "");

            // Registered before the command is sent so the reply has a receiver; shutdown removes
            // it again.
            InpasParser.setSaleInterface(this);
            startVoid();
		}
	}

    /**
     * Each attempt, including every Try Again, advances the ECR receipt number and passes it with
     * the pending flag to TcpCommandHandler before sending the void for strPrice, so no two
     * attempts share a number.
     */
    private void startVoid() {
        Log.d(TAG, "Increment ECR number");
        lorbetro.config.XBTConfig.incrementECRNumber();
        TcpCommandHandler.SET_RECEIPT_NUMBER(lorbetro.config.XBTConfig.ECR_RECEIPT_NUM, lorbetro.config.XBTConfig.IS_PENDING);
        InpassCommandManager.makeVoid(strPrice);
    }

	/**
	 * Goes through ReceiverHandler so the view changes run on the main thread whichever thread
	 * calls this.
	 */
	private void enableRetry(String message) {
        if (handler != null) {
            handler.obtainMessage(handler.MSG_ENABLE_RETRY, message).sendToTarget();
        }
    }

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

    private void shutdown() {
        Log.d(TAG, "shutdown()");
	    InpasParser.removeSaleInterface();
    }

    @Override
	public void saleResult(InpasMessage message) {
		TransactionResult result = new TransactionResult();
		
		if (message.getTransactionStatus().equals("1")) {   // TRANSACTION SUCCESSFUL
            result.trPaycheck = message.getReceiptData();
            result.trPaycheckCopy = message.getReceiptData();
            // The field 10 bytes are decoded with the platform default charset.
            result.creditCard = new String(message.getField(10));

            Intent intent = new Intent();
            intent.putExtra("$result", result);
            setResult(Activity.RESULT_OK, intent);

            shutdown();
            finish();
        }
        else if (message.getTransactionStatus().equals("16")) { // DENIED
            result.trPaycheck = message.getReceiptData();
            result.trPaycheckCopy = message.getReceiptData();
            result.creditCard = new String(message.getField(10));
            result.errMsg = "DENIED";
            trResult = result;
            enableRetry(result.errMsg);
		}
        else if (message.getTransactionStatus().equals("34")) { // NO CONNECTION
            result.trPaycheck = message.getReceiptData();
            result.trPaycheckCopy = message.getReceiptData();
            result.creditCard = new String(message.getField(10));
            result.errMsg = "NO CONNECTION";
            trResult = result;
            enableRetry(result.errMsg);

		} else if (message.getTransactionStatus().equals("53")) { // OPERATION INTERRUPTED
            result.trPaycheck = message.getReceiptData();
            result.trPaycheckCopy = message.getReceiptData();
            result.creditCard = new String(message.getField(10));
            result.errMsg = "OPERATION INTERRUPTED";
            trResult = result;
            enableRetry(result.errMsg);
            
		} else if (message.getTransactionStatus().equals("0")) { // UNDEFINED STATUS
            result.errMsg = "UNDEFINED STATUS. TRANSACTION FAILED.";
            enableRetry(result.errMsg);
		}
		else {
            result.trPaycheck = message.getReceiptData();
            result.trPaycheckCopy = message.getReceiptData();
            result.creditCard = new String(message.getField(10));
            result.errMsg = "UNKNOWN STATUS";
            trResult = result;
            enableRetry(result.errMsg);
		}
			
	}

    @Override
    public void noResponseFromPinpad() {
	    Log.e(TAG, "Pinpad does not answer!");
	    String strMessage = "Pinpad does not answer!";
        enableRetry(strMessage);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_print_receipt:
                Log.d(TAG, "[onClick] - PRINT RECEIPT");
                // trResult holds the last failed result that carries receipt data, or null if none arrived.
                if (trResult != null) {
                    // An empty receipt shows the error text as a toast instead of opening the
                    // printer screen; with no trResult the button does nothing.
                    if (!trResult.trPaycheck.equals("")) {
                        Intent	intPrint = new Intent(this, PrintActivity.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("$print_single", trResult.trPaycheck);
                        intPrint.putExtras(extras);
                        startActivity(intPrint);
                    } else {
                        Toast.makeText(getApplicationContext(), trResult.errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_try_again:
                Log.d(TAG, "[onClick] - TRY AGAIN");
                // The progress view is restored before the new attempt, and trResult is kept, so
                // an earlier receipt can still be printed.
                layoutControls.setVisibility(LinearLayout.GONE);
                layoutError.setVisibility(LinearLayout.GONE);
                layoutProgress.setVisibility(LinearLayout.VISIBLE);
                startVoid();
                break;
            case R.id.btn_cancel:
                Log.d(TAG, "[onClick] - CANCEL");
                // RESULT_OK is returned for a recorded failure too, so the caller must inspect the
                // "$result" extra; with nothing recorded the caller gets RESULT_CANCELED and a
                // null extra.
                Intent intent = new Intent();
                intent.putExtra("$result", trResult);
                if (trResult != null) {
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    setResult(Activity.RESULT_CANCELED, intent);
                }
                shutdown();
                finish();
                break;
        }
    }

    private class ReceiverHandler extends Handler {

        public final byte MSG_ENABLE_RETRY = 100;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ENABLE_RETRY:
                    txtDescription.setText(msg.obj.toString());
                    layoutProgress.setVisibility(LinearLayout.GONE);
                    layoutError.setVisibility(LinearLayout.VISIBLE);
                    layoutControls.setVisibility(LinearLayout.VISIBLE);
                    break;
            }
        }
    }
}
