/*
 * Runs the driver sign-in screen, which makes the shift state stored in the taximeter agree with
 * the shift state held by the CCS server before a driver can work. Once the Bluetooth link reports
 * state 4, it reads the taximeter data and then chains parameter reads: car number prefix, manual
 * serial number and decimal correction. Each read is started from the previous reply, and the
 * chain ends in a CCS session query. The session reply selects one of four cases. A matching shift
 * opens the main taxi screen; a mismatch ends the taximeter shift, the CCS shift or both and
 * rereads; no shift on either side runs log upload, batch and audit before Register appears.
 * Callbacks from the taximeter parser, the network handler and child screens update shared fields
 * and post UI changes through one Handler.
 */
package belmeria.ui.driverreg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import lorbetro.dev.taximeter.ui.ReadDriverKeyActivity;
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

// driver registration with the driver key read from the taximeter
public class DriverRegistrationKeyActivity extends XbtBaseActivity implements DriverRegistrationInterface,
        TaximeterInterface, View.OnClickListener
{
    private final String TAG = "REGISTRATION_KEY";
    /**
     * Delay in milliseconds (15 s) before a button turned off by disableButton is turned on again
     * by a delayed MSG_BUTTON_TRIGGER message.
     */
    private final int BUTTON_VISIBILITY_TIMEOUT = 15000;

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, and
     * finishActivity(CODE_KEY) closes the key reader once the key has arrived.
     */
    private static final int CODE_KEY = 1;
    private static final int CODE_BATCH = 2;
    private static final int CODE_BATCH_TERMINAL = 3;
    private static final int CODE_FTPLOGS = 10;
    private static final int CODE_DRIVER_UNREG = 11;

    /**
     * Car number prefix decoded from parameter 309 during the parameter read chain.
     */
    private String carNumPrefix = "";
    private int taxManualSn = 0;
    /**
     * True when the last taximeter data read reported a shift. Together with isCcsShiftStarted it
     * selects the branch taken in getDriverSessionResponse.
     */
    private boolean hasTaxShift = false;
    /**
     * Driver key from parameter 262, where 0 means not read yet. readDriverKey resets it so that a
     * new key reply is accepted.
     */
    private int driverKey = 0;
    /**
     * Set after each CCS request is sent and cleared by every CCS reply, by connectionProblem and
     * by a handled socketTimeout. socketTimeout ignores timeouts while it is false.
     */
    private boolean isWaitingCcsReply = false;
    /**
     * True only when the last session query returned VALIDATION_STATUS 0 with a non-null SHIFT_ID.
     * functionResponse uses it to decide whether the CCS shift must also end, and a successful CCS
     * termination clears it.
     */
    private boolean isCcsShiftStarted = false;

    /**
     * Taximeter data from the latest data read. It is sent with the session query and with the
     * start and terminate commands, and its DRIVER_NUM is compared with the CCS driver number.
     */
    private Kenndaten kenndaten;
    /**
     * Audit worker started by requestAudit. The previous worker is terminated before a new one
     * starts, and shutDown terminates it as well.
     */
    private GatherAuditDataRunnable gatherAuditDataRunnable;

    // activity
    private TextView txtStatus;
    private TextView txtTitle;
    private ProgressBar progressBar;
    private TextView txtDriver;

    private Button btnRegister;
    private Button btnRetry;
    private Button btnExit;

    private boolean countersRead = false;
    /**
     * Counters and PCSU value delivered by a successful audit; only the audit callback sets them.
     * They go out with the start and terminate commands, so before any audit they are null and 0.
     */
    private AbsCounters mAbsCounters;
    private int mPCSU;

    /**
     * Created while the activity is constructed on the main thread, so its messages run there.
     * Callbacks post MSG_* codes to it to change the views.
     */
    private ReceiverHandler handler = new ReceiverHandler();
    private XLogger Log = XLogger.getInstance();

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        Log.d(TAG, "DRIVER REGISTRATION - onCreate()", true);
        super.onCreate(savedInstanceState);

        // set screen orientation and theme
        setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        // The theme is set before setContentView so that the layout inflates with the chosen
        // theme.
        setTheme(PrefsActivity.getTheme(getApplicationContext()));
        setContentView(R.layout.driver_registration_key);
        setFinishOnTouchOutside(false);

        // API level 27 added setShowWhenLocked, and older releases use the window flag instead.
        // Either way the screen shows above the lock screen.
        if( Build.VERSION.SDK_INT >= 27 )
        {
            setShowWhenLocked(true);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // The title is the app name and the software version joined by one space.
        setTitle(String.format("%s %s", getString(lorbetro.xbt2.R.string.app_name), CompanyInfo.SOFT_VERSION));

        // assign controls
        txtTitle = findViewById(lorbetro.xbt2.R.id.txt_reg_title);
        txtStatus = findViewById(R.id.txt_status);
        progressBar = findViewById(R.id.progressbar);
        txtDriver = findViewById(R.id.txt_driver);

        btnRegister = findViewById(R.id.btn_register);
        btnRetry = findViewById(R.id.btn_retry);
        btnExit = findViewById(R.id.btn_exit);

        // assign button click events
        btnRegister.setOnClickListener(this);
        btnRetry.setOnClickListener(this);
        btnExit.setOnClickListener(this);

        // check IP address and port for the CCS
        if( XBTConfig.CCS_SERVER_IP.equals("") || XBTConfig.CCS_SERVER_PORT == 0 )
        {
            txtStatus.setText(R.string.msg_no_ccs_connection);
            // Returning here installs no taximeter or network listener, so Exit is the only way
            // forward from this screen.
            return;
        }

        // parser listener
        TaximeterParser.setTaximeterInterface(this);
        // network listener
        TcpCommandHandler.setDriverRegistrationInterface(this);

        // bluetooth state
        registerReceiver(bluetoothStateReceiver, new IntentFilter("lorbetro.xbt.ACTION_WRONG_PASSWORD"));
        // One receiver instance handles all three actions, and onReceive tells them apart by the
        // action string.
        registerReceiver(bluetoothStateReceiver, new IntentFilter("lorbetro.xbt.ACTION_WRONG_HASH"));

        // 4 - connected
        if( XbtService.getState() == 4 )
        {
            txtTitle.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xgreen));
            // Already connected, so the read chain starts at once instead of waiting for a state
            // broadcast.
            getTaximeterData();
        }
        else
        {
            // Not connected yet; a later state broadcast carrying state 4 starts the first data
            // read from the receiver.
            registerReceiver(bluetoothStateReceiver, new IntentFilter("lorbetro.xbt.ACTION_STATE_CHANGE"));
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate(R.menu.special_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        if( item.getItemId() == R.id.menu_info )
        {
            Log.i(TAG, "MENU info click", true);
            Intent infoActivityIntent = new Intent(this, Info.class);
            startActivity(infoActivityIntent);
        }

        // Returns true for any item, so every selection counts as handled, including items other
        // than info.
        return true;
    }

    @Override
    public void onBackPressed()
    {
    } // disable back click

    /**
     * Stops the audit worker and detaches this screen from the taximeter and network callbacks.
     * stopService also stops the XBT service through the application. Called before every exit or
     * hand-over to another screen, with false when the service must keep running.
     */
    private void shutDown( boolean stopService )
    {
        Log.d(TAG, "DRIVER REGISTRATION - shutDown()", true);

        if( gatherAuditDataRunnable != null )
        {
            gatherAuditDataRunnable.terminate();
        }

        try
        {
            // When the receiver is not registered, as after the early return in onCreate or a
            // second shutDown, unregisterReceiver throws IllegalArgumentException, which is
            // ignored here.
            unregisterReceiver(bluetoothStateReceiver);
        }
        catch( IllegalArgumentException e )
        {
        }

        // Clearing the listeners keeps later taximeter and CCS replies from reaching this screen
        // after it has handed over.
        TaximeterParser.removeTaximeterInterface();
        TcpCommandHandler.removeDriverRegistrationInterface();

        if( stopService )
        {
            ((XTaxiApplication) getApplication()).stopXBTService();
        }
    }

    /**
     * Receives the audit result. success stores the counters and PCSU and shows Register; error
     * shows code and text, for example code 5 with "no answer" as "5 - no answer", and switches to
     * Retry.
     */
    private GatherAuditDataRunnable.GatherAuditDataInterface gatherAuditDataInterface = new GatherAuditDataRunnable.GatherAuditDataInterface()
    {

        @Override
        public void success( int pcsu, AbsCounters counters )
        {
            // Both fields are written before the message is posted, so Register only appears once
            // startRegistration has counters to send.
            mAbsCounters = counters;
            mPCSU = pcsu;
            if( handler != null )
            {
                handler.obtainMessage(ReceiverHandler.MSG_UI_REGISTER).sendToTarget();
            }
        }

        @Override
        public void error( int errorCode, String errorText )
        {
            if( handler != null )
            {
                handler.obtainMessage(ReceiverHandler.MSG_INFO,
                        String.format(Locale.US, "%d - %s", errorCode, errorText)).sendToTarget();
            }

            if( handler != null )
            {
                handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
            }
        }
    };

    /**
     * Starts a new audit worker whose result goes to gatherAuditDataInterface. It is reached only
     * after the batch steps succeed or when no terminal batch is needed.
     */
    private void requestAudit()
    {
        Log.d(TAG, "request audit");

        if( gatherAuditDataRunnable != null )
        {
            gatherAuditDataRunnable.terminate();
        }
        gatherAuditDataRunnable = new GatherAuditDataRunnable(this, gatherAuditDataInterface);
        gatherAuditDataRunnable.start();
    }

    // show Bluetooth connection state in the title color and react on MPI errors
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // A receiver registered this way gets onReceive on the main thread, so views are
            // changed directly here rather than through the handler.
            if( intent.getAction().equals("lorbetro.xbt.ACTION_STATE_CHANGE") )
            {
                // The state comes from the "$state" extra. Values other than -1, 0, 2, 3 and 4
                // leave the title color as it was.
                final int state = intent.getExtras().getInt("$state");
                Log.i(TAG, "Received BT state = " + state, true);

                switch( state )
                {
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

                // 4 - connected
                if( state == 4 )
                {
                    // Each broadcast of state 4 restarts the read chain, so a reconnect rereads
                    // the taximeter.
                    getTaximeterData();
                }
            }
            else if( intent.getAction().equals("lorbetro.xbt.ACTION_WRONG_PASSWORD") )
            {
                Log.e(TAG, "wrong mpi password received!");
                // Both MPI errors stop the service and detach this screen before the error dialog
                // is shown, so no further taximeter or CCS reply reaches it.
                shutDown(true);
                showErrorDialog(getString(R.string.msg_txt_bluetooth_wrong_password), true);
            }
            else if( intent.getAction().equals("lorbetro.xbt.ACTION_WRONG_HASH") )
            {
                Log.e(TAG, "wrong mpi hash received!");
                shutDown(true);
                showErrorDialog(getString(R.string.msg_err_xtaximeter_wrong_hash), true);
            }
        }
    };

    /**
     * Entry point of the read chain; the answer arrives in taximeterDataResponse. It is called at
     * start, on Retry, after a future tariff is written and after either shift has ended.
     */
    private void getTaximeterData()
    {
        TaximeterController.readTaximeterData();
    }

    /**
     * Asks the CCS for the session of this device, identified by IMEI and UID, and sends the
     * current taximeter data. The reply arrives in getDriverSessionResponse; this is the last step
     * of the parameter chain.
     */
    private void getDriverSession()
    {
        GetDriverSession command = new GetDriverSession();
        command.IMEI = CompanyInfo.getCompany().getIMEI();
        command.UID = String.valueOf(CompanyInfo.getCompany().getUID());
        command.KENNDATEN = kenndaten;

        TcpCommandHandler.GET_DRIVER_SESSION(command);
        // Set after sending so that a socket timeout for this request is reported to the user.
        isWaitingCcsReply = true;
    }

    @Override
    public void onClick( View v )
    {
        switch( v.getId() )
        {
            case (R.id.btn_exit):
            {
                Log.d(TAG, "[onClick] - exit", true);

                // Exit also stops the service, because no other screen takes over from here.
                shutDown(true);
                finish();
            }
            break;

            case (R.id.btn_register):
            {
                Log.d(TAG, "[onClick] - register", true);

                // 4 - connected
                if( XbtService.getState() != 4 )
                {
                    Log.w(TAG, "No Bluetooth connection!", true);

                    Toast.makeText(getApplicationContext(), getString(R.string.msg_text_bt_not_connected),
                            Toast.LENGTH_LONG).show();
                    // Without a connection the key cannot be read, so the button stays enabled for
                    // another attempt.
                    return;
                }
                // Register is turned off for 15 s against a double read. It comes back through the
                // delayed trigger or a later UI message.
                disableButton(btnRegister);
                readDriverKey();
            }
            break;

            case (R.id.btn_retry):
            {
                Log.d(TAG, "[onClick] - retry", true);

                // Retry clears the counters flag and restarts the whole chain from the taximeter
                // data read, not only the step that failed.
                disableButton(btnRetry);
                countersRead = false;
                getTaximeterData();
            }
            break;
        }
    }

    /**
     * Resets driverKey so that the next parameter 262 reply is accepted, then opens the key
     * reader. The key itself arrives through taximeterParameter, which closes the reader with
     * finishActivity(CODE_KEY).
     */
    private void readDriverKey()
    {
        driverKey = 0;

        Intent slaveActivityIntent = new Intent(this, ReadDriverKeyActivity.class);
        startActivityForResult(slaveActivityIntent, CODE_KEY);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch( requestCode )
        {
            // Nothing to do here: the key is handled in taximeterParameter. If the reader is
            // closed without a key, Register comes back through its delayed trigger.
            case CODE_KEY:
                break;
            case CODE_BATCH:
            {
                // The batch succeeded. POS type 0 goes straight to the audit; any other type first
                // runs a terminal batch through sendBatchFromTerminal.
                if( resultCode == RESULT_OK )
                {
                    Log.i(TAG, "Batch is OK. Registration is possible.", true);
                    if( CompanyInfo.getCompany().getPosType() != 0 )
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
                    Log.e(TAG, "Batch is not OK. Registration is not possible", true);
                    if( handler != null )
                    {
                        // A failed batch hides both Register and Retry, leaving Exit as the only
                        // button.
                        handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
                        handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_batch_fail))
                                .sendToTarget();
                    }
                }
                break;
            }
            case CODE_BATCH_TERMINAL:
            {
                if( resultCode == RESULT_OK )
                {
                    Log.i(TAG, "Batch is OK. Registration is possible.", true);
                    // The terminal batch succeeded, so the audit comes next.
                    requestAudit();
                }
                else
                {
                    Log.e(TAG, "Terminal batch is not OK. Registration is not possible", true);
                    if( handler != null )
                    {
                        handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
                        handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_term_batch_fail))
                                .sendToTarget();
                    }
                }
                break;
            }
            case CODE_FTPLOGS:
            {
                // The log upload result code is not checked; the batch sender runs next whatever
                // the upload returned.
                Intent slaveActivityIntent = new Intent(this, BatchSenderActivity.class);
                startActivityForResult(slaveActivityIntent, CODE_BATCH);
                break;
            }
            case CODE_DRIVER_UNREG:
            {
                // Only RESULT_OK from the forced termination screen stops the service and closes
                // this screen; any other result keeps it open.
                if( resultCode == RESULT_OK )
                {
                    Log.d("XTAXI", "DRIVER FINISHED SHIFT. EXIT.");
                    shutDown(true);
                    finish();
                }
            }
            break;
        }
    }

    /**
     * Opens the batch or settlement screen for POS types 1, 2, 3 and 6, each returning under
     * CODE_BATCH_TERMINAL. Any other type needs no batch and starts the audit directly.
     */
    private void sendBatchFromTerminal()
    {
        Log.i(TAG, "Batch from terminal", true);

        if( CompanyInfo.getCompany().getPosType() == 1 )
        {
            Intent slaveActivityIntent = new Intent(this, BatchProgressActivity.class);
            startActivityForResult(slaveActivityIntent, CODE_BATCH_TERMINAL);
        }
        else if( CompanyInfo.getCompany().getPosType() == 2 )
        {
            Intent slaveActivityIntent = new Intent(this, FirstDataBatchActivity.class);
            startActivityForResult(slaveActivityIntent, CODE_BATCH_TERMINAL);
        }
        else if( CompanyInfo.getCompany().getPosType() == 3 )
        {
            Intent slaveActivityIntent = new Intent(this, InpasBatchActivity.class);
            startActivityForResult(slaveActivityIntent, CODE_BATCH_TERMINAL);
        }
        else if( CompanyInfo.getCompany().getPosType() == 6 )
        {
            Intent slaveActivityIntent = new Intent(this, D200SettlementActivity.class);
            startActivityForResult(slaveActivityIntent, CODE_BATCH_TERMINAL);
        }
        else
        {
            Log.i(TAG, String.format(Locale.getDefault(), "No batch is required for POS=%d", CompanyInfo
                    .getCompany().getPosType()), true);
            requestAudit();
        }
    }

    /**
     * Builds the start request from the driver key, the device identity, the Bluetooth controller
     * MAC, the taximeter data and the audit counters. The reply arrives in
     * startDriverSessionResponse, and the counters must come from a finished audit.
     */
    private void startRegistration( String driverKey, Kenndaten aKenndaten )
    {
        StartDriverSession command = new StartDriverSession();
        command.IMEI = CompanyInfo.getCompany().getIMEI();
        command.UID = String.valueOf(CompanyInfo.getCompany().getUID());
        command.IS_PIN_CODE = false;
        command.REG_TYPE = 3;
        command.DRIVER_NUMBER = driverKey;
        command.MAC_ADDRESS = CompanyInfo.getCompany().getBluetoothCtrlMac();
        command.KENNDATEN = aKenndaten;
        command.ABS_COUNTERS = mAbsCounters;
        command.PCSU = mPCSU;

        TcpCommandHandler.START_DRIVER_SESSION(command);
        isWaitingCcsReply = true;
    }

    /**
     * Asks the CCS to end its open shift, sending the taximeter data and audit counters. On
     * success, terminateSessionResponse rereads the taximeter so that the whole decision runs
     * again.
     */
    private void terminateShiftOnCcs()
    {
        TerminateDriverSession command = new TerminateDriverSession();
        command.IMEI = CompanyInfo.getCompany().getIMEI();
        command.UID = String.valueOf(CompanyInfo.getCompany().getUID());
        command.KENNDATEN = kenndaten;
        command.ABS_COUNTERS = mAbsCounters;
        command.PCSU = mPCSU;

        TcpCommandHandler.TERMINATE_DRIVER_SESSION(command);
        isWaitingCcsReply = true;
    }

    /**
     * Called only when both sides report a shift. Equal driver numbers, compared as strings,
     * continue the shift; otherwise function 1 ends the taximeter shift, and functionResponse then
     * ends the CCS shift because isCcsShiftStarted is true.
     */
    private void compareSessions( GetDriverSessionResponse response )
    {
        Log.i(TAG, "Comparing sessions", true);

        // CCS SHIFT + TAX SHIFT
        if( kenndaten.DRIVER_NUM.equals(response.DRIVER_NUMBER) )
        {
            Log.i(TAG, "Equal shifts! Starting XTAXI...", true);
            startXtaxi(response);
        }
        else
        {
            Log.e(TAG, "TAX [" + kenndaten.DRIVER_NUM + "], CCS [" + response.DRIVER_NUMBER + "]", true);
            Log.w(TAG, "Terminating TAX session!", true);
            TaximeterController.writeTaxFunction((short) 1);
        }
    }

    @Override
    public void getDriverSessionResponse( GetDriverSessionResponse response )
    {
        // error description to UI
        Log.d(TAG, "REGISTRATION STATUS = " + response.getStatus(), true);
        isWaitingCcsReply = false;
        if( handler != null )
        {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getStatus(this))
                    .sendToTarget();
        }

        // if wrong time -> forced termination
        if( response.VALIDATION_STATUS == 5 )
        {
            Log.e(TAG, "Wrong taximeter time! Forced termination.", true);

            // Listeners are removed before the forced termination screen opens. Its RESULT_OK
            // later stops the service and closes this screen under CODE_DRIVER_UNREG.
            shutDown(false);

            Bundle bundle = new Bundle();
            bundle.putString("$reason", getString(R.string.txt_wrong_time));

            Intent slaveActivityIntent = new Intent(this, DriverForcedTermination.class);
            slaveActivityIntent.putExtras(bundle);
            startActivityForResult(slaveActivityIntent, CODE_DRIVER_UNREG);
            return;
        }

        // parse validation code
        isCcsShiftStarted = (response.VALIDATION_STATUS == 0)
                            && (response.SHIFT_ID != null);

        // CCS NO SHIFT + TAX NO SHIFT
        if( !isCcsShiftStarted && !hasTaxShift )
        {
            // Neither side has a shift, so the steps before registration run in order: log upload
            // if an FTP address is set, then batch, terminal batch and audit, ending with the
            // Register button.
            Log.i(TAG, "TAX NO SHIFT + CCS NO SHIFT", true);

            // An empty FTP address skips the upload and goes straight to the batch sender.
            if( !CompanyInfo.getCompany().getFtpIpAddress().equals("") )
            {
                // start FTP uploader
                Bundle bundle = new Bundle();
                bundle.putString("$xtaxi_cur_log", XLogger.getCurrentLog());

                Intent slaveActivityIntent = new Intent(this, LogUploaderActivity.class);
                slaveActivityIntent.putExtras(bundle);
                startActivityForResult(slaveActivityIntent, CODE_FTPLOGS);
            }
            else
            {
                Intent slaveActivityIntent = new Intent(this, BatchSenderActivity.class);
                startActivityForResult(slaveActivityIntent, CODE_BATCH);
            }
        }

        // CCS NO SHIFT + TAX SHIFT
        else if( !isCcsShiftStarted && hasTaxShift )
        {
            Log.i(TAG, "TAX SHIFT + CCS NO SHIFT", true);

            // The taximeter holds a shift the CCS does not. It is ended, and functionResponse then
            // rereads the taximeter because isCcsShiftStarted is false.
            Log.w(TAG, "Terminating TAX session!", true);
            TaximeterController.writeTaxFunction((short) 1);
        }

        // CCS SHIFT + TAX SHIFT
        // --> get session and compare
        else if( isCcsShiftStarted && hasTaxShift )
        {
            Log.i(TAG, "TAX SHIFT + CCS SHIFT", true);
            compareSessions(response);
        }

        // CCS SHIFT + TAX NO SHIFT
        else
        {
            // The CCS holds a shift the taximeter does not. The CCS shift is ended, and its
            // success reply restarts the read chain.
            Log.i(TAG, "TAX NO SHIFT + CCS SHIFT", true);

            Log.w(TAG, "Terminating CCS session!", true);
            terminateShiftOnCcs(); // will get more data and start this shift
        }
    }

    @Override
    public void startDriverSessionResponse( StartDriverSessionResponse response )
    {
        isWaitingCcsReply = false;
        Log.d(TAG, "START REGISTRATION STATUS = " + response.getStatus(), true);
        if( handler != null )
        {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getStatus(this))
                    .sendToTarget();
        }

        // Status 0 opens the confirmation screen and status 11 writes the CCS tariff to the
        // taximeter. Any other status only shows its text, and Register returns through its
        // delayed trigger.
        if( response.VALIDATION_STATUS == 0 )
        {
            confirmRegistration(response);
        }
        // 11 - wrong tariff, write the tariff from CCS to the taximeter
        if( response.VALIDATION_STATUS == 11 )
        {
            if( handler != null )
            {
                // Pending triggers are dropped and both buttons hidden, so Register cannot be
                // pressed while the tariff is written. The chain rebuilds the buttons after
                // futureTariffResponse rereads the data.
                handler.removeMessages(ReceiverHandler.MSG_BUTTON_TRIGGER);
                handler.obtainMessage(ReceiverHandler.MSG_UI_DISABLE_CONTROLS).sendToTarget();
            }
            TaximeterController.writeFutureTariff(response.TARIFF);
        }
    }

    /**
     * On success the CCS shift flag is cleared and the taximeter is reread, which leads to a new
     * session query. On failure only the status text is shown.
     */
    @Override
    public void terminateSessionResponse( TerminateDriverSessionResponse response )
    {
        isWaitingCcsReply = false;
        Log.d(TAG, "TERMINATE REGISTRATION STATUS = " + response.getStatus(), true);

        if( response.VALIDATION_STATUS == 0 )
        {
            getTaximeterData();
            isCcsShiftStarted = false;
        }
        else
        {
            if( handler != null )
            {
                handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getStatus(this))
                        .sendToTarget();
            }
        }
    }

    @Override
    public void connectionProblem()
    {
        // Any connection failure clears the waiting flag, shows the message and switches to the
        // Retry button.
        isWaitingCcsReply = false;
        Log.d(TAG, "REGISTRATION - connection problem", true);

        if( handler != null )
        {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_problems))
                    .sendToTarget();
        }

        if( handler != null )
        {
            handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
        }
    }

    @Override
    public void socketTimeout()
    {
        Log.d(TAG, "REGISTRATION - sokcet timeout [" + isWaitingCcsReply + "]", true);

        // we can get timeout exception from other activity when could got one from last user interaction
        if( !isWaitingCcsReply )
            return;

        isWaitingCcsReply = false;
        if( handler != null )
        {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, getString(R.string.msg_err_connect_timeout))
                    .sendToTarget();
        }

        if( handler != null )
        {
            handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
        }
    }

    /**
     * Used when the taximeter and the CCS agree on the shift. It packs the CCS shift data into a
     * DriverShiftInfo under "$shiftinfo" for XXXTaxiActivity, then detaches this screen without
     * stopping the service.
     */
    private void startXtaxi( GetDriverSessionResponse response )
    {
        Log.d(TAG, "REGISTRATION - registration OK, start XTAXI", true);

        Intent slaveActivityIntent = new Intent(this, XXXTaxiActivity.class);

        // we should init controller with an info about current shift to show on dash
        Bundle bundle = new Bundle();

        DriverShiftInfo shiftInfo = new DriverShiftInfo();
        shiftInfo.car = response.CAR_NUMBER;
        shiftInfo.driverName = response.DRIVER_NAME;
        shiftInfo.driverNum = response.DRIVER_NUMBER;
        shiftInfo.tariffs = response.TARIFF_DATA;
        shiftInfo.license = response.LICENSE_NAME;
        shiftInfo.regCode = response.REG_CODE;
        shiftInfo.vat = response.VAT;
        shiftInfo.tariffSwitches = response.TARIFF_SWITCHES;
        shiftInfo.shiftId = response.SHIFT_ID;

        bundle.putSerializable("$shiftinfo", shiftInfo);
        slaveActivityIntent.putExtras(bundle);

        // terminate this activity and start XTAXI  activity
        startActivity(slaveActivityIntent);
        shutDown(false);
        finish();
    }

    /**
     * Works like startXtaxi but for a newly started shift. It adds the balance and the unaccepted
     * shift counts and opens the confirmation screen; listeners are removed first so no late reply
     * reaches this screen.
     */
    private void confirmRegistration( StartDriverSessionResponse response )
    {
        Log.d(TAG, "REGISTRATION confirmRegistration", true);

        shutDown(false);

        Intent slaveActivityIntent = new Intent(this, DriverRegConfirmationActivity.class);

        Bundle bundle = new Bundle();

        DriverShiftInfo shiftInfo = new DriverShiftInfo();
        shiftInfo.car = response.CAR_NUMBER;
        shiftInfo.driverName = response.DRIVER_NAME;
        shiftInfo.driverNum = response.DRIVER_NUMBER;
        shiftInfo.tariffs = response.TARIFF_DATA;
        shiftInfo.license = response.LICENSE_NAME;
        shiftInfo.regCode = response.REG_CODE;
        shiftInfo.vat = response.VAT;
        shiftInfo.balance = response.BALANCE;
        shiftInfo.unacceptedShifts = response.COUNT_NO_ACCEPT_SHIFT;
        shiftInfo.unacceptedBankShifts = response.COUNT_NO_BANK_PAYED_SHIFT;
        shiftInfo.tariffSwitches = response.TARIFF_SWITCHES;
        shiftInfo.shiftId = response.SHIFT_ID;

        bundle.putSerializable("$shiftinfo", shiftInfo);
        slaveActivityIntent.putExtras(bundle);

        startActivity(slaveActivityIntent);
        finish();
    }

    /**
     * Applies UI changes requested by the callbacks: msg.what selects the action, and msg.obj
     * carries the text or the button.
     */
    private class ReceiverHandler extends Handler
    {
        public static final byte MSG_INFO = 1;
        public static final byte MSG_BUTTON_TRIGGER = 2;
        public static final byte MSG_BUTTON_ENABLE = 3;
        public static final byte MSG_UI_DISABLE_CONTROLS = 10;
        public static final byte MSG_UI_RETRY = 11;
        public static final byte MSG_UI_REGISTER = 12;
        public static final byte MSG_DRIVER = 15;

        @Override
        public void handleMessage( Message msg )
        {
            switch( msg.what )
            {
                case MSG_INFO:
                {
                    txtStatus.setText(msg.obj.toString());
                    break;
                }
                case MSG_DRIVER:
                {
                    // MSG_DRIVER carries the driver key as an Integer, shown through toString.
                    txtDriver.setText(msg.obj.toString());
                    break;
                }
                case MSG_BUTTON_TRIGGER:
                {
                    // only enable the button and leave all messages being processed to its processing time
                    Button triggeredButton = (Button) msg.obj;
                    triggeredButton.setEnabled(true);
                    break;
                }
                case MSG_BUTTON_ENABLE:
                {
                    // we have to remove all messages to say that event occurred
                    Button enabledButton = (Button) msg.obj;
                    enabledButton.setEnabled(true);
                    removeMessages(MSG_BUTTON_TRIGGER);
                    break;
                }
                // don't allow communication because of CCS error response and don't allow next input. forced exit.
                case MSG_UI_DISABLE_CONTROLS:
                {
                    btnRegister.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.GONE);
                    break;
                }
                case MSG_UI_RETRY:
                {
                    // Retry mode: Register is hidden and Retry shown, and pending delayed enables
                    // are dropped so an old trigger cannot act later. Retry is enabled at once and
                    // the progress bar is hidden.
                    btnRegister.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.VISIBLE);
                    removeMessages(MSG_BUTTON_TRIGGER);
                    btnRetry.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                }
                case MSG_UI_REGISTER:
                    // Register mode, reached after a successful audit: Register is shown and
                    // enabled, and Retry is hidden.
                    btnRegister.setVisibility(View.VISIBLE);
                    btnRegister.setEnabled(true);
                    btnRetry.setVisibility(View.GONE);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    // disable button for sometime to prevent accidental press
    private void disableButton( Button v )
    {
        v.setEnabled(false);

        // The button travels in obj so the trigger knows which button to re-enable.
        // removeMessages(MSG_BUTTON_TRIGGER) cancels all such pending enables at once.
        Message msg = handler.obtainMessage(ReceiverHandler.MSG_BUTTON_TRIGGER, v);
        handler.sendMessageDelayed(msg, BUTTON_VISIBILITY_TIMEOUT);
    }
	/*
	 * XBTTAXI INTERFACE
	 */

    @Override
    public void taximeterStatus( byte taxiStatus, byte taxiFeStatus )
    {
        // not used in this activity
    }

    /**
     * First step of the read chain: stores the taximeter data and the shift flag, then asks for
     * parameter 309. Each parameter reply in taximeterParameter then requests the next one.
     */
    @Override
    public void taximeterDataResponse( ReadTaximeterDataResponse response )
    {
        Log.i(TAG, "Taximeter data response", true);

        if( isErrorResponse(response) )
            return;

        kenndaten = response.kenndaten;
        byte taxStatus = kenndaten.getTaximeterStatus();
        Log.d(TAG, "TAS STATUS = " + taxStatus, true);

        // check if there is an shift on tax85
        hasTaxShift = kenndaten.hasShift();
        if( !hasTaxShift )
        {
            Log.w(TAG, "ZWS-Modus", true);
        }
        else
        {
            Log.w(TAG, "Shift exists", true);
        }

        // proceed with reading car number prefix
        Log.d(TAG, "Getting car number prefix...", true);
        TaximeterController.readTaximeterParameter((short) 309);
    }

    @Override
    public void commandError( TaxCmdAnswer response )
    {
        // A rejected taximeter command shows the message for its code and switches to Retry, which
        // restarts the chain from the start.
        Log.e(TAG, "Taximeter command error", true);

        if( handler != null )
        {
            handler.obtainMessage(ReceiverHandler.MSG_INFO, response.getMessageByCode(this))
                    .sendToTarget();
        }

        if( handler != null )
        {
            handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
        }
    }

    @Override
    public void driverNumber( WriteDriverNumberResponse response )
    {
        // not used in this activity
    }

    @Override
    public void startTariffNumResponse( WriteTariffNumResponse response )
    {
        // not used in this activity
    }

    @Override
    public void tripInfo( ReadTripInfoResponse response )
    {
        // not used in this activity
    }

    @Override
    public void fixedPriceResponse( WriteFixedPriceResponse response )
    {
        // not used in this activity
    }

    @Override
    public void tripDiscount( WriteDiscountResponse response )
    {
        // not used in this activity
    }

    @Override
    public void tripTips( WriteTipsResponse response )
    {
        // not used in this activity
    }

    @Override
    public void tripExtras( WriteExtraResponse response )
    {
        // not used in this activity
    }

    @Override
    public void futureTariffResponse( WriteFutureTariffResponse response )
    {
        Log.i(TAG, "Future tariff response", true);

        if( isErrorResponse(response) )
            return;

        getTaximeterData(); // we put future tariff to tax85, get data again to put it to send to CCS on sign in
    }

    @Override
    public void confirmDriverSessionResponse( ConfirmDriverSessionResponse response )
    {
        // not used in this activity
    }

    @Override
    public void continueSessionResponse( ContinueDriverShiftResponse response )
    {
        // not used in this activity
    }

    @Override
    public void functionResponse( WriteTaximeterFunctionResponse response )
    {
        Log.i(TAG, "Taximeter function response", true);

        if( isErrorResponse(response) )
            return;

        // we only get it after terminating the TAX shift; terminate the CCS shift too if it is started
        if( isCcsShiftStarted )
        {
            terminateShiftOnCcs();
        }
        else
        {
            // Without a CCS shift, rereading after the taximeter shift ends leads back to the
            // session query, this time with no shift on either side.
            getTaximeterData();
        }
    }

    /**
     * Returns true and switches to Retry when the response has an exception set (text tagged
     * "ERC") or a nonzero first or second err byte (tagged "FERC"). Only both bytes zero counts as
     * success, so err must hold at least two bytes when no exception is set.
     */
    private boolean isErrorResponse( HaleResponse response )
    {
        if( response.exception )
        {
            if( handler != null )
            {
                handler.obtainMessage(ReceiverHandler.MSG_INFO,
                        getString(R.string.msg_taximeter_error) + response.getCommandName() + "\nERC: "
                        + Utils.binToPrintable(response.err)).sendToTarget();
            }

            if( handler != null )
            {
                handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
            }

            return true;
        }
        else if( response.err[0] == 0 && response.err[1] == 0 )
        {
            return false;
        }
        else
        {
            if( handler != null )
            {
                handler.obtainMessage(ReceiverHandler.MSG_INFO,
                        getString(R.string.msg_taximeter_error) + response.getCommandName() + "\nFERC: "
                        + Utils.binToPrintable(response.err)).sendToTarget();
            }

            if( handler != null )
            {
                handler.obtainMessage(ReceiverHandler.MSG_UI_RETRY).sendToTarget();
            }

            return true;
        }
    }

    /**
     * Dispatches on the parameter number. Replies 309, 273 and 1577 form the chain started by
     * taximeterDataResponse, each requesting the next; 262 comes after the key reader opens, and
     * other numbers are ignored.
     */
    @Override
    public void taximeterParameter( ReadTaximeterParameterResponse response )
    {
        Log.i(TAG, "Taximeter parameter response!", true);

        if( isErrorResponse(response) )
            return;

        switch( response.getPinCode() )
        {
            // driver key
            case 262:
            {
                // Duplicate key replies are ignored until readDriverKey resets driverKey. A key
                // value of 0 cannot be told apart from no key, so a later reply is still accepted.
                if( driverKey != 0 )
                {
                    Log.w(TAG, "already got driver key...", true);
                    return;
                }

                driverKey = response.getValue();

                Log.d(TAG, "Driver key = " + driverKey, true);
                // Closes the key reader opened under CODE_KEY, now that the key is known.
                finishActivity(CODE_KEY);
                if( handler != null )
                {
                    handler.obtainMessage(ReceiverHandler.MSG_DRIVER, driverKey).sendToTarget();
                }

                // Registration sends the taximeter data from the latest run of the chain.
                startRegistration(String.valueOf(driverKey), kenndaten);
                break;
            }
            // car number prefix
            case 309:
            {
                int wachenID = response.getValue();
                Log.d(TAG, "Prefix value = " + wachenID, true);

                // translate number prefix to string
                carNumPrefix = new CarNumberPrefixExtracter().extractPrefix(wachenID);
                XConfiguration.getInstance().getState().setCarNumberPrefix(carNumPrefix); // we need this to sign out
                Log.d(TAG, "Prefix = " + carNumPrefix, true);

                Log.d(TAG, "Get tax manual s/n...", true);
                TaximeterController.readTaximeterParameter((short) 273);
                break;
            }
            // taximeter manual serial number
            case 273:
            {
                taxManualSn = response.getValue();
                Log.d(TAG, "TAX manual s/n = " + taxManualSn, true);
                // The serial number is also written to the shared XBTConfig value.
                XBTConfig.TAX_MANUAL_SN = taxManualSn;

                TaximeterController.readTaximeterParameter((short) 1577);
                break;
            }
            // decimal correction
            case 1577:
            {
                int taxDecImitecCorrection = response.getValue();
                // Only the low two bits are used, giving 0 to 3 decimal places. For example, a
                // value of 6 (binary 110) gives 2.
                int taxDecImitecCorrectionPow10 = (taxDecImitecCorrection) & 3;

                Log.d(TAG, "Tax Dec correction = " + taxDecImitecCorrection, true);
                Log.d(TAG, "Tax Dec correction (pow 10) = " + taxDecImitecCorrectionPow10, true);

                byte xjsCorrection = CompanyInfo.getCompany().getXjsDecimalPlaces();
                // A company value other than -1 overrides the taximeter value. Either way,
                // decimalPlaces, decimalCorrection and decformat are set together; for example, 2
                // gives 100.0 and "%.2f".
                if( xjsCorrection != -1 )
                {
                    XLogger.getInstance().w(TAG, "DEC CORRECTION, USING XJS VALUE = " + xjsCorrection, true);
                    XBTConfig.decimalPlaces = xjsCorrection;
                    XBTConfig.decimalCorrection = (float) Math.pow(10, xjsCorrection);
                    XBTConfig.decformat = "%." + xjsCorrection + "f";

                }
                else
                {
                    XLogger.getInstance().w(TAG,
                            "DEC CORRECTION, USING TAX85 VALUE = " + XBTConfig.decimalPlaces, true);
                    XBTConfig.decimalPlaces = taxDecImitecCorrectionPow10;
                    XBTConfig.decimalCorrection = (float) Math.pow(10, taxDecImitecCorrectionPow10);
                    XBTConfig.decformat = "%." + taxDecImitecCorrectionPow10 + "f";
                }

                // The decimal settings are in place before the CCS session query is sent.
                getDriverSession();
                break;
            }
        }
    }
}
