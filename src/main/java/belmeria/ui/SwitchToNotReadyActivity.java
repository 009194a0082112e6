/*
 * Plays the taximeter-off sound and waits 15 seconds in a window that also appears over the lock
 * screen. If nothing closes it first, the timeout logs an automatic switch to not ready, sends UI
 * command 2 to TaxiManagerService and finishes. An ACTION_FINISH broadcast closes it without
 * sending the command, because onDestroy removes the pending runnable. Back is ignored.
 */
package belmeria.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import dalrotro.xtaxi.R;

import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.media.AudioPlayer;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

public class SwitchToNotReadyActivity extends XbtBaseActivity {

	private final String TAG = "SWITCH_TO_NOT_READY";
	
	/**
	 * Action string that both the receiver's filter and any sender must use.
	 */
	public static final String ACTION_FINISH = "ACTION_FINISH";
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ACTION_FINISH is registered, so this check matches every broadcast the receiver
			// gets.
			if (intent.getAction().equals(ACTION_FINISH)) {
				finish();
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
		}

		setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));

		setContentView(R.layout.switch_to_not_ready);
		setFinishOnTouchOutside(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(receiver, new IntentFilter(ACTION_FINISH));

		AudioPlayer.getInstance(this).playTaximeterOff();
		// 15,000 ms, that is, 15 seconds before the automatic command is sent.
		handler.postDelayed(finishRunnable, 15000);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		unregisterReceiver(receiver);
		
		// Stops the sound in case the window closes while it is still playing.
		AudioPlayer.getInstance(this).stop();
		handler.removeCallbacks(finishRunnable);
		
		super.onDestroy();
		finish();
	}
	
	private final Handler handler = new Handler();

	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			XLogger.getInstance().e("XTAXI", "Timeout! State = 0, AUTOMATIC SWITCH TO NOT " +
					"READY!", true);
			TaxiManagerService.handleUICmd(2);			
			finish();
		}
	};
}
