/*
 * Runs a settlement batch on the POS terminal over Bluetooth. onCreate registers this activity
 * with PointParser as the batch state receiver and starts a thread that asks for terminal state up
 * to five times, three seconds apart. The callbacks and the poll thread post messages to
 * ReceiverHandler, which does the view work. Terminal state "0" or "5" stops the polling and sends
 * the start-of-batch command. Either a PacketF result or the end of a transaction saves and prints
 * the receipt, then closes the activity two seconds later.
 */
package lorbetro.dev.pos.point.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.PrinterController;
import lorbetro.dev.pos.point.BatchFileManager;
import lorbetro.dev.pos.point.PointCommandManager;
import lorbetro.dev.pos.point.PointParser;
import lorbetro.dev.pos.point.commands.Packet9;
import lorbetro.dev.pos.point.commands.PacketF;
import lorbetro.dev.pos.point.interfaces.BatchStateInterface;
import lorbetro.dev.pos.point.templates.PosTemplateManager;
import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;
import lorbetro.xbt2.R;

/**
 * Process batch
 */
public class BatchProgressActivity extends XbtBaseActivity implements BatchStateInterface {

    private final String TAG = "POINT_BATCH";

    /**
     * Number of state requests sent before giving up. With the 3 s sleep, the terminal gets about
     * 15 s to answer.
     */
    private final byte GET_STATE_ATTEMPTS = 5;

    /**
     * Message codes handled by ReceiverHandler.
     */
    private final byte MSG_UPDATE_TRANSACTION_STATE = 1;
    private final byte MSG_FINISH = 2;
    private final byte MSG_ERROR = 3;

    private final byte MSG_UPDATE_TERMINAL_STATE = 4;
    private final byte MSG_BATCH_RESULT= 10;

    // UI
    private TextView txtState;

    /**
     * Created while the activity is being constructed, so it is bound to that thread's looper and
     * handleMessage runs there.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    /**
     * Keeps the poll thread looping while true. It is cleared by the handler once the terminal is
     * ready, by shutdown, or by the thread itself on timeout.
     */
    private boolean checkTerminalState = false;

    /**
     * Text from each print request is appended here, and endOfTransaction saves and prints the
     * whole of it.
     */
    private String receipt = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(XBTConfig.screenOrientation);

        // The theme is chosen before setContentView so the inflated layout uses it.
        if (XBTConfig.switchToNightMode) setTheme(R.style.XBT_DIALOG_NIGHT);
        else setTheme(R.style.XBT_DIALOG_DAY);

        setContentView(R.layout.batch_progress);
        setFinishOnTouchOutside(false);

        // Names
        setTitle(R.string.label_batch);

