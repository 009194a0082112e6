/*
 * Asks the user to confirm a shutdown and returns the answer to the caller as the activity result:
 * RESULT_OK from the OK button, RESULT_CANCELED from Cancel. Back is ignored, so one of the two
 * buttons has to be pressed.
 */
package belmeria.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import dalrotro.xtaxi.R;

import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

public class ShutdownConfirmationActivity extends XbtBaseActivity {

    private final String TAG = ShutdownConfirmationActivity.class.getSimpleName();
    /**
     * An XLogger that shadows the platform Log name; its calls take an extra boolean argument.
     */
    private XLogger Log = XLogger.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()", true);
		super.onCreate(savedInstanceState);			
		
		// On API 26 only, the preferred orientation is not requested.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
		}
		
		setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));
		setContentView(R.layout.shutdown_conf);
		setTitle(R.string.label_shutdown);
    }

	/**
	 * The empty body disables back, so the dialog can only be closed with its buttons.
	 */
	@Override
	public void onBackPressed() {

	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
		
	public void click_btnOk(View v) {
        Log.d(TAG, "onOk()", true);
        // The result is set before finish so that the caller receives it.
        setResult(RESULT_OK);
        finish();
    }
		
	public void click_btnCancel(View v) {
        Log.d(TAG, "onCancel()", true);
        setResult(RESULT_CANCELED);
        finish();
    }

}
