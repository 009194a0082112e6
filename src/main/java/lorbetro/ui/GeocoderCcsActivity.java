/*
 * Requests a waypoint from the server for the coordinates in EXTRA_LAT and EXTRA_LON, showing
 * progress until the reply arrives. On success it returns the point in EXTRA_WAYPOINT with
 * RESULT_OK. While open, the activity registers itself with TcpCommandHandler as the
 * OrderInfoInterface, so waypointInfo, socketTimeout and connectionProblem are called back into
 * it; shutDown unregisters it before leaving. Failures switch the screen to an error panel with
 * retry and cancel controls, through messages posted to ReceiverHandler.
 */
package lorbetro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.AdjustCoordsResponse;
import lorbetro.network.commands.WaypointRequest;
import lorbetro.network.commands.WaypointResponse;
import lorbetro.network.interfaces.OrderInfoInterface;
import lorbetro.network.structures.AdditionalOrderInfo;
import lorbetro.xbt2.R;

/**
 * Диалоговое окошко, показываемое во время геокодирования необходимых адресов на ЦФС.
 */
public class GeocoderCcsActivity extends Activity implements OrderInfoInterface {
	private final String TAG = GeocoderCcsActivity.class.getSimpleName();

	// Входные параметры
	public final static String EXTRA_LAT = "$lat";
	public final static String EXTRA_LON = "$lon";
	// Результат
	public final static String EXTRA_WAYPOINT = "$waypoint";

	private LinearLayout layoutProgress, layoutError, layoutControls;
	private TextView txtState, txtError;

	/**
	 * Read once in onCreate and sent again on every retry; the pair 0,0 is treated as having no
	 * coordinates.
	 */
	private double lat, lon;

	/**
	 * Set when a request is sent and cleared on a reply or a failure. Timeout and connection
	 * callbacks act only while it is set, so at most one error is shown per request.
	 */
	private boolean isWaitingCcsReply = false;

	/**
	 * Created along with the activity, so its messages are handled on the main thread, where views
	 * may be changed.
	 */
	private ReceiverHandler handler = new ReceiverHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// на Android 8.0 ориентацию не задаём
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(XBTConfig.screenOrientation);
		}
		if (XBTConfig.switchToNightMode)
			setTheme(R.style.XBT_DIALOG_NIGHT);
		else
			setTheme(R.style.XBT_DIALOG_DAY);

		setContentView(R.layout.ccs_geocoder);
		setFinishOnTouchOutside(false);

		layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
		layoutError = (LinearLayout) findViewById(R.id.layout_error);
		layoutError.setVisibility(View.GONE);
		layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
		layoutControls.setVisibility(View.GONE);

		txtState = (TextView) findViewById(R.id.txt_state);
		txtError = (TextView) findViewById(R.id.txt_error);

		lat = getIntent().getExtras().getDouble(EXTRA_LAT, 0);
		lon = getIntent().getExtras().getDouble(EXTRA_LON, 0);

		// Назначаю обработчик...
		TcpCommandHandler.setOrderInfoInterface(this);

		// Both values are zero when, for example, the extras lack the keys. The request is then
		// skipped and the retry panel is shown at once.
		if(lat==0 && lon==0) {
			enableRetry("no coords");
		} else {
			// отсылаю запрос адреса
			txtState.setText(R.string.txt_request_address);
			requestAddress();
		}
	}

	/**
	 * Posts a message instead of touching views, so any thread can call it; the handler applies
	 * the change.
	 */
	private void enableRetry(String err){
		if(handler!=null){
			handler.obtainMessage(handler.MSG_ENABLE_RETRY, err).sendToTarget();
		}
	}

	private void displayInfoMessage(String err){
		if(handler!=null){
			handler.obtainMessage(handler.MSG_INFO_SUCCESS, err).sendToTarget();
		}
	}

	//Запрос информации об адресе...
	private void requestAddress() {
		WaypointRequest request = new WaypointRequest();
		request.IMEI = XBTConfig.IMEI;
		request.UID = XBTConfig.UID;
		request.LAT = lat;
		request.LON = lon;
		TcpCommandHandler.GET_WAYPOINT(request);
		isWaitingCcsReply = true;
	}

	/**
	 * Unregisters this activity so later server replies are no longer delivered to it.
	 */
	private void shutDown() {
		TcpCommandHandler.removeOrderInfoInterface();
	}

	private void simpleExit() {
		shutDown();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		finish();
	}


	/**
	 * Ignored unless a request is pending; otherwise shows the server error with retry.
	 */
	@Override
	public void socketTimeout() {
		Log.e(TAG, "socket timeout");
		if (isWaitingCcsReply) {
			isWaitingCcsReply = false;
			enableRetry(getString(R.string.txt_server_error));
		}
	}

	@Override
	public void connectionProblem() {
		Log.e(TAG, "connection problems");
		if (isWaitingCcsReply) {
			isWaitingCcsReply = false;
			enableRetry(getString(R.string.txt_server_error));
		}
	}

	@Override
	public void additionalOrderInfo(AdditionalOrderInfo info, Double eta) {
		// Здесь не используется
	}

	@Override
	public void coordsAdjustment(AdjustCoordsResponse answer) {
		// Здесь не используется
	}

	/**
	 * ANSWER 0 means success: POINT goes into the result and the activity closes. Any other value
	 * shows its status text with retry, and the listener stays registered for the next request.
	 */
	@Override
	public void waypointInfo(WaypointResponse response) {
		Log.d(TAG, "waypoint received");
		isWaitingCcsReply = false;
		if (response.ANSWER == 0) {
			Intent data = new Intent();
			data.putExtra(EXTRA_WAYPOINT, response.POINT);
			setResult(RESULT_OK, data);

			shutDown();
			finish();
		} else {
			enableRetry(response.getStatus(this));
		}
	}

	private class ReceiverHandler extends Handler {
		public final byte MSG_INFO_SUCCESS = 1;
		public final byte MSG_ENABLE_RETRY = 2;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Replaces the progress view with the error text and the retry and cancel controls.
			case MSG_ENABLE_RETRY:
				txtError.setText(msg.obj.toString());

				layoutProgress.setVisibility(View.GONE);
				layoutError.setVisibility(View.VISIBLE);
				layoutControls.setVisibility(View.VISIBLE);

				break;
			case MSG_INFO_SUCCESS:
				txtState.setText(msg.obj.toString());
				break;
			}
		}
	}

	/**
	 * Switches back from the error layout to progress and sends the same coordinates again.
	 */
	public void click_retry(View v){
		Log.d(TAG, "[onClick] - TRY AGAIN");

		layoutControls.setVisibility(View.GONE);
		layoutError.setVisibility(View.GONE);
		layoutProgress.setVisibility(View.VISIBLE);

		txtState.setText(R.string.txt_request_address);
		requestAddress();
	}

	/**
	 * Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
	 */
	public void click_cancel(View v){
		Log.d(TAG, "[onClick] - CANCEL");
		shutDown();
		finish();
	}
}
