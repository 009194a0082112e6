/*
 * Runs the confirmation step of a driver's shift start, which is driven by callbacks from the
 * taximeter, the controller and the central server (CCS). onCreate reads the DriverShiftInfo from
 * the intent and registers the activity as the listener of three static dispatchers. Accept (after
 * an odometer check when permitted) writes the driver number to the taximeter, and a clean
 * driverNumber reply sends the CCS confirmation. The CCS reply either opens the main activity,
 * directly or after the controller accepts the shift id, or ends the taximeter shift with function
 * 1, whose reply may in turn terminate the CCS session. Three boolean flags, shared across these
 * callbacks, record how far the sequence has got.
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

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.dev.controller.ControllerCommandMaker;
import lorbetro.dev.controller.ControllerInterface;
import lorbetro.dev.controller.ControllerParser;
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
import lorbetro.network.commands.ContinueDriverShiftResponse;
import lorbetro.network.commands.GetDriverSessionResponse;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TerminateDriverSession;
import lorbetro.network.commands.TerminateDriverSessionResponse;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.utils.DriverShiftInfo;
import lorbetro.utils.Utils;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.ui.XTaxiApplication;
import belmeria.ui.main.XXXTaxiActivity;
import belmeria.utils.FinanceType;
import belmeria.utils.XLogger;

/**
 * This activity provides driver registration confirmation.
 *
 * Standard flow:
 * <ul>
 * <li> Confirmation page for the driver registration — if the driver has right permissions, the current odometer value must be read.
 * <li> DriverRegConfirmationActivity sends driver number to the taximeter & UI set to waiting mode.
 * <li> On success response DriverRegConfirmationActivity send shift confirmation to CCS.
 * <li> If the response from CCS is success the main application is launched, otherwise the shift on taximeter is ended.
 * </ul>
 */

