/*
 * Asks how a loyalty card is read, by magnetic stripe or LHV, and returns the choice as a byte in
 * EXTRA_METHOD. The values are 2 or 8, the same flags ChooseClientCardPaymentMethodActivity uses.
 * Back returns RESULT_CANCELED with no choice.
 */
package lorbetro.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class ChooseLoyaltyReadMethodActivity extends XbtBaseActivity {

	private final String TAG = ChooseLoyaltyReadMethodActivity.class.getSimpleName();
	/**
	 * The key string equals the caller's EXTRA_METHOD, so the caller reads the choice with its own
	 * method flags.
	 */
	public static final String EXTRA_METHOD = "$method"; // byte

	// overrides

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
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
		setContentView(R.layout.choose_card_read_method);
		setTitle(R.string.label_choose_card_type);

		// disable dialog cancelaltion by clicking outside
		setFinishOnTouchOutside(false);

	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		// A cancel leaves the caller's dialog open for a new choice.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		finish();
	}

	// on click - choice made - return to parenr activity

	public void click_btnMagStripe(View v) {
		Log.d(TAG, "click_btnMagStripe()");
		Intent result = new Intent();
		// 2 is the magnetic-stripe flag in the caller's method encoding.
		result.putExtra(EXTRA_METHOD, (byte) 2);
		setResult(RESULT_OK, result);
		finish();

	}

	public void click_btnLHV(View v) {
		Log.d(TAG, "click_btnLHV()");
		Intent result = new Intent();
		// 8 is the LHV flag; the caller maps only this value to LHV.
		result.putExtra(EXTRA_METHOD, (byte) 8);
		setResult(RESULT_OK, result);
		finish();
	}

}
