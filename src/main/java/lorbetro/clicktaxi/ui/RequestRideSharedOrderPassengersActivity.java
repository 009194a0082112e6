/*
 * Shows a dialog-styled screen that asks for the passengers of one shared ride order through
 * ClickTaxiCommandHandler and returns them to the caller as an activity result. onCreate reads the
 * order id, registers a ReceiverHandler with ClickTaxiCommandHandler and sends a
 * RideSharedPassengersRequest, and results are delivered as messages to that handler. The
 * isWaitingSocketTimeout flag ties each request to at most one reply: the first passenger, timeout
 * or connection message clears it, and later ones are ignored. Success returns RESULT_OK with the
 * passenger and order extras. A failure shows an error panel whose Retry button re-sends and whose
 * Cancel button returns RESULT_CANCELED.
 */
package lorbetro.clicktaxi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorbetro.clicktaxi.ClickTaxiCommandHandler;
import lorbetro.clicktaxi.cmds.RideSharedPassengersRequest;
import lorbetro.clicktaxi.cmds.RideSharedPassengersResponse;
import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.xbt2.R;

public class RequestRideSharedOrderPassengersActivity extends Activity implements View.OnClickListener {

	private final String TAG = RequestRideSharedOrderPassengersActivity.class.getSimpleName();
	/**
	 * EXTRA_ORDER_ID is read from the launching intent, while EXTRA_PASSENGERS and EXTRA_ORDER are
	 * written into the result intent on success.
	 */
	public static final String EXTRA_ORDER_ID = "$orderid";
	public static final String EXTRA_PASSENGERS = "$passengers";
	public static final String EXTRA_ORDER = "$rsorder";
	
	/**
	 * Created while the activity is constructed, so the no-argument Handler binds to that thread's
	 * looper and handleMessage runs there, where views may be changed.
	 */
	private ReceiverHandler handler = new ReceiverHandler();
	private TextView txtState;
	private TextView txtError;
	
	private LinearLayout layoutProgress;
	private LinearLayout layoutError;
	private LinearLayout layoutControls;
	
	private long orderId;
    /**
     * True only between sending a request and handling its first reply, so stray or duplicate
     * replies are dropped.
     */
    private boolean isWaitingSocketTimeout = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		// Window features can only be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The configured orientation is applied on every API level except 26, where this
		// dialog-themed activity leaves it unset.
		if (Build.VERSION.SDK_INT != 26) { setRequestedOrientation(XBTConfig.screenOrientation); }
		
		// The theme is chosen before setContentView so the inflated layout uses the day or night
		// dialog style.
		if (XBTConfig.switchToNightMode) {
			this.setTheme(R.style.XBT_DIALOG_NIGHT);
		} else {
			this.setTheme(R.style.XBT_DIALOG_DAY);
		}
		
		setContentView(R.layout.clicktaxi_get_passengers);
		// Tapping outside the dialog does not close it, so the screen is left only through
		// success, Retry/Cancel or the back key.
		setFinishOnTouchOutside(false);
		
		// Falls back to 0 when the extra is missing, and the value is sent unchanged as
		// OrderSharedId.
		orderId = (long)getIntent().getExtras().getLong(EXTRA_ORDER_ID, 0);
		
		layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
		layoutError = (LinearLayout) findViewById(R.id.layout_error);
		// At start only the progress panel is visible; the error text and the Retry/Cancel buttons
		// appear only after a failure.
		layoutError.setVisibility(View.GONE);
		layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
		layoutControls.setVisibility(View.GONE);
		
		txtState = (TextView) findViewById(R.id.txt_state);
		txtError = (TextView) findViewById(R.id.txt_error);
		
