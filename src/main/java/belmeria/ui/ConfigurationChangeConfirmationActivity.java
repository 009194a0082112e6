/*
 * Shows a dialog-themed confirmation for a configuration change and reports the choice to the
 * activity that started it. The OK button sets RESULT_OK and the Cancel button sets
 * RESULT_CANCELED, and each then finishes. Back is ignored, so only the two buttons close the
 * screen.
 */
package belmeria.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import dalrotro.xtaxi.R;

import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

public class ConfigurationChangeConfirmationActivity extends XbtBaseActivity {
	private final String TAG = ConfigurationChangeConfirmationActivity.class.getSimpleName();

	private XLogger Log = XLogger.getInstance();

	@Override
	protected void onCreate(Bundle instance) {
		Log.d(TAG, "onCreate()", true);
		super.onCreate(instance);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(PrefsActivity.getDialogTheme(this.getApplicationContext()));

		setContentView(R.layout.cfg_change_conf);
		setTitle(R.string.label_cfg_changed);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Public with a single View parameter, which is the form a layout's android:onClick attribute
	 * requires.
	 */
	public void click_btnOk(View v) {
		Log.d(TAG, "onOk()", true);
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void click_btnCancel(View v) {
		Log.d(TAG, "onCancel()", true);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Just forbid to press 'Back' button.
		return;
	}
}
