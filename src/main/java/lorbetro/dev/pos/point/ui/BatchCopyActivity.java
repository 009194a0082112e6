/*
 * Runs a dialog-style screen that fetches and prints the terminal's last batch. On creation it
 * registers with PointParser as the BatchStateInterface and starts a background thread that sends
 * GET STATE commands over XbtService until the terminal reports a state or the attempts run out.
 * Callbacks from PointParser post messages to ReceiverHandler, so view updates and follow-up
 * commands happen in handleMessage. An idle state stops the polling and sends the last-batch
 * command. The resulting PacketF is rendered, saved and printed, or, for one bank type, printed
 * text is collected from Packet9 requests and output at endOfTransaction. Every path ends with a
 * delayed MSG_FINISH that unregisters and closes the screen.
 */
package lorbetro.dev.pos.point.ui;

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
import lorbetro.utils.BankType;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;
import lorbetro.xbt2.R;

public class BatchCopyActivity extends XbtBaseActivity implements BatchStateInterface {

    private final String TAG = "POINT_BATCH";

    /**
     * Limits the polling loop to five GET STATE sends before it gives up.
     */
    private final byte GET_STATE_ATTEMPTS = 5;

    private final byte MSG_UPDATE_TRANSACTION_STATE = 1;
    private final byte MSG_FINISH = 2;
    private final byte MSG_ERROR = 3;
    private final byte MSG_UPDATE_TERMINAL_STATE = 4;

    private final byte MSG_BATCH_RESULT = 10;

    /**
     * Created during field initialisation with the no-argument Handler constructor, so it is bound
     * to the Looper of the thread that constructs the activity.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    /**
     * This flag is shared between the polling thread and the handler. Clearing it stops the loop
     * at its next check, which comes only after the current 3-second sleep.
     */
    private boolean checkTerminalState = false;

    /**
     * Lifecycle Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // requestWindowFeature and setTheme run before setContentView because the window feature
        // and theme must be set before the content view is installed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The orientation from XBTConfig is applied on every SDK level except O.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }
        if (XBTConfig.switchToNightMode) {
            setTheme(R.style.XBT_DIALOG_NIGHT);
        } else {
            setTheme(R.style.XBT_DIALOG_DAY);
        }

        setContentView(R.layout.batch_progress);
        setFinishOnTouchOutside(false);
        setTitle(R.string.label_batch);


        txtState = (TextView) findViewById(R.id.txt_batch_state);

        // REGISTER AS COMMAND RECEIVER
        PointParser.setBatchStateInterface(this);

        requestTerminalState();
    }


    private void requestTerminalState() {

        checkTerminalState = true;

        Thread thread = new Thread("STATE_CHECKER") {
            private byte counter = 0;

            @Override
            public void run() {
                // Each pass shows a countdown, sends one GET STATE command and sleeps 3 seconds.
                // The displayed number is GET_STATE_ATTEMPTS minus counter, so it reads 5, 4, 3,
                // 2, 1.
                while (checkTerminalState) {
                    Log.d(TAG, "Searching terminal, attempt #" + (int) counter);

                    if (counter < GET_STATE_ATTEMPTS) {

                        if (handler != null) {
                            handler.obtainMessage(MSG_UPDATE_TRANSACTION_STATE,
                                    getString(R.string.msg_request_terminal_state)
                                            + String.valueOf(GET_STATE_ATTEMPTS - counter)).sendToTarget();
                        }

                        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2,
                                PointCommandManager.getState()));
                        counter++;
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Error sleeping thread", e);
                        }

                    } else {
                        // Reached on the pass where counter equals 5, after about 15 seconds with
                        // no idle state. The screen then closes one second later.
                        Log.w(TAG, "GET STATE timeout");
                        checkTerminalState = false;
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_FINISH), 1000L);

                        return;
                    }

                }
            }
        };
        thread.start();
    }

    private void startBatch() {
        Log.i(TAG, "STARTING BATCH");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2,
                PointCommandManager.getLastBatch()));
    }

    private void processBatchReult(PacketF packet) {
        Log.i(TAG, "PROCESSING BATCH RESULT");
        String receiptText;
        // A DF1 of exactly "000" selects the success template; any other value, including an empty
        // one, selects the failure template.
        if (new String(packet.getDataField(1)).equals("000")) {
            receiptText = PosTemplateManager.BatchSuccess(packet);
        } else {
            receiptText = PosTemplateManager.BatchFail(packet);
        }


        // The receipt is saved before it is printed. The screen then closes two seconds later.
        BatchFileManager.saveToFile(receiptText);
        PrinterController.print(receiptText);
        this.handler.sendMessageDelayed(this.handler.obtainMessage(MSG_FINISH), 2000L);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "SHIT!!! Back pressed!");
        Log.d(TAG, "onBackPressed()");
        shutdown();
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        shutdown();
        super.onDestroy();
        finish();
    }

    /**
     * UI helper methods
     */

