/*
 * Shows an on-screen prompt for a request passed in the launching intent under "$request". Data
 * field 0 names the form: S03 is a yes/no question, and every other form uses a text-entry box
 * with an OK button. Data field 1, after its first 9 bytes, is decoded as windows-1257 and split
 * on '\r'. Part 0 is the header, and the following parts are body lines and, for S03, button
 * labels. Each user answer is reported through FirstDataCommandManager.dialogResult with the
 * request's msgId and a one-byte code, and is also returned to the caller as an activity result.
 */
package lorbetro.dev.pos.fd.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.FirstDataCommandManager;
import lorbetro.dev.pos.fd.ecr.EcrDialogRequest;
import lorbetro.log.Log;
import lorbetro.xbt2.R;

public class DialogRequestActivity extends Activity implements View.OnClickListener {

    private final String TAG = "DIALOG_REQUEST";
    private EcrDialogRequest pkgRequest;
    private String formIndex = "";
    /**
     * These are the result codes sent back with the answer: enter for confirmed text input and
     * escape for the back key.
     */
    private final byte CODE_ENTER_PRESSED = 0x20;
    private final byte CODE_ESC_PRESSED = 0x21;
    private final byte CODE_TIMEOUT = 0x22;
    private Button btnYes;
    private Button btnNo;
    private Button btnOk;
    private TextView txtHeader;
    private TextView txtBody;
    private LinearLayout layoutDataRequest;
    private LinearLayout layoutYesNo;
    private EditText txtDataRequest;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The configured orientation is applied on every API level except Android 8.0 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(XBTConfig.screenOrientation);
        }

        // The theme is chosen before setContentView so that the layout is inflated with it.
        if (XBTConfig.switchToNightMode) {
            setTheme(R.style.XBT_DIALOG_NIGHT);
        } else {
            setTheme(R.style.XBT_DIALOG_DAY);
        }

        setContentView(R.layout.fd_dialog_request);

        setFinishOnTouchOutside(false);

        final Bundle bundle = this.getIntent().getExtras();
        // If extras or the request are missing, a toast is shown and setup stops early. Neither
        // button layout is made visible in that case.
        if (bundle == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_no_data), Toast.LENGTH_SHORT).show();
            return;
        }

        pkgRequest = (EcrDialogRequest) bundle.getSerializable("$request");
        if (pkgRequest == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_invalid_data), Toast.LENGTH_SHORT).show();
            return;
        }

        // The form code is decoded with the platform default charset and drives both the layout
        // choice and how the text parts are read.
        formIndex = new String(pkgRequest.getDataField(0));

        txtHeader = (TextView) findViewById(R.id.txt_header);
        txtBody = (TextView) findViewById(R.id.txt_body);

        layoutDataRequest = (LinearLayout) findViewById(R.id.layout_data_request);
        layoutYesNo = (LinearLayout) findViewById(R.id.layout_yesno);

        if (formIndex.equals("S03")) {
            Log.d(TAG, "yes/no request dialog");
            layoutYesNo.setVisibility(View.VISIBLE);
            btnYes = findViewById(R.id.btn_yes);
            btnNo = findViewById(R.id.btn_no);

            btnYes.setOnClickListener(this);
            btnNo.setOnClickListener(this);
        } else {
            Log.d(TAG, "data entering dialog dialog");
            layoutDataRequest.setVisibility(View.VISIBLE);
            txtDataRequest = findViewById(R.id.txt_data_request);
            btnOk = findViewById(R.id.btn_ok);

            btnOk.setOnClickListener(this);
        }

        // the first 9 bytes of the text field are skipped
        String text;
        try {
            // Field 1 must be at least 9 bytes long, or the length passed to the String
            // constructor goes negative. If windows-1257 is unavailable, the default charset is
            // used instead.
            text = new String(pkgRequest.getDataField(1), 9, pkgRequest.getDataField(1).length - 9, "windows-1257");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "unsopported encoding", e);
            text = new String(pkgRequest.getDataField(1), 9, pkgRequest.getDataField(1).length - 9);
        }
        Log.d(TAG, "text = " + text);

        // String.split drops trailing empty strings, so optional trailing parts may simply be
        // absent.
        String[] parts = text.split("\r");
        Log.d(TAG, "parts count = " + parts.length);
        Log.d(TAG, "parts str = " + parts.toString());
        for (int i = 0; i < parts.length; i++) {
            Log.d(TAG, i + " - " + parts[i]);
        }

        txtHeader.setText(parts[0]);

        // S01 and S04 show two body lines and may prefill the input with part 3. When part 3 is
        // absent, the input starts empty.
        if (formIndex.equals("S01") || formIndex.equals("S04")) {
            txtBody.append(parts[1] + "\n");
            txtBody.append(parts[2]);

            txtDataRequest.setText(parts.length > 3 ? parts[3] : "");
        } else if (formIndex.equals("S02")) {
            txtBody.append(parts[1] + "\n");
            txtBody.append(parts[2]);
        } else if (formIndex.equals("S03")) {
            txtBody.append(parts[1] + "\n");
            txtBody.append(parts[2] + "\n");
            txtBody.append(parts[3] + "\n");
            txtBody.append(parts[4]);

            btnYes.setText(parts[5]);
            btnYes.setTag((byte) 0x30);

            // The no button is shown only when exactly seven parts arrived. Otherwise only the yes
            // button remains.
            if (parts.length == 7) {
                btnNo.setText(parts[6]);
                btnNo.setTag((byte) 0x31);
            } else {
                Log.e(TAG, "lenght != 7, disabling one button");
                btnNo.setVisibility(View.GONE);
            }
        } else if (formIndex.equals("S05")) {
            // S05 lists menu entries numbered from 0 by their position, and blank entries are
            // skipped without renumbering. For example, parts "Hdr", "A", "", "C" show "0 - A" and
            // "2 - C".
            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].equals("")) {
                    txtBody.append((i - 1) + " - " + parts[i] + "\n");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        // The back key reports the escape code with no data and ends the dialog as cancelled.
        sendData(CODE_ESC_PRESSED, "");

        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

        finish();
    }

    private void sendData(byte code, String data) {
        // msgId ties the answer to the request that opened the dialog. The data is encoded with
        // the platform default charset.
        FirstDataCommandManager.dialogResult(pkgRequest.msgId, formIndex, code, data.getBytes());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            Log.d(TAG, "onClick() - ok");

            String input = txtDataRequest.getText().toString();

            // Empty input is refused and the dialog stays open for another attempt.
            if (input.equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_invalid_data), Toast.LENGTH_SHORT).show();
                return;
            }

            // For an S05 menu, the first typed character's byte is itself the result code and no
            // data is sent. Typing "2" to choose "2 - C" sends 0x32.
            if (formIndex.equals("S05")) {
                sendData(input.getBytes()[0], "");
            } else {
                sendData(CODE_ENTER_PRESSED, input);
            }

            // The caller receives the typed text under "$input" and the form code under
            // "$request".
            Intent intentResult = new Intent();
            intentResult.putExtra("$input", input);
            intentResult.putExtra("$request", formIndex);

            setResult(RESULT_OK, intentResult);
            finish();
        } else if (v.getId() == R.id.btn_yes) {
            Log.d(TAG, "onClick() - yes");
            // The tag set while laying out the buttons (0x30 for yes) is unboxed and sent as the
            // result code.
            sendData((byte) btnYes.getTag(), "");

            Intent intentResult = new Intent();
            intentResult.putExtra("$request", formIndex);

            setResult(RESULT_OK, intentResult);
            finish();
        } else if (v.getId() == R.id.btn_no) {
            Log.d(TAG, "onClick() - no");
            // The no button reports its tag 0x31. The button is only clickable when it was made
            // visible with seven parts.
            sendData((byte) btnNo.getTag(), "");

            Intent intentResult = new Intent();
            intentResult.putExtra("$request", formIndex);

            setResult(RESULT_OK, intentResult);
            finish();
        }
    }
}
