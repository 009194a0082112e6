/*
 * Waits until HemsConfig reports no bank connection before the app is allowed to exit. A
 * background thread polls every 2 seconds, up to 10 checks, then posts MSG_POS_FREE or MSG_TIMEOUT
 * to a handler on the UI thread. When the POS is free, the handler broadcasts ACTION_DRV_REG_EXIT
 * and finishes. On timeout it shows the controls: Yes clears both destination indicators, sends
 * the same broadcast and finishes, while Wait starts polling again. The poll loop runs only while
 * checkState is true.
 */
package belmeria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dalrotro.xtaxi.R;

import lorbetro.dev.pos.fd.hems.HemsConfig;

import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

public class TerminalWaitActivity extends Activity {
	
	private String TAG = TerminalWaitActivity.class.getSimpleName();
	private XLogger Log = XLogger.getInstance();
	
	/**
	 * With 10 checks and 2000 ms between them there are at most 9 sleeps, about 18 seconds, before
	 * the timeout.
	 */
	private final int ATTEMPTS = 10;
	private final int INTERVAL = 2000;

	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there and
	 * can update views.
	 */
	private ReceiverHandler handler = new ReceiverHandler();
	
	/**
	 * Values used as msg.what between the poll thread and ReceiverHandler.
	 */
	private final byte MSG_TIMEOUT = 1;
	private final byte MSG_POS_FREE = 2;
	
	private LinearLayout layoutControls;
	private TextView txtStatus;
	private ProgressBar progressbar;
	
	/**
	 * Set true when polling starts and set false by the thread when it ends or by shutdown(); it
	 * is the loop condition.
	 */
	private boolean checkState = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()", true);
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(PrefsActivity
				.getScreenOrientation(getApplicationContext()));
		}
		setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));
		setContentView(R.layout.terminal_wait);
		
		setFinishOnTouchOutside(false);
		
		layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
		txtStatus = (TextView) findViewById(R.id.txt_status);
		progressbar = (ProgressBar) findViewById(R.id.progressBar);
		
		checkConnectionState();
	}

	private void checkConnectionState() {
		// Hides the buttons and shows the spinner while a poll is running.
		layoutControls.setVisibility(View.GONE);
		progressbar.setVisibility(View.VISIBLE);
		txtStatus.setText(getString(R.string.msg_wait_pos));
		
		checkState = true;
		
		new Thread("POS_WAIT") {
			// Each thread has its own counter, so every Wait click starts a new count of 10
			// checks.
			byte counter = 0;
			@Override
			public void run() {
				while (checkState) {
					// No bank connection is read as the POS being free.
					if (!HemsConfig.hasBankConnection()) {
						Log.i(TAG, "pos free, prepare to exit app...", true);
						checkState = false;
						handler.obtainMessage(MSG_POS_FREE).sendToTarget();
						break;
					}
					
					counter++;
					// counter is 1 after the first failed check; sleeps happen for counts 1-9, and
					// the 10th failed check reaches ATTEMPTS and times out.
					if (counter < ATTEMPTS) {
						try {
					        Thread.sleep(INTERVAL);
					    } catch(InterruptedException ex) {
					        Log.e(TAG, "Error sleeping thread", ex, true);
					    }
					} else {
						Log.w(TAG, "check pos state timeout", true);
						checkState = false;
						handler.obtainMessage(MSG_TIMEOUT).sendToTarget();
						break;
					}
				}
			}
		}.start();		
	}
	
	@Override
	public void onBackPressed() {
		Log.e(TAG ,"onBackPressed() - disabled", true);
	}
	
	/**
	 * Clearing the flag makes a running poll loop stop at its next check.
	 */
	private void shutdown() {
		checkState = false;
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()", true);
		super.onDestroy();
		finish();
	}
	
	public void click_btnYes(View v) {
        Log.d(TAG, "[click] - yes", true);
        // Both destination indicators are set to zero before the exit broadcast.
        HemsConfig.BANK_DEST_IND = HemsConfig.ECR_DEST_IND = (byte) 0x00;
        
        Intent intent = new Intent("ACTION_DRV_REG_EXIT");
        sendBroadcast(intent);
        shutdown();
        
        finish();
    }
	
	public void click_btnWait(View v) {
        Log.d(TAG, "[click] - wait", true);
        // Starts a new poll thread with a fresh counter.
        checkConnectionState();
    }

	private class ReceiverHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Timeout: shows the Yes and Wait controls in place of the spinner.
			case MSG_TIMEOUT:
				txtStatus.setText(getString(R.string.msg_wait_pos_timeout));
				layoutControls.setVisibility(View.VISIBLE);
				progressbar.setVisibility(View.GONE);
				break;
				
			// Same exit path as the Yes button, except that the destination indicators are left
			// unchanged.
			case MSG_POS_FREE:
				Intent intent = new Intent("ACTION_DRV_REG_EXIT");
		        sendBroadcast(intent);
		        shutdown();
		        
		        finish();
				break;
				
			default:
				break;
			}
		}
	}
}
