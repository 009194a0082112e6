/*
 * Shows the amount to pay and polls the server for a mobility payment until one arrives or the
 * attempts run out. After this activity registers as the MobilityInterface listener, a Timer sends
 * a MOBILITY_PAYMENT request for the sum 15 s after start and then every 15 s. Each request goes
 * out on a new "Sender" thread and is counted as an attempt. A reply with status 4 is logged as no
 * payment and ignored until the count reaches TIMEOUT_ATTEMPTS; any other reply, or a failed send,
 * ends the activity with RESULT_OK. onDestroy unregisters the listener and stops the timer.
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
import java.util.Timer;
import java.util.TimerTask;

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

public class MobilityPaymentActivity extends XbtBaseActivity implements MobilityInterface
{
    private static final String TAG = "MOBILITY_PAYMENT";

    // region Mobility Payment Check

    private final int PAYMENT_CHECK_DELAY = 15000;
    private final int PAYMENT_CHECK_INTERVAL = 15000;

    private final int TIMEOUT_ATTEMPTS = 5; // wait for 1 minute 15 seconds

    private Timer timerPaymentCheck;
    private TimerTask timerPaymentCheckCallback;
    /**
     * Raised on the Timer thread before each request and compared in mobilityPaymentResponse.
     */
    private int attemptCounter = 0;

    // endregion

    private TextView txtPrice;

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

        setTitle(R.string.title_mobility_payment);

        txtPrice = (TextView) findViewById(R.id.txt_price);

        Bundle extra = getIntent().getExtras();
        if(extra == null)
        {
            Log.e(TAG,"No data in extras");
            return;
        }

        final double sum = extra.getDouble("$SUM");
        // getDouble returns 0 for a missing "$SUM", so an absent or zero sum stops setup before
        // registering or starting the timer, and no request is ever sent.
        if(sum == 0)
        {
            Log.e(TAG,"No SUM");
            return;
        }
        txtPrice.setVisibility(View.VISIBLE);
        // XBTConfig.decformat formats the amount, and the trailing %s takes the currency name for
        // BASE_CURRENCY.
        txtPrice.setText(String.format(Locale.getDefault(), XBTConfig.decformat + " %s", sum,
                Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));

        // Registration comes before the timer starts so that replies to the first request can
        // reach this activity.
        TcpCommandHandler.setMobilityPaymentInterface(this);

        timerPaymentCheck = new Timer();
        timerPaymentCheckCallback = new TimerTask()
        {
            @Override
            public void run()
            {
                // Counting before sending means that the reply to the n-th request sees
                // attemptCounter equal to n, provided it arrives before the next tick.
                attemptCounter++;
                requestMobilityPayment(sum);
            }
        };
        timerPaymentCheck.schedule(timerPaymentCheckCallback, PAYMENT_CHECK_DELAY,
                PAYMENT_CHECK_INTERVAL);
    }

    private void requestMobilityPayment(final double sum)
    {
        final LCardServerConnection lcardServerConnection = CcsSender.getCcsConnection();
        // Each send runs on its own thread, and a false return from sendData is reported through
        // serverError from that thread.
        new Thread("Sender") {

            @Override
            public void run() {
                if(!lcardServerConnection.sendData(TcpCommandHandler.makeMOBILITY_PAYMENT(sum)))
                    serverError();
            }
        }.start();
    }

    @Override
    public void onBackPressed()
    {
        Log.d(TAG,"onBackPressed()");
        finish();
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG,"onDestroy()");
        TcpCommandHandler.removeMobilityPaymentInterface();
        // the timer is not created when the extras carry no sum
        if(timerPaymentCheckCallback != null)
            timerPaymentCheckCallback.cancel();
        if(timerPaymentCheck != null)
        {
            timerPaymentCheck.cancel();
            timerPaymentCheck.purge();
        }
        timerPaymentCheck = null;
        timerPaymentCheckCallback = null;
        super.onDestroy();
        finish();
    }

    @Override
    public void serverError()
    {
        // This is the same RESULT_OK code as success, so the caller can tell a failure only by the
        // missing "$response" extra.
        setResult(RESULT_OK,new Intent());
        finish();
    }

    @Override
    public void mobilityValidationResponse(LCardValidationResponse response) {}

    @Override
    public void mobilityPaymentResponse(MobilityPaymentResponse mobilityPaymentResponse)
    {
        MobilityPaymentResponse response = (MobilityPaymentResponse)mobilityPaymentResponse;
        if(response.VALIDATION_STATUS == 4)
        {
            // Example: status-4 replies to requests 1 to 4 see counts 1 to 4 and are dropped;
            // after the fifth request the count is 5, so that status-4 reply is returned to the
            // caller.
            Log.w(TAG,"status = no payment");
            // no payment
            if(attemptCounter >= TIMEOUT_ATTEMPTS)
            {
                Intent intent = new Intent();
                intent.putExtra("$response",response);
                setResult(RESULT_OK,intent);
                finish();
            }
            return;
        }

        // Any status other than 4 is returned at once, whatever the attempt count.
        Intent intent = new Intent();
        intent.putExtra("$response",response);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public void socketTimeout()
    {
        // A timeout is only logged, and the timer keeps sending requests.
        Log.w(TAG,"status = timeout");
    }
}
