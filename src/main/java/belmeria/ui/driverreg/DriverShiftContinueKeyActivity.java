/*
 * Runs the dialog that extends a driver's shift by coordinating the Bluetooth taximeter with the
 * central CCS server. A Prolong or Retry click reads the taximeter data and takes its driver key,
 * which is sent to the server as a continue-shift request. When the server accepts, the
 * taximeter's shift is first ended with a function write if it has not been already, and then the
 * driver number returned by the server is written to the taximeter. Server and taximeter callbacks
 * post messages to one Handler, which updates status text and button visibility, while the flags
 * noStepBack, isWaitingCcsReply and isTaxShiftFinished carry progress between callbacks. The
 * activity finishes on a successful driver-number write, on cancel or exit, or when the taximeter
 * reports a status that forbids prolonging.
 */
package belmeria.ui.driverreg;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.dev.taximeter.commands.HaleResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterDataResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.commands.WriteDiscountResponse;
import lorbetro.dev.taximeter.commands.WriteDriverNumberResponse;
import lorbetro.dev.taximeter.commands.WriteExtraResponse;
import lorbetro.dev.taximeter.commands.WriteFixedPriceResponse;
import lorbetro.dev.taximeter.commands.WriteFutureTariffResponse;
import lorbetro.dev.taximeter.commands.WriteTariffNumResponse;
import lorbetro.dev.taximeter.commands.WriteTaximeterFunctionResponse;
import lorbetro.dev.taximeter.commands.WriteTipsResponse;
import lorbetro.dev.taximeter.interfaces.TaximeterInterface;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.ContinueDriverShift;
import lorbetro.network.commands.ContinueDriverShiftResponse;
import lorbetro.network.commands.GetDriverSessionResponse;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TerminateDriverSessionResponse;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.Utils;
import lorbetro.xbt.XbtService;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

public class DriverShiftContinueKeyActivity extends XbtBaseActivity implements View.OnClickListener, DriverRegistrationInterface, TaximeterInterface {
	private final String TAG = DriverShiftContinueKeyActivity.class.getSimpleName();
	private final int BUTTON_VISIBILITY_TIMEOUT = 10000;
	private final int TAX_RESPONSE_TIMEOUT = 30000;
	private static final int CODE_CARD = 1;
	private XLogger Log = XLogger.getInstance();
	private TextView txtStatus;
	private TextView txtDriver;
	private Button btnProlong;
	private Button btnCancel;
	private Button btnRetry;
	private Button btnExit;
	private ProgressBar progress;
	/**
	 * Set once the server has accepted the continuation, so the retry layout then offers Exit
	 * instead of Cancel and the user cannot step back to the previous state.
	 */
	private boolean noStepBack = false;
	/**
	 * True only between sending the continue-shift request and getting a reply or connection
	 * error, so a socket timeout outside that window is ignored.
	 */
	private boolean isWaitingCcsReply = false;
	/**
	 * Set by a successful taximeter function write; afterwards a taximeter without a shift is
	 * still allowed to proceed, and a later server acceptance writes the driver number directly
	 * instead of ending the shift again.
	 */
	private boolean isTaxShiftFinished = false;
	/**
	 * Driver key read from the taximeter data and sent to the server as DRIVER_NUMBER.
	 */
	private String driverKey;
	@SuppressWarnings("unused")
	private String cardTrack;
	/**
	 * Driver number returned by the server on acceptance; stays null until then.
	 */
	private String driverNumber;
	/**
	 * Created with the activity, so its no-argument constructor binds it to the main looper and
	 * all view changes below run on that thread.
	 */
	private ReceiverHandler handler = new ReceiverHandler();

