/*
 * Runs a manual card void on a Bluetooth-connected payment terminal and shows its progress in a
 * dialog. A background thread polls the terminal state every 3 seconds, up to 5 times. An idle
 * reply starts the void, and a batch-full reply hands over to the batch screen. Terminal callbacks
 * registered through PointParser can arrive off the UI thread, so they are posted to
 * ReceiverHandler. transactionResult builds the CcsTransactionVoid record, endOfTransaction fills
 * in its receipts and caches it, and the OK button sends a successful void to the server before
 * shutDown unregisters the callbacks.
 */
package lorbetro.dev.pos.point.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import lorbetro.cache.TransactionVoidPaychecks;
import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.pos.point.PointCommandManager;
import lorbetro.dev.pos.point.PointParser;
import lorbetro.dev.pos.point.commands.GetStateResponse;
import lorbetro.dev.pos.point.commands.Packet5;
import lorbetro.dev.pos.point.commands.Packet9;
import lorbetro.dev.pos.point.commands.PacketFR;
import lorbetro.dev.pos.point.interfaces.PointTransactionStateInterface;
import lorbetro.dev.pos.point.templates.PosTemplateManager;
import lorbetro.dev.taximeter.commands.TransactionResult;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.log.Log;
import lorbetro.network.CcsSender;
import lorbetro.network.LCardServerConnection;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.CcsTransactionVoid;
import lorbetro.network.interfaces.GetLastPaycheckInterface;
import lorbetro.utils.BankType;
import lorbetro.utils.Base64;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;
import lorbetro.xbt2.R;

public class ManualVoidActivity extends Activity implements PointTransactionStateInterface, GetLastPaycheckInterface, View.OnClickListener {
    private final String TAG = "POINT_M_VOID";
    /**
     * Poll limit: with a 3-second sleep after each request, the terminal has about 15 seconds to
     * answer before the poller reports "timeout".
     */
    private final byte GET_STATE_ATTEMPTS = 5;
    /**
     * transactionId and price are passed to startOfOperationVoid with their initial empty values
     * in the shown code. transactionNumber is filled from the terminal's input requests, and
     * terminalNum is filled from the idle state reply.
     */
    private String transactionId = "", price = "", transactionNumber = "", terminalNum = "";
    /**
     * Stays null until transactionResult runs. printVoidReceipts, the buttons and endOfTransaction
     * all read it.
     */
    private CcsTransactionVoid voidResponse = null;
    /**
     * Accumulates receipt text from every print request until endOfTransaction splits it into main
     * receipt and copy.
     */
    private String receipts = "";

    private TextView txtState, txtError;
    private LinearLayout layoutProgress, layoutError, layoutControls;

    /**
     * Message codes handled by ReceiverHandler. Only their distinctness matters to the switch.
     */
    private final byte MSG_UPDATE_TRANSACTION_STATE = 1;
    private final byte MSG_FINISH_SUCCESS = 2;
    private final byte MSG_FINISH_FAIL = 66;
    private final byte MSG_ERROR = 3;
    private final byte MSG_UPDATE_TERMINAL_STATE = 4;
    private final byte MSG_INPUT_REQUEST = 10;

    private final byte CODE_INPUT_REQUEST = 1;

