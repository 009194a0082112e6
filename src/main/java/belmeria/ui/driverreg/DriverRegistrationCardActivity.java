/*
 * Runs a driver's card registration. It reads the taximeter data, then three taximeter parameters
 * in a fixed chain, then asks the CCS server for the current driver session. It then brings the
 * taximeter shift and the server shift into line: it ends one side, compares driver numbers, or
 * runs log upload, batch and audit gathering until the Register button appears. A card read then
 * starts a server session. Taximeter and TCP callbacks arrive through the two listener interfaces
 * and change views through ReceiverHandler messages. Fields such as kenndaten, hasTaxShift,
 * isCcsShiftStarted and the audit counters carry state from one step to the next.
 */
package belmeria.ui.driverreg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.dev.halecardreader.ui.HaleCardReaderActivity;
import lorbetro.dev.pos.fd.ui.FirstDataBatchActivity;
import lorbetro.dev.pos.fd.ui.FirstDataLoyaltyCardActivity;
import lorbetro.dev.pos.fdd200.ui.D200LoyaltyCardActivity;
import lorbetro.dev.pos.fdd200.ui.D200SettlementActivity;
import lorbetro.dev.pos.inpas.ui.InpasBatchActivity;
import lorbetro.dev.pos.point.ui.BatchProgressActivity;
import lorbetro.dev.pos.point.ui.LoyaltyProgressActivity;
import lorbetro.dev.taximeter.GatherAuditDataRunnable;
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
import lorbetro.dev.taximeter.structures.AbsCounters;
import lorbetro.dev.taximeter.structures.Kenndaten;
import lorbetro.log.uploader.ui.LogUploaderActivity;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.ContinueDriverShiftResponse;
import lorbetro.network.commands.GetDriverSession;
import lorbetro.network.commands.GetDriverSessionResponse;
import lorbetro.network.commands.StartDriverSession;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TerminateDriverSession;
import lorbetro.network.commands.TerminateDriverSessionResponse;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.CarNumberPrefixExtracter;
import lorbetro.utils.DriverShiftInfo;
import lorbetro.utils.Utils;
import lorbetro.xbt.XbtService;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.preferences.XConfiguration;
import belmeria.ui.Info;
import belmeria.ui.XTaxiApplication;
import belmeria.ui.main.XXXTaxiActivity;
import belmeria.utils.XLogger;

/**
 * Acts as the single static listener of TaximeterParser and TcpCommandHandler from onCreate until
 * shutDown removes it. Views change mostly by posting ReceiverHandler messages rather than being
 * set directly from callbacks.
 */
public class DriverRegistrationCardActivity extends XbtBaseActivity implements DriverRegistrationInterface, TaximeterInterface, View.OnClickListener {
	private final String TAG = "REGISTRATION_CARD";
	// constants
	private final int BUTTON_VISIBILITY_TIMEOUT = 15000;

	// card read code
	private static final int CODE_CARD = 1;

	// batch
	private static final int CODE_BATCH = 2;
	private static final int CODE_BATCH_TERMINAL = 3;

	private static final int CODE_FTPLOGS = 10;
	private static final int CODE_DRIVER_UNREG = 11;

	// ===========================================================
	// uicontrols
	// ===========================================================
	private TextView txtTitle;
	private TextView txtStatus;
	private ProgressBar progressBar;
	private TextView txtCard;
	private Button btnRegister;
	private Button btnRetry;
	private Button btnExit;

	/**
	 * Filled from the reply to parameter 0x135 and also stored in the XConfiguration state.
	 */
	private String carNumPrefix = "";

	/**
	 * The "$track" extra returned by the card reader activity, sent as CARD_CODE in
	 * startRegistration.
	 */
	private String cardTrack;
	/**
	 * Filled from the reply to parameter 0x111 and copied into XBTConfig.TAX_MANUAL_SN.
	 */
	private int taxManualSn = 0;
	/**
	 * Set from kenndaten.hasShift() on each taximeter data reply; together with isCcsShiftStarted
	 * it selects one of four branches in getDriverSessionResponse.
	 */
	private boolean hasTaxShift = false;
	/**
	 * True from sending a server command until its reply, connectionProblem or socketTimeout;
	 * socketTimeout ignores timeouts while this is false.
	 */
	private boolean isWaitingCcsReply = false;
	/**
	 * True only when the server answered status 0 with a non-null SHIFT_ID; functionResponse reads
	 * it to decide whether the server shift must also be ended.
	 */
	private boolean isCcsShiftStarted = false;