	/**
	 * Turns posted messages into UI changes; obj holds the text for the info and driver messages.
	 */
	private class ReceiverHandler extends Handler {
		public final static byte MSG_INFO = 1;
		public final static byte MSG_BUTTON_TRIGGER = 2;
		public final static byte MSG_BUTTON_ENABLE = 3;
		public final static byte MSG_UI_DISABLE_CONTROLS = 10;
		public final static byte MSG_UI_RETRY = 11;
		public final static byte MSG_DRIVER = 15;
		public final static byte MSG_TAX_RESPONSE_TIMEOUT = 20;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_TAX_RESPONSE_TIMEOUT:
					Log.w(TAG, "TAX response timeout!", true);
					if (handler != null) handler.obtainMessage(MSG_INFO, getString(R.string.msg_err_tax_response_timeout)).sendToTarget();
					if (handler != null) handler.obtainMessage(MSG_UI_RETRY).sendToTarget();
					break;
				case MSG_INFO:
					txtStatus.setText(msg.obj.toString());
					break;
				case MSG_BUTTON_TRIGGER:
					break;
				case MSG_BUTTON_ENABLE:
					// Only removes pending trigger messages; no view is changed here.
					removeMessages(MSG_BUTTON_TRIGGER);
					break;
				// Busy state: every button is hidden and the spinner is shown while a request is
				// in flight.
				case MSG_UI_DISABLE_CONTROLS:
					btnProlong.setVisibility(View.GONE);
					btnCancel.setVisibility(View.GONE);
					btnRetry.setVisibility(View.GONE);
					btnExit.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
					break;
				// Error state: Retry is always shown, with Exit once the server has accepted
				// (noStepBack) and Cancel otherwise.
				case MSG_UI_RETRY:
					progress.setVisibility(View.GONE);
					btnProlong.setVisibility(View.GONE);
					btnRetry.setVisibility(View.VISIBLE);
					if (noStepBack) btnExit.setVisibility(View.VISIBLE);
					else btnCancel.setVisibility(View.VISIBLE);
					removeMessages(MSG_BUTTON_TRIGGER);
					break;
				case MSG_DRIVER:
					txtDriver.setText(msg.obj.toString());
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "SHIFT CONTINUE - onCreate()", true);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Screen orientation is applied on every platform version except Android 8.0.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
		}
		setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));
		setContentView(R.layout.shift_continue_key);
		setTitle(R.string.label_shift_prolong);
		// With outside touches and the back key both ignored, the dialog can only be left through
		// its buttons or the flows below.
		setFinishOnTouchOutside(false);
		txtStatus = (TextView) findViewById(R.id.txt_status);
		txtDriver = (TextView) findViewById(R.id.txt_driver);
		btnProlong = (Button) findViewById(R.id.btn_prolong);
		btnRetry = (Button) findViewById(R.id.btn_retry);
		btnExit = (Button) findViewById(R.id.btn_exit);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnProlong.setOnClickListener(this);
		btnRetry.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		progress = (ProgressBar) findViewById(R.id.progress);
		// Without a configured server address and port, the Prolong button is hidden and no
		// callbacks are registered, so no server or taximeter replies reach this activity.
		if (XBTConfig.CCS_SERVER_IP.equals("") || XBTConfig.CCS_SERVER_PORT == 0) {
			Log.e(TAG, "No CCS connection, exit");
			txtStatus.setText(R.string.msg_no_ccs_connection);
			btnProlong.setVisibility(View.GONE);
		} else {
			TcpCommandHandler.setDriverRegistrationInterface(this);
			TaximeterParser.setTaximeterInterface(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stops the pending timeout message and unregisters both callback interfaces; every path that
	 * finishes the activity calls it before finish().
	 */
	private void shutDown() {
		Log.d(TAG, "SHIFT CONTINUE - shutDown()", true);
		if (handler != null) handler.removeMessages(ReceiverHandler.MSG_TAX_RESPONSE_TIMEOUT);
		TcpCommandHandler.removeDriverRegistrationInterface();
		TaximeterParser.removeTaximeterInterface();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_prolong:
				Log.d(TAG, "PROLONG SHIFT - prolong button click", true);
				// Any service state other than 4 is treated as no taximeter link, and the click is
				// refused with a toast before the UI changes.
				if (XbtService.getState() != 4) {
					Log.w(TAG, "No Bluetooth connection!", true);
					Toast.makeText(getApplicationContext(), getString(R.string.msg_text_bt_not_connected), Toast.LENGTH_LONG).show();
					return;
				}
				if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
				// Starts the chain; the answer arrives in taximeterDataResponse.
				TaximeterController.readTaximeterData();
				break;
			case R.id.btn_retry:
				Log.d(TAG, "PROLONG SHIFT - retry butotn click", true);
				if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
				// Retry restarts from the taximeter read, so after a failure the whole chain is
				// run again, with isTaxShiftFinished kept from earlier attempts.
				TaximeterController.readTaximeterData();
				break;
			case R.id.btn_cancel:
				Log.d(TAG, "PROLONG SHIFT - cancel button click", true);
				Log.d(TAG, "Set RJCTT_ORDER flag to FALSE for cancel case", true);
				// Clearing the prolonging flag and returning RESULT_CANCELED tells the caller no
				// prolongation took place.
				XBTConfig.isProlongingShift = false;
				setResult(Activity.RESULT_CANCELED);
				shutDown();
				finish();
				break;
			case R.id.btn_exit:
				Log.d(TAG, "PROLONG SHIFT - exit button click", true);
				shutDown();
				// Exit, offered only after server acceptance, broadcasts ACTION_DRV_REG_EXIT
				// instead of setting a result.
				Intent intent = new Intent();
				intent.setAction("ACTION_DRV_REG_EXIT");
				sendBroadcast(intent);
				finish();
				break;
		}
	}

	private void readDriverNumber() {
		Log.d(TAG, "read driver number", true);
		prolongShiftOnCcs(driverKey);
	}

	/**
	 * Builds a continue-shift request from device and company data plus the taximeter's driver
	 * key, with registration type 3 and no PIN code. The reply comes back through
	 * continueSessionResponse, connectionProblem or socketTimeout.
	 */
	private void prolongShiftOnCcs(String driverKey) {
		ContinueDriverShift shift = new ContinueDriverShift();
		shift.IMEI = CompanyInfo.getCompany().getIMEI();
		shift.UID = String.valueOf(CompanyInfo.getCompany().getUID());
		shift.IS_PIN_CODE = false;
		shift.DRIVER_NUMBER = driverKey;
		shift.REG_TYPE = 3;
		shift.MAC_ADDRESS = CompanyInfo.getCompany().getBluetoothCtrlMac();
		TcpCommandHandler.CONTINUE_DRIVER_SHIFT(shift);
		// Set after the send so that socketTimeout reports an error only while this request is
		// outstanding.
		isWaitingCcsReply = true;
	}

	private void startTaxShift(String driverNumber) {
		try {
			// Short.decode also accepts hex and octal forms: "42" gives 42, "0x2A" gives 42 and
			// "052" gives 42 as octal, while "40000" overflows a short and, like a null value,
			// lands in the catch.
			Short drNumber = Short.decode(driverNumber);
			// Success is reported in driverNumber(WriteDriverNumberResponse), which closes the
			// dialog.
			TaximeterController.writeDriverNumber(drNumber);
		} catch (NumberFormatException | NullPointerException e) {
			Log.e(TAG, "Cannot convert driver number - " + driverNumber, e, true);
			if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_wrong_driver)).sendToTarget();
			if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void startDriverSessionResponse(StartDriverSessionResponse response) {
		
	}

	/**
	 * The server's status text is always shown; VALIDATION_STATUS 0 means accepted, and any other
	 * value leaves the user at Retry.
	 */
	@Override
	public void continueSessionResponse(ContinueDriverShiftResponse response) {
		isWaitingCcsReply = false;
		Log.d(TAG, "CONTINUE SHIFT STATUS = " + response.getStatus(), true);
		if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getStatus(this)).sendToTarget();
		if (response.VALIDATION_STATUS == 0) {
			noStepBack = true;
			driverNumber = response.DRIVER_NUMBER;
			// An open taximeter shift must be ended first with function 1. Its reply only marks
			// the shift finished and asks for the driver key, so the driver number is written
			// later from taximeterStatus or on the next Retry.
			if (!isTaxShiftFinished) {
				Log.w(TAG, "Terminating TAX session!", true);
				TaximeterController.writeTaxFunction((short) 1);
			} else {
				startTaxShift(driverNumber);
			}
		} else {
			if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
		}
	}

	@Override
	public void fixedPriceResponse(WriteFixedPriceResponse response) {
	
	}

	@Override
	public void tripDiscount(WriteDiscountResponse response) {
		
	}

	@Override
	public void tripTips(WriteTipsResponse response) {
		
	}

	@Override
	public void tripExtras(WriteExtraResponse response) {
	
	}

	@Override
	public void tripInfo(ReadTripInfoResponse response) {
		
	}

	@Override
	public void startTariffNumResponse(WriteTariffNumResponse response) {
		
	}

	@Override
	public void confirmDriverSessionResponse(ConfirmDriverSessionResponse response) {
		
	}

	@Override
	public void getDriverSessionResponse(GetDriverSessionResponse response) {
		
	}

	@Override
	public void terminateSessionResponse(TerminateDriverSessionResponse response) {
		
	}
	
	/**
	 * Any connection failure clears the waiting flag and shows the Retry layout, whether or not a
	 * request was pending.
	 */
	@Override
	public void connectionProblem() {
		isWaitingCcsReply = false;
		Log.d(TAG, "REGISTRATION - connection problem", true);
		if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_problems)).sendToTarget();
		if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
	}

	@Override
	public void socketTimeout() {
		Log.d(TAG, "REGISTRATION - sokcet timeout [" + isWaitingCcsReply + "]", true);
		if (!isWaitingCcsReply) return;
		isWaitingCcsReply = false;
		if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_timeout)).sendToTarget();
		if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void taximeterDataResponse(ReadTaximeterDataResponse response) {
		Log.i(TAG, "Taximeter data response", true);
		// isErrorResponse has already shown the error and the Retry layout, so nothing more is
		// done.
		if (isErrorResponse(response)) return;
		Log.d(TAG, "TAS STATUS = " + (int) response.kenndaten.getTaximeterStatus(), true);
		driverKey = response.kenndaten.DRIVER_NUM;
		// With a shift on the taximeter, or one this dialog already ended, the driver key goes to
		// the server; otherwise the flow stops with a no-shift error.
		if (response.kenndaten.hasShift()) {
			Log.w(TAG, "Shift exists", true);
			readDriverNumber();
		} else {
			Log.w(TAG, "ZWS-Modus", true);
			if (isTaxShiftFinished) {
				Log.w(TAG, "Shift already finished!", true);
				readDriverNumber();
			} else {
				Log.e(TAG, "Cannot prolong shift! No TAX shift!", true);
				if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_no_tax_shift)).sendToTarget();
				if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
			}
		}
	}

	@Override
	public void commandError(TaxCmdAnswer taxCmdAnswer) {
		Log.e(TAG, "Taximeter command error", true);
		if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, taxCmdAnswer.getMessageByCode(this)).sendToTarget();
		if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
	}

	@Override
	public void functionResponse(WriteTaximeterFunctionResponse response) {
		Log.i(TAG, "Taximeter function response", true);
		if (isErrorResponse(response)) return;
		// Marking the shift finished lets a taximeter that now reports no shift still pass
		// taximeterDataResponse.
		isTaxShiftFinished = true;
		if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_insert_driver_key)).sendToTarget();
	}

	@Override
	public void driverNumber(WriteDriverNumberResponse response) {
		Log.i(TAG, "Taximeter driver number response", true);
		if (isErrorResponse(response)) return;
		Log.d(TAG, "Set RJCTT_ORDER flag to FALSE", true);
		// Last step of a successful run: the flag is cleared and the dialog closes without setting
		// a result.
		XBTConfig.isProlongingShift = false;
		shutDown();
		finish();
	}

	@Override
	public void futureTariffResponse(WriteFutureTariffResponse response) {
	
	}

	@Override
	public void taximeterStatus(byte taxStatus, byte taxSubStatus) {
		Log.i(TAG, String.format(Locale.getDefault(), "Taximeter status received %d-%d", taxStatus, taxSubStatus), true);
		// statuses 4 and 5 do not allow prolonging the shift
		if (taxStatus == 4 || taxStatus == 5) {
			Log.e(TAG, "Wrong status for prolonging shift! Exit...");
			setResult(Activity.RESULT_CANCELED);
			shutDown();
			finish();
		} else {
			if (handler != null) handler.removeMessages(ReceiverHandler.MSG_TAX_RESPONSE_TIMEOUT);
			startTaxShift(driverNumber);
		}
	}

	@Override
	public void taximeterParameter(ReadTaximeterParameterResponse response) {
		Log.i(TAG, "Taximeter parameter response!", true);
	}
	
	
	/**
	 * @return false if response is correct
	 * */
	private boolean isErrorResponse(HaleResponse response) {
		if (response.exception) {
			if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, 
					getString(R.string.msg_taximeter_error) +
						response.getCommandName() + "\n" +
						"ERC: " +
						Utils.binToPrintable(response.err)
				).sendToTarget();
			if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
			return true;
		} else {
			if ((response.err[0] != 0) || (response.err[1] != 0)) {
				if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_INFO, 
						getString(R.string.msg_taximeter_error) +
							response.getCommandName() + "\n" +
							"FERC: " +
							Utils.binToPrintable(response.err)
					).sendToTarget();
				if (handler != null) handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
				return true;
			}
		}
		return false;
	}

}
