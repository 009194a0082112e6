package belmeria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dalrotro.xtaxi.R;

import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

/**
 * District selector activity. Displays a list of the districts passed in
 * the intent and returns the chosen one.
 *
 */

public class ChooseDistrictActivity extends XbtBaseActivity {
    /**
     * A fixed tag string, so the log lines match the START/DESTROY messages below.
     */
    private final static String TAG = "CHOOSE_DISTRICT";

    /**
     * Data for single list view items.
     */
    private ArrayAdapter<String> districtsArrayAdapter;
    
    @Override
    public void onCreate(Bundle instance) {
        XLogger.getInstance().i(TAG, "Starting CHOOSE DISTRICT", true);

        super.onCreate(instance);

		// Heed the screen orientation config.
		// Skip orientation processing for API 26.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			// Orientation and theme come from the app preferences; on API 26 the orientation
			// request is left out.
			setRequestedOrientation(PrefsActivity.getScreenOrientation(this.getApplicationContext()));
		}

        setTheme(PrefsActivity.getDialogTheme(this.getApplicationContext()));
                
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_district_layout);
        setTitle(R.string.dialog_choose_district_title);
        
		// Each row uses R.layout.district_name, which the click listener reads as a TextView.
		districtsArrayAdapter = new ArrayAdapter<String>(this, R.layout.district_name);
		ListView dlv = (ListView) findViewById(R.id.district_list);
		dlv.setAdapter(districtsArrayAdapter);
		dlv.setOnItemClickListener(districtClickListener);
		
		// Extract Districts from intent
		String[] districts = getIntent().getExtras().getString("districts").split("\n");
		for (int i = 0; i < districts.length; i++) {
			districtsArrayAdapter.add(districts[i]);
		}
    }

    @Override
    public void onBackPressed() {
    	// Back reports a cancel so the caller can tell it apart from a choice.
    	setResult(Activity.RESULT_CANCELED);
    	finish();
    }
    
    @Override
    public void onDestroy() {
        XLogger.getInstance().i(TAG, "Destroying CHOOSE DISTRICT", true);

        super.onDestroy();
        // finish() after super.onDestroy() has no effect while the activity is already being
        // destroyed.
        finish();
    }
    
    /**
     * Return the chosen district.
     * Finish activity.
     */
    private AdapterView.OnItemClickListener districtClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The result is the shown row text, not its position.
            String district = ((TextView) view).getText().toString();

            // Create the result intent and include the district
            Intent intent = new Intent();
            // The caller reads the chosen name from the "district" extra.
            intent.putExtra("district", district);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };
}