		((Button)findViewById(R.id.btn_retry)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_cancel)).setOnClickListener(this);
		
		// Registered before the first request is sent, so its result has a handler to reach.
		ClickTaxiCommandHandler.setHandler(handler);
		txtState.setText(R.string.msg_request_clicktaxi_passengers);
		requestClickTaxiPassengers();
	}
	
	
	/**
	 * Called on the back, cancel and success paths to unregister the handler before the activity
	 * closes.
	 */
	private void shutDown() {
		Log.d(TAG, "shutDown()");
		ClickTaxiCommandHandler.removeHandler();
	}
	
	/**
	 * Back does not call setResult, so the caller receives the default RESULT_CANCELED with no
	 * data.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		shutDown();
		
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		finish();
	}
	
	/**
	 * A reply delivered as a handler message is handled only after this method returns, so setting
	 * the flag after sendCommand still arms it in time.
	 */
	private void requestClickTaxiPassengers() {
	    RideSharedPassengersRequest passengersRequest = new RideSharedPassengersRequest();
        passengersRequest.OrderSharedId = orderId;
        ClickTaxiCommandHandler.sendCommand(passengersRequest);
        
        isWaitingSocketTimeout = true;
	}
	
	/**
	 * Posts a message instead of touching the views, so the error panel changes when the handler
	 * processes it.
	 */
	private void enableRetry(String msg) {
		if (handler != null) {
			handler.obtainMessage(handler.MSG_ENABLE_RETRY, msg).sendToTarget();
		}
	}
	
	private void displayInfoMessage(String msg) {
		if (handler != null) {
			handler.obtainMessage(handler.MSG_INFO_SUCCESS, msg).sendToTarget();
		}
	}
	
	/**
	 * Handles the activity's own UI messages 1 and 2 and the reply codes 103 to 105; any other
	 * code falls through the switch and is ignored.
	 */
	private class ReceiverHandler extends Handler {
		public final byte MSG_INFO_SUCCESS = 1;
		public final byte MSG_ENABLE_RETRY = 2;
		
		@Override public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_INFO_SUCCESS:
					txtState.setText(msg.obj.toString());
				break;
				
				case MSG_ENABLE_RETRY:
					txtError.setText(msg.obj.toString());
					
					// Hides the spinner and reveals the error text together with Retry and Cancel.
					layoutProgress.setVisibility(View.GONE);
					layoutError.setVisibility(View.VISIBLE);
					layoutControls.setVisibility(View.VISIBLE);
				break;
					
				// parse received passengers
				case 105:
					// Clearing the flag first means only the first reply code after a request is
					// acted on, so a late timeout cannot replace a result that was already
					// handled.
					if (!isWaitingSocketTimeout) { return; }
					isWaitingSocketTimeout = false;
					
					parseClickTaxiPassengers((RideSharedPassengersResponse)msg.obj);
				break;
					
				// socket timed out
				case 104:
					if (!isWaitingSocketTimeout) { return; }
					isWaitingSocketTimeout = false;
					
					// enableRetry posts a further message, so the error panel appears on the
					// handler's next pass.
					enableRetry(getString(R.string.common_ec_socket_timeout));
				break;
					
				// connection problem
				case 103:
					if (!isWaitingSocketTimeout) { return; }
					isWaitingSocketTimeout = false;
					
					enableRetry(getString(R.string.clicktaxi_payment_connection_problem));
				break;
			}
		}
	}
	
	/**
	 * On success it unregisters the handler, returns the response's Clients and Order under the
	 * two extra keys with RESULT_OK and finishes; otherwise the activity stays open and shows
	 * getStatus text as the retry error.
	 */
	private void parseClickTaxiPassengers(RideSharedPassengersResponse response) {
		Log.d(TAG, "passengers response received");
		
		if (response.isSuccess()) {
			shutDown();
			
			Intent rsResult = new Intent();
            rsResult.putExtra(EXTRA_PASSENGERS, response.Clients);
            rsResult.putExtra(EXTRA_ORDER, response.Order);
            
            setResult(Activity.RESULT_OK, rsResult);
			finish();
		} else {
			enableRetry(response.getStatus(this));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch(id) {
			// Resets to the progress view and calls requestClickTaxiPassengers, which re-arms the
			// wait flag so the next reply is processed.
			case R.id.btn_retry:
				Log.d(TAG, "[onClick] - TRY AGAIN");
				
				// reset views to default appearance
				layoutControls.setVisibility(View.GONE);
				layoutError.setVisibility(View.GONE);
				
				txtState.setText(R.string.msg_request_clicktaxi_payment);
				layoutProgress.setVisibility(View.VISIBLE);
				requestClickTaxiPassengers();
			break;
			
			case R.id.btn_cancel:
				Log.d(TAG, "[onClick] - CANCEL");
				shutDown();
				
				// Unlike back, Cancel sets the result explicitly before finishing.
				setResult(Activity.RESULT_CANCELED);
				finish();
			break;
		}
	}

}
