/*
 * Shows a form that the POS terminal asked for and sends the answer back to it. The form is
 * described by a PacketFR passed in the "$request" extra. Data field 1 chooses the form. "1004"
 * shows yes/no buttons, and "1031" is answered with success at once and closed. Any other index
 * shows a text entry set up from fields 5 to 9, and field 8 gives the header. A timeout from field
 * 4 sends a timeout status unless the back button, a button press or destruction cancels it first.
 * Button answers also go back to the caller as "$input" and "$request" extras.
 */
package lorbetro.dev.pos.point.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.point.PointCommandManager;
import lorbetro.dev.pos.point.commands.PacketFR;
import lorbetro.log.Log;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;
import lorbetro.xbt2.R;

/**
 * Data input activity. Shows data request form
 */
public class InputRequestActivity extends Activity implements View.OnClickListener {

    private final String TAG = "INPUT_REQUEST";

    // UI
    private TextView txtHeader;
    private Button btnOk, btnYes, btnNo;
    private EditText txtDataRequest;
    private LinearLayout layoutDataRequest, layoutYesNo;

    /**
     * The request packet; sendData needs it to build every answer.
     */
    private PacketFR pf;
    private String formIndex = "";
    // Statuses
    private byte STATUS_SUCCESS = 0x30;
    private byte STATUS_UNSOPPORTED_FORM_INDEX = 0x31;
    private byte STATUS_UNSOPPORTED_LANGUAGE = 0x32;
    private byte STATUS_TIMEOUT = 0x33;
    private byte STATUS_USER_CANCEL = 0x34;
    private byte STATUS_ENCRYPTION_ERROR = 0x35;

