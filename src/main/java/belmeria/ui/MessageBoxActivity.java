/*
 * Shows a message passed in the launching intent in a dialog-themed window that also appears over
 * the lock screen, and can play a sonar sound. It closes when OK is clicked or, otherwise, 40
 * seconds after creation through a delayed runnable on its handler. onDestroy removes that
 * runnable so it cannot fire after the activity is gone.
 */
package belmeria.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import dalrotro.xtaxi.R;

import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.media.AudioPlayer;
import belmeria.preferences.PrefsActivity;

public class MessageBoxActivity extends XbtBaseActivity implements View.OnClickListener {
	
	/**
	 * 1000 * 40 = 40,000 ms, that is, 40 seconds before the window closes itself.
	 */
	private static final long TIMEOUT = 1000 * 40;
	public static final String EXTRA_INFO = "$info";
	public static final String EXTRA_SOUND_ON = "$soundon";
	private final Handler handler = new Handler();
	private TextView txtInfo;
	private Button btnOK;
	
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// On API 26 only, the preferred orientation is not requested; every other version applies
		// it.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(PrefsActivity
				.getScreenOrientation(getApplicationContext()));
		}

		setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));

		setContentView(R.layout.message_box);
		setTitle(R.string.info_text_title);
		setFinishOnTouchOutside(false);
		// API 27 and later use setShowWhenLocked; older versions set the equivalent window flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		
		String message = "";
		// The sound plays by default, both when there are no extras and when the extras do not
		// contain EXTRA_SOUND_ON.
		boolean soundOnShow = true;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getString returns null when the key is missing; the check below then leaves the text
			// view with its layout text.
			message = extras.getString(EXTRA_INFO);
			soundOnShow = extras.getBoolean(EXTRA_SOUND_ON, true);
		}
		
		txtInfo = (TextView)findViewById(R.id.txt_info);
		btnOK = (Button)findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(this);

		if (message != null) {
			txtInfo.setText(message);
		}
		// Starts the 40 second auto-close countdown.
		handler.postDelayed(finishRunnable, TIMEOUT);
		
		if (soundOnShow) {
			AudioPlayer.getInstance(getApplicationContext()).playSonar();
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(finishRunnable);
		super.onDestroy();
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			finish();
		}
	}

}