    private void shutdown() {
        // Called from back press, onDestroy and MSG_FINISH, so it can run more than once in a
        // single close sequence.
        checkTerminalState = false;
        PointParser.removeBatchStateReceiver();
    }

    private TextView txtState;

    /** INTERFACE METHODS **/

    @Override
    public void updateTerminalState(String stateCode) {
        Log.d(TAG, "terminal state = " + stateCode);

        // The state is only forwarded here; the idle check happens in handleMessage.
        handler.obtainMessage(MSG_UPDATE_TERMINAL_STATE, stateCode).sendToTarget();
    }

    @Override
    public void batchTotalsResult(PacketF packet) {
        Log.d(TAG, "Batch Result!!!");
        handler.obtainMessage(MSG_BATCH_RESULT, packet).sendToTarget();
    }

    /**
     * This buffer collects the text of every Packet9 print request in arrival order until
     * endOfTransaction saves and prints it.
     */
    private String receipt = "";

    @Override
    public void printRequest(Packet9 pack) {
        Log.w(TAG, "received print request");

        // Print requests are used only when BANK_TYPE is SWED; for other bank types the batch path
        // goes through batchTotalsResult instead.
        if (BankType.SWED != XBTConfig.BANK_TYPE)
            return;

        // Newlines are turned into carriage returns so the collected text uses the same line
        // separator as the receipt templates.
        receipt += Utils.bytesToString(pack.getDataField(1),
                "windows-1257").replaceAll("\n", "\r");

    }

    @Override
    public void endOfTransaction() {
        if (BankType.SWED != XBTConfig.BANK_TYPE)
            return;

        Log.d(TAG, "RECEIPT:\n" + receipt);

        BatchFileManager.saveToFile(receipt);
        PrinterController.print(receipt);
        this.handler.sendMessageDelayed(this.handler.obtainMessage(MSG_FINISH), 2000L);
    }

    @Override
    public void statusInfoMessage(String message) {
        Log.d(TAG, "STATUS/INFO = " + message);
        if (handler != null) {
            handler.obtainMessage(MSG_UPDATE_TRANSACTION_STATE, message).sendToTarget();
        }
    }

    /**
     * Handlers
     */
    private class ReceiverHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_UPDATE_TRANSACTION_STATE:
                    txtState.setText(msg.obj.toString());
                    break;

                case MSG_UPDATE_TERMINAL_STATE:
                    // A state of "0" or "5" stops the polling and sends the last-batch request.
                    // Any other state shows a busy text and leaves the polling thread counting
                    // down its remaining attempts.
                    if (msg.obj.toString().equals("0") || msg.obj.toString().equals("5")) {
                        //Terminal is idle
                        checkTerminalState = false;
                        startBatch();
                    } else {
                        txtState.setText("Terminal is busy!");
                    }
                    break;

                case MSG_ERROR:
                    txtState.setText(msg.obj.toString());
                    break;

                case MSG_FINISH:
                    Log.d(TAG, "Finish batch execution");
                    shutdown();
                    finish();
                    break;

                case MSG_BATCH_RESULT:
                    // The packet is handed over as msg.obj, so the batch result is processed on
                    // the handler's thread.
                    processBatchReult((PacketF) msg.obj);
                    break;

                default:
                    break;
            }
        }

    }

}