public class DriverRegConfirmationActivity extends AppCompatActivity
        implements View.OnClickListener, DriverRegistrationInterface, TaximeterInterface, ControllerInterface {
    /** Extra identifier fo serialized DriverShiftInfo object. */
    public static final String EXTRA_SHIFTINFO = "$shiftinfo";

    private final String TAG = "DRV_REG_CONFIRM";
    private XLogger Log = XLogger.getInstance();

    private TextView txtCar;
    private TextView txtDriver;
    private TextView txtStatus;
    private TextView txtShiftBalance;
    private TextView txtUnaccShifts;
    private TextView txtUnaccBankShifts;
    private Button btnAccept;
    private Button btnExit;
    private EditText txtOdometer;

    /**
     * Filled from the launching intent in onCreate and passed unchanged to the main activity in
     * launchXTAXI.
     */
    private DriverShiftInfo driverShiftInfo;
    /**
     * Stays 0 unless the company has the odometer permission; it is sent with the CCS confirmation
     * in driverNumber.
     */
    private double odometer = 0f;

    /**
     * Set after each CCS request and cleared by its reply or by the first connection problem or
     * timeout, so only one error message is shown per request.
     */
    private boolean isWaitingCcsReply = false;
    /**
     * True only once CCS has accepted the session; functionResponse uses it to decide whether
     * ending the taximeter shift must also terminate the CCS session.
     */
    private boolean isCcsShiftStarted = false;
    /**
     * True once the taximeter accepted the driver number; connection failures end the taximeter
     * shift only while it is set.
     */
    private boolean isTaxShiftStarted = false;

    /**
     * Created with the activity, so status texts posted from listener callbacks are applied on
     * that thread's looper.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "REGISTRATION CONFIRMATION - onCreate()", true);
        super.onCreate(savedInstanceState);

        setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));

        // The theme is applied before setContentView so that the inflated layout uses it.
        setTheme(PrefsActivity.getTheme(getApplicationContext()));
        setContentView(R.layout.driver_reg_confirmation);
        setFinishOnTouchOutside(false);

        // Lets the dialog appear over the lock screen: API 27 and above use setShowWhenLocked,
        // older releases use the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        setTitle(String.format("%s %s", getString(lorbetro.xbt2.R.string.app_name), CompanyInfo.SOFT_VERSION));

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

        // txtOdometer is bound only under this permission; onClick checks the same permission
        // before calling readOdometer, so the field is set whenever it is read.
        if (CompanyInfo.getCompany().hasPermissionOdometer()) {
                    findViewById(R.id.row_odometer).setVisibility(View.VISIBLE);
                    txtOdometer = (EditText) findViewById(R.id.txt_odometer);
                }

        // The launching intent must carry a DriverShiftInfo under EXTRA_SHIFTINFO.
        driverShiftInfo = (DriverShiftInfo) getIntent().getExtras().getSerializable(EXTRA_SHIFTINFO);
        txtCar.setText(driverShiftInfo.car);
        txtDriver.setText(driverShiftInfo.driverName);

        if (CompanyInfo.getCompany().getFinanceType() == FinanceType.STANDARD) {
            findViewById(R.id.row_shift_balance).setVisibility(View.VISIBLE);

            // The balance is shown with two decimals in the default locale, followed by the base
            // currency, so a balance of 12.5 appears as "12.50" plus the currency.
            txtShiftBalance.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", driverShiftInfo.balance), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));

            findViewById(R.id.row_unacc_shifts).setVisibility(View.VISIBLE);
            txtUnaccShifts.setText(String.valueOf(driverShiftInfo.unacceptedShifts));
        }

        // The activity becomes the listener of these static dispatchers; shutDown removes it
        // again.
        ControllerParser.setControllerInterface(this);
        TaximeterParser.setTaximeterInterface(this);
        TcpCommandHandler.setDriverRegistrationInterface(this);
    }

    /**
     * With back disabled, the activity can be left only through Exit or a successful launch of the
     * main activity.
     */
    @Override
    public void onBackPressed() {
        // back button disabled
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unregisters all three listeners; fullStop also stops the service, which Exit needs, while
     * launchXTAXI passes false so that the service keeps running for the main activity.
     */
    private void shutDown(boolean fullStop) {
        Log.d(TAG, "REGISTRATION CONFIRMATION - shutDown()", true);

        ControllerParser.removeControllerInterface();
        TaximeterParser.removeTaximeterInterface();
        TcpCommandHandler.removeDriverRegistrationInterface();

        if (fullStop)
            ((XTaxiApplication)getApplication()).stopXBTService();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_accept:
                Log.d(TAG, "REGISTRATION CONFIRMATION - ACCEPT button click", true);
                if (CompanyInfo.getCompany().hasPermissionOdometer())
                    readOdometer();
                else {
                    // The button is disabled before the taximeter command so that the driver
                    // number cannot be written twice; in the odometer path this happens only after
                    // the value parses.
                    btnAccept.setEnabled(false);
                    startTaximeterShift();
                }
                break;
            case R.id.btn_exit:
                Log.d(TAG, "REGISTRATION CONFIRMATION - EXIT button click", true);
                shutDown(true);
                finish();
                break;
        }
    }

    /**
     * Reads odometer value from UI.
     */
    private void readOdometer() {
        String odo = txtOdometer.getText().toString();
        odometer = 0f;

        // An empty field shows a toast and sends nothing; a non-numeric value such as "12a" shows
        // a different toast; "12345.6" becomes 12345.6 and starts the shift.
        if (odo.equals(""))
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_no_odometer), Toast.LENGTH_SHORT).show();
        else {
            try {
                odometer = Double.parseDouble(odo);
                btnAccept.setEnabled(false);
                startTaximeterShift();
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(),getString(R.string.msg_err_wrong_odometer), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Taximeter commands section - sends driver number to taximeter.
     */
    private void startTaximeterShift() {
        try {
            // Short.decode also accepts hex ("0x1F" gives 31) and octal with a leading zero ("010"
            // gives 8); values above 32767 throw, and only the status message is shown.
            short driver_number = Short.decode(driverShiftInfo.driverNum);
            TaximeterController.writeDriverNumber(driver_number);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Cannot convert driver number - " + driverShiftInfo.driverNum, e, true);
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_wrong_driver)).sendToTarget();
        }
    }

    /**
     * Creates CCS terminate driver session class and sends message to CCS via TCP.
     */
    private void terminateShiftOnCcs() {
        // The session to end is identified by the device IMEI and UID; the waiting flag lets a
        // connection failure report on this request.
        TerminateDriverSession terminate = new TerminateDriverSession();
        terminate.IMEI = CompanyInfo.getCompany().getIMEI();
        terminate.UID = String.valueOf(CompanyInfo.getCompany().getUID());
        TcpCommandHandler.TERMINATE_DRIVER_SESSION(terminate);
        isWaitingCcsReply = true;
    }

    /**
     * Runs the main XTAXI application.
     */
    private void launchXTAXI() {
        // Hands the shift info to the main activity, then unregisters the listeners without
        // stopping the service before closing.
        Intent intent = new Intent(DriverRegConfirmationActivity.this, XXXTaxiActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_SHIFTINFO, driverShiftInfo);
        intent.putExtras(extras);
        startActivity(intent);

        shutDown(false);
        finish();
    }

    /**
     * Handles only MSG_INFO, whose object is written into the status line.
     */
    private class ReceiverHandler extends Handler {
        public static final byte MSG_INFO = 1;

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INFO:
                    txtStatus.setText(msg.obj.toString());
                    break;
            }
        }

    }

    /******************* CCS COMMANDS ******************/
    @Override
    public void startDriverSessionResponse(StartDriverSessionResponse ssr) {}

    /**
     * Status 0 and status 2 count as success; any other status ends the shift on the taximeter,
     * and no CCS termination follows because isCcsShiftStarted is false.
     */
    @Override
    public void confirmDriverSessionResponse(ConfirmDriverSessionResponse csr) {
        isWaitingCcsReply = false;
        Log.d(TAG, "REGISTRATION CONFIRMATION STATUS = " + csr.getStatus(), true);

        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO, csr.getStatus(DriverRegConfirmationActivity.this)).sendToTarget();

        if (csr.VALIDATION_STATUS != 0 && csr.VALIDATION_STATUS != 2) {
            Log.w(TAG, "CCS error, END SHIFT on taximeter", true);
            isCcsShiftStarted = false;
            TaximeterController.writeTaxFunction((short) 1);
        } else {
            isCcsShiftStarted = true;

            // With the "FULL" device type, the launch waits for shiftIdResult after the shift id
            // is sent to the controller; otherwise the main activity opens at once.
            boolean controller = CompanyInfo.getCompany().getBluetoothDeviceType().equals("FULL");
            if (controller)
                ControllerCommandMaker.SET_SHIFT_ID(csr.SHIFT_ID);
            else
                launchXTAXI();
        }
    }

    /**
     * Status 0 shows a "try again" message, and any other status shows the text from the response
     * itself.
     */
    @Override
    public void terminateSessionResponse(TerminateDriverSessionResponse tsr) {
        isWaitingCcsReply = false;

        Log.d(TAG, "REGISTRATION END SESSION STATUS = " + tsr.getStatus(), true);

        if (tsr.VALIDATION_STATUS == 0) {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_try_again)).sendToTarget();
        } else {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO, tsr.getStatus(DriverRegConfirmationActivity.this)).sendToTarget();
        }
    }

    @Override
    public void continueSessionResponse(ContinueDriverShiftResponse cdsr) {}

    @Override
    public void getDriverSessionResponse(GetDriverSessionResponse gdsr) {

    }

    /**
     * Does nothing unless a CCS reply is pending; the flag is cleared first so that a following
     * timeout does not repeat the message.
     */
    @Override
    public void connectionProblem() {
        Log.d(TAG, "REGISTRATION - connection problems [" + isWaitingCcsReply + "]", true);

        if (!isWaitingCcsReply) return;     // avoid double msg
        isWaitingCcsReply = false;

        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_problems)).sendToTarget();

        // Ending the taximeter shift here leads to functionResponse, which also terminates on CCS
        // only if CCS had already accepted the session.
        if (isTaxShiftStarted) {
            Log.w(TAG, "CCS no connection, END SHIFT on taximeter", true);
            TaximeterController.writeTaxFunction((short) 1);
        }
    }

    /**
     * Same handling as connectionProblem, with a timeout message instead.
     */
    @Override
    public void socketTimeout() {
        Log.d(TAG, "REGISTRATION - sokcet timeout [" + isWaitingCcsReply + "]", true);

        if (!isWaitingCcsReply) return;     // avoid double msg
        isWaitingCcsReply = false;

        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_timeout)).sendToTarget();

        if (isTaxShiftStarted) {
            Log.w(TAG, "CCS timeout, END SHIFT on taximeter", true);
            TaximeterController.writeTaxFunction((short) 1);
        }
    }

    /******************* TAXIMETER COMMANDS ******************/
    @Override
    public void taximeterDataResponse(ReadTaximeterDataResponse trd) {

    }

    @Override
    public void taximeterParameter(ReadTaximeterParameterResponse rtpr) {

    }

    @Override
    public void tripInfo(ReadTripInfoResponse trip) {

    }

    @Override
    public void tripDiscount(WriteDiscountResponse wdr) {

    }

    @Override
    public void tripTips(WriteTipsResponse wtr) {}

    @Override
    public void tripExtras(WriteExtraResponse wer) {

    }

    @Override
    public void startTariffNumResponse(WriteTariffNumResponse wtn) {

    }

    @Override
    public void fixedPriceResponse(WriteFixedPriceResponse wfpr) {}

    @Override
    public void futureTariffResponse(WriteFutureTariffResponse wftr) {

    }

    /**
     * Shows the text that the answer maps from its error code.
     */
    @Override
    public void commandError(TaxCmdAnswer resp) {
        Log.e(TAG, "Taximeter command error", true);
        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO, resp.getMessageByCode(DriverRegConfirmationActivity.this)).sendToTarget();
    }

    @Override
    public void taximeterStatus(byte status, byte error) {

    }

    /**
     * Replies to the end-shift function written from the failure paths; an error reply leaves both
     * shift flags unchanged.
     */
    @Override
    public void functionResponse(WriteTaximeterFunctionResponse wfr) {
        Log.i(TAG, "Taximeter function response", true);

        if (isErrorResponse(wfr))
            return;

        // END SHIFT OK
        isTaxShiftStarted = false;

        // terminate driver session on CCS
        if (isCcsShiftStarted)
            terminateShiftOnCcs();
    }

    /**
     * Reply to startTaximeterShift; only a clean reply moves the flow on to the CCS confirmation,
     * which carries the odometer value (0 without the permission).
     */
    @Override
    public void driverNumber(WriteDriverNumberResponse wdr) {
        Log.i(TAG, "Taximeter driver number response", true);

        if (isErrorResponse(wdr))
            return;

        // START SHIFT OK
        isTaxShiftStarted = true;

        // confirm registration on CCS
        TcpCommandHandler.CONFIRM_DRIVER_SESSION(odometer);
        isWaitingCcsReply = true;
    }

    /**
     * Tests response for written data.
     *
     * If fault only single error will be displayed to user.
     *
     * @param resp response to check for error
     * @return true when error found anc message sent to UI
     */
    private boolean isErrorResponse(HaleResponse resp) {
        // There are two error forms: an exception reply, reported as "ERC", and a normal reply
        // whose first two err bytes are not both zero, reported as "FERC". In each case one
        // message is posted.
        if (!resp.exception) {
            if (resp.err[0] != 0 || resp.err[1] != 0) {
                if (handler != null)
                    handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_taximeter_error) + resp.getCommandName() + "\nFERC: " + Utils.binToPrintable(resp.err)).sendToTarget();
                return true;
            }
        } else {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_taximeter_error) + resp.getCommandName() + "\nERC: " + Utils.binToPrintable(resp.err)).sendToTarget();
            return true;
        }

        return false;
    }

    /******************* CONTROLLER COMMANDS *******************/
    @Override
    public void batchAvailable(byte batches) {

    }

    /**
     * The "FULL" device path only: true launches the main activity, and false ends the taximeter
     * shift; because isCcsShiftStarted is already true, the function reply then terminates the CCS
     * session too.
     */
    @Override
    public void shiftIdResult(boolean result) {
        Log.i(TAG, "Set shift id response [" + result + "]", true);

        if (result) {
            Log.i(TAG, "Set shift id OK, launching XTAXI...", true);

            launchXTAXI();
        } else {
            Log.e(TAG, "Shift id error, END SHIFT on taximeter", true);
            TaximeterController.writeTaxFunction((short) 1);
        }
    }

    @Override
    public void batchReceived() {}
}
