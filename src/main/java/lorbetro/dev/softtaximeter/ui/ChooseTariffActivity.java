/*
 * Shows a dialog-themed list of the available tariffs by business name. On a tap it asks
 * SoftTaximeter to switch to the tariff with that name and closes. Theme and orientation come from
 * XBTConfig before the layout is set, and pressing back closes with RESULT_CANCELED without
 * changing the tariff.
 */
package lorbetro.dev.softtaximeter.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.structures.TariffDataJson;
import lorbetro.log.Log;
import lorbetro.xbt2.R;

public class ChooseTariffActivity extends Activity {
    private static final String TAG = ChooseTariffActivity.class.getSimpleName();
    public static final String EXTRA_TARIFF = "$tariff";

    private ArrayAdapter<String> tariffArrayAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Starting CHOOSE TARIFF");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Orientation is left unrequested on API level 26 only.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }
        if (XBTConfig.switchToNightMode) {
            setTheme(R.style.XBT_DIALOG_NIGHT);
        } else {
            setTheme(R.style.XBT_DIALOG_DAY);
        }

        setContentView(R.layout.choose_tariff_layout);
        // An ArrayAdapter given only a layout needs that layout's root to be a TextView, which the
        // click handler relies on when it casts the row.
        tariffArrayAdapter = new ArrayAdapter<String>(this, R.layout.tariff_details);

        ListView listview = (ListView) findViewById(R.id.tariff_list);
        listview.setAdapter(tariffArrayAdapter);
        listview.setOnItemClickListener(tariffClickListener);

        for (TariffDataJson tariff : SoftTaximeter.getAvailableTariffs()) {
            tariffArrayAdapter.add(tariff.BUSINES_NAME);
        }
    }

    private AdapterView.OnItemClickListener tariffClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // The tariff is matched by its displayed name, so two tariffs sharing a name cannot be
            // told apart here.
            SoftTaximeter.changeTariff(((TextView) view).getText().toString());
            finish();
        }

    };

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying CHOOSE TARIFF");
        super.onDestroy();
        finish();
    }
}
