/*
 * Sends the device's current GPS position, with identity and any active order id, as a coordinate
 * adjustment request as soon as the dialog opens. It then shows progress, an error panel with
 * retry and cancel, or a success text. The activity registers itself with TcpCommandHandler as the
 * order info listener, and the server's answer or a network failure arrives through
 * coordsAdjustment, socketTimeout or connectionProblem. View changes go through ReceiverHandler
 * messages, so these callbacks can run on any thread. After success the listener is removed and
 * the dialog closes two seconds later; the back key is ignored.
 */
package belmeria.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalrotro.xtaxi.R;

import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.AdjustCoordsRequest;
import lorbetro.network.commands.AdjustCoordsResponse;
import lorbetro.network.commands.WaypointResponse;
import lorbetro.network.interfaces.OrderInfoInterface;
import lorbetro.network.structures.AdditionalOrderInfo;
import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.navigation.NavigationService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.utils.SimpleOrder;

public class AdjustCoordsActivity extends XbtBaseActivity implements View.OnClickListener, OrderInfoInterface {
	public final String TAG = AdjustCoordsActivity.class.getSimpleName();

	private TextView txtState, txtError;
	private LinearLayout layoutProgress, layoutError, layoutControls;	
	
	/**
	 * True only between sending a request and its answer or first reported failure; failures while
	 * false are dropped.
	 */
	private boolean isWaitingCcsReply = false;
	
