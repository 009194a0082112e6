/*
 * Takes a fare from the launching intent, runs a card sale on the pinpad for it, and lets the user
 * print, retry or cancel. onCreate converts the fare to a digits-only amount string, registers
 * with InpasParser as the sale listener and calls startSale, which sends
 * InpassCommandManager.sale. The reply arrives in saleResult: success returns a TransactionResult
 * under "$result" and finishes, while any other status, like a missing pinpad reply, swaps the
 * progress panel for the error panel and its buttons. Retry starts a new sale with a new ECR
 * number; cancel returns the last result, if there is one.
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

public class InpasSaleActivity extends Activity implements View.OnClickListener, InpasSaleInterface {
    //----------------------------------------------------------------
    private final String TAG = InpasSaleActivity.class.getSimpleName();
    //----------------------------------------------------------------
    private TextView txtState;
    private TextView txtDescription;
    private LinearLayout layoutProgress;
    private LinearLayout layoutError;
    private LinearLayout layoutControls;
    //----------------------------------------------------------------
    private String strFare = "";
    private ReceiverHandler handler = new ReceiverHandler();
    /**
     * Last reply from the pinpad; null until saleResult runs, and it decides both what print shows
     * and which result code cancel returns.
     */
    private TransactionResult trResult = null;
    //----------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "SALE - onCreate()");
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

        setContentView(R.layout.transaction_progress);
        setFinishOnTouchOutside(false);

        txtState = (TextView)findViewById(R.id.txt_transaction_state);
        txtDescription = (TextView)findViewById(R.id.txt_description);

        layoutProgress = (LinearLayout)findViewById(R.id.layout_progress);
        layoutError = (LinearLayout)findViewById(R.id.layout_error);
        layoutError.setVisibility(View.GONE);

        layoutControls = (LinearLayout)findViewById(R.id.layout_controls);
        layoutControls.setVisibility(View.GONE);

        Button btnPrintReceipt = (Button)findViewById(R.id.btn_print_receipt);
        btnPrintReceipt.setOnClickListener(this);
        Button btnRetry = (Button)findViewById(R.id.btn_try_again);
        btnRetry.setOnClickListener(this);
        Button btnCancel = (Button)findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        // getExtras() must not be null, and a missing "fare" key reads as 0.0 and lands in the
        // zero-fare branch.
        double fare = getIntent().getExtras().getDouble("fare");

        // A zero fare shows the error panel and no sale is started.
        if(fare == 0) {

            enableRetry(getString(R.string.msg_sum_not_defined));
            return;
        }

        // Two decimals with the separators removed turn the fare into hundredths: 12.5 becomes
        // "12.50" and then "1250"; in a locale that writes "12,50" the comma removal gives the
        // same "1250".
        strFare = String.format("%.2f", fare);
        strFare = strFare.replace(".", "");
        strFare = strFare.replace(",", "");

        // Registered only when a sale is actually started; the zero-fare return above leaves no
        // listener set.
        InpasParser.setSaleInterface(this);
        startSale();
    }
    //----------------------------------------------------------------
    private void startSale() {
        // Reached through the retry button after a zero fare, because strFare was never filled.
        if (strFare.isEmpty()) {
            enableRetry(getString(R.string.msg_sum_not_defined));
            return;
        }
        Log.d(TAG, "Increment ECR number");
        // Each attempt, every retry included, takes a new ECR receipt number before the sale is
        // sent.
        XBTConfig.incrementECRNumber();
        TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
        InpassCommandManager.sale(strFare);
    }
    //----------------------------------------------------------------
    private void enableRetry(String error) {
        // Posted through the handler so the panel switch runs on the main thread, whatever thread
        // makes the call.
        handler.obtainMessage(handler.MSG_ENABLE_RETRY, error).sendToTarget();
    }
    //----------------------------------------------------------------


    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");


        // Back leaves without setResult, so the caller gets the default RESULT_CANCELED with no
        // "$result", even after a failed reply.
        shutdown();

        finish();

    }

    //----------------------------------------------------------------
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }
    //----------------------------------------------------------------
    private void shutdown() {
        InpasParser.removeSaleInterface();
    }
    //----------------------------------------------------------------
    @Override
    public void saleResult(InpasMessage iMessage) {


        // A fresh result for each reply, so no field from an earlier attempt carries over.
        trResult = new TransactionResult();

        // Only status "1" finishes the activity; every other status keeps it open with the
        // listener still registered, ready for a retry.
        if (iMessage.getTransactionStatus().equals("1")) {

            trResult.trPaycheck = iMessage.getReceiptData();
            trResult.trPaycheckCopy = iMessage.getReceiptData();
            // Field 10 of the reply is kept as creditCard.
            trResult.creditCard = new String(iMessage.getField(10));


            Intent intent = new Intent();
            intent.putExtra("$result", trResult);
            setResult(RESULT_OK, intent);


            shutdown();
            finish();
        }

        else if(iMessage.getTransactionStatus().equals("16")){ // DENIED

            trResult.trPaycheck = iMessage.getReceiptData();
            trResult.trPaycheckCopy = iMessage.getReceiptData();
            trResult.creditCard = new String(iMessage.getField(10));
            trResult.errMsg = "DENIED";

            enableRetry(trResult.errMsg);
        }

        else if(iMessage.getTransactionStatus().equals("34")){  //NO CONNECTION

            trResult.trPaycheck = iMessage.getReceiptData();
            trResult.trPaycheckCopy = iMessage.getReceiptData();
            trResult.creditCard = new String(iMessage.getField(10));
            trResult.errMsg = "NO CONNECTION";

            enableRetry(trResult.errMsg);
        }

        else if(iMessage.getTransactionStatus().equals("53")){ // OPERATION INTERRUPTED

            // Unlike the other failure branches, this one leaves creditCard unset.
            trResult.trPaycheck = iMessage.getReceiptData();
            trResult.trPaycheckCopy = iMessage.getReceiptData();
            trResult.errMsg = "OPERATION INTERRUPTED";

            enableRetry(trResult.errMsg);
        }


        else if(iMessage.getTransactionStatus().equals("0")){ // UNDEFINED STATUS

            // Only the message is set here; the receipt fields keep their TransactionResult
            // defaults.
            trResult.errMsg = "UNDEFINED STATUS. TRANSACTION FAILED.";

            enableRetry(trResult.errMsg);
        }

        else{

            // Any status not listed above counts as a failure but still keeps the receipt and card
            // fields so they can be printed.
            trResult.trPaycheck = iMessage.getReceiptData();
            trResult.trPaycheckCopy = iMessage.getReceiptData();
            trResult.creditCard = new String(iMessage.getField(10));
            trResult.errMsg = "UNKNOWN STATUS";

            enableRetry(trResult.errMsg);
        }
    }
    //----------------------------------------------------------------
    @Override
    public void noResponseFromPinpad() {
        Log.e(TAG, "Pinpad does not answer!");

        // A missing reply leaves trResult as it was, so cancel may still return the result of an
        // earlier attempt.
        enableRetry("Pinpad does not answer!");
    }

    //----------------------------------------------------------------
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_print_receipt:
                Log.d(TAG, "[onClick] - PRINT RECEIPT");
                // Print does nothing before any reply, and with an empty receipt it shows the
                // error text instead.
                if (trResult != null) {


                    if(!trResult.trPaycheck.equals("")) {

                        // PrintActivity receives the single receipt under "$print_single".
                        Intent print_intent = new Intent(this, PrintActivity.class);
                        Bundle print_bundle = new Bundle();
                        print_bundle.putSerializable("$print_single", trResult.trPaycheck);
                        print_intent.putExtras(print_bundle);
                        startActivity(print_intent);


                    }

                    else{

                        Toast.makeText(getApplicationContext(), trResult.errMsg, Toast.LENGTH_SHORT).show();

                    }
                }

                break;
            case R.id.btn_try_again:
                Log.d(TAG, "[onClick] - TRY AGAIN");
                // Restores the progress panel before sending again, undoing what MSG_ENABLE_RETRY
                // showed.
                layoutControls.setVisibility(View.GONE);
                layoutError.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);

                startSale();
                break;
            case R.id.btn_cancel:
                Log.d(TAG, "[onClick] - CANCEL");

                Intent intent = new Intent();
                intent.putExtra("$result", trResult);

                // Any reply received, even a failed one, makes cancel return RESULT_OK; without
                // one the intent still carries "$result" as null, with RESULT_CANCELED.
                if(trResult != null) {

                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED, intent);
                }

                shutdown();
                finish();

                break;
        }
    }

    //----------------------------------------------------------------
    private class ReceiverHandler extends Handler {
        /**
         * In this class only MSG_ENABLE_RETRY is posted; the other two codes are handled but never
         * sent here.
         */
        public final byte INDICATION_REQUEST = 1;
        public final byte DIALOG_REQUEST = 2;
        public final byte MSG_ENABLE_RETRY = 100;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INDICATION_REQUEST:
                    txtState.setText(msg.obj.toString());
                    break;
                // Accepted and ignored.
                case DIALOG_REQUEST:
                    break;
                // Shows the error text and swaps the progress panel for the error panel and the
                // print, retry and cancel buttons.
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