        //Text views
        txtState = (TextView) findViewById(R.id.txt_batch_state);
        // Registers the receiver before the first state request, so the reply has somewhere to go.
        PointParser.setBatchStateInterface(this);
        requestTerminalState();
    }

    /**
     * Send terminal state request and process it
     */
    private void requestTerminalState() {
        // Set before the thread starts, so the loop condition is true on its first check.
        checkTerminalState = true;
        Thread stateChecker = new Thread("STATE_CHECKER") {

            private byte counter = 0;

            @Override
            public void run() {
                while (checkTerminalState) {
                    Log.d(TAG, "Searching terminal, attempt #" + counter);
                    // The counter runs from 0 to 4, giving five requests; the label shows the
                    // attempts left as 5, 4, 3, 2, 1.
                    if (counter < GET_STATE_ATTEMPTS) {
                        if (handler != null)
                            handler.obtainMessage(MSG_UPDATE_TRANSACTION_STATE, getString(R.string.msg_request_terminal_state)+ (GET_STATE_ATTEMPTS - counter)).sendToTarget();
                        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.getState()));
                        counter++;
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Error sleeping thread", e);
                        }
                        continue;
                    } else {
                        // After the fifth unanswered request, polling stops and the activity
                        // finishes one second later with result code 0, the value of
                        // RESULT_CANCELED.
                        Log.w(TAG, "GET STATE timeout");
                        checkTerminalState = false;
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_FINISH, 0), 1000);
                        return;
                    }
                }
            }
        };
        stateChecker.start();
    }

    private void startBatch() {
        Log.i(TAG, "STARTING BATCH");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.startOfOperationBatch()));
    }

    private void processBatchReult(PacketF pf) {
        Log.i(TAG, "PROCESSING BATCH RESULT (PacketF)");
        String receipt;
        // Data field 1 equal to "000" selects the success template; any other value selects the
        // fail template.
        if ((new String(pf.getDataField(1))).equals("000")) {
            receipt = PosTemplateManager.BatchSuccess(pf);
        } else {
            receipt = PosTemplateManager.BatchFail(pf);
        }
        BatchFileManager.saveToFile(receipt);
        PrinterController.print(receipt);
        // The finish is delayed two seconds after the print call.
        handler.sendMessageDelayed(handler.obtainMessage(MSG_FINISH, RESULT_OK), 2000);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "SHIT!!! Back pressed!");
        Log.d(TAG, "onBackPressed()");
        // Stops the poll loop and unregisters from PointParser before finishing as cancelled.
        shutdown();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Also runs shutdown here, so polling stops and the receiver is dropped when the activity
        // is destroyed by any other route.
        shutdown();
        super.onDestroy();
        finish();
    }

    /**
     * Cleans up
     */
    private void shutdown() {
        checkTerminalState = false;
        PointParser.removeBatchStateReceiver();
    }

    @SuppressLint("HandlerLeak")
    private class ReceiverHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TRANSACTION_STATE:
                    txtState.setText(msg.obj.toString());
                    break;
                case MSG_FINISH:
                    Log.d(TAG, "Finish batch execution");
                    shutdown();
                    // msg.obj must be a boxed int; both senders pass 0 or RESULT_OK.
                    setResult((int) msg.obj);
                    finish();
                    break;
                case MSG_ERROR:
                    txtState.setText(msg.obj.toString());
                    break;
                case MSG_UPDATE_TERMINAL_STATE:
                    // Only states "0" and "5" end polling and start the batch; any other state
                    // shows the busy text while polling continues.
                    if (msg.obj.toString().equals("0") || msg.obj.toString().equals("5")) {
                        checkTerminalState = false;
                        startBatch();
                    } else {
                        txtState.setText(getString(R.string.msg_terminal_busy));
                    }
                    break;
                case MSG_BATCH_RESULT:
                    processBatchReult((PacketF) msg.obj);
                    break;
            }
        }
    }


    //-------------------- Batch receiver interface
    /**
     * Gets state of the terminal
     */
    @Override
    public void updateTerminalState(String state) {
        Log.d(TAG, "terminal state = " + state);
        // The state is handed to the handler rather than handled in place, so the reply is acted
        // on in handleMessage.
        handler.obtainMessage(MSG_UPDATE_TERMINAL_STATE, state).sendToTarget();
    }

    /**
     * Gets batch totals
     */
    @Override
    public void batchTotalsResult(PacketF pf) {
        Log.d(TAG, "Batch Result!!!");
        handler.obtainMessage(MSG_BATCH_RESULT, pf).sendToTarget();
    }

    /**
     * Gets print request
     */
    @Override
    public void printRequest(Packet9 pf) {
        Log.w(TAG, "received print request");
        // Data field 1 is decoded as windows-1257 with newlines turned into carriage returns, then
        // added to the receipt.
        receipt += Utils.bytesToString(pf.getDataField(1), "windows-1257").replaceAll("\n", "\r");
    }

    /**
     * Indicates end of transaction, so print receipt
     */
    @Override
    public void endOfTransaction() {
        Log.d(TAG, "RECEIPT:\n" + receipt);
        BatchFileManager.saveToFile(receipt);
        PrinterController.print(receipt);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_FINISH, RESULT_OK), 2000);
    }

    /**
     * Shows status message
     */
    @Override
    public void statusInfoMessage(String message) {
        Log.d(TAG, "STATUS/INFO = " + message);
        if (handler != null)
            handler.obtainMessage(MSG_UPDATE_TRANSACTION_STATE, message).sendToTarget();
    }
}
