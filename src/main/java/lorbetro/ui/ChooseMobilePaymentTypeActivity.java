/*
 * Presents a dialog of the mobile payment methods enabled in XBTConfig and returns the chosen one
 * to the activity that started it for a result. onCreate hides each button whose support check in
 * XBTConfig.mobilePaymentType returns false. Each public click handler passes a fixed byte code to
 * returnResult, which stores it under EXTRA_CHOSEN_TYPE with RESULT_OK and finishes. A back press
 * ends the dialog with RESULT_CANCELED and no data.
 */
package lorbetro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.xbt2.R;

public class ChooseMobilePaymentTypeActivity extends Activity {
	private final String TAG = ChooseMobilePaymentTypeActivity.class.getSimpleName();

	// Результат
	public final static String EXTRA_CHOSEN_TYPE = "$chosentype";

	private Button btnMobility, btnPaytailor, btnPayMe;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// The window feature and theme are set before setContentView, because requesting a window
		// feature after the content is set throws, and the layout must inflate with the chosen day
		// or night theme.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// на Android 8.0 ориентацию не задаём
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(XBTConfig.screenOrientation);
		}
		if (XBTConfig.switchToNightMode)
			setTheme(R.style.XBT_DIALOG_NIGHT);
		else
			setTheme(R.style.XBT_DIALOG_DAY);

		setContentView(R.layout.choose_mobile_payment_type);
		// Touches outside the dialog do not close it, so the activity ends only through a button
		// or a back press.
		setFinishOnTouchOutside(false);

		btnMobility = (Button)findViewById(R.id.btn_mobility);
		btnPaytailor = (Button)findViewById(R.id.btn_paytailor);
		btnPayMe = (Button)findViewById(R.id.btn_payme);

		// GONE removes a button from the layout entirely, so the remaining buttons close up
		// instead of leaving gaps.
		if(XBTConfig.mobilePaymentType.hasMobilitySupport() == false) btnMobility.setVisibility(View.GONE);
		if(XBTConfig.mobilePaymentType.hasPaytailorSupport() == false) btnPaytailor.setVisibility(View.GONE);
		if(XBTConfig.mobilePaymentType.hasPayMeSupport() == false) btnPayMe.setVisibility(View.GONE);
	}

	private void simpleExit() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		simpleExit();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		finish();
	}

	// возвращает OK и выбранный тип оплаты
	private void returnResult(byte type){
		Intent data = new Intent();
		data.putExtra(EXTRA_CHOSEN_TYPE, type);
		setResult(RESULT_OK, data);
		finish();
	}

	public void click_btnMobility(View v){
		Log.d(TAG, "click mobility");
		returnResult((byte) 1);
	}

	public void click_btnPaytailor(View v){
		Log.d(TAG, "click paytailor");
		returnResult((byte) 2);
	}

	public void click_btnPayMe(View v){
		Log.d(TAG, "click payme");
		returnResult((byte) 4);
	}
}
