/*
 * Reads a loyalty card on the pinpad and can then have it validated. After the same connection
 * polling and pending-operation check as the batch screen, it increments the ECR receipt number
 * and asks the pinpad to read the card. The card data arrives in authorizationResult, and the
 * track is cut at "=". That track is either returned at once in "$track" or sent with the total
 * price to LoyaltyCardValidationActivity, whose response is then returned alongside the track.
 * Break code "018" hands over to FirstDataBatchActivity; other breaks and lost connections show an
 * error dialog through ReceiverHandler.
 */
package lorbetro.dev.pos.fd.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.FirstDataCommandManager;
import lorbetro.dev.pos.fd.FirstDataParser;
import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrBrakeRequest;
import lorbetro.dev.pos.fd.ecr.EcrDialogRequest;
import lorbetro.dev.pos.fd.ecr.EcrExtendedAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrIndicationRequest;
import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.dev.pos.fd.interfaces.FirstDataTransactionInterface;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.ui.LoyaltyCardValidationActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class FirstDataLoyaltyCardActivity extends XbtBaseActivity implements FirstDataTransactionInterface
{
    /**
     * Request code for the validation screen, matched in onActivityResult.
     */
    private static final int CODE_LCARD_VALIDATION = 1;

    private final String TAG = "FD_LOYALTY";

    /**
     * Caller-supplied extras: EXTRA_VALIDATION defaults to true, and the price is read only when
     * validation is required.
     */
    public static final String EXTRA_PRICE = "$price";
    public static final String EXTRA_VALIDATION = "$validation";

    private final byte        GET_STATE_ATTEMPTS = 10;
    private ReceiverHandler      handler = new ReceiverHandler();
    private TextView             txtState;
    /**
     * Stays 0.00 when validation is not required or no price extra is given.
     */
    private double totalPrice = 0.00;
    /**
     * Set in authorizationResult and returned in every RESULT_OK intent under "$track".
     */
    private String track = "";
    private boolean validationRequired = true;

    private boolean              checkEcrConnection = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "LOYALTY READING - onCreate()");
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT != 26)
        {
            this.setRequestedOrientation(XBTConfig.screenOrientation);
        }
        if (XBTConfig.switchToNightMode)
        {
            this.setTheme(R.style.XBT_DIALOG_NIGHT);
        }
        else
        {
            this.setTheme(R.style.XBT_DIALOG_DAY);
        }
        this.setContentView(R.layout.loyalty_reading);
        this.setFinishOnTouchOutside(false);
        this.setTitle(R.string.label_loyalty_reading);
        txtState = (TextView) findViewById(R.id.txt_transaction_state);

        Bundle b = getIntent().getExtras();
        // Without extras the activity neither registers for ECR callbacks nor starts polling.
        if (b == null)
        {
            return;
        }
        validationRequired = b.getBoolean(EXTRA_VALIDATION, true);
        if (validationRequired)
        {
            // Bundle.getDouble returns 0.0 when the key is absent, which later makes "$checksum"
            // false.
            totalPrice = b.getDouble(EXTRA_PRICE);
        }
        FirstDataParser.setTransactionInterface(this);
        getECRConnection();
    }

    private void getECRConnection()
    {
        checkEcrConnection = true;
        new Thread("CHECK_ECR_CONNECTION")
        {
            byte counter = 0;

            @Override
            public void run()
            {
                // Same limits as the batch screen: up to ten failed checks 5 seconds apart, or an
                // early stop when shutDown clears the flag.
                while (checkEcrConnection && counter < GET_STATE_ATTEMPTS)
                {
                    Log.d(TAG, "Searching pinpad, attempt #" + counter);
                    if (handler != null)
                    {
                        handler.obtainMessage(handler.INDICATION_REQUEST, getString(R.string.msg_request_terminal_state) + String.valueOf(GET_STATE_ATTEMPTS - counter)).sendToTarget();
                    }
                    if (!HemsConfig.hasEcrConnection())
                    {
                        counter++;
                        try
                        {
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException e)
                        {
                            Log.e(TAG, "Error sleeping thread", e);
                        }
                    }
                    else
                    {
                        Log.i(TAG, "Pinpad found!");
                        break;
                    }
                }
                // A shutDown during polling ends the thread without touching the result.
                if (!checkEcrConnection)
                {
                    return;
                }
                checkEcrConnection = false;
                if (!HemsConfig.hasEcrConnection())
                {
                    Log.e(TAG, "Pinpad not found!");
                    // The result is set and callbacks are unregistered before the error message is
                    // posted to the UI thread.
                    setResult(RESULT_CANCELED);
                    shutDown();
                    if (handler != null)
                    {
                        handler.obtainMessage(handler.MSG_INFO_ERR, getString(R.string.msg_no_terminal)).sendToTarget();
                    }
                }
                else
                {
                    Log.w(TAG, "Pinpad found! Checking for pending operation...");
                    // do something only if ECR connection exists
                    checkForPendingOperation();
                }
            }

        }.start();
    }

    /**
     * A pending operation is routed to FirstDataVoidActivity; otherwise the card read is started.
     */
    private void checkForPendingOperation()
    {
        if (XBTConfig.IS_PENDING)
        {
            Log.d(TAG, "Pending operation detected");
            setResult(RESULT_CANCELED);
            shutDown();
            startActivity(new Intent(this, FirstDataVoidActivity.class));
            finish();
        }
        else
        {
            if (handler != null)
            {
                handler.obtainMessage(handler.INDICATION_REQUEST, getString(R.string.txt_reading_client_card)).sendToTarget();
            }
            // The receipt number is incremented and reported with the pending flag cleared before
            // the card read is requested.
            XBTConfig.incrementECRNumber();
            XBTConfig.IS_PENDING = false;
            TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
            FirstDataCommandManager.readLoyaltyCard();
        }
    }

    @Override
    public void onBackPressed()
    {
        Log.w(TAG, "onBackPressed() - disabled");
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        this.finish();
    }

    private void shutDown()
    {
        checkEcrConnection = false;
        FirstDataParser.removeTransationInterface();
    }

    @Override
    public void indicationRequest(EcrIndicationRequest request)
    {
        if(handler != null){
            handler.obtainMessage(handler.INDICATION_REQUEST, request.getMessageByCode()).sendToTarget();
        }
    }

    /**
     * Extended authorization results are not used in the loyalty read.
     */
    @Override
    public void resultCommand(EcrExtendedAuthorizationResultRequest request)
    {

    }

    @Override
    public void dialogRequest(EcrDialogRequest request)
    {
        if(handler != null){
            handler.obtainMessage(handler.DIALOG_REQUEST, request).sendToTarget();
        }
    }

    @Override
    public void authorizationResult(EcrAuthorizationResultRequest request)
    {
        // Data field 7 is taken as the track text, and everything from the first "=" on is
        // dropped; "1234=5678" becomes "1234", and text without "=" is kept whole.
        track = new String (request.getDataField(7));
        if (track.contains("=")) {
            track = track.substring(0, track.indexOf("="));
        }
        if (validationRequired) {
            requestLoyaltyCardValidation(track, totalPrice);
        } else {
            shutDown();
            Intent i = new Intent();
            i.putExtra("$track", track);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * "$checksum" is true only for a non-zero sum: 12.50 gives true, 0.0 gives false.
     */
    private void requestLoyaltyCardValidation(String track, double sum)
    {
        Intent intent = new Intent(this, LoyaltyCardValidationActivity.class);
        Bundle b = new Bundle();
        b.putString("$card", track);
        b.putDouble("$SUM", sum);
        b.putBoolean("$checksum", sum != 0);
        intent.putExtras(b);
        startActivityForResult(intent, CODE_LCARD_VALIDATION);
    }

    @Override
    public void brakeRequest(EcrBrakeRequest request)
    {
        // The trimmed field 0 is compared with "018"; that code starts FirstDataBatchActivity and
        // finishes this one without setting a result.
        if (new String(request.getDataField(0)).trim().equals("018")) {
            shutDown();
            startActivity(new Intent(this, FirstDataBatchActivity.class));
            finish();
        } else {
            if (handler != null) {
                handler.obtainMessage(handler.MSG_INFO_ERR, request.getMessageByCode()).sendToTarget();
            }
            shutDown();
            setResult(RESULT_CANCELED, new Intent());
        }
    }

    @Override
    public void connectionLost()
    {
        setResult(RESULT_CANCELED);
        shutDown();
        if (handler != null)
        {
            handler.obtainMessage(handler.MSG_INFO_ERR, getString(R.string.msg_terminal_timeout)).sendToTarget();
        }
    }


    /**
     * Receives the result of the loyalty card validation screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case CODE_LCARD_VALIDATION:
            {
                // A cancelled or failed validation still finishes with RESULT_OK, carrying a null
                // "$response" together with the track.
                if (resultCode == RESULT_OK)
                {
                    processLoyaltyCardValidationResponse((LCardValidationResponse) data.getSerializableExtra("$response"));
                }
                else
                {
                    processLoyaltyCardValidationResponse(null);
                }
                break;
            }
        }
    }

    /**
     * Callers tell a validated card from an unvalidated one by whether "$response" is null;
     * "$track" is always present.
     */
    private void processLoyaltyCardValidationResponse(LCardValidationResponse response)
    {
        shutDown();
        Intent intent = new Intent();
        intent.putExtra("$response", response);
        intent.putExtra("$track", track);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Moves ECR indications, dialog requests and errors from callback threads onto the thread that
     * created the activity.
     */
    private class ReceiverHandler extends Handler
    {
        public final byte INDICATION_REQUEST = 1;
        public final byte DIALOG_REQUEST     = 2;
        public final byte MSG_INFO_ERR       = 3;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case INDICATION_REQUEST:
                    txtState.setText(msg.obj.toString());
                    break;
                // The dialog request is passed to DialogRequestActivity as a Serializable extra
                // under "$request".
                case DIALOG_REQUEST:
                {
                    Intent i = new Intent(FirstDataLoyaltyCardActivity.this, DialogRequestActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("$request", (EcrDialogRequest) msg.obj);
                    i.putExtras(b);
                    startActivity(i);
                }
                break;
                case MSG_INFO_ERR:
                    // Error messages go to showErrorDialog with true as the second argument.
                    showErrorDialog(msg.obj.toString(), true);
                    break;
                default:
            }
        }
    }

}
