/*
 * Shows a dialog-style screen with no title that asks the taximeter for parameter 262 from a
 * background thread, up to ten times at three-second intervals. Each attempt posts a countdown
 * text to the UI thread through ReceiverHandler. The loop runs only while requestingDriverKey is
 * true, and shutdown() clears it, so destroying the activity stops new requests once the current
 * sleep ends. If all ten attempts run, the thread posts MSG_TIMEOUT and the handler shows an error
 * dialog.
 */
package lorbetro.dev.taximeter.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class ReadDriverKeyActivity extends XbtBaseActivity {
	private final String TAG = ReadDriverKeyActivity.class.getSimpleName();
	
	private final byte MSG_INFO = 1;
	private final byte MSG_TIMEOUT = 2;
	
	private TextView txtInfo;
	
	/**
	 * Shared by the UI thread and the KEY_REQUEST thread; clearing it ends the polling loop at its
	 * next check.
	 */
	private boolean requestingDriverKey = false;
	
	private final byte ATTEMPTS = 10;
	
	private ReceiverHandler handler = new ReceiverHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "LOYALTY READING - onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(XBTConfig.screenOrientation);
		}
		if (XBTConfig.switchToNightMode) {
			setTheme(R.style.XBT_DIALOG_NIGHT);
		} else {
			setTheme(R.style.XBT_DIALOG_DAY);
		}
		setContentView(R.layout.driver_key_reading);
		this.setFinishOnTouchOutside(false);

		txtInfo = (TextView) this.findViewById(R.id.txt_info);
		getDriverKey();
	}

	@Override
	public void onBackPressed() {
		// Because super is not called, the back key does nothing on this screen.
		Log.w(TAG, "onBackPressed() - turned off!!!");
	}

	private void shutdown() {
		requestingDriverKey = false;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		shutdown();
		super.onDestroy();
		finish();
	}
	
	private void getDriverKey() {
		requestingDriverKey = true;

		new Thread("KEY_REQUEST") {
			// Counts the requests sent so far, so the text shows ATTEMPTS - counter: 10 before the
			// first request and 1 before the tenth.
			byte counter = 0;
			
			@Override
			public void run() {
				while (requestingDriverKey) {
					Log.d(TAG, "Searching driver key, attempt #" + counter);
					if (handler != null) {
						handler.obtainMessage(MSG_INFO, 
								getString(R.string.msg_search_driver_key) + String.valueOf(ATTEMPTS - counter)).sendToTarget();
					}
					// request the driver key parameter from the taximeter
					TaximeterController.readTaximeterParameter((short) 262);
					counter++;
					// After the tenth request counter reaches 10, so the loop skips the sleep and
					// times out; nine sleeps give about 27 seconds in total.
					if (counter < ATTEMPTS) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							Log.e(TAG, "Error sleeping thread", e);
						}	
					} else {
						Log.w(TAG, "DRIVER KEY READING timeout");
						requestingDriverKey = false;
						if (handler != null) { 
							handler.obtainMessage(MSG_TIMEOUT).sendToTarget();
						}
						break;
					}
				}
			}
		}.start();
	}
	
	private class ReceiverHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INFO:
				// Runs on the thread that created the handler, which is the activity's UI thread,
				// so the TextView is updated there.
				txtInfo.setText(msg.obj.toString());
				break;

			case MSG_TIMEOUT:
				Log.d(TAG, "Loyalty card reading - timeout");
				txtInfo.setText(getString(R.string.msg_timeout));
				shutdown();
				showErrorDialog(getString(R.string.msg_timeout), true);
				break;
			}
		}
	}
}
