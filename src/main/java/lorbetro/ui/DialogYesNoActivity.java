/*
 * Shows a yes/no dialog whose message and button labels come from intent extras, and reports the
 * answer as the activity result: RESULT_OK for yes, RESULT_CANCELED for no or back. Both exits go
 * through shutDown, which removes finishRunnable from the handler, then set the result and finish.
 * If there are no extras at all, the layout keeps its own texts.
 */
package lorbetro.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.xbt2.R;

///
/// Диалоговое окно с двумя кнопками "да" и "нет"
///
public class DialogYesNoActivity extends Activity {
	private final String TAG = DialogYesNoActivity.class.getSimpleName();

	private static final long TIMEOUT = 30000;

	// Входные параметры
	/**
	 * текст
	 */
	public final static String EXTRA_TEXT = "$text";

	/**
	 * надпись на первой кнопке (по умолчанию button_yes)
	 */
	public final static String EXTRA_BUTTON_YES = "$yes";

	/**
	 * надпись на второй кнопке (по умолчанию button_no)
	 */
	public final static String EXTRA_BUTTON_NO = "$no";

	private TextView txtInfo;
	private Button btnYes, btnNo;

	private final Handler handler = new Handler();
	/**
	 * When run, gives the same negative answer as the No button.
	 */
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			returnNegative();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// на Android 8.0 ориентацию не задаём
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(XBTConfig.screenOrientation);
		}

		if (XBTConfig.switchToNightMode)
			setTheme(R.style.XBT_DIALOG_NIGHT);
		else
			setTheme(R.style.XBT_DIALOG_DAY);

		setContentView(R.layout.dialog_yesno);
		setFinishOnTouchOutside(false);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		txtInfo = (TextView) findViewById(R.id.txt_info);
		btnYes = (Button) findViewById(R.id.btn_yes);
		btnNo = (Button) findViewById(R.id.btn_no);

		Bundle extras = getIntent().getExtras();
		// Each absent key falls back on its own: the message becomes empty, and the button labels
		// become the button_yes and button_no strings.
		if(extras != null) {
			txtInfo.setText(extras.getString(EXTRA_TEXT, ""));
			btnYes.setText(extras.getString(EXTRA_BUTTON_YES, getString(R.string.button_yes)));
			btnNo.setText(extras.getString(EXTRA_BUTTON_NO, getString(R.string.button_no)));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Removes a queued finishRunnable so it cannot call returnNegative again after an answer has
	 * already been returned.
	 */
	private void shutDown() {
		if (handler != null) {
			handler.removeCallbacks(finishRunnable);
		}
	}

	/**
	 * Back counts as a "no" and sets RESULT_CANCELED instead of calling super.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed() - result no");
		returnNegative();
	}

	private void returnPositive() {
		shutDown();
		setResult(RESULT_OK);
		finish();
	}

	private void returnNegative() {
		shutDown();
		setResult(RESULT_CANCELED);
		finish();
	}

	public void click_yes(View v){
		Log.d(TAG, "click yes");
		returnPositive();
	}

	public void click_no(View v){
		Log.d(TAG, "click no");
		returnNegative();
	}
}