    private ReceiverHandler handler = new ReceiverHandler();
    /**
     * Flag shared between the UI thread and the STATE_CHECKER thread. Clearing it stops the
     * polling loop the next time the loop condition is checked, after the current sleep.
     */
    private boolean checkTerminalState = false;

    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT != 26)
            this.setRequestedOrientation(XBTConfig.screenOrientation);
        if (XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);
        setContentView(R.layout.manual_void);
        setFinishOnTouchOutside(false);

        txtState = (TextView) findViewById(R.id.txt_transaction_state);
        txtError = (TextView) findViewById(R.id.txt_description);

        layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
        layoutError = (LinearLayout) findViewById(R.id.layout_error);
        layoutError.setVisibility(View.GONE);
        layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
        layoutControls.setVisibility(View.GONE);
        ((Button) findViewById(R.id.btn_print_receipt)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);

        // Registering here routes terminal and server callbacks to this activity. shutDown removes
        // both registrations again.
        PointParser.setTransactionStateReceiver(this);
        TcpCommandHandler.setGetLastPaycheckInterface(this);
        requestTerminalState();
    }

    private void displayError(String err) {
        // Posted as MSG_FINISH_FAIL, so the error layout and buttons appear. printVoidReceipts
        // returns early when no void result exists yet.
        if (handler != null)
            handler.obtainMessage(MSG_FINISH_FAIL, err).sendToTarget();
    }

    private void requestTerminalState() {
        Log.d(TAG, "Requesting terminal state");
        checkTerminalState = true;
        new Thread("STATE_CHECKER") {
            byte counter = 0;

            public void run() {
                while (checkTerminalState) {
                    Log.d(TAG, "Searching terminal, attempt #" + counter);
                    // The prompt shows the attempts left, counting down 5, 4, 3, 2, 1. When
                    // counter reaches 5 after the fifth sleep, the loop stops and reports a
                    // timeout.
                    if (counter < GET_STATE_ATTEMPTS) {
                        if (handler != null)
                            handler.obtainMessage(MSG_UPDATE_TRANSACTION_STATE, getString(R.string.msg_request_terminal_state) + String.valueOf(GET_STATE_ATTEMPTS - counter)).sendToTarget();
                        Log.d(TAG, "CHECK STATE " + counter);
                        // The state reply arrives asynchronously through updateTerminalState.
                        // Polling only stops when that reply's handler clears checkTerminalState.
                        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.getState()));
                        counter++;
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Error sleeping thread", e);
                        }
                    } else {
                        Log.w(TAG, "GET STATE timeout");
                        checkTerminalState = false;
                        displayError("timeout");
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * Called only from the idle-state branch of the handler, after polling has been switched off.
     */
    private void startTransactionVoid() {
        Log.d(TAG, "START VOID");
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2,
                PointCommandManager.startOfOperationVoid(transactionId, price)));
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
    }



    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    /**
     * Stops polling and detaches this activity from PointParser and TcpCommandHandler so later
     * callbacks no longer reach it. Every finishing path except onDestroy calls it first.
     */
    private void shutDown() {
        Log.d(TAG, "shutdown()");
        checkTerminalState = false;
        TcpCommandHandler.removeGetLastPaycheckInterface();
        PointParser.removeTransactionStateReceiver();
    }

    @Override
    public void updateTransactionState(String message) {
        Log.d(TAG, "update state with " + message);
        // Relays the terminal's status text to the UI thread, where it replaces the state label.
        handler.obtainMessage(MSG_UPDATE_TRANSACTION_STATE, message).sendToTarget();
    }

    @Override
    public void updateTerminalState(GetStateResponse state) {
        Log.d(TAG, "terminal state = " + new String(state.df1));
        handler.obtainMessage(MSG_UPDATE_TERMINAL_STATE, state).sendToTarget();
    }

    /**
     * Created when the activity object is constructed, so it runs messages on the main thread. All
     * view changes go through it.
     */
    private class ReceiverHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TRANSACTION_STATE: {
                    txtState.setText(msg.obj.toString());
                    break;
                }
                case MSG_INPUT_REQUEST: {
                    Intent intent = new Intent(ManualVoidActivity.this, InputRequestActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("$request", (PacketFR) msg.obj);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, CODE_INPUT_REQUEST);
                    break;
                }
                // Unlike MSG_ERROR, this case also tries to print. It prints only if a void result
                // with receipts already exists.
                case MSG_FINISH_FAIL: {
                    txtError.setText(msg.obj.toString());
                    layoutProgress.setVisibility(View.GONE);
                    layoutError.setVisibility(View.VISIBLE);
                    layoutControls.setVisibility(View.VISIBLE);
                    printVoidReceipts();
                    break;
                }
                case MSG_FINISH_SUCCESS: {
                    Log.d(TAG, "Finish transaction execution");

                    // Hides only the spinner, so the state text stays as the last terminal status.
                    ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
                    progressBar1.setVisibility(View.GONE);

                    layoutControls.setVisibility(View.VISIBLE);
                    printVoidReceipts();
                    break;
                }
                case MSG_ERROR: {
                    txtError.setText(msg.obj.toString());
                    layoutProgress.setVisibility(View.GONE);
                    layoutError.setVisibility(View.VISIBLE);
                    layoutControls.setVisibility(View.VISIBLE);
                    break;
                }
                case MSG_UPDATE_TERMINAL_STATE: {
                    GetStateResponse state = (GetStateResponse) msg.obj;
                    // "0" is treated as idle and starts the void. "5" is handled as a full batch.
                    // Any other state shows busy while polling goes on, and the next reply comes
                    // back here.
                    if (state.getPosState().equals("0")) {
                        // IDLE TERMINAL STATE
                        checkTerminalState = false;
                        terminalNum = state.getTerminalId();
                        startTransactionVoid();
                    } else if (state.getPosState().equals("5")) {
                        checkTerminalState = false;
                        txtState.setText(getString(R.string.msg_terminal_batch_full));
                        // Detaches before opening BatchProgressActivity, so callbacks go to the
                        // batch screen rather than this closing dialog.
                        shutDown();
                        Intent intent = new Intent(ManualVoidActivity.this, BatchProgressActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        txtState.setText(getString(R.string.msg_terminal_busy));
                    }
                    break;
                }
            }
        }
    }

    private void printVoidReceipts() {
        Log.d(TAG, "printVoidReceipts()");

        if (voidResponse == null) {
            Log.e(TAG, "No data to print! No transaction result or empty receipts.");
            return;
        }

        // Printing goes ahead when at least one of the two receipts is non-empty.
        if (TextUtils.isEmpty(voidResponse.VOID_PCH) && TextUtils.isEmpty(voidResponse.VOID_PCH_CPY)) {
            Log.e(TAG, "No data to print! No transaction result or empty receipts.");
            return;
        }

        String plainText = "";
        try {
            // Main receipt and copy are decoded and joined into one print job. If decoding throws,
            // an empty text is still sent to PrintActivity.
            String plain = new String(Base64.decode(voidResponse.VOID_PCH));
            String copyPlain = new String(Base64.decode(voidResponse.VOID_PCH_CPY));
            plainText = plain + copyPlain;
        } catch (IOException e) {
            Log.e(TAG, "Error decoding receipt!", e);
        }

        Intent intent = new Intent(ManualVoidActivity.this, PrintActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("$print_single", plainText);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void inputRequest(PacketFR packet) {
        if (handler != null)
            handler.obtainMessage(MSG_INPUT_REQUEST, packet).sendToTarget();
    }

    @Override
    public void transactionResult(Packet5 packet) {
        Log.d(TAG, "Transaction result received!");

        if (packet == null)
            return;

        TransactionResult res = new TransactionResult();

        String plainText;

        // Field 1 carries the response code, and "000" means approved. For a declined void, errMsg
        // becomes code plus reason, such as "051 - " followed by field 2 decoded as windows-1257.
        String tmp = new String(packet.getDataField(1));
        if (tmp.equals("000")) {
            if (XBTConfig.BANK_TYPE != BankType.SWED) {
                plainText = PosTemplateManager.TransactionVoidSuccess(packet);
            } else {
                plainText = "";
            }
        } else {
            res.errMsg = new String(packet.getDataField(1)) + " - " + Utils.bytesToString(packet.getDataField(2), "windows-1257");
            if (XBTConfig.BANK_TYPE != BankType.SWED) {
                plainText = PosTemplateManager.TransactionVoidFail(packet);
            } else {
                plainText = "";
            }
        }

        res.transactionId = new String(packet.getDataField(17));
        res.creditCard = new String(packet.getDataField(4));

        if (XBTConfig.BANK_TYPE != BankType.SWED) {
            // Splits the template output at the marker, which is 11 characters long. For
            // "ABC$copystart$DEF" the index is 3, the main receipt is "ABC" and the copy starts at
            // 14, giving "DEF".
            res.trPaycheck = plainText.substring(0, plainText.indexOf("$copystart$"));
            res.trPaycheckCopy = plainText.substring(plainText.indexOf("$copystart$") + 11);
        }

        voidResponse = new CcsTransactionVoid();

        // Success is taken from errMsg being empty. Only the non-"000" branch sets errMsg.
        voidResponse.IS_SUCC = res.errMsg.equals("");

        voidResponse.ERR_MSG = res.errMsg;
        voidResponse.TERM_NUM = terminalNum;
        // transactionNumber comes from the terminal input request answered in onActivityResult.
        voidResponse.TR_NUM = Utils.zeroPadTo4(transactionNumber); // transaction number
    }

    private void sendVoidToCcs(final CcsTransactionVoid data) {
        final LCardServerConnection lcardServerConnection = CcsSender
                .getCcsConnection();
        // Sent from its own thread because Android does not allow network I/O on the main thread.
        // The caller does not wait for the send.
        Thread sender = new Thread("Sender") {
            public void run() {
                byte[] bytes = TcpCommandHandler.makeVOID_PAYCHECK(data);
                lcardServerConnection.sendData(bytes);
            }
        };
        sender.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Input results that are cancelled, or that answer another request code, are ignored.
        if (requestCode == CODE_INPUT_REQUEST && resultCode == Activity.RESULT_OK) {
            String inputCode = data.getExtras().getString("$request");

            // Both input codes "1003" and "1018" store the entered value as the transaction
            // number. Other input codes are not recorded.
            if (inputCode.equals("1003")) {
                transactionNumber = data.getExtras().getString("$input");
            }

            if (inputCode.equals("1018")) {
                transactionNumber = data.getExtras().getString("$input");
            }
        }

    }

    @Override
    public void paycheckResponse(int postId, int price) {
        // A postId of -1 means no paycheck to show. In both cases the dialog shuts down and
        // closes.
        if (postId != -1) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", postId);
            bundle.putInt("offset", price);
            Intent intent = new Intent(ManualVoidActivity.this, PaycheckActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        shutDown();
        finish();
    }

    @Override
    public void paycheckUnavailableResponse() {
        // Shows the message with the buttons but, unlike a failed finish, starts no printing.
        if (handler != null)
            handler.obtainMessage(MSG_ERROR, getString(R.string.msg_paycheck_unavailable)).sendToTarget();
    }

    @Override
    public void xserverError() {
        Log.e(TAG, "Connection problems!");
        shutDown();
        finish();
    }

    public void finishLoyaltyCardReading() {
    }

    public void loyaltyCardReceived(String loyaltyCardNumber) {
    }

    public void creditCardReceived(String creditCard) {
    }

    @Override
    public void socketTimeout() {
        // Only logged. The dialog stays open until the user presses OK.
        Log.e(TAG, "Socket timeout!");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_print_receipt) {
            // Does the same decoding as printVoidReceipts but without its empty-receipt check.
            // Each press starts another print.
            if (voidResponse != null) {
                String plainText = "";
                try {
                    String plain = new String(Base64.decode(voidResponse.VOID_PCH));
                    String copyPlain = new String(Base64.decode(voidResponse.VOID_PCH_CPY));
                    plainText = plain + copyPlain;
                } catch (IOException e) {
                    Log.e(TAG, "Error decoding receipt!", e);
                }
                Intent intent = new Intent(ManualVoidActivity.this, PrintActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("$print_single", plainText);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } else if (id == R.id.btn_ok) {
            // Only a successful void is sent to the server. Either branch then detaches and
            // closes.
            if (voidResponse != null && voidResponse.IS_SUCC) {
                sendVoidToCcs(voidResponse);
                shutDown();
                finish();
            } else {
                shutDown();
                finish();
            }
        }
    }

    @Override
    public void printRequest(Packet9 packet) {
        Log.w(TAG, "Received print request");
        // Print requests can come several times per transaction, so their text is appended rather
        // than replaced.
        receipts += Utils.bytesToString(packet.getDataField(1), "windows-1257");
    }

    @Override
    public void endOfTransaction() {
        Log.w(TAG, "EOT received!");
        // For other bank types this returns at once, so no receipts are set, nothing is cached and
        // no finish message is posted. The dialog stays in its current state.
        if (XBTConfig.BANK_TYPE != BankType.SWED) {
            return;
        }
        // Expects transactionResult to have run before this, because voidResponse is written
        // without a null check.
        if (!receipts.equals("")) {
            // For the SWED bank type the terminal sends the receipt text in print requests. 0x1D
            // marks the end of each receipt: the part before the first marker becomes the main
            // receipt, and the part after it becomes the copy. If no marker is present, the whole
            // text is the main receipt.
            int end = receipts.indexOf(0x1D);
            if (end == -1)
                end = receipts.length();
            String bufferReceipt = receipts.substring(0, end);
            voidResponse.VOID_PCH = Base64
                    .encodeBytes(bufferReceipt.replaceAll("\n", "\r")
                            .getBytes());
            // Math.min keeps the start inside the string when no marker was found. For receipts
            // "A", end is 1, the start is min(2, 1) = 1, and the rest is "". The copy then becomes
            // "".
            receipts = receipts.substring(Math.min(end + 1, receipts.length()));

            if (receipts.indexOf(0x1D) != -1) {
                bufferReceipt = receipts.substring(0, receipts.indexOf(0x1D));
                voidResponse.VOID_PCH_CPY = Base64.encodeBytes(bufferReceipt.replaceAll("\n", "\r").getBytes());
            } else {
                voidResponse.VOID_PCH_CPY = "";
            }
        }

        // Only successful voids are added to the TransactionVoidPaychecks cache and saved to file.
        if (voidResponse.IS_SUCC) {
            TransactionVoidPaychecks.add(voidResponse);
            TransactionVoidPaychecks.saveToFile();
        } else {
            Log.w(TAG, "do not append to cache failed void");
        }

        // Posts the finish message, which shows the OK/print controls and starts printing the
        // receipts built above.
        if (voidResponse.IS_SUCC) {
            handler.obtainMessage(MSG_FINISH_SUCCESS).sendToTarget();
        } else {
            handler.obtainMessage(MSG_FINISH_FAIL, voidResponse.ERR_MSG).sendToTarget();
        }
    }
}
