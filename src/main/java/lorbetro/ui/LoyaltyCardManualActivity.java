/*
 * Lets the user type a loyalty card number and returns it to the caller, either directly or after
 * validation by LoyaltyCardValidationActivity. With EXTRA_VALIDATION false, OK returns the number
 * as "$track". Otherwise OK starts the validation screen with the price and returns its response
 * together with the track. Both OK paths finish with RESULT_OK. Back press returns
 * RESULT_CANCELED, and empty input only shows a toast.
 */
package lorbetro.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class LoyaltyCardManualActivity
        extends XbtBaseActivity
        implements View.OnClickListener
{
    //=============================
    private final String TAG = "FD_LOYALTY";
    //=============================
    public final static String EXTRA_PRICE = "$price";
    /**
     * Boolean extra. When it is absent, validation is required.
     */
    public final static String EXTRA_VALIDATION = "$validation";
    // ========================================
    private static final int CODE_LCARD_VALIDATION = 1;
    // ========================================
    private String cardTrack = "";
    /**
     * The sum passed to validation, read only when validation is required.
     */
    private double totalPrice = 0;
    private String track = "";
    private boolean validationRequired = true;
    /**
     * Screen elements
     */
    private EditText txtCard;
    // =============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "LOYALTY READING - onCreate()");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(XBTConfig.screenOrientation);

        if(XBTConfig.switchToNightMode)
            this.setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            this.setTheme(R.style.XBT_DIALOG_DAY);
        setContentView(R.layout.loyalty_manual_read);
        setTitle(R.string.label_loyalty_manual_input);
        setFinishOnTouchOutside(false);

        Button btnOK = (Button)findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(this);
        txtCard = (EditText)findViewById(R.id.txt_card_number);
        Bundle extras = getIntent().getExtras();
        // Without extras the defaults stay: validation is required and the price is 0, which later
        // turns off the checksum flag.
        if (extras == null)
        {
            Log.d(TAG, "No parameters, exitting...");
            return;
        }
        validationRequired = extras.getBoolean(EXTRA_VALIDATION, true);
        if (validationRequired) {
            // getDouble gives 0 when EXTRA_PRICE is absent.
            totalPrice = extras.getDouble(EXTRA_PRICE);
        }
    }
    // =============================================================================================
    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "onBackPressed()");
        // The only exit that reports a cancel.
        setResult(RESULT_CANCELED);
        finish();
    }
    // =============================================================================================
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.btn_ok)
        {
            processEnteredCard();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case CODE_LCARD_VALIDATION:
                // Any result other than RESULT_OK, including a cancel in the validation screen, is
                // passed on as a null response. A RESULT_OK without a "$response" extra, as the
                // validation screen's server-error path returns, also yields null here.
                if (resultCode == RESULT_OK)
                    processLoyaltyCardValidationResponse((LCardValidationResponse) data.getSerializableExtra("$response"));
                else
                    processLoyaltyCardValidationResponse(null);
                break;
        }
    }
    // =============================================================================================
    /**
     * Proceed entered card
     */
    private void processEnteredCard()
    {
        cardTrack = txtCard.getText().toString();
        // Only a fully empty entry is rejected. Spaces are kept and sent as typed.
        if (cardTrack.equals(""))
            Toast.makeText(getApplicationContext(), getString(R.string.txt_input_loyalty), Toast.LENGTH_SHORT).show();
        else
        {
            if (validationRequired)
                requestLoyaltyCardValidation(cardTrack, totalPrice);
            else
            {
                Intent intent = new Intent();
                // Without validation, the track is the only extra returned.
                intent.putExtra("$track", cardTrack);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
    // =============================================================================================
    /**
     * Show progress window for loyalty card validation
     *
     * @param sum       total price
     * @param cardTrack card track
     */
    private void requestLoyaltyCardValidation(String cardTrack, double sum)
    {
        Intent intent = new Intent(this, LoyaltyCardValidationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("$card", cardTrack);
        bundle.putDouble("$SUM", sum);
        // A checksum is requested only for a nonzero sum. A price of 12.5 gives true, while a
        // price of 0 gives false, so the validation screen accepts the zero sum.
        bundle.putBoolean("$checksum", sum != 0);
        intent.putExtras(bundle);
        startActivityForResult(intent, CODE_LCARD_VALIDATION);
    }
    // =============================================================================================
    /**
     * Loyalty Card Validation
     * Return response or null if no response
     *
     * @param response Response or null if no response
     */
    private void processLoyaltyCardValidationResponse(LCardValidationResponse response)
    {
        Intent intent = new Intent();
        intent.putExtra("$response", response);
        intent.putExtra("$track", cardTrack);
        // Reports RESULT_OK even when response is null, so the caller gets the track either way.
        setResult(RESULT_OK, intent);
        finish();
    }
}