    /**
     * Created with the activity, so finishRunnable runs on that thread's looper.
     */
    private Handler handler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }
        if (XBTConfig.switchToNightMode) setTheme(R.style.XBT_DIALOG_NIGHT);
        else setTheme(R.style.XBT_DIALOG_DAY);
        setContentView(R.layout.pos_input_request);
        setFinishOnTouchOutside(false);

        // Get request parameters
        Bundle b = getIntent().getExtras();
        // Returns before the timeout is scheduled and before any view is set up.
        if (b == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_no_data), Toast.LENGTH_SHORT).show();
            return;
        }

        pf = (PacketFR) b.getSerializable("$request");
        if (pf == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_invalid_data), Toast.LENGTH_SHORT).show();
            return;
        }

        // Decoded with the platform default charset, unlike the other fields, which use
        // windows-1257.
        formIndex = new String(pf.getDataField(1));
        // A missing or non-numeric field 4 keeps the 60 s default; for example, "30" gives a 30000
        // ms delay.
        int timeOutInSeconds = 60;
        String timeOutStr = Utils.bytesToString(pf.getDataField(4), "windows-1257");
        try {
            timeOutInSeconds = Integer.parseInt(timeOutStr);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Cannot get timeout parameter", e);
        }
        handler.postDelayed(finishRunnable, timeOutInSeconds * 1000);

        txtHeader = (TextView) findViewById(R.id.txt_header);
        layoutDataRequest = (LinearLayout) findViewById(R.id.layout_data_request);
        layoutYesNo = (LinearLayout) findViewById(R.id.layout_yesno);

        if (formIndex.equals("1004")) {
            // YES/NO dialog
            layoutYesNo.setVisibility(View.VISIBLE);
            btnYes = (Button) findViewById(R.id.btn_yes);
            btnNo = (Button) findViewById(R.id.btn_no);
            btnYes.setOnClickListener(this);
            btnNo.setOnClickListener(this);
        } else if (formIndex.equals("1031")) {
            // Answered immediately without showing a form
            layoutDataRequest.setVisibility(View.GONE);
            layoutYesNo.setVisibility(View.GONE);
            // The answer goes out before finish; the pending timeout is removed in onDestroy.
            sendData(STATUS_SUCCESS, "");
            finish();
        } else {
            // Data request dialog
            layoutDataRequest.setVisibility(View.VISIBLE);
            txtDataRequest = (EditText) findViewById(R.id.txt_data_request);
            // Set default value
            String defaultInputValue = Utils.bytesToString(pf.getDataField(9), "windows-1257");
            // The default value is applied only when field 9 is not empty.
            if (!TextUtils.isEmpty(defaultInputValue))
                txtDataRequest.setText(defaultInputValue);
            // Min and max length validation
            int min = 0;
            String minStr = Utils.bytesToString(pf.getDataField(6), "windows-1257");
            String maxStr = Utils.bytesToString(pf.getDataField(7), "windows-1257");
            int max = 0;
            // An empty or unparsable bound stays 0, which turns off that check below.
            try {
                if (!TextUtils.isEmpty(minStr))
                    min = Integer.parseInt(minStr);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Cannot get min length parameter", e);
            }
            try {
                if (!TextUtils.isEmpty(maxStr))
                    max = Integer.parseInt(maxStr);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Cannot get max length parameter", e);
            }
            // Set validation
            if (min > 0) {
                // Copied into a final local so the anonymous watcher can read it.
                final int MIN_LENGTH = min;
                txtDataRequest.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // The minimum only marks the field with an error. The OK handler rejects
                        // only empty input, so with MIN_LENGTH 4, the text "12" still gets sent.
                        if (txtDataRequest.getText().toString().length() < MIN_LENGTH) {
                            txtDataRequest.setError(getString(R.string.msg_min_length, MIN_LENGTH));
                        } else
                            txtDataRequest.setError(null);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            }
            if (max > 0) {
                // The LengthFilter stops input past max characters; setFilters replaces any
                // filters the field already had.
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(max);
                txtDataRequest.setFilters(filterArray);
            }
            btnOk = (Button) findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(this);

        }

        String data = Utils.bytesToString(pf.getDataField(5), "windows-1257");
        // txtDataRequest is null for the yes/no and "1031" forms, so password masking (field 5
        // equal to "1") applies only to text entry.
        if (data.equals("1") && txtDataRequest != null)
            txtDataRequest.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Header
        txtHeader.setText(Utils.bytesToString(pf.getDataField(8), "windows-1257"));

    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        // Cancels the pending timeout so the terminal does not get a timeout answer after the
        // cancel answer.
        handler.removeCallbacks(finishRunnable);
        sendData(STATUS_USER_CANCEL, "");
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Removes the timeout so finishRunnable cannot send an answer after the activity is gone.
        handler.removeCallbacks(finishRunnable);
        super.onDestroy();
        finish();
    }

    // Answers the POS with a timeout status and closes the form
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires when field 4's delay passes with no answer sent.
            Log.e("XTAXI", "Timeout!");
            sendData(STATUS_TIMEOUT, "");
            finish();
        }
    };

    /**
     * Sends the answer to the POS
     *
     * @param status byte
     * @param data   answer
     */
    private void sendData(byte status, String data) {
        // Build response
        XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2,
                PointCommandManager.inputRequestAnswer(pf, status, data)));
    }

    @Override
    public void onClick(View view) {
        // Empty input shows a toast and keeps the form open; otherwise the text goes to the
        // terminal with a success status and back to the caller.
        if (view.getId() == R.id.btn_ok) {
            final String data = txtDataRequest.getText().toString();
            if (data.equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_invalid_data), Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d(TAG, "input length: " + data.length());
            sendData(STATUS_SUCCESS, data);
            Intent result = new Intent();
            result.putExtra("$input", data);
            result.putExtra("$request", formIndex);
            setResult(RESULT_OK, result);
            finish();
        } else if (view.getId() == R.id.btn_yes) {
            // Yes sends "1" and No sends "0", both with a success status; the caller gets only the
            // form index.
            sendData(STATUS_SUCCESS, "1");
            Intent result = new Intent();
            result.putExtra("$request", formIndex);
            setResult(RESULT_OK, result);
            finish();
        } else if (view.getId() == R.id.btn_no) {
            sendData(STATUS_SUCCESS, "0");
            Intent result = new Intent();
            result.putExtra("$request", formIndex);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
