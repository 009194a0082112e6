/*
 * Reads one card swipe and returns it to the caller. onCreate registers the handler in the
 * parser's static slot, so swipes from the reader arrive as messages on this screen's main thread.
 * The first track unregisters the handler, then either finishes at once or opens the validation
 * screen. onActivityResult turns that screen's answer into this screen's result. Every exit path
 * calls shutdown, so a swipe after the screen is gone is only logged by the parser.
 */
package lorbetro.dev.halecardreader.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.dev.halecardreader.HaleCardReaderParser;
import lorbetro.log.Log;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.ui.LoyaltyCardValidationActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

/**
 * Asks the driver to swipe a card through the Hale card reader and returns its track as "$track";
 * with "$validation" (the default) the track first goes through the validation screen and its
 * answer comes back as "$response", as on the other terminals' card-reading screens.
 */
public class HaleCardReaderActivity extends XbtBaseActivity {

    private static final int CODE_LCARD_VALIDATION = 1;

    private final String TAG = "HALE_CARD_READING";

    private TextView txtState;

    private double totalPrice = 0;

    private String cardTrack = "";

    private boolean validationRequired = true;

    /**
     * Created when the activity is constructed on the main thread, so its messages are handled
     * there.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "CARD READING - onCreate()");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // On Android 8.0 (O) the orientation is left as the system sets it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }

        // The theme has to be set before setContentView inflates the views.
        if (XBTConfig.switchToNightMode) {
            setTheme(R.style.XBT_DIALOG_NIGHT);
        } else {
            setTheme(R.style.XBT_DIALOG_DAY);
        }

        setContentView(R.layout.loyalty_reading);

        // Touches outside the dialog do not close it, so it ends only by a back press or a card.
        setFinishOnTouchOutside(false);

        txtState = (TextView) findViewById(R.id.txt_transaction_state);
        txtState.setText(getString(R.string.txt_reading_client_card));

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // With no extras at all, validation stays on and the price stays 0.
            validationRequired = b.getBoolean("$validation", true);
            if (validationRequired) {
                // The price is read only when validating, since only the validation request
                // carries it.
                totalPrice = b.getDouble("$price");
            }
        }

        HaleCardReaderParser.setHandler(handler);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        setResult(RESULT_CANCELED);
        shutdown();
        finish();
    }

    private void shutdown() {
        HaleCardReaderParser.removeHandler();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        shutdown();
        super.onDestroy();
    }

    private void cardReceived(String track) {
        // Only the part before the first "=" is kept as the track, as on the other readers.
        if (track.contains("=")) {
            // "1234567890=2512" is kept as "1234567890".
            cardTrack = track.substring(0, track.indexOf("="));
        } else {
            cardTrack = track;
        }
        // Unregisters right away, so a second swipe cannot start another validation.
        shutdown();

        if (validationRequired) {
            Intent i = new Intent(this, LoyaltyCardValidationActivity.class);
            Bundle b = new Bundle();
            b.putString("$card", cardTrack);
            b.putDouble("$SUM", totalPrice);
            // The checksum flag is true only when a non-zero price was given.
            b.putBoolean("$checksum", totalPrice != 0);
            i.putExtras(b);
            startActivityForResult(i, CODE_LCARD_VALIDATION);
        } else {
            Intent i = new Intent();
            i.putExtra("$track", cardTrack);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CODE_LCARD_VALIDATION) {
            // A cancelled validation still returns RESULT_OK with a null "$response", as the
            // other readers do.
            Intent i = new Intent();
            // On RESULT_OK the answer's "$response" is passed through; any other result code gives
            // null.
            i.putExtra("$response", resultCode == RESULT_OK
                    ? (LCardValidationResponse) data.getSerializableExtra("$response") : null);
            i.putExtra("$track", cardTrack);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    private class ReceiverHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HaleCardReaderParser.MSG_TRACK) {
                // msg.obj is the trimmed track text the parser sent.
                cardReceived(msg.obj.toString());
            }
        }
    }
}
