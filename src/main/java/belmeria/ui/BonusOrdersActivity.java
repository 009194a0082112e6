/*
 * Asks the server for bonus route destinations near the device's current position, lists them with
 * checkboxes and sends the driver's choices back. onCreate registers the activity with
 * TcpCommandHandler as the bonus routes listener and sends the request. driverSubscriptionStatus
 * then fills the adapter and shows the data layout, or shows the error layout with a message.
 * Exactly one of the progress, data and error layouts is visible at a time, and the button row
 * changes with them. OK builds a sign request from the adapter's items, whose subscription flags
 * the checkboxes edit in place, sends it without waiting for an answer, removes the listener and
 * finishes.
 */
package belmeria.ui;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.DriverSubscriptionStatusesRequest;
import lorbetro.network.commands.DriverSubscriptionStatusesResponse;
import lorbetro.network.commands.SignCarToBonusRouteRequest;
import lorbetro.network.interfaces.BonusRoutesInterface;
import lorbetro.network.structures.DriverSubscriptionStatus;
import lorbetro.network.structures.DriverSubscriptionStatusChange;

import belmeria.navigation.NavigationService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

public class BonusOrdersActivity extends Activity implements BonusRoutesInterface {	
	public final String TAG = BonusOrdersActivity.class.getSimpleName();
	/**
	 * Named Log, so the Log calls in this class go to XLogger rather than Android's logger.
	 */
	private final XLogger Log = XLogger.getInstance();

	private Button btnOK, btnTryAgain, btnCancel;
	private TextView txtState, txtErrorDesc;
	private LinearLayout layoutData, layoutError, layoutControls, layoutProgress;	
	private BonusRoutesArrayAdapter routesArrayAdapter;
	private ListView listRoutes;
	