	/**
	 * Created with the activity, so it runs its messages on the main thread, where views may be
	 * touched.
	 */
	private ReceiverHandler handler = new ReceiverHandler();
	/**
	 * Posted 2000 ms after success and removed in onDestroy, so it cannot finish an already
	 * destroyed activity.
	 */
	private Runnable shutDownRunnable = new Runnable() {
		public void run() {
			shutDown();
			finish();
		}
	}; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
		}
		setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.adjust_coords);
		setTitle(R.string.label_adjust_coords);
		setFinishOnTouchOutside(false);

		layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
		layoutError = (LinearLayout) findViewById(R.id.layout_error);
		// The dialog opens with only the progress panel; the error text and buttons appear on
		// failure.
		layoutError.setVisibility(View.GONE);
		layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
		layoutControls.setVisibility(View.GONE);
		
		txtState = (TextView) findViewById(R.id.txt_state);
		txtError = (TextView) findViewById(R.id.txt_error);
		
		((Button) findViewById(R.id.btn_retry)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);
		
		// The listener is registered before the request goes out, so the reply has a receiver.
		TcpCommandHandler.setOrderInfoInterface(this);
		
		requestAddressAdjustment();
	} 
	
	/**
	 * Posts the text to the handler, which shows it in the error panel and swaps the progress
	 * panel for the retry and cancel buttons.
	 */
	private void enableRetry(String text) {
		if (handler != null) {
			handler.obtainMessage(handler.MSG_ENABLE_RETRY, text).sendToTarget();
		}
	}
	
	
	private void displayInfoMessage(String text) {
		if (handler != null) {
			handler.obtainMessage(handler.MSG_INFO_SUCCESS, text).sendToTarget();
		}
	}
	
	
	private void requestAddressAdjustment() {
		Log.d(TAG, "request address adjustment");
		// AdjustCoordsRequest
		// IMEI, UID, ORDER_ID, LAT, LON
		final Location currLoc  = NavigationService.getCurrentLocation();
		// Without a location fix no request is sent and the retry panel appears at once; the
		// waiting flag is left as it was.
		if (currLoc == null) {
			String msg = getString(R.string.message_text_gps_is_down);
			enableRetry(msg);
			return;
		}
		// generate request to CCS
		AdjustCoordsRequest request = new AdjustCoordsRequest();
		request.IMEI = CompanyInfo.getCompany().getIMEI();
		request.UID = String.valueOf(CompanyInfo.getCompany().getUID());
		request.LAT = currLoc.getLatitude();
		request.LON = currLoc.getLongitude();
		
		StateTaxi state = (StateTaxi) XConfiguration.getInstance().getState();
		SimpleOrder sOrder = state.sOrder;
		// ORDER_ID is filled only when the shared state holds an order.
		if (sOrder != null) {
			request.ORDER_ID = sOrder.orderId;
		}
		
		txtState.setText(R.string.msg_adjust_coords);
		// do request
		TcpCommandHandler.ADJUST_COORDS(request);
		// a reply is now awaited; network errors are handled only in this state
		isWaitingCcsReply = true; 
	}

	
	private void shutDown() {
		Log.d(TAG, "shutDown()");
		TcpCommandHandler.removeOrderInfoInterface();		
	}
	
	private void simpleExit() {
		shutDown();
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		/* BLOCK BUTTON BACK */
		Log.d(TAG, "onBackPressed()");
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		handler.removeCallbacks(shutDownRunnable);
		super.onDestroy();
		finish();
	}

	@SuppressLint("HandlerLeak")
	private class ReceiverHandler extends Handler {
		/**
		 * Final fields with constant values, so they can serve as case labels against msg.what.
		 */
		public final byte MSG_INFO_SUCCESS = 1;
		public final byte MSG_ENABLE_RETRY = 2;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INFO_SUCCESS:
				// obj carries the text passed to displayInfoMessage or enableRetry.
				txtState.setText(msg.obj.toString());
				break;
			case MSG_ENABLE_RETRY:
				txtError.setText(msg.obj.toString());
				layoutProgress.setVisibility(View.GONE);
				layoutError.setVisibility(View.VISIBLE);
				layoutControls.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	// network callbacks
	@Override
	public void socketTimeout() {
		// ignore the message in the case it wasn't
		// tipped up in the result of current connection
		Log.e(TAG, "Server error");
		if (!isWaitingCcsReply) {
			return;
		}
		// Clearing the flag before the error is shown means a second failure report for the same
		// request is dropped.
		isWaitingCcsReply = false;
		
		enableRetry(getString(R.string.txt_server_error));
	}

	@Override
	public void connectionProblem() {
		// ignore the message in the case it wasn't
		// tipped up in the result of current connection
		Log.e(TAG, "Server error");
		if (!isWaitingCcsReply) {
			return;
		}
		isWaitingCcsReply = false;
		
		enableRetry(getString(R.string.txt_server_error));
	}

	
	@Override
	public void coordsAdjustment(AdjustCoordsResponse response) {
		Log.d(TAG, "coordsAdjustment");
		// terminate incoming response
		isWaitingCcsReply = false;
		
		// success code is 0
		if (response.ANSWER != 0)
		{
			// ups - get error message
			final String errorMsg = response.getStatus(this);
			// Any nonzero ANSWER shows the response's own status text with the retry option.
			enableRetry(errorMsg);
			return;
		}
		
		displayInfoMessage(getString(lorbetro.xbt2.R.string.label_success));
	
		// The listener is removed at once, so no further callbacks arrive during the 2000 ms the
		// success text stays visible; shutDownRunnable then removes it again and finishes.
		if (handler != null) {
			// initiate delay and place final message
			shutDown();
			handler.postDelayed(shutDownRunnable, 2000);
		}
		else {
			shutDown();
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void additionalOrderInfo(AdditionalOrderInfo info, Double revocationCharge) {} // not implemented
	@Override
	public void waypointInfo(WaypointResponse response) {} // not implemented

	// view callbacks
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_retry:
			Log.d(TAG, "[onClick] - TRY AGAIN");
			// Restores the progress panel before resending; the request sets the waiting flag
			// again.
			layoutControls.setVisibility(View.GONE);
			layoutError.setVisibility(View.GONE);
			layoutProgress.setVisibility(View.VISIBLE);
			requestAddressAdjustment();
			break;

		case R.id.btn_cancel:
			Log.d(TAG, "[onClick] - CANCEL");
			// Cancel finishes without calling setResult, so the caller gets the default
			// RESULT_CANCELED.
			shutDown();
			finish();
			break;
		}	
	}
}
