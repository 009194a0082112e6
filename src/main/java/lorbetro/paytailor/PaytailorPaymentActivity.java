/*
 * Runs a dialog screen that charges a fare through the payment service and cannot be dismissed by
 * the user. onCreate reads the driver name and fare from the intent extras and converts the fare
 * to whole hundredths. It then fills one request from the stored account settings and starts a
 * background task. The task POSTs the request as JSON, then parses the reply on the main thread.
 * Status 1 returns the parsed response to the caller with RESULT_OK and closes the screen;
 * anything else posts an error through the handler and shows the retry and cancel controls. Retry
 * resends the same request, and cancel returns RESULT_CANCELED.
 */
package lorbetro.paytailor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.paytailor.cmds.PaytailorPaymentRequest;
import lorbetro.paytailor.cmds.PaytailorPaymentResponse;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class PaytailorPaymentActivity extends Activity {
	private final String TAG = PaytailorPaymentActivity.class.getSimpleName();

	public static final String EXTRA_DRIVER_NAME = "$drivername";
	public static final String EXTRA_SUMM = "$summ";
	public static final String EXTRA_RESULT = "$payresult";

	/**
	 * UI Controls
	 */
	private LinearLayout layoutProgress;
	private LinearLayout layoutError;
	private LinearLayout layoutControls;
	private TextView txtState;
	private TextView txtError;

	/**
	 * Payment parameters
	 */
	private String driverName;
	/**
	 * Amount as passed in the extras; summ holds the same amount in hundredths, which is the value
	 * the request sends.
	 */
	private double fare;
	private int summ;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The configured orientation is applied on every API level except 26 (Android O).
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(XBTConfig.screenOrientation);
		}
		if (XBTConfig.switchToNightMode) {
			setTheme(R.style.XBT_DIALOG_NIGHT);
		} else {
			setTheme(R.style.XBT_DIALOG_DAY);
		}
		setContentView(R.layout.paytailor_payment);
		// Touches outside the dialog do not close it, and onBackPressed below ignores the back
		// key, so the user leaves only through success or the cancel button.
		setFinishOnTouchOutside(false);

		Bundle bundle = getIntent().getExtras();
		// Without extras, driverName stays null and summ stays 0, and the request is still sent.
		if (bundle != null) {
			driverName = bundle.getString(EXTRA_DRIVER_NAME, "unknown");
			fare = bundle.getDouble(EXTRA_SUMM, 0);

			// Formatting with two decimals under Locale.US and dropping the dot gives hundredths:
			// 12.5 becomes "12.50" and then 1250, and 0 becomes "000" and then 0. A fare above
			// about 21.47 million overflows int, and parseInt throws.
			String summStr = String.format(Locale.US, "%.2f", fare).replace(",", "").replace(".", "");
			summ = Integer.parseInt(summStr);
		}
		layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
		layoutError = (LinearLayout) findViewById(R.id.layout_error);
		layoutError.setVisibility(View.GONE);
		layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
		layoutControls.setVisibility(View.GONE);
		txtState = (TextView) findViewById(R.id.txt_state);
		txtError = (TextView) findViewById(R.id.txt_error);

		// Built once; every retry sends this same object.
		paymentRequest = new PaytailorPaymentRequest();
		paymentRequest.email = XBTConfig.paytailorConfig.email;
		paymentRequest.password = XBTConfig.paytailorConfig.password;
		paymentRequest.terminal_id = XBTConfig.paytailorConfig.terminalId;
		paymentRequest.employee_name = driverName;
		paymentRequest.sum = summ;
		paymentRequest.currency = Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY);

		txtState.setText(getString(R.string.txt_request_paytailor, fare, Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
		requestPayment();
	}

	//***************************************
	// Fields
	//***************************************

	private final String URL = "https://paytailor.eu/merchant-api/startPayment";

	/**
	 * Created along with the activity, so it is bound to the main thread's looper and
	 * handleMessage updates views on that thread.
	 */
	private ReceiverHandler handler = new ReceiverHandler();
	private PaytailorPaymentRequest paymentRequest;

	//***************************************
	// Inner classes
	//***************************************

	// Request payment operation
	private class RequestPaymentTask1 extends AsyncTask<String, String, String> {

		/**
		 * Runs off the main thread. It returns the whole reply body with its line breaks dropped,
		 * or the literal "fail" on any I/O error, including the one getInputStream throws for an
		 * HTTP error status.
		 */
		@Override
		protected String doInBackground(String... params) {
			Log.d(TAG, "Make HTTP request to " + URL);

			try {
				URL requestUrl = new URL(URL);

				HttpsURLConnection connection = (HttpsURLConnection) requestUrl.openConnection();
				String jsonStr = new Gson().toJson(paymentRequest);

				// Preparing connection
				connection.setRequestMethod("POST");
				connection.setRequestProperty("content-type", "application/json");
				connection.setDoOutput(true);
				// The body must be written and closed before getResponseCode, which sends the
				// request and waits for the reply.
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				// The JSON is encoded as UTF-8 so non-ASCII text is sent intact.
				wr.write(jsonStr.getBytes("UTF-8"));
				wr.flush();
				wr.close();

				// Get response
				int responseCode = connection.getResponseCode();
				Log.d(TAG, "response code = " + responseCode);
				Log.d(TAG, "response = " + connection.getResponseMessage());

				BufferedReader in = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
				String inputLine;
				StringBuilder response = new StringBuilder();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();

				Log.d(TAG, "response buffer = " + response.toString());
				return response.toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "fail";
		}

		/**
		 * Runs on the main thread. An empty body parses to null, and "fail" is not a JSON object,
		 * so both end in the retry path; the latter goes through the catch.
		 */
		@Override
		protected void onPostExecute(String resultJson) {
			super.onPostExecute(resultJson);

			Log.d(TAG, "payment result = " + resultJson);
			try {
				Gson gson = new Gson();
				PaytailorPaymentResponse result = gson.fromJson(resultJson, PaytailorPaymentResponse.class);
				// Status 1 is the only success value, matching isSuccessfullPayment.
				if (result != null && result.status == 1) {
					displayInfoMessage(resultJson);

					Intent resultIntent = new Intent();
					Bundle resultData = new Bundle();
					// The caller receives the parsed response as a Serializable under
					// EXTRA_RESULT.
					resultData.putSerializable(EXTRA_RESULT, result);
					resultIntent.putExtras(resultData);
					setResult(RESULT_OK, resultIntent);

					finish();
				} else {
					// Shows the reply as "status - message", or a fixed text when nothing was
					// parsed.
					enableRetry(result != null ? result.getStatus(PaytailorPaymentActivity.this) : "unknown error");
				}
			} catch (JsonSyntaxException e) {
				Log.e(TAG, "cannot parse result", e);
				enableRetry("cannot parse result");
			}
		}
	}

	// Applies posted state and error messages to the UI
	private class ReceiverHandler extends Handler {
		/**
		 * Codes carried in Message.what; Message.obj holds the text to display.
		 */
		public final byte MSG_INFO_SUCCESS = 1;
		public final byte MSG_ENABLE_RETRY = 2;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_INFO_SUCCESS:
					txtState.setText(msg.obj != null ? msg.obj.toString() : "");
					break;
				// Swaps the progress view for the error text and the retry and cancel buttons.
				case MSG_ENABLE_RETRY:
					txtError.setText(msg.obj != null ? msg.obj.toString() : "");
					layoutProgress.setVisibility(View.GONE);
					layoutError.setVisibility(View.VISIBLE);
					layoutControls.setVisibility(View.VISIBLE);
					break;
			}
		}
	}

	//***************************************
	// Methods
	//***************************************

	// Method requesting payment
	private void requestPayment() {
		Log.d(TAG, "requesting payment for " + summ);
		// Each call starts a new task; retry can only be reached after a failure has shown the
		// controls.
		new RequestPaymentTask1().execute();
	}

	//***************************************
	// Techset methods
	//***************************************

	private void enableRetry(String error) {
		// Routes the error through the handler so the views change on the handler's thread.
		if (handler != null) {
			handler.obtainMessage(handler.MSG_ENABLE_RETRY, error).sendToTarget();
		}
	}

	private void displayInfoMessage(String state) {
		if (handler != null) {
			handler.obtainMessage(handler.MSG_INFO_SUCCESS, state).sendToTarget();
		}
	}

	/**
	 * Returns RESULT_CANCELED with no result data.
	 */
	private void simpleExit() {
		shutDown();

		setResult(RESULT_CANCELED);
		finish();
	}

	//***************************************
	// OnClick
	//***************************************

	@Override
	public void onBackPressed() {
		// super is not called, so the back key leaves the screen open.
		Log.d(TAG, "onBackPressed()");
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();

		finish();
	}

	public void click_btnRetry(View view) {
		Log.d(TAG, "click_btnRetry()");
		// Restores the progress view that MSG_ENABLE_RETRY hid, then resends the unchanged
		// request.
		layoutControls.setVisibility(View.GONE);
		layoutError.setVisibility(View.GONE);
		layoutProgress.setVisibility(View.VISIBLE);
		txtState.setText("requesting payment...");

		requestPayment();
	}

	public void click_btnCancel(View view) {
		Log.d(TAG, "click_btnCancel()");
		simpleExit();
	}

	//***************************************
	// Shut down method
	//***************************************

	private void shutDown() {
	}
}
