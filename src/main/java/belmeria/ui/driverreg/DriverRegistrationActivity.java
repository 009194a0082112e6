/*
 * Runs the driver sign-in screen: it reads identification data and three parameters from the
 * taximeter over Bluetooth, asks the central server for an existing driver session, then
 * reconciles the taximeter shift with the server shift before a new driver may sign in with number
 * and PIN. Control moves through callbacks: taximeter replies arrive through TaximeterInterface,
 * server replies through DriverRegistrationInterface, and child screens report back through
 * onActivityResult, each step starting the next. The shared fields kenndaten, hasTaxShift,
 * isCcsShiftStarted, isWaitingCcsReply and the audit counters carry state between these callbacks.
 * All button, status and progress changes are posted as messages to ReceiverHandler rather than
 * applied inline.
 */
package belmeria.ui.driverreg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ui.FirstDataBatchActivity;
import lorbetro.dev.pos.fdd200.ui.D200SettlementActivity;
import lorbetro.dev.pos.inpas.ui.InpasBatchActivity;
import lorbetro.dev.pos.point.ui.BatchProgressActivity;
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
 * Driver registration (login)  activity screen
 */
public class DriverRegistrationActivity extends XbtBaseActivity 
                                        implements DriverRegistrationInterface, View.OnClickListener,
                                                   TaximeterInterface 
{
	private final String TAG = "REGISTRATION_PIN";
	
	private TextView txtTitle;
	private TextView txtStatus;
	private ProgressBar progressBar;
	private LinearLayout layoutPinRequest;
	
	private EditText  txtDriver;
	private EditText  txtPin;
	
	private Button  btnRegister;
	private Button  btnRetry;
	private Button  btnExit;
	
	/**
	 * Delay in milliseconds (15 s) after which disableButton re-enables a button through a delayed
	 * MSG_BUTTON_TRIGGER, unless that message is removed first.
	 */
	private final int BUTTON_VISIBILITY_TIMEOUT = 15*1000;
	
	/**
	 * Filled from taximeter parameter 0x0135 and copied into the shared XConfiguration state, so
	 * later screens can read it.
	 */
	private String  carNumPrefix = "";
	

	/** Taximeter manual (ROM) serial number */
	private int taxManualSn = 0;

	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them to continue the
	 * flow after the log upload, server batch, terminal batch or forced termination screens.
	 */
	private static final int CODE_BATCH          = 2;
	private static final int CODE_BATCH_TERMINAL = 3;
	private static final int CODE_FTPLOGS        = 10;
	private static final int CODE_DRIVER_UNREG   = 11;
	
	/**
	 * Set from kenndaten.hasShift() on every taximeter data read; getDriverSessionResponse
	 * combines it with the server answer to choose one of four reconciliation branches.
	 */
	private boolean hasTaxShift = false;
	/**
	 * True from sending a session command until its reply, connection error or timeout;
	 * socketTimeout does nothing while it is false.
	 */
	private boolean isWaitingCcsReply = false;
	
	/**
	 * True only when the last server session reply had status 0 and a non-null shift id;
	 * functionResponse uses it to decide between terminating the server shift and re-reading the
	 * taximeter.
	 */
	private boolean isCcsShiftStarted = false;
	
	/**
	 * Null until the first successful taximeter data reply; it is sent unchanged in every session
	 * command.
	 */
	private Kenndaten kenndaten;
	
	private boolean countersRead = false;
	
	private ReceiverHandler handler = new ReceiverHandler();
	
	/**
	 * Set only by a successful audit; until then they hold null and 0, which is what a server
	 * termination sent before any audit carries.
	 */
	private AbsCounters mAbsCounters;
	private int mPCSU;
	
	private XLogger Log = XLogger.getInstance();

	/**
	 * When no server address or port is configured, setup stops after showing a status message, so
	 * no taximeter, TCP or broadcast callbacks are registered and only Exit does anything.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG, "DRIVER REGISTRATION - onCreate()", true);

		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
		setTheme(PrefsActivity.getTheme(getApplicationContext()));
		setContentView (R.layout.driver_registration);
		setFinishOnTouchOutside(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
		{
			// From API 27 the activity method replaces the window flag for showing over the lock
			// screen.
			setShowWhenLocked(true);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		setTitle(String.format("%s %s", getString(lorbetro.xbt2.R.string.app_name), CompanyInfo.SOFT_VERSION));
	    
		txtTitle     = (TextView)findViewById (lorbetro.xbt2.R.id.txt_reg_title);
		txtStatus    = (TextView) findViewById (R.id.txt_status);
	    progressBar  = (ProgressBar) findViewById (R.id.progressbar);
	    layoutPinRequest = (LinearLayout) findViewById (R.id.layout_pin_request);
	    
	    txtDriver    = (EditText) findViewById (R.id.txt_driver);
	    txtPin       = (EditText) findViewById (R.id.txt_pin);
	    
	    btnRegister  = (Button) findViewById (R.id.btn_register);
	    btnRetry     = (Button) findViewById (R.id.btn_retry);
	    btnExit      = (Button) findViewById (R.id.btn_exit);

	    btnRegister.setOnClickListener (this);
	    btnRetry.setOnClickListener(this);
	    btnExit.setOnClickListener (this);

		// Both Register and Retry start hidden; they reappear only when the flow reaches a
		// register or retry state.
		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();

	    if (XBTConfig.CCS_SERVER_IP.equals("") || 
	    	XBTConfig.CCS_SERVER_PORT == 0)
	    {
	    	txtStatus.setText (R.string.msg_no_ccs_connection);
	    	return;
	    }

        TaximeterParser.setTaximeterInterface(this);
	    
	    TcpCommandHandler.setDriverRegistrationInterface(this);

		// The same receiver object serves all three actions and dispatches on the action string; a
		// single unregisterReceiver in shutDown removes every filter it was registered with.
		registerReceiver(bluetoothStateReceiver, new IntentFilter("lorbetro.xbt.ACTION_WRONG_PASSWORD"));
		registerReceiver(bluetoothStateReceiver, new IntentFilter("lorbetro.xbt.ACTION_WRONG_HASH"));

	    // 4 = bluetooth connected
	    if (XbtService.getState() == 4)
	    {
	    	txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));

			// Bluetooth is already up, so the taximeter read chain starts at once; otherwise it
			// starts when the state-change broadcast reports state 4.
			getTaximeterData();
	    }
	    else 
	    {
			registerReceiver(bluetoothStateReceiver, new IntentFilter("lorbetro.xbt.ACTION_STATE_CHANGE"));
	    }
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.d (TAG, "DRIVER REGISTRATION - onDestroy()", true);
		
		super.onDestroy();
		
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.special_info, menu);
	    return true;
	}

	/**
	 * Every item is reported as handled, but only the info item opens a screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    if (item.getItemId() == R.id.menu_info) 
	    {  
	    	Log.i (TAG, "MENU info click", true);  
	    	startActivity(new Intent(DriverRegistrationActivity.this, Info.class));
	    	return true;
	    }
	    return true;
	}
	
	/**
	 * Shut down services and other resources.
     */
	private void shutDown(boolean stopService)
	{
		Log.d (TAG, "DRIVER REGISTRATION - shutDown()", true);
		
		if (gatherAuditDataRunnable != null)
			gatherAuditDataRunnable.terminate();
		
		// The receiver is never registered when onCreate returned early, and unregistering it then
		// throws IllegalArgumentException, which is ignored here.
		try {unregisterReceiver(bluetoothStateReceiver);} catch (IllegalArgumentException e) {}     
	        
	    TaximeterParser.removeTaximeterInterface ();
	    
	    TcpCommandHandler.removeDriverRegistrationInterface();
	    
	    if (stopService)
	    	((XTaxiApplication)getApplication()).stopXBTService();
	}
	

	/**
	 * Back is swallowed, so the screen can be left only through Exit or the registration flow.
	 */
	@Override
	public void onBackPressed() 
	{
		return;
	}

	/**
	 * Any running audit is terminated before a new one starts, so at most one reports back;
	 * success stores the counters and shows the register controls, failure shows the error and
	 * Retry.
	 */
	private void requestAudit()
	{
		Log.d(TAG, "request audit");

		if (gatherAuditDataRunnable != null)
			gatherAuditDataRunnable.terminate();

		gatherAuditDataRunnable = new GatherAuditDataRunnable(this, gatherAuditDataInterface);
		gatherAuditDataRunnable.start();
	}

	private GatherAuditDataRunnable.GatherAuditDataInterface gatherAuditDataInterface = new GatherAuditDataRunnable.GatherAuditDataInterface()
	{
		@Override
		public void success(int pcsu, AbsCounters counters)
		{
			mAbsCounters = counters;
			mPCSU        = pcsu;

			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_UI_REGISTER).sendToTarget();
		}

		@Override
		public void error(int code, String message)
		{
			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_INFO, String.format(Locale.US, "%d - %s", code, message)).sendToTarget();

			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
		}
	};

	private GatherAuditDataRunnable gatherAuditDataRunnable;

	/**
	 * Starts the read chain: data reply, then parameters 0x0135, 0x0111 and 0x0629, then the
	 * server session request.
	 */
	private void getTaximeterData()
	{
		TaximeterController.readTaximeterData();
	}

	/**
	 * Sends the taximeter data to the server; the reply arrives in getDriverSessionResponse, or a
	 * failure in connectionProblem or socketTimeout.
	 */
	private void getDriverSession()
	{
		GetDriverSession cmd = new GetDriverSession();

		cmd.IMEI       = CompanyInfo.getCompany().getIMEI();
		cmd.UID        = String.valueOf(CompanyInfo.getCompany().getUID());

		cmd.KENNDATEN  = kenndaten;

		TcpCommandHandler.GET_DRIVER_SESSION(cmd);

		// Set after sending so that a later socket timeout is treated as this request having
		// failed.
		isWaitingCcsReply = true;
	}
	

	/* ---------------------------------------------------------------------
	 * Handling user interaction
	 * ---------------------------------------------------------------------
	 */
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.btn_register:
				Log.d(TAG, "[onClick] - register", true);

				// Registration is refused without a connected taximeter, because the request sends
				// the taximeter data and audit counters.
				if (XbtService.getState() != 4)
				{
					Log.w (TAG, "No Bluetooth connection!", true);

					Toast.makeText(getApplicationContext(),
							       getString(R.string.msg_text_bt_not_connected),
							       Toast.LENGTH_LONG).show();
				}
				else
				{
					// Disabling first blocks double submission; the button comes back after the
					// timeout, or immediately when the input is rejected.
					disableButton(btnRegister);

					startRegistration(kenndaten);
				}
			break;

			case R.id.btn_exit:
				Log.d(TAG, "[onClick] - exit", true);

				// Exit also stops the Bluetooth service before closing.
				shutDown(true);
				finish();
			break;
			
			case R.id.btn_retry:
				Log.d(TAG, "[onClick] - retry", true);

				disableButton(btnRetry);

				// Retry resets and restarts the whole chain from the taximeter data read, not just
				// the failed step.
				countersRead = false;
				
                getTaximeterData();
                break;
		}
	}
	
	/**
	 * Sequence: log upload always leads to the server batch, whatever its result; a good server
	 * batch leads to a terminal batch when a POS type is set, otherwise to the audit; a good
	 * terminal batch leads to the audit. A failed batch hides both buttons, leaving only Exit.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		    case CODE_DRIVER_UNREG:
		    	// A result other than OK from the forced termination screen leaves this screen
		    	// open as it is.
		    	if (resultCode == Activity.RESULT_OK)
		    	{
		    		Log.d("XTAXI", "DRIVER FINISHED SHIFT. EXIT.");
		    		
		    		shutDown(true);
		    		finish();
		    	}
		    break;
		    	
		    case CODE_FTPLOGS:
		    	Log.i (TAG, "Launching batch after logs ftp upload", true);
		    	
		    	startActivityForResult(new Intent(this, BatchSenderActivity.class), CODE_BATCH);
		    break;
		    
		    case CODE_BATCH:
		    	if (resultCode == Activity.RESULT_OK)
		    	{ 
		    		Log.i (TAG, "Batch is OK. Registration is possible.", true);
		    		
		    		// 0 = no POS terminal
		    		if (CompanyInfo.getCompany().getPosType() != 0)
		    		{
		    			sendBatchFromTerminal();
		    		}
		    		else
		    		{
		    			requestAudit();
		    		}
		    	}
		    	else
		    	{
		    		Log.e (TAG, "Batch is not OK. Registration is not possible", true);

		    		if (handler != null)
					{
						handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();

						handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_batch_fail)).sendToTarget();
					}
		    	}
			break;
			
		    case CODE_BATCH_TERMINAL:
		    	if (resultCode == Activity.RESULT_OK)
		    	{
		    		Log.i (TAG, "Batch is OK. Registration is possible.", true);
		    		
		    		requestAudit();
		    	}
		    	else
		    	{
		    		Log.e (TAG, "Terminal batch is not OK. Registration is not possible", true);

		    		if (handler != null)
					{
						handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();

		    			handler.obtainMessage(ReceiverHandler.MSG_INFO, 
						                      getString(R.string.msg_err_term_batch_fail)).sendToTarget();
					}
		    	}
		    break;
		}
	}
	
	
	/**
	 * Chooses the batch screen by POS type: 1, 2, 3 and 6 each open their own terminal batch
	 * screen, whose result returns as CODE_BATCH_TERMINAL; any other value, e.g. 4, logs that no
	 * batch is needed and goes straight to the audit.
	 */
	private void sendBatchFromTerminal()
	{
		Log.i (TAG, "Batch from terminal", true);
		
		if (CompanyInfo.getCompany().getPosType() == 1) 
		{
			startActivityForResult (new Intent(this, BatchProgressActivity.class), CODE_BATCH_TERMINAL);
		}
		else if (CompanyInfo.getCompany().getPosType() == 2) 
		{
			startActivityForResult (new Intent(this, FirstDataBatchActivity.class), CODE_BATCH_TERMINAL);
		}
		else if (CompanyInfo.getCompany().getPosType() == 3) 
		{
			startActivityForResult (new Intent(this, InpasBatchActivity.class), CODE_BATCH_TERMINAL);
		}
		else if (CompanyInfo.getCompany().getPosType() == 6)
		{
			startActivityForResult (new Intent(this, D200SettlementActivity.class), CODE_BATCH_TERMINAL);
		}
		else
		{
			Log.i (TAG, String.format(Locale.getDefault(), "No batch is required for POS=%d", 
	                        		  CompanyInfo.getCompany().getPosType()), true);
			
			requestAudit();
		}
	}

	/**
	 * Reads driver number and PIN from the input fields and sends a PIN-based StartDriverSession
	 * carrying the taximeter data, controller MAC and the counters from the last audit; the reply
	 * arrives in startDriverSessionResponse.
	 */
	private void startRegistration(Kenndaten kenndaten)
	{
        String DRIVER_NUM = txtDriver.getText().toString();
        
        String PIN_CODE   = txtPin.getText().toString();
		
		// Either field empty: the request is not sent and the register controls are shown again at
		// once instead of waiting for the 15 s re-enable.
		if (DRIVER_NUM.equals("") || PIN_CODE.equals(""))
		{
		    Toast.makeText(getApplicationContext(), 
		    		       getString(R.string.msg_err_no_driver_and_pin),
		    		       Toast.LENGTH_LONG).show();

			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_UI_REGISTER).sendToTarget();

			return;
		}

		StartDriverSession cmd = new StartDriverSession();

		cmd.IMEI       	= CompanyInfo.getCompany().getIMEI();
		cmd.UID        	= String.valueOf(CompanyInfo.getCompany().getUID());
		cmd.IS_PIN_CODE = true;
		cmd.REG_TYPE   	= 1;
		cmd.DRIVER_NUMBER = DRIVER_NUM;
		cmd.PIN_CODE   	= PIN_CODE;

		cmd.MAC_ADDRESS = CompanyInfo.getCompany().getBluetoothCtrlMac();
		cmd.KENNDATEN  	= kenndaten;

		cmd.ABS_COUNTERS = mAbsCounters;
		cmd.PCSU         = mPCSU;

		TcpCommandHandler.START_DRIVER_SESSION(cmd);

		isWaitingCcsReply = true;
	}
	
	/**
     * Terminate shift on the remote central server
     */
	private void terminateShiftOnCcs()
	{
		TerminateDriverSession cmd = new TerminateDriverSession();

		cmd.IMEI       = CompanyInfo.getCompany().getIMEI();
		cmd.UID        = String.valueOf(CompanyInfo.getCompany().getUID());
		cmd.KENNDATEN  = kenndaten;

		cmd.ABS_COUNTERS = mAbsCounters;
		cmd.PCSU         = mPCSU;
		

		TcpCommandHandler.TERMINATE_DRIVER_SESSION(cmd);

		isWaitingCcsReply = true;
	}
	
	/**
	 * Called only when both sides have a shift, so isCcsShiftStarted is true. Matching driver
	 * numbers, e.g. "17" on both, continue the shift in the main screen; different numbers, e.g.
	 * "17" against "23", write taximeter function 1, and functionResponse then terminates the
	 * server shift too.
	 */
	private void compareSessions(GetDriverSessionResponse response)
	{
		Log.i (TAG, "Comparing sessions", true);
		
		if (kenndaten.DRIVER_NUM.equals(response.DRIVER_NUMBER))
        {
            Log.i (TAG, "Equal shifts! Starting XTAXI...", true);
            
            startXtaxi(response);
        }
        else
        {
            Log.e (TAG, "TAX [" + kenndaten.DRIVER_NUM + "], " + 
                        "CCS [" + response.DRIVER_NUMBER + "]", true);
            
            Log.w (TAG, "Terminating TAX session!", true);
            
            // The log describes this write as terminating the taximeter session; its reply comes
            // back through functionResponse.
            TaximeterController.writeTaxFunction ((short)1);
        }
	}
	
	private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// State changes recolour the title and, on state 4, restart the taximeter read chain,
			// so each reconnect starts registration over from the beginning.
			if (intent.getAction().equals("lorbetro.xbt.ACTION_STATE_CHANGE"))
			{
				int state = intent.getExtras().getInt("$state");
				
				Log.i (TAG, "Received BT state = " + state, true);
		    	
		    	// Known states get a colour; any other value leaves the title colour unchanged.
		    	switch (state)
		    	{
		    		case -1:
		    		case 0:
		    			txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xred));
		    		break;
		    		
		    		case 2:
		    			txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xorange));
		    		break;

		    		case 4:
		    			txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));
		    		break;

		    		case 3:
		    			txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), lorbetro.xbt2.R.color.xblue));
		    		break;
		    	}
				
				// 4 = bluetooth connected
				if (state == 4)
					getTaximeterData();
			}
			else if (intent.getAction().equals("lorbetro.xbt.ACTION_WRONG_PASSWORD"))
			{
				Log.e (TAG, "wrong mpi password received!");
				
				// A wrong password or hash stops the Bluetooth service before the error dialog is
				// shown.
				shutDown(true);

				showErrorDialog(getString(R.string.msg_txt_bluetooth_wrong_password), true);
			}
			else if (intent.getAction().equals("lorbetro.xbt.ACTION_WRONG_HASH"))
			{
				Log.e (TAG, "wrong mpi hash received!");
				
				shutDown(true);

				showErrorDialog(getString(R.string.msg_err_xtaximeter_wrong_hash), true);
			}
		}
    };

    /**
     * Perform drivers sessions comparison.
     * Start XTAXI if sessions are equal.
     * Terminate TAX session otherwise.
     */
	public void getDriverSessionResponse(GetDriverSessionResponse response)
	{
		Log.d (TAG, "REGISTRATION STATUS = " + response.getStatus(), true);
		
		isWaitingCcsReply = false;

		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getStatus(this)).sendToTarget();

		// 5 = wrong taximeter time
		if (response.VALIDATION_STATUS == 5)
		{
			Log.e(TAG, "Wrong taximeter time! Forced termination.", true);
			
			// The service keeps running while the forced termination screen is open; its OK result
			// arrives as CODE_DRIVER_UNREG and shuts everything down.
			shutDown(false);

			Bundle bundle = new Bundle();
			bundle.putString("$reason", getString(R.string.txt_wrong_time));
			
			Intent intent = new Intent(this, DriverForcedTermination.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, CODE_DRIVER_UNREG);
			
			return;
		}
		
		// Status 0 alone is not enough; e.g. status 0 with a null SHIFT_ID counts as no server
		// shift.
		isCcsShiftStarted = (response.VALIDATION_STATUS == 0 &&
            			     response.SHIFT_ID != null);
		
		// Four cases: taximeter shift without server shift ends the taximeter shift and then
		// re-reads; neither side has a shift, so the upload or batch steps run before the audit;
		// both sides have one, so the driver numbers are compared; a server shift without a
		// taximeter shift is terminated on the server.
		if (!isCcsShiftStarted)
        {
            if (hasTaxShift)
            {
                Log.i (TAG, "TAX SHIFT + CCS NO SHIFT", true);
                
                Log.w (TAG, "Terminating TAX session!", true);
                
				TaximeterController.writeTaxFunction ((short)1);
            }
            else
            {
                Log.i (TAG, "TAX NO SHIFT + CCS NO SHIFT", true);
               
                // With an FTP address configured, logs are uploaded first; CODE_FTPLOGS then
                // starts the same server batch that runs directly when none is set.
                if (!CompanyInfo.getCompany().getFtpIpAddress().equals (""))
                {
                	Log.i (TAG, "Launching logs ftp upload after ccs shift request (no shift)", true);
                
	                Bundle data = new Bundle();
	    			
	    			data.putString("$xtaxi_cur_log", XLogger.getCurrentLog());
	    			
	    			Intent intent = new Intent(this, LogUploaderActivity.class);
	    			intent.putExtras(data);
	    			startActivityForResult (intent, CODE_FTPLOGS);
                }
                else
                {
                	Log.i (TAG, "Launching batch after ccs shift request (no shift)", true);
            
                	startActivityForResult (new Intent(this, BatchSenderActivity.class), CODE_BATCH);
                }
            }
        } else {
            if (hasTaxShift)
            {
                Log.i (TAG, "TAX SHIFT + CCS SHIFT", true);
                
                compareSessions(response);
            }
            else
            {
                Log.i (TAG, "TAX NO SHIFT + CCS SHIFT", true);
                
                Log.w (TAG, "Terminating CCS session!", true);
                
				terminateShiftOnCcs();
            }
        }
	}
	
	/**
	 * After driver registration:
	 * Open the confirmation window if registration is OK.
	 * Write the future tariff to the taximeter on status 11.
     */
	public void startDriverSessionResponse(StartDriverSessionResponse response)
	{
		Log.d (TAG, "START REGISTRATION STATUS = " + response.getStatus(), true);
		
		isWaitingCcsReply = false;
		
		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getStatus(this)).sendToTarget();
		
		if (response.VALIDATION_STATUS == 0)
		{
			confirmRegistration(response);
		}

		if (response.VALIDATION_STATUS == 11)
		{
			if (handler != null)
			{
				handler.removeMessages(ReceiverHandler.MSG_BUTTON_TRIGGER);

		    	handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
			}

			TaximeterController.writeFutureTariff(response.TARIFF);
		}
	}

	/**
	 * Shift termination results
     */
	public void terminateSessionResponse(TerminateDriverSessionResponse response)
	{
		// On status 0 the taximeter is re-read and the server shift flag cleared; any other status
		// only shows its text.
		isWaitingCcsReply = false;

		Log.d (TAG, "TERMINATE REGISTRATION STATUS = " + response.getStatus(), true);
		if (response.VALIDATION_STATUS == 0)
        {
            getTaximeterData();
            
            isCcsShiftStarted = false;
        }
        else
        {
        	if (handler != null)
        		handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getStatus(this)).sendToTarget();
        }
	}

	/**
	 * Registration connection problems
	 */
	public void connectionProblem()
	{
		// Clears the waiting flag so a later socket timeout for the same request is ignored, and
		// offers Retry.
		isWaitingCcsReply = false;
		
		Log.d (TAG, "REGISTRATION - connection problem", true);

		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_problems)).sendToTarget();
		
		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
	}
	
	/**
	 * Registration timeout problems
	 */
	public void socketTimeout()
	{
		Log.d (TAG, "REGISTRATION - sokcet timeout [" + isWaitingCcsReply + "]", true);
		
		// Timeouts arriving when no reply is expected, e.g. after a reply was already handled, are
		// ignored.
		if (!isWaitingCcsReply) return;

		isWaitingCcsReply = false;

		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_timeout)).sendToTarget();
		
		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
	}
	
	/**
	 * Start XTAXI activity
	 */
	private void startXtaxi(GetDriverSessionResponse response)
    {
		Log.d (TAG, "REGISTRATION - registration OK, start XTAXI", true);
		
        Intent intent = new Intent(this, XXXTaxiActivity.class);

        Bundle bundle = new Bundle();

        DriverShiftInfo shiftInfo = new DriverShiftInfo();
        
        shiftInfo.car         = response.CAR_NUMBER;
        shiftInfo.driverName  = response.DRIVER_NAME;
        shiftInfo.driverNum   = response.DRIVER_NUMBER;
        shiftInfo.tariffs     = response.TARIFF_DATA;
        shiftInfo.license     = response.LICENSE_NAME;
        shiftInfo.regCode     = response.REG_CODE;
        shiftInfo.vat         = response.VAT;
        shiftInfo.tariffSwitches = response.TARIFF_SWITCHES;
        shiftInfo.shiftId     = response.SHIFT_ID;
        
        bundle.putSerializable("$shiftinfo", shiftInfo);
        
        intent.putExtras(bundle);
        
        startActivity(intent);
        
        shutDown(false);
        
        finish();
    }
	
	/**
	 * Open driver registration confirmation window
	 */
	private void confirmRegistration(StartDriverSessionResponse response)
	{
		Log.d (TAG, "REGISTRATION confirmRegistration", true);
		
		shutDown(false);
		
		Intent intent = new Intent(this, DriverRegConfirmationActivity.class);
		
		Bundle bundle = new Bundle();

        DriverShiftInfo shiftInfo = new DriverShiftInfo();
        
        shiftInfo.car         = response.CAR_NUMBER;
        shiftInfo.driverName  = response.DRIVER_NAME;
        shiftInfo.driverNum   = response.DRIVER_NUMBER;
        shiftInfo.tariffs     = response.TARIFF_DATA;
        shiftInfo.license     = response.LICENSE_NAME;
        shiftInfo.regCode     = response.REG_CODE;
        shiftInfo.vat         = response.VAT;
        shiftInfo.balance     = response.BALANCE;
        shiftInfo.unacceptedShifts   = response.COUNT_NO_ACCEPT_SHIFT;
        shiftInfo.unacceptedBankShifts = response.COUNT_NO_BANK_PAYED_SHIFT;
        shiftInfo.tariffSwitches = response.TARIFF_SWITCHES;
        shiftInfo.shiftId     = response.SHIFT_ID;
        
        bundle.putSerializable("$shiftinfo", shiftInfo);

        intent.putExtras(bundle);

        startActivity(intent);
        
        finish();
	}
	
	/**
	 * The delayed message carries the button itself, so the handler re-enables whichever button
	 * was disabled.
	 */
	private void disableButton(Button button)
	{
		button.setEnabled(false);
		Message msg = handler.obtainMessage(ReceiverHandler.MSG_BUTTON_TRIGGER, button);
		handler.sendMessageDelayed(msg, BUTTON_VISIBILITY_TIMEOUT);
	}
	
	@Override
	public void taximeterDataResponse( ReadTaximeterDataResponse response)
	{
		Log.i(TAG, "Taximeter data response", true);

		// A failed read stops the chain here; isErrorResponse has already shown the error and
		// Retry.
		if (isErrorResponse(response))
			return;

		kenndaten = response.kenndaten;
		
		// The status byte is only logged; the shift decision comes from hasShift().
		byte taxStatus = kenndaten.getTaximeterStatus();
		
		Log.d (TAG, "TAS STATUS = " + taxStatus, true); 
		
		hasTaxShift = kenndaten.hasShift();
		
		if (!hasTaxShift)
        {
			Log.w (TAG, "ZWS-Modus", true);
        }
        else 
        {
        	Log.w (TAG, "Shift exists", true);
        }

		Log.d(TAG, "Getting car number prefix...", true);

		// Next step in the chain: the reply arrives in taximeterParameter under code 0x0135.
		TaximeterController.readTaximeterParameter((short)0x0135);
	}

	@Override
	public void commandError(TaxCmdAnswer answers)
	{
		Log.e(TAG, "Taximeter command error", true);

		// Any failed taximeter command shows its message and the Retry button.
		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_INFO, answers.getMessageByCode(this)).sendToTarget();

		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
	}

	@Override
	public void tripInfo( ReadTripInfoResponse response)
	{

	}

	@Override
	public void futureTariffResponse( WriteFutureTariffResponse response)
	{
		Log.i(TAG, "Future tariff response", true);

		if (isErrorResponse(response))
			return;

		// After the future tariff is written, registration starts over from the taximeter data
		// read.
		getTaximeterData();
	}

	@Override
	public void startTariffNumResponse( WriteTariffNumResponse response)
	{

	}

	@Override
	public void functionResponse( WriteTaximeterFunctionResponse response)
	{
		Log.i(TAG, "Taximeter function response", true);

		if (isErrorResponse(response))
			return;

		// A server shift still open means this write came from a mismatched or orphaned shift, so
		// the server side is ended next; otherwise the taximeter is simply re-read.
		if (isCcsShiftStarted)
			terminateShiftOnCcs();
		else
			getTaximeterData();
	}

	@Override
	public void tripDiscount( WriteDiscountResponse response)
	{

	}

	@Override
	public void fixedPriceResponse( WriteFixedPriceResponse response)
	{

	}

	@Override
	public void tripExtras( WriteExtraResponse response)
	{
	}

	@Override
	public void tripTips( WriteTipsResponse response)
	{
	}

	@Override
	public void driverNumber( WriteDriverNumberResponse response)
	{
	}

	@Override
	public void confirmDriverSessionResponse(ConfirmDriverSessionResponse response)
	{
	}

	@Override
	public void continueSessionResponse( ContinueDriverShiftResponse response)
	{
	}

	@Override
	public void taximeterStatus(byte status1, byte status2)
	{
	}

	/**
	 * Two failure kinds, both showing the error with Retry and returning true: a transport
	 * exception, labelled "ERC", and a reply whose first two error bytes are not both zero,
	 * labelled "FERC". For example, err {0,0} passes and err {0,5} fails.
	 */
	private boolean isErrorResponse(HaleResponse response)
	{
		if (response.exception)
		{
			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_INFO,
									   getString(R.string.msg_taximeter_error) + response.getCommandName() +
									   "\nERC: " + Utils.binToPrintable(response.err)).sendToTarget();

			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();

			return true;
		}

		if (response.err[0] != 0 || response.err[1] != 0)
		{
			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_INFO,
									   getString(R.string.msg_taximeter_error) + response.getCommandName() +
	                                   "\nFERC: " + Utils.binToPrintable(response.err)).sendToTarget();

			if (handler != null)
				handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();

			return true;
		}

		return false;
	}

	@Override
	public void taximeterParameter(ReadTaximeterParameterResponse response)
	{
		Log.i(TAG, "Taximeter parameter response!", true);

		if (isErrorResponse(response))
			return;

		// Each case stores its value and requests the next parameter: 0x0135, then 0x0111, then
		// 0x0629, after which the server is asked for the session. Any other parameter code is
		// ignored and ends the chain.
		switch (response.getPinCode())
		{
			case 0x0135: // car number prefix
				int prefixValue = response.getValue();

				Log.d(TAG, "Prefix value = " + prefixValue, true);

				carNumPrefix = new CarNumberPrefixExtracter().extractPrefix(prefixValue);

				XConfiguration.getInstance().getState().setCarNumberPrefix(carNumPrefix);

				Log.d(TAG, "Prefix = " + carNumPrefix, true);

				Log.d(TAG, "Get tax manual s/n...", true);

				TaximeterController.readTaximeterParameter((short)0x0111);
			break;

			case 0x0111: // manual (ROM) s/n
				taxManualSn = response.getValue();

				Log.d(TAG, "TAX manual s/n = " + taxManualSn, true);

				// Published through the static XBTConfig field so other code can read it without
				// this screen.
				XBTConfig.TAX_MANUAL_SN = taxManualSn;

				TaximeterController.readTaximeterParameter((short)0x0629);
			break;

			case 0x0629: // decimal places correction
				int value = response.getValue();

				// Only the low two bits are used, e.g. value 0x0E gives 0x0E & 3 = 2 decimal
				// places.
				int decimalPlaces = value & 0x03;

				Log.d(TAG, "Tax Dec correction = " + value, true);

				Log.d(TAG, "Tax Dec correction (pow 10) = " + decimalPlaces, true);

				byte xbtlibValue = CompanyInfo.getCompany().getXjsDecimalPlaces();

				// A company value other than -1 overrides the taximeter, e.g. 3 gives correction
				// 1000 and format "%.3f" whatever the taximeter reports.
				if (xbtlibValue != -1)
				{
					XLogger.getInstance().w(TAG, "DEC CORRECTION, USING XJS VALUE = " + xbtlibValue, true);

					XBTConfig.decimalPlaces    = xbtlibValue;
					XBTConfig.decimalCorrection = (float) Math.pow(10, xbtlibValue);

					XBTConfig.decformat = "%." + xbtlibValue + "f";
				}
				else
				{
					XLogger.getInstance().w(TAG, "DEC CORRECTION, USING TAX85 VALUE = " + XBTConfig.decimalPlaces, true);

					// Taximeter value used, e.g. 2 gives correction 100.0 and format "%.2f".
					XBTConfig.decimalPlaces    = decimalPlaces;
					XBTConfig.decimalCorrection = (float) Math.pow(10, decimalPlaces);

					XBTConfig.decformat = "%." + decimalPlaces + "f";
				}

				// Last step of the chain; the server answer decides what the screen does next.
				getDriverSession();
			break;
		}
	}
	
    /**
     * Applies every UI change requested by the callbacks. Exit is never hidden, so it stays
     * available in every state.
     */
    private class ReceiverHandler extends Handler
    {
    	public static final byte MSG_INFO                = 1;
    	public static final byte MSG_BUTTON_TRIGGER      = 2;
    	public static final byte MSG_BUTTON_ENABLE       = 3;
    	public static final byte MSG_UI_DISABLE_CONTROLS = 10;
		public static final byte MSG_UI_RETRY            = 11;
		public static final byte MSG_UI_REGISTER         = 12;
		
		@Override
		public void handleMessage(Message msg)
        {
            switch (msg.what) 
            {
				case MSG_INFO:
					// The payload must be non-null, since toString is called on it.
					txtStatus.setText(msg.obj.toString());
				break;
				
				case MSG_BUTTON_TRIGGER:
					((Button)msg.obj).setEnabled(true);
				break;
				
				case MSG_BUTTON_ENABLE:
					((Button)msg.obj).setEnabled(true);
					
					// Enables the button and cancels every pending re-enable message, not only
					// those for this button.
					removeMessages(MSG_BUTTON_TRIGGER);
				break;

				case MSG_UI_DISABLE_CONTROLS:
					// Hides both action buttons with no way to retry; used after a failed batch
					// and while a future tariff is written.
					btnRegister.setVisibility(View.GONE);
					btnRetry.setVisibility(View.GONE);
				break;

				case MSG_UI_RETRY:
					btnRegister.setVisibility(View.GONE);
					btnRetry.setVisibility(View.VISIBLE);
					// Drops pending re-enable timers and enables Retry directly, so a retry shown
					// early is usable at once.
					removeMessages(MSG_BUTTON_TRIGGER);
					btnRetry.setEnabled(true);

					progressBar.setVisibility(View.INVISIBLE);
				break;

				case MSG_UI_REGISTER:
					btnRegister.setVisibility(View.VISIBLE);
					btnRegister.setEnabled(true);
					btnRetry.setVisibility(View.GONE);

					progressBar.setVisibility(View.INVISIBLE);

					// The driver number and PIN fields are shown only once registration is
					// possible.
					layoutPinRequest.setVisibility(View.VISIBLE);
				break;
            }
        }
    }
}
