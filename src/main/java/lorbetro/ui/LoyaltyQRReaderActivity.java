/*
 * Scans a loyalty card's QR code with the ZXing IntentIntegrator and returns the decoded text to
 * the caller as "$track". When EXTRA_VALIDATION is true, which is the default when the flag is
 * absent, the track first goes to LoyaltyCardValidationActivity together with EXTRA_PRICE. That
 * activity's response is then returned as "$response" beside the track. onActivityResult routes on
 * request code: scan results arrive under IntentIntegrator.REQUEST_CODE or CODE_QR, and validation
 * results under CODE_LCARD_VALIDATION.
 */
package lorbetro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.xbt2.R;

public class LoyaltyQRReaderActivity extends Activity{

    private final String TAG = "QR";
    private final int CODE_QR = 1;
    private static final int CODE_LCARD_VALIDATION = 2;
    public static final String EXTRA_VALIDATION = "$validation";
    public static final String EXTRA_PRICE = "$price";

    private double totalPrice = 0;

    /**
     * Holds the last scanned text so it can be returned with the validation response after the
     * second child activity finishes.
     */
    private String cardTrack = "";

    /**
     * Stays true unless the caller passes EXTRA_VALIDATION as false.
     */
    private boolean validationRequired = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "LOYALTY READING - onCreate()");
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT != 26)
            setRequestedOrientation(XBTConfig.screenOrientation);

        if(XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);

        setContentView(R.layout.loyalty_reading);

        setFinishOnTouchOutside(false);

        Bundle extra = getIntent().getExtras();
        // Without extras no scan is started and no result is set, so the screen stays open until
        // Back.
        if(extra == null)
        {
            Log.d(TAG,"No parameters, exitting...");
            return;
        }
        else
        {
            validationRequired = extra.getBoolean(EXTRA_VALIDATION,true);
            // The price is read only when validation will run; otherwise totalPrice stays 0.
            if(validationRequired)
                totalPrice = extra.getDouble(EXTRA_PRICE);
        }

        requestLoyaltyCard();
    }

    @Override
    public void onBackPressed()
    {
        Log.d(TAG,"onBackPressed()");
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG,"onDestroy()");
        super.onDestroy();
        finish();
    }

    private void requestLoyaltyCard()
    {
        // initiateScan launches the scanner under IntentIntegrator.REQUEST_CODE, which the last
        // branch of onActivityResult handles.
        new IntentIntegrator(this).initiateScan();
    }

    private void requestLoyaltyCardValidation(String track, double sum)
    {
        Intent intent = new Intent(this,LoyaltyCardValidationActivity.class);

        Bundle data = new Bundle();

        data.putString("$card", track);
        data.putDouble("$SUM", sum);
        // The checksum flag is set only for a non-zero sum: 0 gives false, 12.5 gives true.
        data.putBoolean("$checksum",sum != 0);

        intent.putExtras(data);

        startActivityForResult(intent, CODE_LCARD_VALIDATION);
    }

    private void processLoyaltyCardValidationResponse(LCardValidationResponse response)
    {
        Intent intent = new Intent();

        // response is null when validation did not return RESULT_OK, yet the caller still receives
        // RESULT_OK with the track.
        intent.putExtra("$response",response);
        intent.putExtra("$track",cardTrack);

        setResult(RESULT_OK,intent);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == CODE_QR)
        {
            if(resultCode == RESULT_OK)
            {
                // "SCAN_RESULT" is the extra key the ZXing scanner puts the decoded text under.
                cardTrack = intent.getStringExtra("SCAN_RESULT");

                if(validationRequired)
                    requestLoyaltyCardValidation(cardTrack,totalPrice);
                else
                {
                    Intent result = new Intent();
                    result.putExtra("$track",cardTrack);
                    setResult(RESULT_OK,result);
                    finish();
                }
            }
            else
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        else if(requestCode == CODE_LCARD_VALIDATION)
        {
            if(resultCode == RESULT_OK)
            {
                processLoyaltyCardValidationResponse((LCardValidationResponse)intent.getSerializableExtra("$response"));
            }
            else
            {
                // A cancelled or failed validation still reaches the caller as RESULT_OK, with a
                // null "$response" beside the track.
                processLoyaltyCardValidationResponse(null);
            }
        }
        else if(requestCode == IntentIntegrator.REQUEST_CODE)
        {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,
                    resultCode, intent);

            // Either a null result or null contents, as on a cancelled scan, ends with
            // RESULT_CANCELED.
            if ((scanResult != null) && (scanResult.getContents() != null))
            {
                Log.w(TAG, "CONTENTS = " + scanResult.getContents());
                Log.w(TAG, "FORMAT = " + scanResult.getFormatName());

                cardTrack = scanResult.getContents();

                Log.d(TAG, "scan result = " + cardTrack);

                if(validationRequired)
                    requestLoyaltyCardValidation(cardTrack,totalPrice);
                else
                {
                    Intent result = new Intent();
                    result.putExtra("$track",cardTrack);
                    setResult(RESULT_OK,result);
                    finish();
                }
            }
            else
            {
                Log.w(TAG, "Scan result is NULL");
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
}
