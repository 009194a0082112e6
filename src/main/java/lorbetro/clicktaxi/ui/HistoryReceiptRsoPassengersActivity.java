/*
 * Shows the shared passengers of one paycheck in a list dialog: onCreate reads the Paycheck passed
 * under EXTRA_RECEIPT, copies its sharedPassengers values into an ArrayList for
 * RsoPassengersHistoryAdapter and also hands the adapter the whole receipt. A missing extras
 * bundle, a null receipt or a null passenger map each ends the activity at once with a short
 * toast, before any list is bound.
 */
package lorbetro.clicktaxi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.log.Log;
import lorbetro.xbt2.R;

public class HistoryReceiptRsoPassengersActivity extends Activity {
    private final String TAG = HistoryReceiptRsoPassengersActivity.class.getSimpleName();

    public static final String EXTRA_RECEIPT = "$receipt";

    private ListView listPassengers;
    private RsoPassengersHistoryAdapter adapter;

    @Override
    public void onCreate(Bundle icicle) {
        Log.i(TAG, "onCreate()");
        super.onCreate(icicle);

        // нет заголовка
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The window feature and the theme must both be set before setContentView below:
        // requestWindowFeature throws once content has been added, and a theme only affects views
        // inflated after it.
        setRequestedOrientation(XBTConfig.screenOrientation);
        if (XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);

        setContentView(R.layout.history_rso_passengers);
        // Touches outside the dialog do not close it, so only Back, the close button or an error
        // exit ends it.
        setFinishOnTouchOutside(false);

        if (getIntent().getExtras() == null) {
            exitWithError("No receipt!");
            return;
        }

        // извлекаем чек
        Paycheck receipt = (Paycheck) getIntent().getExtras().getSerializable(EXTRA_RECEIPT);

        if (receipt == null) {
            // пришел null
            exitWithError("No receipt!");
            return;
        }

        if (receipt.sharedPassengers == null) {
            exitWithError("No passengers!");
            return;
        }

        // создаем адаптер
        adapter = new RsoPassengersHistoryAdapter(this, new ArrayList<>(receipt.sharedPassengers.values()));
        // The rows follow the iteration order of the map's values(); the receipt itself goes to
        // the adapter separately from the row list.
        adapter.setReceipt(receipt);

        // инициализация
        listPassengers = (ListView) findViewById(R.id.list_passengers);

        listPassengers.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        shutdown();
        finish();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    private void exitWithError(String error) {
        // The toast uses the application context rather than this activity, which finishes right
        // after showing it.
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
        shutdown();
        finish();
    }

    public void click_btnClose(View v) {
        Log.d(TAG, "click_btnClose()");
        shutdown();
        finish();
    }

    private void shutdown() {

    }
}
