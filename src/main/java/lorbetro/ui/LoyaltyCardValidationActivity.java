/*
 * Sends a loyalty card validation for a card number and sum to the server and returns the reply to
 * the calling activity. onCreate checks the extras, registers the activity as the LCardInterface
 * listener on TcpCommandHandler and sends the request on a separate thread. A validation reply
 * returns RESULT_OK with "$response". A server error returns RESULT_OK without that extra, and
 * Cancel or back returns RESULT_CANCELED. Each of these removes the listener before finishing.
 */
package lorbetro.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.network.CcsSender;
import lorbetro.network.LCardServerConnection;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.CardUnifiedResponse;
import lorbetro.network.commands.GetLoyaltyInfoResponse;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.network.commands.TariffVerificationResponse;
import lorbetro.network.commands.VoucherResponse;
import lorbetro.network.interfaces.LCardInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

/**
 * Class: LoyaltyCardValidationActivity
 * Description: Proxy activity - retrieve loyalty information from server.
 *      Extras  : card number (String), client SUM (double), checksum needed (boolean)
 */
public class LoyaltyCardValidationActivity
        extends XbtBaseActivity
        implements LCardInterface, View.OnClickListener
{
    //=============================
    private static final String TAG = "LCARD_VALIDATION";
    //=============================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "LOYALTY VALIDATION - onCreate()");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(Build.VERSION.SDK_INT!= Build.VERSION_CODES.O)
            setRequestedOrientation(XBTConfig.screenOrientation);
        if(XBTConfig.switchToNightMode)
            this.setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            this.setTheme(R.style.XBT_DIALOG_DAY);
        setContentView(R.layout.loyalty_validation);
        setTitle(R.string.label_loyalty_validation);
        setFinishOnTouchOutside(false);
        // ============================
        Bundle extras = getIntent().getExtras();
        // On this and the next two early returns, no request is sent and Cancel has no listener.
        // Back press still closes the screen with RESULT_CANCELED.
        if(extras == null)
        {
            Log.e(TAG, "No data in extras");
            return;
        }
        // ============================
        String cardNum = extras.getString("$card");
        if(cardNum == null)
        {
            Log.e(TAG, "No card number");
            return;
        }
        // The checksum flag defaults to true, so a missing flag together with a missing or zero
        // sum stops here. With checksum false and sum 0, the request still goes out.
        boolean checksum    = extras.getBoolean("$checksum", true);
        double sum           = extras.getDouble("$SUM");
        if(checksum && sum == 0)
        {
            Log.e(TAG, "No SUM");
            return;
        }
        // ============================
        Button btnCancel = findViewById(R.id.btn_cancel);
        // Cancel is wired only after the extras pass the checks.
        btnCancel.setOnClickListener(this);
        // declare listener for CCS responses
        TcpCommandHandler.setLCardInterface(this);
        // The listener is already in place before the send.
        requestValidation(cardNum, sum);
    }
    // =============================================================================================
    /**
     * Send validation request to CCS
     * @param cardNum card number
     * @param sum sum
     */
    private void requestValidation(final String cardNum, final double sum)
    {
        // The connection is taken on the calling thread and captured by the sender thread together
        // with the final parameters.
        final LCardServerConnection lcardServerConnection = CcsSender.getCcsConnection();
        Thread thread = new Thread("Sender")
        {
            @Override
            public void run()
            {
                // =============================================
                byte[] msg = TcpCommandHandler.makeVALIDATE_CLIENT_CARD(cardNum, sum);
                lcardServerConnection.sendData(msg);
            }
        };
        // onCreate does not wait for the send. The result arrives through the LCardInterface
        // callbacks.
        thread.start();
    }
    // =============================================================================================
    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "onBackPressed()");
        setResult(RESULT_CANCELED);
        shutdown();
        finish();
    }
    /**
     * Release interface
     */
    private void shutdown()
    {
        // Removes the listener registered in onCreate.
        Log.d(TAG, "shutdown");
        TcpCommandHandler.removeLCardInterface();
    }
    // =============================================================================================
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }
    // =============================================================================================
    @Override //LCardInterface
    public void loyaltyCardResponse(LCardValidationResponse response)
    {
        // Packs the reply for the caller, which reads it back under the same "$response" key.
        Intent intent = new Intent();
        intent.putExtra("$response", response);
        setResult(RESULT_OK, intent);
        // =========================
        shutdown();
        finish();
    }
    // =============================================================================================
    @Override // LCardInterface
    public void serverError()
    {
        Intent intent = new Intent();
        // No extra is added, so the caller reads a null response with RESULT_OK.
        setResult(RESULT_OK, intent);
        shutdown();
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_cancel)
        {
            Log.d(TAG, "[CANCEL] pressed");
            // Gives the same result as back press.
            setResult(RESULT_CANCELED);
            shutdown();
            finish();
        }
    }

    /**
     * This screen does not use the other LCardInterface callbacks, and they do nothing.
     */
    @Override // LCardInterface
    public void cardUnifiedResponse(CardUnifiedResponse response) {
    }

    @Override // LCardInterface
    public void voucherResponse(VoucherResponse response) {
    }
    @Override // LCardInterface
    public void loyaltyInfoResponse(GetLoyaltyInfoResponse response)
    {

    }

    @Override
    public void tariffVerification(TariffVerificationResponse response) {

    }
}
