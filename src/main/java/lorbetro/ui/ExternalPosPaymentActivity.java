/*
 * Asks the user to confirm a payment taken on an external terminal, for the price in EXTRA_PRICE
 * in the base currency. Pay returns RESULT_OK; Cancel and back return RESULT_CANCELED. Touches
 * outside the dialog do nothing. Without extras, the pay button is hidden and the message says
 * external payment is impossible.
 */
package lorbetro.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

///
/// Диалоговое окно для приема внешней оплаты
///
public class ExternalPosPaymentActivity extends Activity {
	private final String TAG = ExternalPosPaymentActivity.class.getSimpleName();

	// Входной параметр
	public final static String EXTRA_PRICE = "$price";

	private TextView txtStatus;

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

		setContentView(R.layout.external_pos);
		setFinishOnTouchOutside(false);

		txtStatus = (TextView) findViewById(R.id.txt_status);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// A missing price key gives 0. The format string receives the price as a double and
			// the currency text from Utils.getCurrencyByCode for XBTConfig.BASE_CURRENCY.
			double price = extras.getDouble(EXTRA_PRICE, 0);
			txtStatus.setText(getString(R.string.txt_external_pos_payment, price,
					Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
		} else {
			txtStatus.setText(R.string.msg_external_payment_impossible);
			findViewById(R.id.btn_pay).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void click_pay(View v){
		Log.d(TAG, "click pay");
		setResult(RESULT_OK);
		finish();
	}

	public void click_cancel(View v){
		Log.d(TAG, "click cancel");
		setResult(RESULT_CANCELED);
		finish();
	}
}