	/**
	 * Set after a request is sent and cleared by the reply or the first accepted failure; failures
	 * while false are ignored.
	 */
	private boolean isWaitingCcsReply = false;	
	/**
	 * Route id of the last listed reply, sent back with the choices; it is set in the same step
	 * that shows the OK button.
	 */
	private long routeId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Starting BONUS ROUTES");
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
		}
		
		// The theme is picked before setContentView so the layout inflates with it.
		if (XBTConfig.switchToNightMode) {
			setTheme(R.style.XBT_DIALOG_NIGHT);
		}
		else {
			setTheme(R.style.XBT_DIALOG_DAY);
		}
		
		setContentView(R.layout.bonus_routes_layout);
		setFinishOnTouchOutside(false);
		
		txtState = (TextView) findViewById(R.id.txt_progress_state);
		txtErrorDesc = (TextView) findViewById(R.id.txt_description);
		
		layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
		layoutData = (LinearLayout) findViewById(R.id.layout_data);
		layoutError = (LinearLayout) findViewById(R.id.layout_error);
		layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
		
		btnOK = (Button) findViewById(R.id.btn_ok);
		btnTryAgain = (Button) findViewById(R.id.btn_try_again);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		
		listRoutes = (ListView) findViewById(R.id.route_list);
		// Starts empty; refreshBonusRoutes fills it from the reply.
		routesArrayAdapter = new BonusRoutesArrayAdapter(this, new ArrayList<DriverSubscriptionStatus>());
		listRoutes.setAdapter(routesArrayAdapter);
		
		setProgressLayout();

		// Registered before the request goes out so the reply has a receiver.
		TcpCommandHandler.setBonusRoutesInterface(this);
		requestBonusRoutes();
	}
	
	
	private void requestBonusRoutes() {
		final Location currLoc = NavigationService.getCurrentLocation();
		// Without a location fix the error layout appears and no request is sent; the waiting flag
		// keeps its value.
		if (currLoc == null) {
			String msg = getString(R.string.message_text_gps_is_down);
			enableRetry(msg);
			return;
		}
		txtState.setText(getString(R.string.txt_request_bonus_routes));
		
		DriverSubscriptionStatusesRequest request = new DriverSubscriptionStatusesRequest();
		request.IMEI = CompanyInfo.getCompany().getIMEI();
		request.UID = String.valueOf(CompanyInfo.getCompany().getUID());
		request.LAT = currLoc.getLatitude();
		request.LON = currLoc.getLongitude();
		
		// do request
		TcpCommandHandler.GET_BONUS_ROUTES(request);
		// a reply is now awaited; network errors are handled only in this state
		isWaitingCcsReply = true;
	}
	
	
	/**
	 * Sends one change entry for every listed destination, changed or not, with its current flag;
	 * for three destinations with one checked, three entries go out, one of them subscribed.
	 */
	private void collectAndSendData() {
		SignCarToBonusRouteRequest request = new SignCarToBonusRouteRequest();
		request.IMEI = CompanyInfo.getCompany().getIMEI();
		request.UID = String.valueOf(CompanyInfo.getCompany().getUID());
		
		request.ROUTE_ID = routeId;
		request.SUB_STATUS_CHANGE = new ArrayList<DriverSubscriptionStatusChange>();
		for (DriverSubscriptionStatus dss : routesArrayAdapter.getList()) {
			DriverSubscriptionStatusChange change = new DriverSubscriptionStatusChange();
			change.DestinationId = dss.Id;
			change.Subscribed = dss.Subscribed;
			request.SUB_STATUS_CHANGE.add(change);
		}
		
		// send data
		TcpCommandHandler.SIGN_BONUS_ROUTES(request);
		
		// The listener is removed right after sending, so any answer to this request is not
		// handled here.
		shutDown();
		finish();
	}
	
	
	/**
	 * Runs the update on the UI thread, so callers on any thread, such as network callbacks, may
	 * use it.
	 */
	private void enableRetry(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				txtErrorDesc.setText(msg);
				setErrorLayout();
			}
		});
	}
	
	
	private void shutDown() {
		Log.d(TAG, "shutDown()");
		TcpCommandHandler.removeBonusRoutesInterface();
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity; shutDown then removes the network
		// listener.
		super.onBackPressed();
		shutDown();
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}
	
	
	private void setProgressLayout() {
		layoutProgress.setVisibility(View.VISIBLE);
		layoutData.setVisibility(View.GONE);
		layoutError.setVisibility(View.GONE);
		layoutControls.setVisibility(View.GONE);
	}
	
	private void setDataLayout() {
		layoutProgress.setVisibility(View.GONE);
		layoutData.setVisibility(View.VISIBLE);
		layoutError.setVisibility(View.GONE);
		
		btnOK.setVisibility(View.VISIBLE);
		btnTryAgain.setVisibility(View.GONE);
		btnCancel.setVisibility(View.VISIBLE);
		layoutControls.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Error view offers Try again and Cancel; OK is hidden, so nothing is sent without a listed
	 * reply.
	 */
	private void setErrorLayout() {
		layoutProgress.setVisibility(View.GONE);
		layoutData.setVisibility(View.GONE);
		layoutError.setVisibility(View.VISIBLE);
		
		btnOK.setVisibility(View.GONE);
		btnTryAgain.setVisibility(View.VISIBLE);
		btnCancel.setVisibility(View.VISIBLE);
		layoutControls.setVisibility(View.VISIBLE);
	}
	
	
	// view callbacks
	public void click_btnOK(View v) {
		Log.d(TAG, "click OK");
		collectAndSendData();
	}	
	public void click_btnTryAgain(View v) {
		Log.d(TAG, "click TRY AGAIN");
		// Back to the progress view before the new request, which may itself switch to the error
		// view.
		setProgressLayout();
		requestBonusRoutes();
	}
	public void click_btnCancel(View v) {
		Log.d(TAG, "click CANCEL");
		shutDown();
		finish();
	}
	
	
	// network callbacks
	@Override
	public void driverSubscriptionStatus(final DriverSubscriptionStatusesResponse response) {
		// terminate incoming response
		isWaitingCcsReply = false;
		Log.d(TAG, "driverSubscriptionStatus()");
		
		// A nonzero validation status shows the response's own status text.
		if (response.VALIDATION_STATUS != 0) {
			final String errorMsg = response.getStatus(this);
			enableRetry(errorMsg);
			return;
		}
		
		// routeId, the adapter and the layout change together on the UI thread, so OK only appears
		// once routeId matches the shown list.
		if (!response.DriverSubscriptionStatus.isEmpty()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					routeId = response.RouteId;
					routesArrayAdapter.refreshBonusRoutes(response.DriverSubscriptionStatus);
					setDataLayout();
				}
			});
		}
		else {
			// if reply is empty
			final String errorMsg = getString(R.string.msg_no_bonus_routes);
			// An empty list is treated as an error, so Try again can ask again.
			enableRetry(errorMsg);
		}
	}
	

	@Override
	public void socketTimeout() {
		if (!isWaitingCcsReply) {
			return;
		}
		Log.e(TAG, "connection problem");
		isWaitingCcsReply = false;
		
		final String errorMsg = getString(R.string.msg_connection_timeout);
		enableRetry(errorMsg);
	}

	
	@Override
	public void connectionProblem() {
		// ignore the message in the case it wasn't
		// tipped up in the result of current connection
		if (!isWaitingCcsReply) {
			return;
		}
		Log.e(TAG, "connection problem");
		isWaitingCcsReply = false;
		
		final String errorMsg = getString(R.string.msg_connection_problems);
		enableRetry(errorMsg);
	}
}
