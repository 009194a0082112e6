/*
 * Runs a loyalty card read on a payment terminal over Bluetooth. It polls the terminal state, asks
 * for card data once the terminal reports ready, then either returns the card track at once or
 * passes it to a validation activity and returns that reply. A background thread sends state
 * requests while the parser reports back through LoyaltyStateInterface. Every view update and
 * finish goes through a Handler on the main thread. The checkTerminalState flag is shared by the
 * polling thread and the handler, and shutdown must run before finishing so the parser stops
 * calling into this instance.
 */
package lorbetro.dev.pos.point.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.point.PointCommandManager;
import lorbetro.dev.pos.point.PointParser;
import lorbetro.dev.pos.point.interfaces.LoyaltyStateInterface;
import lorbetro.log.Log;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.ui.LoyaltyCardValidationActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;
import lorbetro.xbt2.R;

public class LoyaltyProgressActivity extends XbtBaseActivity implements LoyaltyStateInterface {

    private static final int CODE_LCARD_VALIDATION = 1;
    
    private final String TAG = "POINT_LOYALTY";
    
    private final byte MSG_UPDATE_TERMINAL_STATE = 1;
    private final byte MSG_TERMINAL_TIMEOUT = 2;
    private final byte MSG_CANCEL_FROM_POS = 3;
    private final byte MSG_UPDATE_TRANSACTION_STATE = 4;

    private LinearLayout layoutProgress;
    
    private TextView txtState;
    
    /**
     * Keeps the polling loop alive. It is cleared when the terminal reports ready, on timeout, and
     * by shutdown.
     */
    private boolean checkTerminalState = false;
    
    /**
     * Five sends three seconds apart. The timeout fires right after the fifth send without a last
     * sleep, so about 12 seconds after polling starts.
     */
    private final byte GET_STATE_ATTEMPTS = 5;
    
    /**
     * Created during field initialisation on the thread that builds the activity, so handleMessage
     * runs on the main thread.
     */
    private ReceiverHandler handler = new ReceiverHandler();
    
    private double totalPrice = 0;
    
    private String cardTrack = "";
    
    private boolean validationRequired = true;
    
