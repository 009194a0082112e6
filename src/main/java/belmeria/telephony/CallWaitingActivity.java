/*
 * Dialog that waits for an incoming call and closes on the first phone-state broadcast or after a
 * timeout. A receiver registered in onCreate and a delayed Runnable both end by calling
 * shutdown(), which cancels the pending timeout and unregisters the receiver, so whichever fires
 * first stops the other.
 */
package belmeria.telephony;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalrotro.xtaxi.R;

import lorbetro.log.Log;

import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

public class CallWaitingActivity extends Activity {
  private final String TAG = CallWaitingActivity.class.getSimpleName();

  
  /**
   * 30 000 ms, the time to wait before the timeout runnable fires.
   */
  private static final long TIMEOUT = 1000 * 30;
  private final String ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE";
  private LinearLayout layoutProgress;
  private TextView txtState;
  private final Handler handler = new Handler();
  
 
  /**
   * Every PHONE_STATE broadcast, whether ringing, off-hook or idle, ends the wait; the ringing
   * number is only logged.
   */
  private BroadcastReceiver incomingCallReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Log.w(TAG, "action = " + action);

      if (action.equals(ACTION_PHONE_STATE)) {
        XLogger.getInstance().w(TAG, "ACTION_PHONE_STATE!", true);
        String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
          String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
          Log.d(TAG, "Call from:" + phoneNumber);
        }

        // phone state changed
        shutdown();
        finish();
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate()");
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Orientation from preferences is applied on every API level except O (26).
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {

      int orient = PrefsActivity.getScreenOrientation(getApplicationContext());
      setRequestedOrientation(orient);
    }

    // The theme must be set before setContentView inflates the layout.
    int resourceId = PrefsActivity.getDialogTheme(getApplicationContext());
    setTheme(resourceId);

    setContentView(R.layout.call_wait);
    setFinishOnTouchOutside(false);
    
    layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
    txtState = (TextView) findViewById(R.id.txt_state);

    txtState.setText(R.string.txt_wait_call);

    // The receiver stays registered until shutdown() runs.
    registerReceiver(incomingCallReceiver, new IntentFilter(ACTION_PHONE_STATE));
    
    if (handler != null) {
      handler.postDelayed(finishRunnable, TIMEOUT);
    }
  }


  /**
   * Runs on the main thread; shows the timeout text and finishes three seconds later without
   * blocking the UI.
   */
  private Runnable finishRunnable = new Runnable() {

    @Override
    public void run() {
      Log.w(TAG, "timeout");
      txtState.setText(R.string.txt_wait_call_timeout);
      // The receiver is unregistered right away, so a call during the 3-second grace period no
      // longer closes the dialog early.
      shutdown();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          finish();
        }
      }, 3000L);
    }
  };


  /**
   * Safe to call more than once: unregisterReceiver throws IllegalArgumentException when the
   * receiver is no longer registered, and that exception is ignored here.
   */
  private void shutdown() {
    Log.d(TAG, "shutdown()");
    handler.removeCallbacks(finishRunnable);

    try {
      unregisterReceiver(incomingCallReceiver);
    } catch (IllegalArgumentException iex) {
      // do nothing here
    }
  }

}
