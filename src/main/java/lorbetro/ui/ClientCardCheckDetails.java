/*
 * Shows the result of a loyalty card check, passed in as a serialized GetLoyaltyInfoResponse, and
 * closes itself after 30 seconds. onCreate reads EXTRA_INFO, showInfo chooses the details panel or
 * the error panel, and a delayed finish is posted on the handler. onDestroy removes that callback
 * so it cannot run after the activity is gone. The details panel is used only when both ERROR_CODE
 * and VALIDATION_STATUS are zero.
 */
package lorbetro.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.network.commands.GetLoyaltyInfoResponse;
import lorbetro.xbt2.R;

public class ClientCardCheckDetails extends Activity {
	/**
	 * Delay in milliseconds before finishRunnable closes the screen.
	 */
	private static final long TIMEOUT = 30000;

	public final static String EXTRA_INFO = "$info";

	private LinearLayout layoutDetails, layoutError;
	private TextView txtCardNumber, txtCardNumber2, txtCardOwner, txtCardBalance;
	private TextView txtErrDescription;

	/**
	 * Created along with the activity, so finishRunnable runs on the main thread where finish may
	 * be called.
	 */
	private final Handler handler = new Handler();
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
		// на Android 8.0 ориентацию не задаём
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(XBTConfig.screenOrientation);
		}

		if (XBTConfig.switchToNightMode)
			setTheme(R.style.XBT_DIALOG_NIGHT);
		else
			setTheme(R.style.XBT_DIALOG_DAY);

		setContentView(R.layout.client_card_details);
		setFinishOnTouchOutside(false);

		// Lets the dialog appear over the lock screen: the method call is used on API 27 and
		// later, the window flag on older versions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		txtCardNumber = findViewById(R.id.txt_card_num);
		txtCardNumber2 = findViewById(R.id.txt_card_num2);
		txtCardOwner = findViewById(R.id.txt_card_owner);
		txtCardBalance = findViewById(R.id.txt_card_balance);

		txtErrDescription = findViewById(R.id.txt_description);

		layoutDetails = findViewById(R.id.layout_details);
		layoutError = findViewById(R.id.layout_error);

		Bundle extras = getIntent().getExtras();
		GetLoyaltyInfoResponse info = null;
		if(extras != null) {
			info = (GetLoyaltyInfoResponse)extras.getSerializable(EXTRA_INFO);
		}
		showInfo(info);

		// Auto-close after TIMEOUT unless the user closes the screen first.
		handler.postDelayed(finishRunnable, TIMEOUT);
	}

	/**
	 * A null info shows the no-data message and fills no card fields. Example: ERROR_CODE 0 with
	 * VALIDATION_STATUS 3 goes to the error panel with only the validation text. If both are
	 * non-zero, the panel shows the status text, a newline, then the validation text. The card
	 * number then goes into txtCardNumber2, the field used inside the error panel.
	 */
	private void showInfo(GetLoyaltyInfoResponse info) {
		if(info == null) {
			layoutError.setVisibility(View.VISIBLE);
			txtErrDescription.setText(getString(R.string.txt_card_no_data));
		} else if(info.ERROR_CODE == 0 && info.VALIDATION_STATUS == 0) {
			layoutDetails.setVisibility(View.VISIBLE);

			txtCardNumber.setText(info.CARD_NUMBER);
			txtCardOwner.setText(info.OWNER);
			txtCardBalance.setText(String.valueOf(info.BALANCE));
		} else {
			layoutError.setVisibility(View.VISIBLE);
			txtCardNumber2.setText(info.CARD_NUMBER);
			String description = "";
			if(info.ERROR_CODE != 0) {
				description += info.getStatus(this) + "\n";
			}
			if(info.VALIDATION_STATUS != 0) {
				description += info.getValidationStatus(this);
			}
			txtErrDescription.setText(description);
		}
	}

	@Override
	protected void onDestroy() {
		// убираем finishRunnable, если юзер сам закрыл активити
		handler.removeCallbacks(finishRunnable);
		super.onDestroy();
	}
}
