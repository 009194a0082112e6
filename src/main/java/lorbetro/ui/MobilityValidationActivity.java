/*
 * Shows the amount and sends a single MOBILITY_VALIDATION request for it, then waits for the
 * server's answer. It registers as the MobilityInterface listener before sending, and the first
 * validation reply is returned to the caller as "$response" with RESULT_OK. A failed send also
 * returns RESULT_OK, but with no extras. The listener is removed in onDestroy.
 */
package lorbetro.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.network.CcsSender;
import lorbetro.network.LCardServerConnection;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.network.commands.MobilityPaymentResponse;
import lorbetro.network.interfaces.MobilityInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class MobilityValidationActivity extends XbtBaseActivity implements MobilityInterface
{
    private static final String TAG = "MOBILITY_VALIDATION";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(Build.VERSION.SDK_INT != 26)
            setRequestedOrientation(XBTConfig.screenOrientation);

        if(XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);

        setContentView(R.layout.mobility_progress);
        setFinishOnTouchOutside(false);

        setTitle(R.string.title_mobility_validation);

        Bundle extra = getIntent().getExtras();
        if(extra == null)
        {
            Log.e(TAG,"No data in extras");
            return;
        }

        final double sum = extra.getDouble("$SUM");
        // getDouble returns 0 for a missing "$SUM", so an absent or zero sum leaves the screen
        // open with no request sent and no listener registered.
        if(sum == 0)
        {
            Log.e(TAG,"No SUM");
            return;
        }
        TextView txtPrice = (TextView)findViewById(R.id.txt_price);
        txtPrice.setVisibility(View.VISIBLE);
        txtPrice.setText(String.format(Locale.getDefault(), XBTConfig.decformat + " %s", sum,
                Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));

        // Registering before the request is sent lets an early reply reach this activity.
        TcpCommandHandler.setMobilityValidationInterface(this);
        requestMobilityValidation(sum);
    }

    private void requestMobilityValidation(final double sum)
    {
        // start validation process
        final LCardServerConnection lcardServerConnection = CcsSender.getCcsConnection();
        // The send runs on a new thread; when sendData returns false, serverError is called from
        // that thread.
        new Thread("Sender") {

            @Override
            public void run() {
                if(!lcardServerConnection.sendData(TcpCommandHandler.makeMOBILITY_VALIDATION(sum)))
                    serverError();
            }
        }.start();
    }

    @Override
    public void onBackPressed()
    {
        Log.d(TAG,"onBackPressed()");
        // Back closes without setting a result, so the caller receives RESULT_CANCELED.
        finish();
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG,"onDestroy()");
        TcpCommandHandler.removeMobilityValidationInterface();
        super.onDestroy();
        finish();
    }

    /**
     * Payment replies are ignored here; only a validation reply ends this activity.
     */
    @Override
    public void mobilityPaymentResponse(MobilityPaymentResponse response) {}

    @Override
    public void serverError()
    {
        // This is the same RESULT_OK code as success, and the missing "$response" extra marks the
        // failure.
        setResult(RESULT_OK,new Intent());
        finish();
    }

    @Override
    public void mobilityValidationResponse(LCardValidationResponse response)
    {
        Intent intent = new Intent();
        intent.putExtra("$response",response);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Timeouts are ignored, and the activity keeps waiting for a reply or for Back.
     */
    @Override
    public void socketTimeout()
    {

    }
}
