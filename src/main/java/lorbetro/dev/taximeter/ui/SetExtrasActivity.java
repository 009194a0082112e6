/*
 * Lets the user add a trip extra, either by typing an amount or by picking a PredefinedExtra,
 * depending on XBTConfig.EXTRAS_TYPE (1 manual, 2 list, anything else shows an error dialog). The
 * click_ methods route the amount by XBTConfig.TAX_TYPE. With "TAX85" it is written to the
 * taximeter as a short, and the answer arrives later in taximeterListener, which is registered
 * with TaximeterParser just before each write. With "SOFT" it goes straight to SoftTaximeter, with
 * no progress bar or dialog. During a TAX85 write the progress bar shows and both input layouts
 * are disabled; in the shown code they are enabled again only on an error response.
 */
package lorbetro.dev.taximeter.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.dev.taximeter.commands.HaleResponse;
import lorbetro.dev.taximeter.commands.WriteExtraResponse;
import lorbetro.dev.taximeter.interfaces.TaximeterInterfaceGeneralListener;
import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.PredefinedExtra;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class SetExtrasActivity extends XbtBaseActivity {
	private LinearLayout layoutManualExtra;
	private LinearLayout layoutPredefinedExtra;
	private ProgressBar progress;
	private EditText txtExtras;
	private TextView txtCurrency;
	private Spinner mSpinnerExtras;
	/**
	 * Set only by setPredefinedExtra; it is read when a TAX85 response arrives, or at once on the
	 * soft path, to add the extra to tripRuntimeSettings when EXTRAS_TYPE is 2.
	 */
	private PredefinedExtra mSelectedExtra;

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
        setContentView(R.layout.set_extras);
        setTitle(R.string.label_set_extras);
        layoutManualExtra = (LinearLayout) findViewById(R.id.layout_manual_extras);
        layoutPredefinedExtra = (LinearLayout) findViewById(R.id.layout_predefined_extras);
        progress = (ProgressBar) findViewById(R.id.progress);
        
        switch (XBTConfig.EXTRAS_TYPE) {
        case 1: // manually entered extras
        	layoutManualExtra.setVisibility(View.VISIBLE);
        	break;

        case 2: // extras picked from the predefined list
        	layoutPredefinedExtra.setVisibility(View.VISIBLE);
        	// Returning here skips the txtExtras and txtCurrency lookups and the
        	// showProgress(false) call below.
        	if (XBTConfig.EXTRAS_LIST == null || XBTConfig.EXTRAS_LIST.length == 0) {
				Log.e("SET_EXTRA", "No extras list defined!");
				showErrorDialog(getString(R.string.msg_no_extras_list), true);
				return;
        	}
        	initExtraSpinner();
        	break;
        	
        default:
			showErrorDialog(getString(R.string.msg_no_extras_allowed), true);
			return;
        }

        txtExtras = (EditText) findViewById(R.id.txt_extras);
        txtCurrency = (TextView) findViewById(R.id.txt_currency);
        txtCurrency.setText(Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY));

		// Enables the children of both layouts, including the one that stays hidden.
		showProgress(false);
    }
	
	private void showProgress(boolean show) {
		if (show) {
			progress.setVisibility(View.VISIBLE);
			setEnabledLayout(layoutManualExtra, false);
			setEnabledLayout(layoutPredefinedExtra, false);
		} else {
			progress.setVisibility(View.GONE);
			setEnabledLayout(layoutManualExtra, true);
			setEnabledLayout(layoutPredefinedExtra, true);
		}
	}
	
	/**
	 * Only direct children are toggled; views nested deeper keep their enabled state.
	 */
	private void setEnabledLayout(LinearLayout layout, boolean enable) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			layout.getChildAt(i).setEnabled(enable);
		}
	}
    
    private void initExtraSpinner() {
    	mSpinnerExtras = (Spinner) findViewById(R.id.spinner_extra);
        ArrayAdapter<PredefinedExtra> adapter = new ArrayAdapter<PredefinedExtra>(this, 
        		R.layout.spinner_item, XBTConfig.EXTRAS_LIST);
        mSpinnerExtras.setAdapter(adapter);
        mSpinnerExtras.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The selection is not stored here; setPredefinedExtra reads the spinner again on
				// click.
				@SuppressWarnings("unused")
				PredefinedExtra s = (PredefinedExtra) mSpinnerExtras.getSelectedItem();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

    /**
     * Receives the taximeter's reply to writeExtras. UI work is posted through runOnUiThread
     * because these callbacks are not assumed to run on the UI thread.
     */
    private final TaximeterInterfaceGeneralListener taximeterListener = new TaximeterInterfaceGeneralListener() {
    	
		@Override
		public void tripExtras(WriteExtraResponse response) {
			Log.i("SET_EXTRA", "Trip extras response!");
			if (isErrorResponse(response)) {
				return;
			}
			// In list mode the extra is recorded in the trip only after the taximeter accepts it.
			if (XBTConfig.EXTRAS_TYPE == 2) {
				XBTConfig.tripRuntimeSettings.addExtra(mSelectedExtra);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showSuccessDialog(getString(R.string.txt_extras_ok), true);
				}
			});
		}
		
		// On an error it hides the progress bar, which re-enables the inputs so the user can
		// retry, shows the message and returns true.
		private boolean isErrorResponse(final HaleResponse response) {
			if (response.isErrorResponse()) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showProgress(false);
						showErrorDialog(response.getErrorMessage());
					}
				});
				return true;
			}
			return false;
		}
    };

	private void setManualExtra() {
		String value = txtExtras.getText().toString();
		Log.d("SET_EXTRA", "Setting extra = " + value);
		if (value.equals("")) {
			Log.d("SET_EXTRA", "No extra parameter!");
			Toast.makeText(getApplicationContext(), getString(R.string.msg_no_data), 
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				final double extrasDouble = Double.parseDouble(value);
				// Any other TAX_TYPE parses the value but sends nothing.
				if (XBTConfig.TAX_TYPE.equals("TAX85")) {
					setExtrasTax85(extrasDouble);
				} else if (XBTConfig.TAX_TYPE.equals("SOFT")) {
					setExtrasSoftTax(extrasDouble);
				}
			} catch (NumberFormatException e) {
				Log.e("SET_EXTRA", "Wrong extra parameter!", e);
				Toast.makeText(getApplicationContext(), getString(R.string.msg_invalid_data), 
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void setPredefinedExtra() {
		mSelectedExtra = (PredefinedExtra) mSpinnerExtras.getSelectedItem();
		// For SOFT the price is divided by 100, so 250 becomes 2.5. For TAX85 the price is passed
		// as it is, and an int price selects the int overload, which skips decimalCorrection.
		if (XBTConfig.TAX_TYPE.equals("TAX85")) {
			setExtrasTax85(mSelectedExtra.price);
		} else if (XBTConfig.TAX_TYPE.equals("SOFT")) {
			setExtrasSoftTax(mSelectedExtra.price / 100.0D);
		}
	}
	
	private void setExtrasTax85(double extra) {
		Log.d("SET_EXTRA", String.format(Locale.getDefault(), "Set extras for TAX85 = %f", extra));
		// The amount is scaled and then truncated to a short: with a decimalCorrection of 100,
		// 12.5 gives 1250 and 12.567 gives 1256.
		short extras85 = (short) (extra * XBTConfig.decimalCorrection);
		showProgress(true);
		// The listener must be registered before the write so that the asynchronous response
		// reaches tripExtras.
		TaximeterParser.setLocalTaximeterInterface(taximeterListener);
		TaximeterController.writeExtras((byte) 0, extras85);
	}
	
	private void setExtrasTax85(int extra) {
		Log.d("SET_EXTRA", String.format(Locale.getDefault(), "Set extras (int) for TAX85 = %d", extra));
		showProgress(true);
		TaximeterParser.setLocalTaximeterInterface(taximeterListener);
		TaximeterController.writeExtras((byte) 0, (short) extra);
	}
	
	private void setExtrasSoftTax(double extra) {
		Log.d("SET_EXTRA", String.format(Locale.getDefault(), "Set extras for S-TAX = %f", extra));
		// On the soft path the extra is recorded at once, because no confirmation comes back.
		if (XBTConfig.EXTRAS_TYPE == 2) {
			XBTConfig.tripRuntimeSettings.addExtra(mSelectedExtra);
		}
		SoftTaximeter.setExtras(extra);
	}
	
	public void click_manualExtra(View v) {
		Log.d("SET_EXTRA", "click manual extra");
		setManualExtra();
	}
	
	public void click_predefinedExtra(View v) {
		Log.d("SET_EXTRA", "click predefined extra");
		setPredefinedExtra();
	}
}