    private boolean isLhvCard = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "LOYALTY READING - onCreate()");
        
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The configured orientation is applied on every API level except O.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }
        
        if (XBTConfig.switchToNightMode) {
            setTheme(R.style.XBT_DIALOG_NIGHT);
        } else {
            setTheme(R.style.XBT_DIALOG_DAY);
        }
        
        setContentView(R.layout.loyalty_reading);
        
        setFinishOnTouchOutside(false);
        
        txtState = (TextView) findViewById(R.id.txt_transaction_state);
        
        layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
        
        Bundle b = getIntent().getExtras();
        
        // Without extras the activity leaves cancelled before it registers with the parser or
        // starts polling.
        if (b == null) {
            Log.d(TAG, "No parameters, exitting...");
            setResult(RESULT_CANCELED);
            shutdown();
            finish();
            return;
        }
        
        // Defaults are validation on and LHV off. The price is read only when validation is
        // needed; otherwise it stays 0.
        validationRequired = b.getBoolean("$validation", true);
        isLhvCard = b.getBoolean("$lhv", false);
        
        if (validationRequired) {
            totalPrice = b.getDouble("$price");
        }

        // Registering before polling starts lets the first state reply reach this activity.
        PointParser.setLoyaltyStateInterface(this);
        
        requestTerminalState();
    }
    
    private void requestTerminalState() {
        checkTerminalState = true;
            
        new Thread("STATE_CHECKER") {
            byte counter = 0;

            @Override
            public void run() {
                while (checkTerminalState) {
                    Log.d(TAG, "Searching terminal, attempt #" + counter);
                    
                    if (handler != null) {
                        // Shows the attempts left: 5 on the first pass down to 1 on the last.
                        handler.obtainMessage(MSG_UPDATE_TRANSACTION_STATE, getString(R.string.msg_request_terminal_state) + String.valueOf(GET_STATE_ATTEMPTS - counter)).sendToTarget();
                    }
                    
                    XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.getState()));
        
                    counter++;
                    
                    // With counter at 1 to 4 it sleeps and loops again. At 5 it clears the flag,
                    // posts the timeout and stops.
                    if (counter < GET_STATE_ATTEMPTS) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Error sleeping thread", e);
                        }
                    } else {
                        Log.w(TAG, "GET STATE timeout");
                        checkTerminalState = false;
                        handler.obtainMessage(MSG_TERMINAL_TIMEOUT).sendToTarget();
                        break;
                    }
                }
            }
        }.start();
    }

    private void requestLoyaltyCard() {
        // An LHV read sends the bytes of "LHV" as the parameter; any other read sends an empty
        // byte array.
        if (isLhvCard) {
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.getLoyaltyCardData("LHV".getBytes())));
        } else {
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.getLoyaltyCardData("".getBytes())));
        }
    }
    
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        setResult(RESULT_CANCELED);
        
        shutdown();
        
        finish();
    }
    
    /**
     * Can run more than once from different paths. The loop exits at its next check of the flag,
     * so a thread that is asleep sends nothing more.
     */
    private void shutdown() {
        checkTerminalState = false;
        
        PointParser.removeLoyaltyStateInterface();
    }
    
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        shutdown();
        super.onDestroy();
        finish();
    }

    @Override
    public void loyaltyCardReceived(String loyaltyCardData) {
        Log.d(TAG, "Loyalty card received!");
        
        // Keeps only the text before the first "=", so "1234=5678" gives "1234". Without "=" the
        // whole string is used.
        if (loyaltyCardData.contains("=")) {
            cardTrack = loyaltyCardData.substring(0, loyaltyCardData.indexOf("="));
        } else {
            cardTrack = loyaltyCardData;
        }
        
        // With validation on, the result is held back until the validation activity returns in
        // onActivityResult.
        if (validationRequired) {
            requestLoyaltyCardValidation(cardTrack, totalPrice);    
        } else {
            Intent i = new Intent();
            i.putExtra("$track", cardTrack);
            setResult(RESULT_OK, i);
            
            shutdown();
            
            finish();
        }
        
    }

    private void requestLoyaltyCardValidation(String cardNumber, double totalAmount) {
        Intent i = new Intent(this, LoyaltyCardValidationActivity.class);
        
        Bundle b = new Bundle();
        b.putString("$card", cardNumber);
        b.putDouble("$SUM", totalAmount);
        // The flag is true only for a nonzero amount. A missing "$price" reads as 0.0, which makes
        // it false.
        b.putBoolean("$checksum", totalAmount != 0);
        
        i.putExtras(b);
        
        startActivityForResult(i, CODE_LCARD_VALIDATION);
    }
    
    @Override
    public void cancelLoyaltyCardReading() {
        Log.d(TAG, "cancel loyalty card reading");
        // Posted rather than handled here, so that shutdown and finish run on the main thread.
        handler.obtainMessage(MSG_CANCEL_FROM_POS).sendToTarget();
    }

    @Override
    public void updateTerminalState(String state) {
        Log.d(TAG, "terminal state = " + state);
        // The state string is handled in the handler, which decides whether to start the card
        // read.
        handler.obtainMessage(MSG_UPDATE_TERMINAL_STATE, state).sendToTarget();
    }

    @Override
    public void statusInfoMessage(String s) {
        Log.d(TAG, "STATUS/INFO = " + s);
        
        if (handler != null) {
            handler.obtainMessage(MSG_UPDATE_TRANSACTION_STATE, s).sendToTarget();
        }
    }

    @Override
    public void requestRepeat() {
        Log.d(TAG, "REPEAT REQUEST");
        requestLoyaltyCard();
    }
    
    private class ReceiverHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_UPDATE_TERMINAL_STATE:
                // state "0" means the terminal is ready to read the card
                if (msg.obj.toString().equals("0")) {
                    // Clearing the flag makes the polling thread exit at its next check instead of
                    // sending more state requests.
                    checkTerminalState = false;
                    txtState.setText(getString(R.string.txt_reading_client_card));
                    requestLoyaltyCard();
                } else {
                    // Polling keeps running on a busy state, so the next attempt countdown later
                    // replaces this text.
                    txtState.setText(getString(R.string.msg_terminal_busy));
                }
                break;
                
            case MSG_TERMINAL_TIMEOUT:
                Log.d(TAG, "Loyalty card reading - timeout");
                txtState.setText(getString(R.string.msg_timeout));
                // Stops polling and unregisters from the parser before the error dialog opens.
                shutdown();
                showErrorDialog(getString(R.string.msg_timeout), true);
                break;
                
            case MSG_CANCEL_FROM_POS:
                Log.w(TAG, "Cancel from POS");
                shutdown();
                finish();
                break;
                
            case MSG_UPDATE_TRANSACTION_STATE:
                // Carries both parser status text and the polling countdown.
                txtState.setText(msg.obj.toString());
                break;
            }
        }
    }
    
    /**
     * The response is null when validation did not return OK. The result is still RESULT_OK with
     * the track, so the caller must check "$response" for null.
     */
    private void processLoyaltyCardValidationResponse(LCardValidationResponse response) {
        Intent i = new Intent();
        i.putExtra("$response", response);
        i.putExtra("$track", cardTrack);
        setResult(RESULT_OK, i);
        
        shutdown();
        
        finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode) {
        // Only the validation request is handled here; other request codes are ignored.
        case CODE_LCARD_VALIDATION:
            if (resultCode == RESULT_OK) {
                processLoyaltyCardValidationResponse((LCardValidationResponse) data.getSerializableExtra("$response"));
            } else {
                processLoyaltyCardValidationResponse(null);
            }
            break;
        }
    }
}
