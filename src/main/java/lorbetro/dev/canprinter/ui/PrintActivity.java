/*
 * Shows a dialog that can't be dismissed while one receipt or a list of receipts prints, then
 * returns the outcome to the caller. onCreate registers with CANPrinterParser only when TAX_TYPE
 * is TAX85, then starts the first print through PrinterController, and status callbacks drive the
 * rest. In list mode each completion removes the head receipt and prints the next one. The Handler
 * finishes with SUCCESS once the list is empty. An error either shows the retry and cancel
 * controls or, with retry disabled, ends at once with the error code as the result.
 */
package lorbetro.dev.canprinter.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.CANPrinterParser;
import lorbetro.dev.canprinter.PrintResult;
import lorbetro.dev.canprinter.PrinterController;
import lorbetro.dev.canprinter.interfaces.PrintingStateReceiver;
import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class PrintActivity extends XbtBaseActivity implements PrintingStateReceiver, OnClickListener {

    public static final String EXTRA_PRINT_RESULT = "$print_result";
    public static final String EXTRA_ENABLE_RETRY = "$enable_retry";
    public static final String EXTRA_PRINT_LIST = "$print_list";
    public static final String EXTRA_IS_LIST = "$is_list";
    public static final String EXTRA_PRINT_SINGLE = "$print_single";
    private final String TAG = PrintActivity.class.getSimpleName();
    private final byte MSG_PRINT_FINISH = 1;
    /**
     * Created while the activity is constructed on the main thread, so messages posted from print
     * or callback threads are handled there, where views may be changed.
     */
    private ReceiverHandler handler = new ReceiverHandler();
    private TextView txtState;
    private TextView txtDescription;
    private LinearLayout layoutProgress;
    private LinearLayout layoutError;
    private LinearLayout layoutControls;
    private boolean isList = false;
    /**
     * Both flags are overwritten from the extras in onCreate; a missing EXTRA_ENABLE_RETRY means
     * false, not this initial true.
     */
    private boolean enableRetry = true;

    /**
     * Pending receipts; index 0 is the one printing now or waiting for a retry.
     */
    private ArrayList<String> filteredList;
    private String singleStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Orientation is fixed from config on every API level except Android 8.0 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }
        if (XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);

        setContentView(R.layout.print_progress);
        setTitle(R.string.txt_printing);
        setFinishOnTouchOutside(false);

        txtState = (TextView) findViewById(R.id.txt_progress_state);
        txtDescription = (TextView) findViewById(R.id.txt_description);
        layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
        layoutError = (LinearLayout) findViewById(R.id.layout_error);
        layoutError.setVisibility(View.GONE);
        layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
        layoutControls.setVisibility(View.GONE);
        Button btnRetry = (Button) findViewById(R.id.btn_try_again);
        btnRetry.setOnClickListener(this);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        // For other TAX_TYPE values the activity does not register here, so CANPrinterParser's
        // callbacks do not reach it through this path.
        if (XBTConfig.TAX_TYPE.equals("TAX85")) {
            CANPrinterParser.setPrintingStateInterface(this);
        }

        // Precondition: the starting intent carries extras, since getExtras is used without a
        // check.
        Bundle extra = getIntent().getExtras();
        isList = extra.getBoolean(EXTRA_IS_LIST, false);
        enableRetry = extra.getBoolean(EXTRA_ENABLE_RETRY, false);
        txtState.setText(getString(R.string.txt_print_progress));
        if (isList) {
            ArrayList<String> list = (ArrayList<String>) extra.getSerializable(EXTRA_PRINT_LIST);
            // Empty strings are dropped first; for example, ["A", "", "B"] becomes ["A", "B"], and
            // the two receipts print in turn.
            filteredList = filterReceipts(list);
            Log.d(TAG, "Available receipts = " + filteredList.size());
            // With an empty filtered list nothing is sent to the printer.
            if (filteredList.size() != 0) {
                PrinterController.print(filteredList.get(0));
            }
        } else {
            singleStr = extra.getString(EXTRA_PRINT_SINGLE);
            PrinterController.print(singleStr);
        }
    }

    /**
     * Chooses between showing the retry controls and ending at once. With retry on, the code and
     * description are formatted, for example as "8 - " followed by the resource text. That text is
     * posted to the handler because errors can arrive on a print worker thread. With retry off,
     * the code itself is returned under EXTRA_PRINT_RESULT with RESULT_OK.
     */
    private void enableRetry(int res, String desc) {
        if (enableRetry) {
            handler.obtainMessage(handler.MSG_ENABLE_RETRY, String.format(Locale.getDefault(), "%d - %s", res, desc)).sendToTarget();
        } else {
            Log.d(TAG, "return result = " + res);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_PRINT_RESULT, res);
            setResult(RESULT_OK, intent);
            shutdown();
            finish();
        }
    }

    /**
     * Keeps the order and drops only exact empty strings.
     */
    private ArrayList<String> filterReceipts(ArrayList<String> input) {
        ArrayList<String> result = new ArrayList<>();
        if (input.size() == 0)
            return result;

        for (int i = 0; i < input.size(); i++) {
            if (!input.get(i).equals(""))
                result.add(input.get(i));
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    /**
     * Clears the static listener so CANPrinterParser stops calling into this activity. It runs on
     * each path here that sets a result: success, immediate error return and cancel.
     */
    private void shutdown() {
        Log.d(TAG, "shutdown()");
        CANPrinterParser.removePrintingStateInterafce();
    }


    @Override
    public void printError(int code, int idRes) {
        Log.w(TAG, "Printing error! " + getString(idRes));
        enableRetry(code, getString(idRes));
    }

    @Override
    public void printError(String message) {
        Log.w(TAG, "Printing error! " + message);
        // Text-only errors have no printer code, so 1666 is used; with retry off, that value
        // becomes the returned result.
        int code = 1666;
        enableRetry(code, message);
    }

    @Override
    public void printCompleted() {
        Log.i(TAG, "print completed received");

        if (isList) {
            // The head receipt is done, so it is removed before checking whether another remains.
            filteredList.remove(0);
            Log.d(TAG, "Remaining receipts = " + filteredList.size());
            if (filteredList.size() != 0) {
                try {
                    // Waits 1.5 seconds before the next receipt, blocking whichever thread
                    // delivered the completion.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error sleeping thread", e);
                }
                PrinterController.print(filteredList.get(0));
            } else
                handler.obtainMessage(MSG_PRINT_FINISH).sendToTarget();
        } else
            handler.obtainMessage(MSG_PRINT_FINISH).sendToTarget();
    }

    /**
     * Nothing to do; outcomes are handled in printCompleted and printError, which CANPrinterParser
     * calls before this.
     */
    @Override
    public void finishPrinting() {

    }

    private class ReceiverHandler extends Handler {
        /**
         * Must differ from MSG_PRINT_FINISH (1) so the switch can tell the two messages apart.
         */
        public final byte MSG_ENABLE_RETRY = 100;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRINT_FINISH:
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_PRINT_RESULT, PrintResult.SUCCESS);
                    setResult(RESULT_OK, intent);
                    shutdown();
                    finish();
                    break;
                case MSG_ENABLE_RETRY:
                    // Swaps the progress view for the error text and the retry and cancel buttons.
                    txtDescription.setText(msg.obj.toString());
                    layoutProgress.setVisibility(View.GONE);
                    layoutError.setVisibility(View.VISIBLE);
                    layoutControls.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Back does nothing, so the dialog ends only through cancel or a print outcome.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hides the error controls and resends the current receipt; in list mode that is the
            // head, so completed receipts are not printed again.
            case R.id.btn_try_again:
                Log.d(TAG, "[onClick] - TRY AGAIN");
                layoutControls.setVisibility(View.GONE);
                layoutError.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);
                if (isList) {
                    Log.d(TAG, "Available receipts = " + filteredList.size());
                    if (filteredList.size() != 0) {
                        PrinterController.print(filteredList.get(0));
                    }
                } else {
                    PrinterController.print(singleStr);
                }
                break;
            case R.id.btn_cancel:
                Log.d(TAG, "[onClick] - CANCEL");
                // Returns RESULT_CANCELED with an empty intent, so no EXTRA_PRINT_RESULT is set.
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                shutdown();
                finish();
                break;
        }
    }
}
