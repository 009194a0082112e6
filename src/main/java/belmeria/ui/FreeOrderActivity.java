/*
 * Shows the details of one free order and lets the driver reserve it. onCreate looks the order up
 * in FPOrdersContainer by the "$fpo_id" extra, binds the text views and fills them through
 * fillForm. The reserve button sends an accept batch through TaxiManagerService and closes the
 * screen, while cancel and Back close it without sending anything. The order field is shared by
 * fillForm and sendResponse, and both do nothing when it is null.
 */
package belmeria.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dalrotro.xtaxi.R;

import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.network.TaxiManagerService;
import belmeria.network.XCommand;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.preferences.XConfiguration;
import belmeria.utils.FPOrder;
import belmeria.utils.FPOrdersContainer;
import belmeria.utils.XLogger;

public class FreeOrderActivity extends XbtBaseActivity implements View.OnClickListener {
	
	private TextView txtAddress;
	private TextView txtGain;
	private TextView txtDistrict;
	private TextView txtOrderTime;
	private TextView txtOrderNotes;

	/**
	 * This stays null when the intent has no "$fpo_id"; fillForm then leaves the form empty.
	 */
	private FPOrder order = null;
	
	final public static String TAG = "FREE_ORDER";
	
	@Override
    public void onCreate(Bundle instance) {
        XLogger.getInstance().i(TAG, "Creating FREE ORDER", true);
		super.onCreate(instance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Heed the screen orientation config.
		// Skip orientation processing for API 26.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(PrefsActivity.getScreenOrientation(this.getApplicationContext()));
		}

		setTheme(PrefsActivity.getDialogTheme(this.getApplicationContext()));
        
		setContentView(R.layout.fpo_order_form);
		setTitle(R.string.title_fpo_details);
		// Touches outside the dialog do not close it, so it ends through its buttons or Back.
		setFinishOnTouchOutside(false);

		// Extract parameters
		order = extractParameters(this.getIntent().getExtras());
		
		// Initialize views
		txtAddress = (TextView)findViewById(R.id.fpo_text_address);
		txtGain = (TextView)findViewById(R.id.fpo_text_gain);
		txtDistrict = (TextView)findViewById(R.id.fpo_text_district);
		// The notes field is bound to fpo_text_notes and the time field to fpo_text_time.
		txtOrderNotes = (TextView)findViewById(R.id.fpo_text_notes);
		txtOrderTime = (TextView)findViewById(R.id.fpo_text_time);
		
		// Fill fields
		fillForm();

		findViewById(R.id.button_fpo_reserve).setOnClickListener(this);
		findViewById(R.id.button_fpo_cancel).setOnClickListener(this);
	}

	private void fillForm() {
		if (order == null) {
			return;
		}
		if (!TextUtils.isEmpty(order.from)) {
			txtAddress.setVisibility(View.VISIBLE);
			txtAddress.setText(order.from);
		}
		
		// NOTE: Do not show destination if company wants to hide it
		if (!CompanyInfo.getCompany().hasPermissionDestinationRestriction() && !TextUtils.isEmpty(order.to)) {
			// The destination is appended to whatever the address view already holds, for example
			// "Main St - Airport". It is skipped when the company has the destination-restriction
			// permission.
			txtAddress.append(" - " + order.to);
		}

		if (!TextUtils.isEmpty(order.estGain)) {
			txtGain.setVisibility(View.VISIBLE);
			txtGain.setText(order.estGain);
		}

		// Get the real name by the district id (because we operate integers)
		if (!TextUtils.isEmpty(order.district)) {
			// -1 marks an id that could not be parsed. "7" parses to 7 and shows
			// getDistrictById(7), while "abc" leaves -1 and the district view untouched. An id
			// that is literally "-1" is handled the same way.
			int did = -1;
			try {
				did = Integer.parseInt(order.district);
			} catch (NumberFormatException ex) {
				// Ignore
			}
			if (did != -1) {
				txtDistrict.setVisibility(View.VISIBLE);
				txtDistrict.setText(CompanyInfo.getCompany().getDistrictById(did));
			}
		}
		
		if (!TextUtils.isEmpty(order.time)) {
			txtOrderTime.setVisibility(View.VISIBLE);
			txtOrderTime.setText(order.time);
		}
		
		if (!TextUtils.isEmpty(order.notes)) {
			txtOrderNotes.setVisibility(View.VISIBLE);
			txtOrderNotes.setText(order.notes);
		}
	}
	
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onDestroy() {
		XLogger.getInstance().i(TAG, "Destroying FREE ORDER", true);
		super.onDestroy();
		finish();
	}

	/**
	 * Extract the ID of fpo from the bundle.
	 */
	private FPOrder extractParameters(Bundle extrasBundle) {
		String fpoId = extrasBundle.getString("$fpo_id");
		if (fpoId != null) {
			return FPOrdersContainer.get(fpoId);
		}
		return null;
	}

	private void sendResponse() {
		if (order == null) {
			return;
		}

		List<String> packets = new ArrayList<String>();

		StringBuilder packet = new StringBuilder();
		// The packet has the form $TMSG=uid,afpord,orderId,0. For UID 42 and order 17 it reads
		// "$TMSG=42,afpord,17,0", and "$OK:TMSG" follows it in the same batch.
		packet.append("$TMSG=");
		packet.append(CompanyInfo.getCompany().getUID());
		packet.append(",");

		packet.append("afpord");	// NOTE: for server it means 'accept'
		packet.append(",");
		packet.append(order.id);
		packet.append(",");
		packet.append("0");
		
		packets.add(packet.toString());
		packets.add("$OK:TMSG");
		
		// The batch carries the current state and iteration from XConfiguration's state together
		// with the two packets.
		TaxiManagerService.sendData(XCommand.makeComplexBatchMessage(
				XConfiguration.getInstance().getState().getCurrentState(),
				XConfiguration.getInstance().getState().getIteration(),
				packets));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_fpo_reserve:
				// The accept batch is handed to the service before finish. Neither button sets a
				// result code.
				sendResponse();
				finish();
				break;
				
			case R.id.button_fpo_cancel:
				finish();
				break;
		}
	}
}