	/**
	 * Audit values delivered by GatherAuditDataRunnable.success; until then they hold null and 0,
	 * and they are attached to the start and terminate commands as they are.
	 */
	private AbsCounters mAbsCounters;
	private int mPCSU;

	/**
	 * Last data read from the taximeter, null until the first successful data reply; every server
	 * command and compareSessions read it.
	 */
	private Kenndaten kenndaten;

	private boolean countersRead = false;
	/**
	 * Created while the activity is constructed, so its messages are handled on the thread that
	 * built the activity.
	 */
	private ReceiverHandler handler = new ReceiverHandler();

	/**
	 * At most one runs at a time, because requestAudit terminates the previous runnable before
	 * starting a new one.
	 */
	private GatherAuditDataRunnable gatherAuditDataRunnable;
	private XLogger Log = XLogger.getInstance();

	// ===========================================================
	// receivers
	// ===========================================================
	private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("lorbetro.xbt.ACTION_STATE_CHANGE")) {
				// States not listed in the switch, such as 1, leave the title colour unchanged.
				int state = intent.getExtras().getInt("$state");
				Log.i(TAG, "Received BT state = " + state, true);
				switch (state) {
				case -1:
				case 0:
					txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));
					break;
				case 2:
					txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xorange));
					break;
				case 3:
					txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), lorbetro.xbt2.R.color.xblue));
					break;
				case 4:
					txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));
					break;
				}

				// connected
				if (state == 4)
					getTaximeterData();

			} else if (intent.getAction().equals("lorbetro.xbt.ACTION_WRONG_PASSWORD")) {
				Log.e(TAG, "wrong mpi password received!");
				// shutDown(true) runs before the dialog so the service is stopped and no further
				// callbacks reach this screen while the error shows.
				shutDown(true);
				showErrorDialog(getString(R.string.msg_txt_bluetooth_wrong_password), true);
			} else if (intent.getAction().equals("lorbetro.xbt.ACTION_WRONG_HASH")) {
				Log.e(TAG, "wrong mpi hash received!");
				shutDown(true);
				showErrorDialog(getString(R.string.msg_err_xtaximeter_wrong_hash), true);
			}
		}
	};

	// ===========================================================
	// listeners
	// ===========================================================
	private GatherAuditDataRunnable.GatherAuditDataInterface gatherAuditDataInterface = new GatherAuditDataRunnable.GatherAuditDataInterface() {
		@Override
		public void success(int PCSU, AbsCounters absCounters) {
			mAbsCounters = absCounters;
			mPCSU = PCSU;
			// now we have rev and kd values. Create driver register session.
			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_UI_REGISTER).sendToTarget();
		}

		@Override
		public void error(int CODE, String MESSAGE) {
			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_INFO, String.format(Locale.US, "%d - %s", CODE, MESSAGE)).sendToTarget();

			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
		}
	};

	// --------------------------------------------
	// handler
	// --------------------------------------------
	private class ReceiverHandler extends Handler {
		public static final byte MSG_INFO = 1;
		public static final byte MSG_BUTTON_TRIGGER = 2;
		public static final byte MSG_BUTTON_ENABLE = 3;
		public static final byte MSG_UI_DISABLE_CONTROLS = 10;
		public static final byte MSG_UI_RETRY = 11;
		public static final byte MSG_UI_REGISTER = 12;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INFO:
				txtStatus.setText(msg.obj.toString());
				break;
			// Posted with a delay by disableButton and carrying the button in obj; re-enables that
			// button when the timeout expires.
			case MSG_BUTTON_TRIGGER:
				((Button) msg.obj).setEnabled(true);
				break;
			// Re-enables the button at once and cancels any pending delayed trigger for it.
			case MSG_BUTTON_ENABLE:
				((Button) msg.obj).setEnabled(true);
				this.removeMessages(MSG_BUTTON_TRIGGER);
				break;

			// Hides both action buttons, for example after a failed batch or a tariff status 11,
			// so that no registration can be attempted from this state.
			case MSG_UI_DISABLE_CONTROLS:
				btnRegister.setVisibility(View.GONE);
				btnRetry.setVisibility(View.GONE);
				break;

			case MSG_UI_RETRY:
				btnRegister.setVisibility(View.GONE);
				btnRetry.setVisibility(View.VISIBLE);

				// disable other timers, if needed
				this.removeMessages(MSG_BUTTON_TRIGGER);

				btnRetry.setEnabled(true);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			// The only message that makes Register visible; it is posted after audit gathering
			// succeeds.
			case MSG_UI_REGISTER:
				btnRegister.setVisibility(View.VISIBLE);
				btnRegister.setEnabled(true);
				btnRetry.setVisibility(View.GONE);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}

	// ===========================================================
	// base functions
	// ===========================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "DRIVER REGISTRATION - onCreate()", true);
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated layout uses it.
		setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
		setTheme(PrefsActivity.getTheme(getApplicationContext()));

		setContentView(R.layout.driver_registration_card);

		// When the activity is shown as a dialog, outside touches do not close it; with the empty
		// onBackPressed, the screen is left only through Exit or a next step.
		setFinishOnTouchOutside(false);


		// API 27 and later use setShowWhenLocked; older versions use the window flag to show the
		// screen over the lock screen.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
		}else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		setTitle(String.format("%s %s", getString(lorbetro.xbt2.R.string.app_name), CompanyInfo.SOFT_VERSION));
		txtTitle = (TextView) findViewById(lorbetro.xbt2.R.id.txt_reg_title);
		txtStatus = (TextView) findViewById(R.id.txt_status);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		txtCard = (TextView) findViewById(R.id.txt_card);

		btnRegister = (Button) findViewById(R.id.btn_register);
		btnRetry = (Button) findViewById(R.id.btn_retry);
		btnExit = (Button) findViewById(R.id.btn_exit);

		btnRegister.setOnClickListener(this);
		btnRetry.setOnClickListener(this);
		btnExit.setOnClickListener(this);



		// Without a CCS address, or with port 0, the method returns before any listener or
		// receiver is registered and only the message shows. shutDown tolerates the receiver never
		// having been registered.
		if (XBTConfig.CCS_SERVER_IP.equals("") || XBTConfig.CCS_SERVER_PORT == 0) {
		    txtStatus.setText(R.string.msg_no_ccs_connection);
		    return;
        }

		// register listeners
		TaximeterParser.setTaximeterInterface(this);
		TcpCommandHandler.setDriverRegistrationInterface(this);

		// register receivers
		ContextCompat.registerReceiver(this, bluetoothStateReceiver, new IntentFilter("lorbetro.xbt.ACTION_WRONG_PASSWORD"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, bluetoothStateReceiver, new IntentFilter("lorbetro.xbt.ACTION_WRONG_HASH"), ContextCompat.RECEIVER_NOT_EXPORTED);

		// Already at state 4, so the read chain starts at once without waiting for a broadcast.
		if (XbtService.getState() == 4) {
			txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));
			getTaximeterData();
		} else {
			// wait for the connection via state change receiver
			ContextCompat.registerReceiver(this, bluetoothStateReceiver, new IntentFilter("lorbetro.xbt.ACTION_STATE_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	@Override
	public void onBackPressed() {
		 // сбрасываем нажатие на back, нельзя закрыть экран назад
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.special_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_info:
			Log.i(TAG, "MENU info click", true);
			startActivity(new Intent(this, Info.class));
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Stops the audit thread first so it cannot report after teardown, then drops the receiver and
	 * both static listeners. The service is stopped only on Exit, a wrong password or hash, or a
	 * finished shift; handing over to the next screen passes false so the service keeps running.
	 */
	private void shutDown(boolean isNeedToStopService) {
		Log.d(TAG, "DRIVER REGISTRATION - shutDown()", true);

		// terminate gather data thread, if active (call it first)
		if (gatherAuditDataRunnable != null)
			gatherAuditDataRunnable.terminate();

		// unregister receivers
		try {
			// Throws IllegalArgumentException when the receiver was never registered, for example
			// after the early return in onCreate, so that case is ignored.
			unregisterReceiver(bluetoothStateReceiver);
		} catch (IllegalArgumentException e) {
			/* */
		}

		// unsubscribe from listeners
		TaximeterParser.removeTaximeterInterface();
		TcpCommandHandler.removeDriverRegistrationInterface();

		// if needed - stop main service of application
		if (isNeedToStopService)
			((XTaxiApplication) getApplication()).stopXBTService();
	}

	// ===========================================================
	// internal functions
	// ===========================================================
	private void requestAudit() {
		Log.d(TAG, "request audit");
		// terminate gather data thread, if active
		if (gatherAuditDataRunnable != null)
			gatherAuditDataRunnable.terminate();

		// create gather data thread
		gatherAuditDataRunnable = new GatherAuditDataRunnable(this, gatherAuditDataInterface);
		gatherAuditDataRunnable.start();
	}

	/**
	 * Starts the chain: taximeterDataResponse, then parameters 0x135, 0x111 and 0x629 in that
	 * order, then getDriverSession.
	 */
	private void getTaximeterData() {
		TaximeterController.readTaximeterData();
	}

	/**
	 * Needs kenndaten from a prior taximeter read; the reply arrives in getDriverSessionResponse.
	 */
	private void getDriverSession() {
		GetDriverSession cmd = new GetDriverSession();
		cmd.IMEI = CompanyInfo.getCompany().getIMEI();
		cmd.UID = String.valueOf(CompanyInfo.getCompany().getUID());
		cmd.KENNDATEN = kenndaten;
		TcpCommandHandler.GET_DRIVER_SESSION(cmd);
		isWaitingCcsReply = true;
	}

	// ===========================================================
	// UI function
	// ===========================================================

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			Log.d(TAG, "[onClick] - register", true);
			if (XbtService.getState() == 4) {
				disableButton(btnRegister);
				readCard();
			} else {
				Log.w(TAG, "No Bluetooth connection!", true);
				Toast.makeText(getApplicationContext(), getString(R.string.msg_text_bt_not_connected), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_retry:
			Log.d(TAG, "[onClick] - retry", true);
			disableButton(btnRetry);
			// Retry restarts the whole sequence from the taximeter read.
			countersRead = false;
			getTaximeterData();
			break;

		case R.id.btn_exit:
			Log.d(TAG, "[onClick] - exit", true);
			shutDown(true);
			finish();
			break;
		}
	}

	/**
	 * Chooses the card reader activity by XBTConfig.POS_TERMINAL, each launched with "$validation"
	 * false under CODE_CARD. Value 3 only shows a toast, and unlisted values do nothing, so
	 * Register stays disabled until its delayed trigger fires.
	 */
	private void readCard() {
		if (XBTConfig.POS_TERMINAL == 1) {
			Intent loyaltyIntent = new Intent(this, LoyaltyProgressActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("$validation", false);
			loyaltyIntent.putExtras(b);
			startActivityForResult(loyaltyIntent, CODE_CARD);
		} else if (XBTConfig.POS_TERMINAL == 2) {
			Intent loyaltyIntent = new Intent(this, FirstDataLoyaltyCardActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("$validation", false);
			loyaltyIntent.putExtras(b);
			startActivityForResult(loyaltyIntent, CODE_CARD);
		} else if (XBTConfig.POS_TERMINAL == 3) {
			Toast.makeText(getApplicationContext(), "This pinpad does not support loyalty cards!", Toast.LENGTH_SHORT).show();
		}else if(XBTConfig.POS_TERMINAL == 4){
			Intent cardReader = new Intent(this, HaleCardReaderActivity.class);
			Bundle b  = new Bundle();
			b.putBoolean("$validation", false);
			cardReader.putExtras(b);
			startActivityForResult(cardReader, CODE_CARD);
		} else if (XBTConfig.POS_TERMINAL == 6) {
			Intent loyaltyIntent = new Intent(this, D200LoyaltyCardActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("$validation", false);
			loyaltyIntent.putExtras(b);
			startActivityForResult(loyaltyIntent, CODE_CARD);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CODE_CARD:
			if (resultCode == RESULT_OK) {
				cardTrack = data.getExtras().getString("$track");
				txtCard.setText(cardTrack);
				startRegistration(cardTrack, kenndaten);
			}
			break;
		case CODE_BATCH:
			// check batch result.
			if (resultCode == RESULT_OK) {
				Log.i(TAG, "Batch is OK. Registration is possible.", true);

				// A non-zero POS type first runs a terminal batch; type 0 goes straight to audit
				// gathering.
				if (CompanyInfo.getCompany().getPosType() != 0) // terminal batch, then request audit data
					sendBatchFromTerminal();
				else
					// no POS terminal
					requestAudit();
			} else {
				Log.e(TAG, "Batch is not OK. Registration is not possible", true);
				if (handler != null) {
					handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
					handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_batch_fail)).sendToTarget();
				}
			}
			break;
		case CODE_BATCH_TERMINAL:
			// from terminal now
			if (resultCode == RESULT_OK) {
				Log.i(TAG, "Batch is OK. Registration is possible.", true);
				requestAudit();
			} else {
				Log.e(TAG, "Terminal batch is not OK. Registration is not possible", true);
				if (handler != null) {
					handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
					handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_term_batch_fail)).sendToTarget();
				}
			}
			break;

		// The result code is not checked, so the batch sender starts whether or not the log upload
		// succeeded.
		case CODE_FTPLOGS:
			// log upload complete. Start manual batch activity.
			startActivityForResult(new Intent(this, BatchSenderActivity.class), CODE_BATCH);
			break;

		// The screen exits only on RESULT_OK from the forced termination screen.
		case CODE_DRIVER_UNREG:
			if (resultCode == RESULT_OK) {
				Log.d("XTAXI", "DRIVER FINISHED SHIFT. EXIT.");
				shutDown(true);
				finish();
			}
			break;
		}
	}

	/**
	 * POS types 1, 2, 3 and 6 launch a batch activity under CODE_BATCH_TERMINAL, whose OK result
	 * leads to requestAudit. Any other type skips the batch; for example type 4 logs "No batch is
	 * required for POS=4" and requests the audit directly.
	 */
	private void sendBatchFromTerminal() {
		Log.i(TAG, "Batch from terminal", true);

		if (CompanyInfo.getCompany().getPosType() == 1) {
			// set new batch
			Intent terminalBatchIntent = new Intent(this, BatchProgressActivity.class);
			startActivityForResult(terminalBatchIntent, CODE_BATCH_TERMINAL);
		} else if (CompanyInfo.getCompany().getPosType() == 2) {
			Intent fdBatch = new Intent(this, FirstDataBatchActivity.class);
			startActivityForResult(fdBatch, CODE_BATCH_TERMINAL);
		} else if (CompanyInfo.getCompany().getPosType() == 3) {
			Intent inpasBatch = new Intent(this, InpasBatchActivity.class);
			startActivityForResult(inpasBatch, CODE_BATCH_TERMINAL);
		} else if (CompanyInfo.getCompany().getPosType() == 6) {
			Intent inpasBatch = new Intent(this, D200SettlementActivity.class);
			startActivityForResult(inpasBatch, CODE_BATCH_TERMINAL);
		} else {
			Log.i(TAG, String.format(Locale.getDefault(), "No batch is required for POS=%d", CompanyInfo.getCompany().getPosType()), true);
			requestAudit();
		}
	}

	/**
	 * Sends a card registration (REG_TYPE 2, not PIN) with the controller MAC, kenndaten and the
	 * audit counters; the reply arrives in startDriverSessionResponse.
	 */
	private void startRegistration(String track, Kenndaten kd) {
		StartDriverSession cmd = new StartDriverSession();
		cmd.IMEI = CompanyInfo.getCompany().getIMEI();
		cmd.UID = String.valueOf(CompanyInfo.getCompany().getUID());
		cmd.IS_PIN_CODE = false;
		// registration by card
		cmd.REG_TYPE = 2;
		cmd.CARD_CODE = track;
		cmd.MAC_ADDRESS = CompanyInfo.getCompany().getBluetoothCtrlMac();
		cmd.KENNDATEN = kd;
		cmd.ABS_COUNTERS = mAbsCounters;
		cmd.PCSU = mPCSU;
		TcpCommandHandler.START_DRIVER_SESSION(cmd);
		isWaitingCcsReply = true;
	}

	/**
	 * The reply arrives in terminateSessionResponse, which on success re-reads the taximeter so
	 * the decision runs again with no server shift.
	 */
	private void terminateShiftOnCcs() {
		TerminateDriverSession cmd = new TerminateDriverSession();
		cmd.IMEI = CompanyInfo.getCompany().getIMEI();
		cmd.UID = String.valueOf(CompanyInfo.getCompany().getUID());
		cmd.KENNDATEN = kenndaten;
		cmd.ABS_COUNTERS = mAbsCounters;
		cmd.PCSU = mPCSU;
		TcpCommandHandler.TERMINATE_DRIVER_SESSION(cmd);
		isWaitingCcsReply = true;
	}

	/**
	 * Equal driver numbers hand over to the main screen. Otherwise the taximeter function 0x01 is
	 * written; because isCcsShiftStarted is true here, functionResponse then also terminates the
	 * server shift, and the next read finds no shift on either side.
	 */
	private void compareSessions(GetDriverSessionResponse rsp) {
		Log.i(TAG, "Comparing sessions", true);

		if (kenndaten.DRIVER_NUM.equals(rsp.DRIVER_NUMBER)) {
			Log.i(TAG, "Equal shifts! Starting XTAXI...", true);
			startXtaxi(rsp);

		} else {
			Log.e(TAG, "TAX [" + kenndaten.DRIVER_NUM + "], CCS [" + rsp.DRIVER_NUMBER + "]", true);
			Log.w(TAG, "Terminating TAX session!", true);
			TaximeterController.writeTaxFunction((short) 0x01);
		}
	}

	// ===========================================================
	// interface functions
	// ===========================================================
	@Override
	public void getDriverSessionResponse(GetDriverSessionResponse rsp) {
		Log.d(TAG, "REGISTRATION STATUS = " + rsp.getStatus(), true);
		isWaitingCcsReply = false;
		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_INFO, rsp.getStatus(this)).sendToTarget();

		// wrong taximeter time
		if (rsp.VALIDATION_STATUS == 5) {
			Log.e(TAG, "Wrong taximeter time! Forced termination.", true);
			shutDown(false);

			Bundle b = new Bundle();
			b.putString("$reason", getString(R.string.txt_wrong_time));
			Intent i = new Intent(this, DriverForcedTermination.class);
			i.putExtras(b);
			startActivityForResult(i, CODE_DRIVER_UNREG);
			return;
		}

		// For example, status 0 with a null SHIFT_ID counts as no server shift.
		isCcsShiftStarted = rsp.VALIDATION_STATUS == 0 && rsp.SHIFT_ID != null;

		if (!isCcsShiftStarted) {
			// CCS: no shift
			if (hasTaxShift) {
				// TAX: shift. no CCS shift case
				Log.i(TAG, "TAX SHIFT + CCS NO SHIFT", true);
				Log.w(TAG, "Terminating TAX session!", true);
				// functionResponse follows this write; with no server shift it re-reads the
				// taximeter and the chain starts over.
				TaximeterController.writeTaxFunction((short) 0x01);
			} else {
				// TAX: no shift, no CCS shift case
				Log.i(TAG, "TAX NO SHIFT + CCS NO SHIFT", true);

				// An empty FTP address goes straight to the batch. Otherwise logs are uploaded
				// first and the CODE_FTPLOGS result starts the batch, which leads to audit
				// gathering and finally to the Register button.
				if (CompanyInfo.getCompany().getFtpIpAddress().equals("")) {
					startActivityForResult(new Intent(this, BatchSenderActivity.class), CODE_BATCH);
				} else {
					Bundle b = new Bundle();
					b.putString("$xtaxi_cur_log", XLogger.getCurrentLog());
					Intent i = new Intent(this, LogUploaderActivity.class);
					i.putExtras(b);
					startActivityForResult(i, CODE_FTPLOGS);
				}
			}
		} else {
			// CCS: shift
			if (hasTaxShift) {
				// TAX: shift. CCS shift case
				Log.i(TAG, "TAX SHIFT + CCS SHIFT", true);
				compareSessions(rsp);
			} else {
				// TAX: no shift. CCS shift case
				Log.i(TAG, "TAX NO SHIFT + CCS SHIFT", true);
				Log.w(TAG, "Terminating CCS session!", true);
				// The taximeter has no shift, so only the server side is ended; its reply then
				// restarts the read.
				terminateShiftOnCcs();
			}
		}
	}

	@Override
	public void startDriverSessionResponse(StartDriverSessionResponse rsp) {
		isWaitingCcsReply = false;
		Log.d(TAG, "START REGISTRATION STATUS = " + rsp.getStatus(), true);

		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_INFO, rsp.getStatus(this)).sendToTarget();

		if (rsp.VALIDATION_STATUS == 0) {
			confirmRegistration(rsp);
		}

		// set future tariff in case of tariff switches
		if (rsp.VALIDATION_STATUS == 11) {
			if (handler != null) {
				handler.removeMessages(ReceiverHandler.MSG_BUTTON_TRIGGER);
				handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
			}

			TaximeterController.writeFutureTariff(rsp.TARIFF);
		}
	}

	@Override
	public void terminateSessionResponse(TerminateDriverSessionResponse rsp) {
		isWaitingCcsReply = false;
		Log.d(TAG, "TERMINATE REGISTRATION STATUS = " + rsp.getStatus(), true);

		if (rsp.VALIDATION_STATUS == 0) {
			getTaximeterData();
			isCcsShiftStarted = false;
		} else {
			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_INFO, rsp.getStatus(this)).sendToTarget();
		}
	}

	@Override
	public void connectionProblem() {
		isWaitingCcsReply = false;
		Log.d(TAG, "REGISTRATION - connection problem", true);

		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_problems)).sendToTarget();

		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
	}

	@Override
	public void socketTimeout() {
		Log.d(TAG, "REGISTRATION - sokcet timeout [" + isWaitingCcsReply + "]", true);

		if (!isWaitingCcsReply)
			return;

		isWaitingCcsReply = false;

		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_timeout)).sendToTarget();

		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
	}

	// ===========================================================
	// next levels
	// ===========================================================

	private void startXtaxi(GetDriverSessionResponse rsp) {
		Log.d(TAG, "REGISTRATION - registration OK, start XTAXI", true);

		Intent intent = new Intent(this, XXXTaxiActivity.class);
		Bundle b = new Bundle();
		DriverShiftInfo info = new DriverShiftInfo();
		info.car = rsp.CAR_NUMBER;
		info.driverName = rsp.DRIVER_NAME;
		info.driverNum = rsp.DRIVER_NUMBER;
		info.tariffs = rsp.TARIFF_DATA;
		info.license = rsp.LICENSE_NAME;
        info.regCode = rsp.REG_CODE;
		info.vat = rsp.VAT;
		info.tariffSwitches = rsp.TARIFF_SWITCHES;
		info.shiftId = rsp.SHIFT_ID;
		b.putSerializable("$shiftinfo", info);
		intent.putExtras(b);
		startActivity(intent);
		shutDown(false);
		finish();
	}

	/**
	 * Shuts down before opening the confirmation screen, so no further taximeter or TCP callbacks
	 * reach this activity.
	 */
	private void confirmRegistration(StartDriverSessionResponse rsp) {
		Log.d(TAG, "REGISTRATION confirmRegistration", true);

		shutDown(false);

		Intent intent = new Intent(this, DriverRegConfirmationActivity.class);
		Bundle b = new Bundle();
		DriverShiftInfo info = new DriverShiftInfo();
		info.car = rsp.CAR_NUMBER;
		info.driverName = rsp.DRIVER_NAME;
		info.driverNum = rsp.DRIVER_NUMBER;
		info.tariffs = rsp.TARIFF_DATA;
		info.license = rsp.LICENSE_NAME;
        info.regCode = rsp.REG_CODE;
		info.vat = rsp.VAT;
		info.balance = rsp.BALANCE;
		info.unacceptedShifts = rsp.COUNT_NO_ACCEPT_SHIFT;
		info.unacceptedBankShifts = rsp.COUNT_NO_BANK_PAYED_SHIFT;
		info.tariffSwitches = rsp.TARIFF_SWITCHES;
		info.shiftId = rsp.SHIFT_ID;
		b.putSerializable("$shiftinfo", info);
		intent.putExtras(b);
		startActivity(intent);

		finish();
	}

	/**
	 * For example, tapping Register at 0 s re-enables it at 15 s unless MSG_UI_RETRY or a status
	 * 11 reply removes the pending trigger first.
	 */
	private void disableButton(Button btn) {
		btn.setEnabled(false);

		// create message to handler and put it with delay
		Message msg = handler.obtainMessage(ReceiverHandler.MSG_BUTTON_TRIGGER, btn);
		handler.sendMessageDelayed(msg, BUTTON_VISIBILITY_TIMEOUT);
	}

	@Override
	public void taximeterDataResponse(ReadTaximeterDataResponse rsp) {
		Log.i(TAG, "Taximeter data response", true);
		if (isErrorResponse(rsp))
			return;

		kenndaten = rsp.kenndaten;

		byte tasStatus = kenndaten.getTaximeterStatus();
		Log.d(TAG, "TAS STATUS = " + tasStatus, true);

		hasTaxShift = kenndaten.hasShift();

		if (!hasTaxShift)
			Log.w(TAG, "ZWS-Modus", true);
		else
			Log.w(TAG, "Shift exists", true);

		Log.d(TAG, "Getting car number prefix...", true);
		TaximeterController.readTaximeterParameter((short) 0x135);
	}

	@Override
	public void commandError(TaxCmdAnswer answer) {
		Log.e(TAG, "Taximeter command error", true);

		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_INFO, answer.getMessageByCode(this)).sendToTarget();

		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
	}

	@Override
	public void functionResponse(WriteTaximeterFunctionResponse r) {
		Log.i(TAG, "Taximeter function response", true);
		if (isErrorResponse(r))
			return;

		if (isCcsShiftStarted)
			terminateShiftOnCcs();
		else
			getTaximeterData();
	}

	/**
	 * Treats a set exception flag (shown as ERC) or a non-zero value in either of the first two
	 * err bytes (shown as FERC) as failure, shows it and offers Retry. err must hold at least two
	 * bytes.
	 */
	private boolean isErrorResponse(HaleResponse r) {
		if (r.exception) {
			// ooops, errors. show and exit
			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_taximeter_error) + r.getCommandName() + "\nERC: " + Utils.binToPrintable(r.err))
						.sendToTarget();
			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
			return true;
		}
		if (r.err[0] != 0 || r.err[1] != 0) {
			// ooops, errors. show and exit
			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_taximeter_error) + r.getCommandName() + "\nFERC: " + Utils.binToPrintable(r.err))
						.sendToTarget();
			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
			return true;
		}
		return false;
	}

	@Override
	public void taximeterParameter(ReadTaximeterParameterResponse rsp) {
		Log.i(TAG, "Taximeter parameter response!", true);
		if (isErrorResponse(rsp))
			return;

		switch (rsp.getPinCode()) {
		case 0x111:
			taxManualSn = rsp.getValue();
			Log.d(TAG, "TAX manual s/n = " + taxManualSn, true);

			// set TAX85 manual serial number to XBTConfig
			XBTConfig.TAX_MANUAL_SN = taxManualSn;

			// check if TAX85 corrected
			TaximeterController.readTaximeterParameter((short) 0x629);
			break;
		case 0x629:
			int val = rsp.getValue();
			// Only the low two bits count, giving 0 to 3; for example, val 6 (binary 110) gives 2.
			int decPlaces = val & 0x03;

			Log.d(TAG, "Tax Dec correction = " + val, true);
			Log.d(TAG, "Tax Dec correction (pow 10) = " + decPlaces, true);

			byte val_application_decPlaces = CompanyInfo.getCompany().getXjsDecimalPlaces();

			// пробуем получить значение сразу из xjs, но бывают случаи когда его там не будет
			if(val_application_decPlaces != -1){
				// XJS has a value. Write message to log and apply XJS value
				XLogger.getInstance().w(TAG, "DEC CORRECTION, USING XJS VALUE = " + val_application_decPlaces, true);
				XBTConfig.decimalPlaces = val_application_decPlaces;
				XBTConfig.decimalCorrection = (float)Math.pow(10.0, val_application_decPlaces);
				XBTConfig.decformat = "%." + val_application_decPlaces + "f";

			} else {
				// XJS has no values for decimal places. Writing TAX values to log
				XLogger.getInstance().w(TAG, "DEC CORRECTION, USING TAX85 VALUE = " + XBTConfig.decimalPlaces, true);
				XBTConfig.decimalPlaces = decPlaces;
				XBTConfig.decimalCorrection = (float)Math.pow(10.0, decPlaces);
				XBTConfig.decformat = "%." + decPlaces + "f";
			}

			// The last parameter read leads to the server session query.
			getDriverSession();
			break;
		case 0x135:
			int carNumberPrefix = rsp.getValue();
			Log.d(TAG, "Prefix value = " + carNumberPrefix, true);

			CarNumberPrefixExtracter xTracker = new CarNumberPrefixExtracter();
			carNumPrefix = xTracker.extractPrefix(carNumberPrefix);

			// set value of car number prefix to configuration state
			XConfiguration.getInstance().getState().setCarNumberPrefix(carNumPrefix);
			Log.d(TAG, "Prefix = " + carNumPrefix, true);
			Log.d(TAG, "Get tax manual s/n...", true);
			TaximeterController.readTaximeterParameter((short) 0x111);
			break;
		}
	}

	/**
	 * Required by TaximeterInterface; this screen ignores trip and status events.
	 */
	@Override
	public void tripInfo(ReadTripInfoResponse r) {

	}

	@Override
	public void tripExtras(WriteExtraResponse r) {

	}

	@Override
	public void tripTips(WriteTipsResponse r) {

	}

	@Override
	public void tripDiscount(WriteDiscountResponse r) {
		
	}

	@Override
	public void taximeterStatus(byte status, byte info) {

	}

	@Override
	public void driverNumber(WriteDriverNumberResponse r) {

	}

	@Override
	public void futureTariffResponse(WriteFutureTariffResponse r) {
		Log.i(TAG, "Future tariff response", true);
		if (isErrorResponse(r))
			return;
		getTaximeterData();
	}

	@Override
	public void startTariffNumResponse(WriteTariffNumResponse r) {

	}

	@Override
	public void fixedPriceResponse(WriteFixedPriceResponse r) {

	}

	/**
	 * Required by DriverRegistrationInterface but not used by this screen.
	 */
	@Override
	public void continueSessionResponse(ContinueDriverShiftResponse r) { /* */
	}

	@Override
	public void confirmDriverSessionResponse(ConfirmDriverSessionResponse r) { /* */
	}
}
