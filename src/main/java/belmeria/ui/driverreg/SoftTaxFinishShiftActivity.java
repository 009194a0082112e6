/*
 * Ends the driver's shift. The finish button can first read an odometer value and run a batch
 * screen, then a POS-specific batch or settlement screen, and finally sends a terminate-session
 * command to the central server over TCP. The batch screens report back through onActivityResult,
 * whose request codes pick the next step, so the terminate command goes out only after every
 * required batch returns RESULT_OK. Server replies, timeouts and connection problems arrive
 * through the registration interface and become view updates via ReceiverHandler. An accepted
 * termination can move the taxi state, then broadcasts a stop signal, returns RESULT_OK and
 * closes.
 */
package belmeria.ui.driverreg;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.ui.FirstDataBatchActivity;
import lorbetro.dev.pos.fdd200.ui.D200SettlementActivity;
import lorbetro.dev.pos.inpas.ui.InpasBatchActivity;
import lorbetro.dev.pos.point.ui.BatchProgressActivity;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.ContinueDriverShiftResponse;
import lorbetro.network.commands.GetDriverSessionResponse;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TerminateDriverSession;
import lorbetro.network.commands.TerminateDriverSessionResponse;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.network.TaxiManagerService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.preferences.XConfiguration;
import belmeria.utils.XLogger;

