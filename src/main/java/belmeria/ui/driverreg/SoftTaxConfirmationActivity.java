/*
 * Shows the driver's car and name, plus the shift balance and unaccepted-shift count for standard
 * finance, then lets the driver confirm the new session with the central server over TCP. The
 * activity registers itself with TcpCommandHandler to receive driver-registration replies. Accept
 * sends the confirmation, with an odometer reading when the company allows it, and the reply, a
 * timeout or a connection problem comes back through the interface callbacks. Those callbacks post
 * view changes through ReceiverHandler, and isWaitingCcsReply links each network event to a
 * request still waiting for an answer. An accepted confirmation passes the shift details, now
 * carrying a shift id, to the main taxi activity and closes this screen.
 */
package belmeria.ui.driverreg;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.ContinueDriverShiftResponse;
import lorbetro.network.commands.GetDriverSessionResponse;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TerminateDriverSession;
import lorbetro.network.commands.TerminateDriverSessionResponse;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.DriverShiftInfo;
import lorbetro.utils.Utils;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.ui.main.XXXTaxiActivity;
import belmeria.utils.FinanceType;
import belmeria.utils.XLogger;

public class SoftTaxConfirmationActivity extends XbtBaseActivity implements
		View.OnClickListener,
        DriverRegistrationInterface {

	/**
	 * Intent extra key under which a serialized DriverShiftInfo arrives in onCreate and is passed
	 * on, with its shift id filled in, to the main taxi activity.
	 */
	public static final String EXTRA_SHIFTINFO = "$shiftinfo";

	private final String TAG = "DRV_REG_CONFIRM";
	private XLogger Log = XLogger.getInstance();

    private TextView txtCar;
    private TextView txtDriver;
    private TextView txtShiftBalance;
    private TextView txtUnaccShifts;
    private TextView txtUnaccBankShifts;

    private TextView txtStatus;

    private EditText txtOdometer;

    private Button btnAccept;
    private Button btnExit;

    // carrying shift details
    private DriverShiftInfo driverShiftInfo;

    /**
     * Reading sent with the confirmation; it stays 0.0 when the company has no odometer
     * permission, because only readOdometer writes a parsed value.
     */
    private double odometer = 0.0;

    /**
     * True from sending a TCP command until its reply, a timeout or a connection problem is
     * handled; the timeout and connection callbacks do nothing while it is false, so a late
     * network error cannot overwrite the outcome of a reply already processed.
     */
    private boolean isWaitingCcsReply = false;
    /**
     * Records whether the last confirmation reply accepted the shift.
     */
    private boolean isCcsShiftStarted = false;


    /**
     * Created together with the activity, so it handles messages on the main thread; network
     * callbacks post here instead of touching views directly.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    /**
     * MSG_INFO shows msg.obj as the status text; MSG_BUTTON_ENABLE makes Accept usable again after
     * a refused or lost request; other codes are ignored.
     */
    private class ReceiverHandler extends Handler {
        public static final byte MSG_INFO = 1;
        public static final byte MSG_BUTTON_ENABLE = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INFO:
                    txtStatus.setText(msg.obj.toString());
                    break;
                case MSG_BUTTON_ENABLE:
                    btnAccept.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "REGISTRATION CONFIRMATION - onCreate()", true);

        super.onCreate(savedInstanceState);

        // Orientation and theme are applied before setContentView so the layout is inflated with
        // them.
        setRequestedOrientation(PrefsActivity
                .getScreenOrientation(getApplicationContext()));
        setTheme(PrefsActivity.getTheme(getApplicationContext()));

        setContentView(R.layout.driver_reg_confirmation);
        // With outside touches and Back both ignored, Accept and Exit are the only ways off this
        // screen.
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

        // set name & version
        setTitle(String.format("%s %s",
                getString(lorbetro.xbt2.R.string.app_name),
                CompanyInfo.SOFT_VERSION));

        txtCar = (TextView) findViewById(R.id.txt_car);
        txtDriver = (TextView) findViewById(R.id.txt_driver);

        txtStatus = (TextView) findViewById(R.id.txt_status);

        txtShiftBalance = (TextView) findViewById(R.id.txt_shift_balance);
        txtUnaccShifts = (TextView) findViewById(R.id.txt_unacc_shifts);
        txtUnaccBankShifts = (TextView) findViewById(R.id.txt_unacc_bank_shifts);

        btnAccept = (Button) findViewById(R.id.btn_accept);
        btnExit = (Button) findViewById(R.id.btn_exit);

        btnAccept.setOnClickListener(this);
        btnExit.setOnClickListener(this);

        // txtOdometer is bound only here, under the same permission check that guards the call to
        // readOdometer, so it is read only when its row is visible.
        if (CompanyInfo.getCompany().hasPermissionOdometer()) {
            findViewById(R.id.row_odometer).setVisibility(View.VISIBLE);
            txtOdometer = (EditText) findViewById(R.id.txt_odometer);
        }

        // Precondition: the launching intent carries a DriverShiftInfo under EXTRA_SHIFTINFO;
        // without extras the lines below throw.
        Bundle savedData = getIntent().getExtras();
        driverShiftInfo = (DriverShiftInfo) savedData
                .getSerializable(EXTRA_SHIFTINFO);

        txtCar.setText(driverShiftInfo.car);
        txtDriver.setText(driverShiftInfo.driverName);

        if (CompanyInfo.getCompany().getFinanceType() == FinanceType.STANDARD) {

            findViewById(R.id.row_shift_balance).setVisibility(View.VISIBLE);
            // Balance uses two decimals in the device locale followed by the base currency, e.g.
            // 12.5 becomes 12.50 (or 12,50 in a comma-decimal locale) and then the currency text.
            txtShiftBalance.setText(
                    String.format("%s %s",
                            String.format(Locale.getDefault(), "%.2f", driverShiftInfo.balance),
                            Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));

            findViewById(R.id.row_unacc_shifts).setVisibility(View.VISIBLE);
            txtUnaccShifts.setText(String.valueOf(driverShiftInfo.unacceptedShifts));
        }


        // sign for events from Generic Listener
        TcpCommandHandler.setDriverRegistrationInterface(this);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    private void shutDown() {
        Log.d(TAG, "REGISTRATION CONFIRMATION - shutDown()", true);
        // Deregistering stops further registration replies from reaching this activity; it runs
        // before each finish call in this class.
        TcpCommandHandler.removeDriverRegistrationInterface();
    }

    @Override
    public void onBackPressed() {
        // - prevent back button
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept:

                Log.d(TAG, "REGISTRATION CONFIRMATION - ACCEPT button click", true);

                // With odometer permission, readOdometer validates the input and only then
                // disables the button and sends; otherwise the confirmation goes out at once with
                // odometer 0.0.
                if (CompanyInfo.getCompany().hasPermissionOdometer())
                    readOdometer();
                else {

                    // The button is disabled before sending to block duplicate confirmations.
                    // An error reply, a timeout or a connection problem enables it again.
                    btnAccept.setEnabled(false);

                    // send Tcp message
                    TcpCommandHandler.CONFIRM_DRIVER_SESSION(odometer);

                    // flag Tcp reply expected
                    isWaitingCcsReply = true;
                }
                break;

            case R.id.btn_exit:

                Log.d(TAG, "REGISTRATION CONFIRMATION - EXIT button click", true);

                shutDown();

                // The exit is broadcast with the action ACTION_DRV_REG_EXIT for any receiver
                // registered for it; this screen sets no result of its own.
                Intent confirmExit = new Intent();
                confirmExit.setAction("ACTION_DRV_REG_EXIT");
                sendBroadcast(confirmExit);

                finish();
                break;
        }

    }

    private void readOdometer() {
        String strOdometer = txtOdometer.getText().toString();

        // Reset first so a blank or unparsable entry leaves 0.0 rather than a value from an
        // earlier attempt.
        odometer = 0.0;

        if (strOdometer.equals(""))
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_err_no_odometer),
                    Toast.LENGTH_SHORT).show();
        else {
            try {
                // Accepts a dot decimal such as 123.4 and ignores surrounding spaces; 12,5 or
                // letters throw, show the wrong-odometer toast and leave Accept enabled with
                // nothing sent.
                odometer = Double.parseDouble(strOdometer);

                btnAccept.setEnabled(false);

                // send Tcp message
                TcpCommandHandler.CONFIRM_DRIVER_SESSION(odometer);

                // flag Tcp reply expected
                isWaitingCcsReply = true;
            }
            catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.msg_err_wrong_odometer),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a terminate request from the company IMEI and UID, sends it and marks a reply as
     * expected; the answer arrives through terminateSessionResponse.
     */
    private void terminateShiftOnCcs() {
        // session failed on taximeter
        // - cancel it from CCS
        TerminateDriverSession terminateSession =
                new TerminateDriverSession();

        terminateSession.IMEI = CompanyInfo.getCompany().getIMEI();
        terminateSession.UID = String.valueOf(CompanyInfo.getCompany().getUID());

        // send END session Tcp command
        TcpCommandHandler.TERMINATE_DRIVER_SESSION(terminateSession);

        isWaitingCcsReply = true;
    }

    private void launchXTAXI(String shiftId) {
        Intent intent = new Intent(this, XXXTaxiActivity.class);

        Bundle bundle = new Bundle();
        // The server's shift id is written into the DriverShiftInfo that came in, so the main
        // activity receives the car, driver and balance data together with the id.
        driverShiftInfo.shiftId = shiftId;
        bundle.putSerializable(EXTRA_SHIFTINFO, driverShiftInfo);

        intent.putExtras(bundle);

        startActivity(intent);

        // Deregisters only after the main activity has been started, then closes this screen so it
        // takes no further replies.
        shutDown();
        finish();
    }

	@Override
    public void startDriverSessionResponse(StartDriverSessionResponse res) {
        // not used here
        
    }

	/**
	 * Clearing isWaitingCcsReply first means a timeout or connection error reported after this
	 * reply is ignored.
	 */
	@Override
    public void confirmDriverSessionResponse(ConfirmDriverSessionResponse res) {

        // flag for tcp reply received
        isWaitingCcsReply = false;


        // show TCP reply
        Log.d(TAG, "REGISTRATION CONFIRMATION STATUS = " + res.getStatus(), true);
        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO,
                    res.getStatus(this)
            ).sendToTarget();


        // if session is OK, start XTAXI
        if (res.VALIDATION_STATUS == 0
                || (res.VALIDATION_STATUS == 2))

        {
            // Validation status 0 or 2 counts as accepted and starts the main activity with the
            // returned shift id; any other value keeps this screen open and enables Accept again
            // for another try.
            isCcsShiftStarted = true;
            Log.i(TAG, "Set shift id OK, launching XTAXI...", true);

            launchXTAXI(res.SHIFT_ID);
        }
        else
        {
            Log.w(TAG, "CCS error, END SHIFT on taximeter", true);

            // session NOT OK on CCS
            isCcsShiftStarted = false;
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE).sendToTarget();
        }
    }

	@Override
    public void getDriverSessionResponse(GetDriverSessionResponse res) {
        // Session status need's not be refreshed here
		
	}

	@Override
    public void continueSessionResponse(ContinueDriverShiftResponse res) {
		// not used here
		
	}

	@Override
    public void terminateSessionResponse(TerminateDriverSessionResponse res) {

        // flag for tcp reply received
        isWaitingCcsReply = false;

        Log.d(TAG, "REGISTRATION END SESSION STATUS = " + res.getStatus(), true);

        // Status 0 shows the try-again text instead of the server's status string; any other
        // status is shown as returned.
        if (res.VALIDATION_STATUS == 0) {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO,
                        getString(R.string.msg_err_try_again)
                ).sendToTarget();
        }
        else {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO,
                        res.getStatus(this)
                ).sendToTarget();
        }
	}

	@Override
    public void connectionProblem() {
        Log.d(TAG, "REGISTRATION - connection problems [" + isWaitingCcsReply + "]", true);

        // A network error only matters while a request is outstanding; clearing the flag before
        // posting makes a second error for the same request a no-op.
        if (!isWaitingCcsReply)
            return;

        isWaitingCcsReply = false;

        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO,
                    getString(R.string.msg_err_connect_problems)
            ).sendToTarget();
        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE).sendToTarget();
    }

	@Override
    public void socketTimeout() {
        Log.d(TAG, "REGISTRATION - sokcet timeout [" + isWaitingCcsReply + "]", true);

        // Same guard as connectionProblem: a timeout with no request outstanding changes nothing
        // on screen.
        if (!isWaitingCcsReply)
            return;

        isWaitingCcsReply = false;

        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO,
                    getString(R.string.msg_err_connect_timeout)
            ).sendToTarget();
        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_BUTTON_ENABLE).sendToTarget();
    }
}
