/*
 * Reads a tip amount typed by the user. When OK is pressed it sends the tip either to the
 * taximeter (TAX85, scaled to a short) or to SoftTaximeter (SOFT), then closes the screen. Input
 * that is empty, not a number or above TIPS_MAX shows a toast and keeps the screen open. No
 * response is awaited: the activity finishes right after the write call.
 */
package lorbetro.dev.taximeter.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class SetTipsActivity extends XbtBaseActivity implements View.OnClickListener {
	private EditText txtTips;
	private TextView txtCurrency;

	@Override
	public void onCreate(Bundle savedInstanceState) {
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
		setContentView(R.layout.set_tips);
		setTitle(R.string.label_set_tips);
		txtTips = (EditText) findViewById(R.id.txt_tips);
		txtCurrency = (TextView) findViewById(R.id.txt_currency);
		txtCurrency.setText(Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY));

		((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);
	}
	
	private void sendCommand() {
		String tipsStr = txtTips.getText().toString();
		Log.d("SET_TIPS", "Setting tips = " + tipsStr);

		if (tipsStr.equals("")) {
			Log.d("SET_TIPS", "No tips parameter!");
			Toast.makeText(getApplicationContext(), getString(R.string.msg_no_data), 
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				final double tips = Double.parseDouble(tipsStr);
				// A value equal to TIPS_MAX is accepted; only larger values are rejected.
				if (tips > XBTConfig.TIPS_MAX) {
					Log.d("SET_TIPS", String.format(Locale.US, 
							"Tips value [%f] exceeds max value [%f]", tips, XBTConfig.TIPS_MAX));
					Toast.makeText(getApplicationContext(), 
							getString(R.string.msg_tips_limit, XBTConfig.TIPS_MAX), 
							Toast.LENGTH_SHORT).show();
				} else {
					if (XBTConfig.TAX_TYPE.equals("TAX85")) {
						setTipsTax85(tips);
					} else if (XBTConfig.TAX_TYPE.equals("SOFT")) {
						setTipsSoftTax(tips);
					}
					// Reached for any TAX_TYPE, so the screen also closes when neither branch sent
					// anything.
					finish();
				}
			} catch (NumberFormatException e) {
				Log.e("SET_TIPS", "Wrong tips parameter!", e);
				Toast.makeText(getApplicationContext(), getString(R.string.msg_invalid_data), 
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void setTipsTax85(double value) {
		Log.d("SET_EXTRA", String.format(Locale.getDefault(), 
				"Set tips for TAX85 = %f", value));
		// The tip is scaled and then truncated to a short: with a decimalCorrection of 100, 3.75
		// gives 375, and any part smaller than 1/decimalCorrection is dropped.
		short tips85 = (short) (value * XBTConfig.decimalCorrection);
		TaximeterController.writeTips(tips85);
	}

	private void setTipsSoftTax(double value) {
		Log.d("SET_EXTRA", String.format(Locale.getDefault(), 
				"Set tips for S-TAX = %f", value));
		SoftTaximeter.setTips(value);
	}

	@Override
	public void onClick(View v) {
		// Only the OK button is handled; clicks from any other view are ignored.
		switch (v.getId()) {
		case R.id.btn_ok:
			sendCommand();
			break;
		}
	}

}