public class SoftTaxFinishShiftActivity extends XbtBaseActivity implements
		DriverRegistrationInterface,
        View.OnClickListener {

	private final String TAG = "UNREG";

    /**
     * Delay in milliseconds, five seconds, after which a disabled button becomes usable again even
     * if no reply has arrived.
     */
    private final int BUTTON_VISIBILITY_TIMEOUT = 5000;

	private XLogger Log = XLogger.getInstance();

    private Button btnUnregister;
    private Button btnCancel;
    private EditText txtOdometer;

    private ProgressBar mProgress;
    private TextView txtStatus;

    private double odometer = 0.0;

    /**
     * Set once a request is issued; socketTimeout ignores events while it is false, while
     * connectionProblem updates the screen regardless.
     */
    private boolean isWaitingCcsReply = false;

    // Handler used to communicate from non-UI threads
	private ReceiverHandler handler = new ReceiverHandler();

    /**
     * Request codes for startActivityForResult: CODE_BATCH (2) is the batch sender screen and
     * CODE_BATCH_TERMINAL (3) any POS batch or settlement screen; onActivityResult dispatches on
     * them.
     */
    private static final int CODE_WAIT = 1;
    private static final int CODE_BATCH = CODE_WAIT + 1;
    private static final int CODE_BATCH_TERMINAL = CODE_BATCH + 1;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "END SESSION - onCreate()", true);

		super.onCreate(savedInstanceState);

		// hide default/native title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The fixed orientation from preferences is applied on every API level except exactly 26.
		if (android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
			setRequestedOrientation(PrefsActivity
				.getScreenOrientation(getApplicationContext()));
		
		// The dialog theme is set before setContentView so the layout inflates with it; the
		// title-bar request above also has to come before setContentView.
		setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));

		// show XTAXI UI
		setContentView(R.layout.driver_unregistration);
		setTitle(R.string.label_unregistration);

        setFinishOnTouchOutside(false);

        // show above keyguard
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        }
        else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            );
        }

        // get UI refs
        txtStatus = (TextView) findViewById(R.id.txt_status);
        btnUnregister = (Button) findViewById(R.id.btn_unregister);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        btnUnregister.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // Shown by disableButton and hidden only when MSG_BUTTON_ENABLE is handled.
        mProgress = (ProgressBar) findViewById(R.id.progress);

        // odometer enabled?
        if (CompanyInfo.getCompany().hasPermissionOdometer()) {

            // txtOdometer is bound only here, under the same permission check that guards the call
            // to readOdometer.
            findViewById(R.id.layout_odometer).setVisibility(View.VISIBLE);
            txtOdometer = (EditText) findViewById(R.id.txt_odometer);
        }

		// No CCS ?
        if (XBTConfig.CCS_SERVER_IP.equals("") || XBTConfig.CCS_SERVER_PORT == 0)
            txtStatus.setText(R.string.msg_no_ccs_connection);
        else
            // sign for events from Generic Listener
            TcpCommandHandler.setDriverRegistrationInterface(this);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back deregisters and closes without calling setResult, so the caller gets the default
		// canceled result.
		shutDown();
		finish();
	}

	private void shutDown() {
		Log.d(TAG, "END SESSION - shutDown()", true);
		// After this no terminate replies or network errors reach this activity.
		TcpCommandHandler.removeDriverRegistrationInterface();
	}

	@Override
    public void terminateSessionResponse(TerminateDriverSessionResponse res) {

		Log.d(TAG, "END SESSION STATUS = " + res.getStatus(), true);

		// Every reply, accepted or not, updates the status text and re-enables the finish button;
		// that message also hides the progress bar and drops the pending five-second trigger.
		if (handler != null)
			handler.obtainMessage(ReceiverHandler.MSG_INFO,
					res.getStatus(this)).sendToTarget();

        if (handler != null)
            // re-enable the finish shift button
            handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE,
                    btnUnregister).sendToTarget();

		// Status 0 or 6 counts as a finished shift; any other status leaves the screen open for
		// another attempt.
		if (res.VALIDATION_STATUS == 0
				|| res.VALIDATION_STATUS == 6) {
			XLogger.getInstance().w("XTAXI",
					"SHIFT FINISHED! SWITCHING TO NOT READY!", true);

			// set to NOT_READY state
			if (XConfiguration.getInstance().getState().getCurrentState()
					== 2) {
				// UI command 2 is sent only when the current state equals 2; in any other state no
				// transition is requested.
				TaxiManagerService.handleUICmd(2);
			}

			// signal end of the taxi session to XTAXI
			Intent signalTermination = new Intent(
					"ACTION_STOP_COMMS");
			// Broadcast with the action ACTION_STOP_COMMS for any receiver registered for it.
			sendBroadcast(signalTermination);

            // RESULT_OK lets the caller tell a finished shift from Cancel, which returns
            // RESULT_CANCELED.
            setResult(RESULT_OK);

			shutDown();
			finish();
		}
	}

	@Override
    public void connectionProblem() {
        Log.d(TAG, "SHIFT TERMINATION - connection problem [" + isWaitingCcsReply + "]", true);
        // Unlike socketTimeout, this callback does not check isWaitingCcsReply, so any connection
        // problem reported while registered shows the message and re-enables the button.
        isWaitingCcsReply = false;

        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO,
                    "Connection problems!").sendToTarget();
            // re-enable the finish shift button
            handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE,
                    btnUnregister).sendToTarget();
        }

	}

	@Override
    public void socketTimeout() {
        Log.d(TAG, "SHIFT TERMINATION - sokcet timeout [" + isWaitingCcsReply + "]", true);

        // Ignored unless a request is outstanding, so a timeout after the reply has been handled
        // changes nothing.
        if (!isWaitingCcsReply)
            return;

        isWaitingCcsReply = false;

        if (handler != null) {
            handler.obtainMessage(ReceiverHandler.MSG_INFO,
                    "Connection timeout!").sendToTarget();
            // re-enable the finish shift button
            handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE,
                    btnUnregister).sendToTarget();
        }
    }

	@Override
    public void startDriverSessionResponse(
			StartDriverSessionResponse response) {
		// not used here
		
	}

	@Override
    public void confirmDriverSessionResponse(
			ConfirmDriverSessionResponse response) {
		// not used here
		
	}

	@Override
    public void getDriverSessionResponse(
			GetDriverSessionResponse response) {
		// not used here
		
	}

	@Override
    public void continueSessionResponse(
			ContinueDriverShiftResponse response) {
		// not used here
		
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_unregister:

                Log.d(TAG, "END SESSION - unregister button click", true);

                // Disabled first so a double tap cannot start two terminations; disableButton also
                // schedules the button to come back after BUTTON_VISIBILITY_TIMEOUT.
                disableButton(btnUnregister);

                if (CompanyInfo.getCompany().hasPermissionOdometer())
                    readOdometer();
                else {
                    // With the finish-batch permission the batch screen runs first and termination
                    // waits for its result in onActivityResult; without it the terminate command
                    // is sent at once.
                    if (CompanyInfo.getCompany().hasPermissionFinishBatch())
                        startActivityForResult(new Intent(this,
                                        BatchSenderActivity.class),
                                CODE_BATCH);
                    else
                        terminateShiftOnCcs();
                }

                // flag Tcp reply expected
                isWaitingCcsReply = true;
                break;

            case R.id.btn_cancel:

                Log.d(TAG, "END SESSION - cancel button click", true);

                // Cancel sets RESULT_CANCELED explicitly, deregisters and closes without
                // contacting the server.
                setResult(RESULT_CANCELED);

                shutDown();
                finish();
        }
    }

    /**
     * Disables the button, shows progress and posts MSG_BUTTON_TRIGGER with a 5000 ms delay. If a
     * reply or error posts MSG_BUTTON_ENABLE first, that pending trigger is removed; otherwise the
     * trigger re-enables the button after five seconds while the progress bar stays visible.
     */
    private void disableButton(Button btn) {
        btn.setEnabled(false);
        Message msg = handler.obtainMessage(ReceiverHandler.MSG_BUTTON_TRIGGER,
                btn);
        handler.sendMessageDelayed(msg, BUTTON_VISIBILITY_TIMEOUT);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void readOdometer() {
        String strOdometer = txtOdometer.getText().toString();

        // A blank field shows a toast and sends nothing; the button stays disabled until the
        // delayed trigger from disableButton fires.
        if (strOdometer.equals(""))
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_err_no_odometer),
                    Toast.LENGTH_LONG).show();
        else {
            try {
                // Kept in the field so terminateShiftOnCcs can send it after any batch screens
                // return; e.g. 58210.5 parses as is, while 58,210 throws and shows the
                // wrong-odometer toast.
                odometer = Double.parseDouble(strOdometer);

                if (CompanyInfo.getCompany().hasPermissionFinishBatch())
                    startActivityForResult(
                            new Intent(this, BatchSenderActivity.class),
                            CODE_BATCH);
                else
                    terminateShiftOnCcs();
            }
            catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.msg_err_wrong_odometer),
                        Toast.LENGTH_LONG).show();
            }

        }
    }

    private void terminateShiftOnCcs() {
        // session failed on taximeter
        // - cancel it from CCS
        TerminateDriverSession terminateSession =
                new TerminateDriverSession();

        terminateSession.IMEI = CompanyInfo.getCompany().getIMEI();
        terminateSession.UID = String.valueOf(CompanyInfo.getCompany().getUID());
        // ODOMETER is 0.0 unless readOdometer parsed a value earlier.
        terminateSession.ODOMETER = odometer;

        // send END session Tcp command
        TcpCommandHandler.TERMINATE_DRIVER_SESSION(terminateSession);

        isWaitingCcsReply = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Each request code moves the chain one step: a good CODE_BATCH result leads to the POS
        // batch or straight to termination, a good CODE_BATCH_TERMINAL result leads to
        // termination, and any other result only shows a message and sends nothing.
        switch (requestCode) {
            case CODE_BATCH:
                if (resultCode == RESULT_OK) {
                    Log.i(TAG, "Batch is OK. Registration is possible.", true);

                    // POS type 0 skips the terminal batch; any other type goes through
                    // sendBatchFromTerminal, which itself terminates directly for types it has no
                    // screen for.
                    if (CompanyInfo.getCompany().getPosType() != 0)

                        // send batch and terminate if OK
                        sendBatchFromTerminal();
                    else
                        terminateShiftOnCcs();

                }
                else {
                    Log.e(TAG, "Batch is not OK. Registration is not possible", true);

                    if (handler != null) {
                        handler.obtainMessage(ReceiverHandler.MSG_INFO,
                                getString(R.string.msg_err_batch_fail))
                                .sendToTarget();
                    }
                }
                break;

            case CODE_BATCH_TERMINAL:
                if (resultCode == RESULT_OK) {
                    Log.i(TAG, "Batch is OK. Registration is possible.", true);

                    terminateShiftOnCcs();
                }
                else {
                    Log.e(TAG, "Terminal batch is not OK. Registration is not possible", true);

                    if (handler != null) {
                        handler.obtainMessage(ReceiverHandler.MSG_INFO,
                                getString(R.string.msg_err_term_batch_fail))
                                .sendToTarget();
                    }
                }
                break;
        }
    }

    /**
     * Picks the batch or settlement screen by POS type: 1, 2, 3 and 6 each open their own activity
     * under CODE_BATCH_TERMINAL, and any other type, e.g. 4, is logged and terminated directly.
     */
    private void sendBatchFromTerminal() {
        Log.i(TAG, "Batch from terminal", true);

        // batch POS Manager
        if (CompanyInfo.getCompany().getPosType() == 1) {

            // start POS MANAGER BACTCH
            startActivityForResult(new Intent(this, BatchProgressActivity.class), CODE_BATCH_TERMINAL);
        }
        // BATCH First Data POS
        else if (CompanyInfo.getCompany().getPosType() == 2) {
            startActivityForResult(
                    new Intent(this,
                            FirstDataBatchActivity.class),
                    CODE_BATCH_TERMINAL);
        }
        // INPAS POS
        else if (CompanyInfo.getCompany().getPosType() == 3) {
            startActivityForResult(
                    new Intent(this,
                            InpasBatchActivity.class),
                    CODE_BATCH_TERMINAL);
        }
        // D200 settlement
        else if (CompanyInfo.getCompany().getPosType() == 6) {
            startActivityForResult(
                    new Intent(this,
                            D200SettlementActivity.class),
                    CODE_BATCH_TERMINAL);
        }
        else {
            Log.i(TAG, String.format(Locale.getDefault(),
                    "No batch is required for POS=%d",
                    CompanyInfo.getCompany().getPosType()), true);

            terminateShiftOnCcs();
        }
    }


    /**
     * MSG_INFO sets the status text, MSG_BUTTON_TRIGGER is the delayed re-enable from
     * disableButton, and MSG_BUTTON_ENABLE is the immediate re-enable after a reply or error; for
     * both button codes msg.obj carries the button.
     */
    private class ReceiverHandler extends Handler {
		public static final byte MSG_INFO = 1;
		public static final byte MSG_BUTTON_TRIGGER = 2;
        public static final byte MSG_BUTTON_ENABLE = 3;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_INFO:
				txtStatus.setText(msg.obj.toString());
				break;
				
			case MSG_BUTTON_TRIGGER:
				Button btn = (Button) msg.obj;
				btn.setEnabled(true);
				break;

            case MSG_BUTTON_ENABLE:
                mProgress.setVisibility(View.GONE);
                ((Button) msg.obj).setEnabled(true);
                // Cancels the delayed trigger from disableButton, since the button is already
                // enabled here.
                removeMessages(MSG_BUTTON_TRIGGER);
                break;

			default:
				;

			}

		}
	}

}
