/*
 * Shows one button for each card reading method the caller allows and returns the chosen method in
 * EXTRA_METHOD as a byte flag: 1 QR, 2 magnetic stripe, 4 password, 8 LHV, 16 manual. The allowed
 * methods arrive as a bit mask in EXTRA_CARD_TYPE and are tested through CardReadingMethod;
 * buttons for other methods are hidden. The magnetic-stripe button covers both stripe and LHV.
 * When both are allowed, it opens ChooseLoyaltyReadMethodActivity to pick between them, and
 * onActivityResult passes that pick on.
 */
package lorbetro.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.CardReadingMethod;
import lorbetro.xbt2.R;

public class ChooseClientCardPaymentMethodActivity extends XbtBaseActivity implements OnClickListener {

	private final String TAG = ChooseClientCardPaymentMethodActivity.class.getSimpleName();
	/**
	 * Request code of the stripe-or-LHV sub-dialog. onDestroy also uses it to close that dialog.
	 */
	private final int CODE_PINPAD_METHOD = 1;
	public static final String EXTRA_CARD_TYPE = "$cdt"; // byte
	public static final String EXTRA_METHOD = "$method"; // byte
	private Button btnQR;
	private Button btnMagStripe;
	private Button btnPassword;
	private Button btnManual;

	// card method flags
	// by default we can handle all methods
	private CardReadingMethod cardMethod = new CardReadingMethod((byte) 0b111111);

	// Overrides
	// ------------------------------------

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
		setContentView(R.layout.choose_client_card_type);
		setTitle(R.string.label_choose_card_type);

		// disable dialog cancelaltion by clicking outside
		setFinishOnTouchOutside(false);

		// process extras
		Bundle extras = getIntent().getExtras();
		// Defaults to all six low bits, meaning every method, when there are no extras or no
		// EXTRA_CARD_TYPE.
		byte cardByte = (byte) 0b111111;
		if (extras != null) {
			cardByte = extras.getByte(EXTRA_CARD_TYPE, (byte) 0b111111);
		}
		cardMethod.setMethod(cardByte);

		btnQR = findViewById(R.id.btn_qr);
		btnMagStripe = findViewById(R.id.btn_mag_stripe);
		btnPassword = findViewById(R.id.btn_password);
		btnManual = findViewById(R.id.btn_manual);
		// enable or disable buttons
		if (cardMethod.hasQrSupport()) {
			btnQR.setOnClickListener(this);
		} else {
			btnQR.setVisibility(View.GONE);
		}
		// mag stripe reader depends on the POS terminal setting as well
		if ((cardMethod.hasMagStripeSupport() || cardMethod.hasLHVSupport()) && XBTConfig.POS_TERMINAL != 0) {
			// Shown only when a POS terminal is configured (POS_TERMINAL non-zero) and stripe or
			// LHV is allowed. This guarantees chosePinpadMethod has a branch to take.
			btnMagStripe.setOnClickListener(this);
		} else {
			btnMagStripe.setVisibility(View.GONE);
		}
		if (cardMethod.hasPasswordSupport()) {
			btnPassword.setOnClickListener(this);
		} else {
			btnPassword.setVisibility(View.GONE);
		}
		if (cardMethod.hasManualSupport()) {
			btnManual.setOnClickListener(this);
		} else {
			btnManual.setVisibility(View.GONE);
		}

	}

	private void simpleExit() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		// Back reports RESULT_CANCELED with no method.
		simpleExit();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Closes the stripe-or-LHV sub-dialog if it is still open when this dialog goes away.
		this.finishActivity(CODE_PINPAD_METHOD);
		super.onDestroy();
		finish();
	}

	// utils
	private void returnResult(byte method) {
		Intent result = new Intent();
		result.putExtra(EXTRA_METHOD, method);
		setResult(RESULT_OK, result);
		finish();
	}

	// OnClick
	@Override
	public void onClick(View v) {

		int viewID = v.getId();
		if (viewID == R.id.btn_qr) {
			// QR reader chosen
			returnResult((byte) 1);
		} else if (viewID == R.id.btn_mag_stripe) {
			// pin pad chosen
			chosePinpadMethod();
		} else if (viewID == R.id.btn_password) {
			// password chosen
			returnResult((byte) 4);
		} else if (viewID == R.id.btn_manual) {
			// manual entry chosen
			returnResult((byte) 16);
		}

	}

	private void chosePinpadMethod() {
		// With both stripe and LHV allowed, the user picks in a sub-dialog answered in
		// onActivityResult. With only one allowed, its flag is returned directly.
		if (cardMethod.hasMagStripeSupport() && cardMethod.hasLHVSupport()) {
			// we have both methods, so ask user to choose
			Intent intent = new Intent(this, ChooseLoyaltyReadMethodActivity.class);
			startActivityForResult(intent, CODE_PINPAD_METHOD);
		} else if (cardMethod.hasMagStripeSupport()) {
			// just mag stripe supported
			returnResult((byte) 2);
		} else if (cardMethod.hasLHVSupport()) {
			// just LHV supported
			returnResult((byte) 8);

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled sub-dialog leaves this dialog open for another choice. On RESULT_OK, data
		// must carry extras, which the sub-dialog always sets.
		if (requestCode == CODE_PINPAD_METHOD && resultCode == RESULT_OK) {
			// check if we have a result then return the desired method
			byte choice = data.getExtras().getByte(ChooseLoyaltyReadMethodActivity.EXTRA_METHOD);
			// Only 8 maps to LHV. Any other choice, including a missing extra read as 0, falls
			// back to magnetic stripe (2).
			if (choice == 8) {
				returnResult((byte) 8);
			} else {
				returnResult((byte) 2);
			}
		}
	}
}
