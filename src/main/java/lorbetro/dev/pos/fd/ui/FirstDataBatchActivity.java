/*
 * Runs a settlement against the pinpad. A background thread first waits for an ECR connection. If
 * an operation is pending, the void screen takes over; otherwise the host list is requested. Every
 * ECR result arrives through resultCommand, and the state field decides whether it is parsed as
 * the host list, a per-host settlement result or the initialization reply. Hosts are settled one
 * at a time from the head of hostList, and each result is appended to settlementPaycheck, which is
 * saved and printed after the last host. Initialization follows only if every host answered "00".
 * Progress text and info boxes reach the UI as ReceiverHandler messages.
 */
package lorbetro.dev.pos.fd.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.PrinterController;
import lorbetro.dev.pos.fd.FirstDataCommandManager;
import lorbetro.dev.pos.fd.FirstDataParser;
import lorbetro.dev.pos.fd.ecr.EcrBrakeRequest;
import lorbetro.dev.pos.fd.ecr.EcrDialogRequest;
import lorbetro.dev.pos.fd.ecr.EcrResultCommandRequest;
import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.dev.pos.fd.interfaces.FirstDataBatchInterface;
import lorbetro.dev.pos.fd.structures.Acquirer;
import lorbetro.dev.pos.fd.structures.HostTotals;
import lorbetro.dev.pos.fd.templates.FirstDataTemplateManager;
import lorbetro.dev.pos.point.BatchFileManager;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.ui.InformationBoxActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class FirstDataBatchActivity extends XbtBaseActivity implements FirstDataBatchInterface
{

    private final String TAG = "FD_SETTLEMENT";

    /**
     * Number of 5-second connection checks before giving up; it also drives the countdown shown to
     * the user.
     */
    private final byte           GET_STATE_ATTEMPTS = 10;
    private TextView             txtState;

    // private fields
    private byte                 state              = 0;

    /**
     * The values the state field takes; resultCommand uses them to decide how to read the next ECR
     * result, and STATE_IDLE means results are ignored.
     */
    private final byte           STATE_IDLE         = 0;
    private final byte           STATE_HOST_LIST    = 1;
    private final byte           STATE_SETTLEMENT   = 2;
    private final byte           STATE_INITIALIZATION = 3;

    /**
     * Receipt text for all hosts, appended once per host result and saved and printed once after
     * the last host.
     */
    private String               settlementPaycheck = "";
    /**
     * Filled by processHostList; the head entry is always the host whose settlement is in progress
     * and is removed when its result arrives.
     */
    private ArrayList<Acquirer>  hostList           = new ArrayList<Acquirer>();
    private ReceiverHandler      handler            = new ReceiverHandler();
    /**
     * Cleared by shutDown so the polling thread stops at its next check and returns without
     * acting.
     */
    private boolean              checkEcrConnection = false;
    /**
     * Cleared by any host result other than "00"; after the last host it decides between
     * initialization and finishing.
     */
    private boolean              shouldSendIni = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "STARTING SETTLEMENT - onCreate()");
        super.onCreate(savedInstanceState);
        // The orientation request is skipped only on API level 26.
        if (Build.VERSION.SDK_INT != 26)
        {
            this.setRequestedOrientation(XBTConfig.screenOrientation);
        }
        if (XBTConfig.switchToNightMode)
        {
            this.setTheme(R.style.XBT_DIALOG_NIGHT);
        }
        else
        {
            this.setTheme(R.style.XBT_DIALOG_DAY);
        }
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.batch_progress);
        this.setFinishOnTouchOutside(false);
        this.setTitle(R.string.label_batch);
        txtState = (TextView) findViewById(R.id.txt_batch_state);

        // Listen to the messages from the ECR callbacks
        FirstDataParser.setBatchInterface(this);

        // Nothing is sent to the pinpad until this polling thread sees a connection.
        getECRConnection();
    }

    private void getECRConnection()
    {
        checkEcrConnection = true;
        new Thread("CHECK_ECR_CONNECTION")
        {
            // Counts only failed checks; a found connection breaks out without incrementing.
            byte counter = 0;

            @Override
            public void run()
            {
                // Ends on a found connection, after ten failed checks (about 50 seconds of
                // sleeping), or when shutDown clears the flag.
                while (checkEcrConnection && counter < GET_STATE_ATTEMPTS)
                {
                    Log.d(TAG, "Searching pinpad, attempt #" + counter);
                    if (handler != null)
                    {
                        // Shows the remaining attempts: 10 on the first pass, then 9, down to 1.
                        handler.obtainMessage(handler.INDICATION_REQUEST, getString(R.string.msg_request_terminal_state) + String.valueOf(GET_STATE_ATTEMPTS - counter)).sendToTarget();
                    }
                    if (!HemsConfig.hasEcrConnection())
                    {
                        counter++;
                        try
                        {
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException e)
                        {
                            Log.e(TAG, "Error sleeping thread", e);
                        }
                    }
                    else
                    {
                        Log.i(TAG, "Pinpad found!");
                        break;
                    }
                }
                // A shutDown during polling means the activity is already closing, so the thread
                // quits without setting a result.
                if (!checkEcrConnection)
                {
                    return;
                }
                checkEcrConnection = false;
                // The connection is checked again because the loop may have ended by exhausting
                // the count rather than by the break.
                if (!HemsConfig.hasEcrConnection())
                {
                    Log.e(TAG, "Pinpad not found!");
                    if (handler != null)
                    {
                        handler.obtainMessage(handler.INDICATION_REQUEST, getString(R.string.msg_no_terminal)).sendToTarget();
                    }
                    setResult(RESULT_CANCELED);
                    shutDown();
                    finish();
                }
                else
                {
                    Log.w(TAG, "Pinpad found! Checking for pending operation...");
                    // do something only if ECR connection exists
                    checkForPendingOperation();
                }
            }

        }.start();
    }

    @Override
    public void onBackPressed()
    {
        Log.w(TAG, "onBackPressed() - disabled");
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        shutDown();
        this.finish();
    }

    /**
     * Stops polling and unregisters from FirstDataParser so later ECR callbacks no longer reach
     * this activity; every finishing path calls it first.
     */
    private void shutDown()
    {
        checkEcrConnection = false;
        FirstDataParser.removeBatchInterface();
    }

    private void checkForPendingOperation()
    {
        // A pending operation must be voided first: settlement is abandoned with RESULT_CANCELED
        // and FirstDataVoidActivity is started.
        if (XBTConfig.IS_PENDING)
        {
            Log.d(TAG, "Pending operation detected");
            setResult(RESULT_CANCELED);
            shutDown();
            startActivity(new Intent(this, FirstDataVoidActivity.class));
            finish();
        }
        else
        {
            // The state is set before the request so that resultCommand reads the reply as a host
            // list.
            state = STATE_HOST_LIST;
            FirstDataCommandManager.getHostList();
            if (handler != null)
            {
                handler.obtainMessage(handler.INDICATION_REQUEST, getString(R.string.msg_obtain_host_list)).sendToTarget();
            }
        }
    }

    private void processHostList(EcrResultCommandRequest result)
    {

        // Bytes are decoded with the platform default charset, so each fixed-width field below is
        // measured in characters.
        String data = new String(result.Data());

        // Each host record: name (10), merchant (15), id (1), terminal id (8), reserved (2)
        int srt = 0;
        // Each record is 36 characters, and the loop stops only when srt lands exactly on the
        // length; 72 characters, for example, give two acquirers with srt at 0, 36 and 72.
        while (srt != data.length())
        {
            Acquirer acq = new Acquirer();
            acq.name = data.substring(srt, srt += 10);
            acq.merchant = data.substring(srt, srt += 15);
            // The id is the single character's code cast to a byte; this is the value later passed
            // to startSettlement.
            acq.id = (byte) (data.charAt(srt++));
            acq.terminalId = data.substring(srt, srt += 8);
            acq.reserved = data.substring(srt, srt += 2);
            Log.i(TAG, "Acquirer: " + acq.toString());
            hostList.add(acq);
        }

        Log.d(TAG, "Number of acquirers: " + hostList.size());

        // Settlement starts right after parsing, even for an empty list, which sendSettlement
        // handles.
        sendSettlement();
    }

    /**
     * Settles only the head of hostList; processSettlement calls this again for each remaining
     * host.
     */
    private void sendSettlement()
    {
        state = STATE_SETTLEMENT;
        if (handler != null)
        {
            handler.obtainMessage(handler.INDICATION_REQUEST, getString(R.string.msg_sending_settlement)).sendToTarget();
        }
        try
        {
            // Pauses two seconds on the calling thread before the next command is sent.
            Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // With no hosts there is nothing to settle, so the activity closes itself with RESULT_OK.
        if (hostList.size() != 0)
        {
            Log.d(TAG, "Increment ECR number");
            // Each host's settlement request gets a new ECR receipt number, reported through
            // TcpCommandHandler with the pending flag cleared.
            XBTConfig.incrementECRNumber();
            XBTConfig.IS_PENDING = false;
            TcpCommandHandler.SET_RECEIPT_NUMBER(XBTConfig.ECR_RECEIPT_NUM, XBTConfig.IS_PENDING);
            FirstDataCommandManager.startSettlement(hostList.get(0).id);
        }
        else
        {
            state = STATE_IDLE;
            setResult(RESULT_OK);
            shutDown();
            finish();
        }
    }

    /**
     * Reached only after the last host has been settled and every result was "00".
     */
    private void initialization()
    {
        state = STATE_INITIALIZATION;
        if (handler != null)
        {
            handler.obtainMessage(handler.INDICATION_REQUEST, getString(R.string.msg_initialization)).sendToTarget();
        }
        try
        {
            Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        FirstDataCommandManager.startInitialization();
    }

    /**
     * For example, with three hosts three results arrive; each removes the head, and the third
     * empties the list, so the combined receipt is saved and printed once.
     */
    private void processSettlement(EcrResultCommandRequest result)
    {
        state = STATE_IDLE;
        // The receipt must be built before the head is removed, because the head is the host this
        // result belongs to.
        makePaycheck(hostList.get(0), result);
        hostList.remove(0);
        if (hostList.size() != 0)
        {
            sendSettlement();
        }
        else
        {
            BatchFileManager.saveToFile(settlementPaycheck);
            PrinterController.print(settlementPaycheck);
            if (shouldSendIni)
            {
                Log.d(TAG, "send INI after successful setlement");
                initialization();
            } else {
                Log.w(TAG, "exit without sending INI");
                setResult(RESULT_OK);
                shutDown();
                finish();
            }
        }
    }

    private void processInitialization(EcrResultCommandRequest result)
    {
        state = STATE_IDLE;

        Log.i(TAG, "Initialization: " + new String(result.Data()));

        setResult(RESULT_OK);
        shutDown();
        finish();
    }

    /**
     * Turns one host's result bytes into HostTotals and picks the success template for response
     * code "00" or the failure template otherwise; a failure also disables the later
     * initialization.
     */
    private void makePaycheck(Acquirer host, EcrResultCommandRequest result)
    {
        HostTotals totals = new HostTotals(result.Data());
        String answer = "";
        if (totals.responseCode.equals("00"))
        {
            answer = FirstDataTemplateManager.SettlementSuccess(host, totals);
        }
        else
        {
            answer = FirstDataTemplateManager.SettlementFail(host, totals, this);
            shouldSendIni = false;
        }
        settlementPaycheck += answer;
    }

    /**
     * A result that arrives in STATE_IDLE matches no branch and is dropped.
     */
    @Override
    public void resultCommand(EcrResultCommandRequest request)
    {
        Log.w(TAG, "Received result: " + new String(request.Data()));

        // Settlement process
        if (state == STATE_HOST_LIST)
        {
            // list of hosts
            processHostList(request);
        }
        else if (state == STATE_SETTLEMENT)
        {
            // settlement
            processSettlement(request);
        }
        else if (state == STATE_INITIALIZATION)
        {
            processInitialization(request);
        }
    }

    /**
     * A break from the pinpad shows its message in an info box and ends the settlement with
     * RESULT_OK.
     */
    @Override
    public void brakeRequest(EcrBrakeRequest request)
    {
        if (handler != null)
        {
            handler.obtainMessage(handler.MSG_INFO, request.getMessageByCode()).sendToTarget();
        }
        setResult(RESULT_OK);
        shutDown();
        finish();
    }

    /**
     * A lost pinpad connection shows a timeout box and ends the activity with RESULT_CANCELED.
     */
    @Override
    public void connectionLost()
    {
        if (handler != null)
        {
            handler.obtainMessage(handler.MSG_INFO, getString(R.string.msg_terminal_timeout)).sendToTarget();
        }
        setResult(RESULT_CANCELED);
        shutDown();
        finish();
    }

    /**
     * Created during field initialization, so messages posted from the polling thread or from ECR
     * callbacks are handled on the thread that constructed the activity, where txtState can be
     * updated.
     */
    private class ReceiverHandler extends Handler
    {
        /**
         * The message codes are instance fields, so senders read them through the handler
         * reference.
         */
        public final byte INDICATION_REQUEST = 1;
        public final byte DIALOG_REQUEST     = 2;
        public final byte MSG_INFO           = 3;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case INDICATION_REQUEST:
                    txtState.setText(msg.obj.toString());
                    break;
                case DIALOG_REQUEST:
                    Intent i = new Intent(FirstDataBatchActivity.this, DialogRequestActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("$request", (EcrDialogRequest) msg.obj);
                    i.putExtras(b);
                    startActivity(i);
                    break;
                case MSG_INFO:
                    Intent in = new Intent(FirstDataBatchActivity.this, InformationBoxActivity.class);
                    Bundle bb = new Bundle();
                    bb.putString("$info", msg.obj.toString());
                    in.putExtras(bb);
                    startActivity(in);
                    break;
                default:
                    break;
            }
        }
    }

}
