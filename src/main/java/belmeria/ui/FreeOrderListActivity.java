/*
 * Lists the currently known free orders and opens the detail screen for the one tapped. updateList
 * rebuilds the adapter from FPOrdersContainer and drops orders that have timed out. The service
 * listener registered in onCreate posts MSG_REFRESH_FPO to fpoHandler, which reruns updateList,
 * and onDestroy removes that listener. Tapping an item starts FreeOrderActivity with the order's
 * id and closes the list.
 */
package belmeria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.network.FPO_UpdateListener;
import belmeria.network.TaxiManagerService;
import belmeria.preferences.PrefsActivity;
import belmeria.utils.FPOrder;
import belmeria.utils.FPOrdersContainer;
import belmeria.utils.Utils;
import belmeria.utils.XLogger;

public class FreeOrderListActivity extends XbtBaseActivity {
	
	final private static String TAG = "FREE_ORDER_LIST"; 
	final private static int MSG_REFRESH_FPO = 1;
	private FPOHandler fpoHandler = new FPOHandler();

    /**
     * Static, so it is shared across instances; each onCreate replaces it with an adapter bound to
     * the new list view.
     */
    private static ArrayAdapter<FPOrder> fpOrdersAdapter;

    /**
     * Called on item click in FPO list.
     */
    private AdapterView.OnItemClickListener fpOrderClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	String fpoId = fpOrdersAdapter.getItem(position).id;

        	// Create and start the activity showing the order
        	Intent orderIntent = new Intent(FreeOrderListActivity.this, FreeOrderActivity.class);
			Bundle extras = new Bundle();
			extras.putString("$fpo_id", fpoId);
			orderIntent.putExtras(extras);

			startActivity(orderIntent);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, orderIntent);
            finish();
        }
    };
        
	@Override
    public void onCreate(Bundle instance) {
        XLogger.getInstance().i(TAG, "Creating FREE_ORDER_LIST", true);

		super.onCreate(instance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        

		// Heed the screen orientation config.
		// Skip orientation processing for API 26.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(PrefsActivity.getScreenOrientation(this.getApplicationContext()));
		}
		setTheme(PrefsActivity.getDialogTheme(this.getApplicationContext()));
        
		setContentView(R.layout.fpo_list);
		setTitle(R.string.fpo_title);

		fpOrdersAdapter = new ArrayAdapter<FPOrder>(this, R.layout.fpo_order_item);
		ListView fpoOrdersList = (ListView) findViewById(R.id.ofp_list);
		fpoOrdersList.setAdapter(fpOrdersAdapter);
		fpoOrdersList.setOnItemClickListener(fpOrderClickListener);
		
        updateList();

		// Attach listener
        TaxiManagerService.setFPOListener(new FPO_UpdateListener() {
			@Override
			public void refresh() {
				// Instead of touching the adapter here, it posts a message, so updateList runs on
				// the thread whose looper fpoHandler was created with.
				Message.obtain(fpoHandler, MSG_REFRESH_FPO).sendToTarget();
			}
		});
	}
	
	/**
	 * Refresh list
	 */
	private void updateList() {
		Log.d(TAG, "updating FPO list...");
        if (fpOrdersAdapter != null) {
        	fpOrdersAdapter.clear();
        }
        
        // Each key is looked up again through FPOrdersContainer.get. An order is kept only if
        // isTimedOut returns false for the current time formatted as HH:mm, for example "14:05".
        Enumeration<String> allFPOList = FPOrdersContainer.getList().keys();
        while (allFPOList.hasMoreElements()) {
        	String key = allFPOList.nextElement();
        	FPOrder order = FPOrdersContainer.get(key);
        	String currentTime = Utils.getCurrentTime(new SimpleDateFormat("HH:mm", Locale.getDefault()));
        	if (order.isTimedOut(currentTime)) {
        		// A timed-out order is removed from the shared container, and the service is asked
        		// to refresh with false once for each removed order.
        		FPOrdersContainer.remove(key);
        		TaxiManagerService.refreshFPO(false);
        	}
        	else {
                fpOrdersAdapter.add(order);
        	}
        }        
	}
	
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onDestroy() {
		XLogger.getInstance().i(TAG, "Destroying FREE_ORDER_LIST", true);
		// Unregisters the listener that onCreate set for refresh messages.
		TaxiManagerService.removeFPOListener();
		super.onDestroy();
		finish();
	}
	
	private class FPOHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case MSG_REFRESH_FPO:
					updateList();
					break;
			}
		}
	}
}
