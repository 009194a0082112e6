/*
 * Takes a card PAN typed into a text field and acts on it when OK is pressed. It either returns
 * the PAN directly as EXTRA_PAN, or first passes it to LoyaltyCardValidationActivity and returns
 * that activity's response as "$response" along with the PAN. Whether validation runs depends on
 * EXTRA_VALIDATION, which defaults to true when absent. Back is ignored, so the normal way out is
 * the OK button.
 */
package lorbetro.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

/**
 * Class was develop in order to scan and validate a Loyalty Card using input PAN number
 */
public class ReadCardPANActivity extends XbtBaseActivity implements View.OnClickListener
{
    private final String TAG = ReadCardPANActivity.class.getSimpleName();

    private static final int CODE_LCARD_VALIDATION = 2;

    // region Extras

    public static final String EXTRA_VALIDATION = "$validation";
    public static final String EXTRA_PAN = "$pan";

    // endregion

    private String cardTrack = "";

    /**
     * The text captured in cardTrack at OK time is returned with the validation response; this
     * flag decides whether that validation step runs.
     */
    private boolean mValidationRequired = true;

    private EditText txtPan;
    private Button btnOk;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG,"onCreate()");
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(Build.VERSION.SDK_INT != 26)
            setRequestedOrientation(XBTConfig.screenOrientation);

        if(XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);
        setContentView(R.layout.read_manual_pan);

        setTitle(R.string.label_loyalty_manual_input);

        txtPan = (EditText) findViewById(R.id.txt_pan);
        btnOk = (Button) findViewById(R.id.btn_ok);

        btnOk.setOnClickListener(this);

        Bundle extra = getIntent().getExtras();
        // With no extras, validation stays required through the field's default of true.
        if(extra == null)
        {
            Log.d(TAG,"No parameters, exitting...");
            return;
        }
        else
            mValidationRequired = extra.getBoolean(EXTRA_VALIDATION,true);
    }

    @Override
    public void onBackPressed()
    {
        Log.d(TAG,"onBackPressed() - turned off");
        // do nothing!
    }

    private void sendCommand()
    {
        cardTrack = txtPan.getText().toString();

        Log.d(TAG,"PAN = " + cardTrack);

        // Empty input only shows a message and leaves the screen open for another try.
        if(TextUtils.isEmpty(cardTrack))
        {
            Log.d(TAG,"No PAN parameter!");
            Toast.makeText(getApplicationContext(), getString(R.string.msg_no_data), Toast.LENGTH_SHORT).show();
            return;
        }

        // A sum of 0 is passed on, so the validation activity always receives "$checksum" as false
        // from this screen.
        if(mValidationRequired)
            requestLoyaltyCardValidation(cardTrack,0);
        else
        {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_PAN,cardTrack);
            setResult(RESULT_OK,intent);
            finish();
        }
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.btn_ok)
            sendCommand();
    }

    private void requestLoyaltyCardValidation(String track, double sum)
    {
        Intent intent = new Intent(this,LoyaltyCardValidationActivity.class);

        Bundle data = new Bundle();

        data.putString("$card", track);
        data.putDouble("$SUM", sum);
        data.putBoolean("$checksum",sum != 0);

        intent.putExtras(data);

        startActivityForResult(intent, CODE_LCARD_VALIDATION);
    }

    private void processLoyaltyCardValidationResponse(LCardValidationResponse response)
    {
        Intent intent = new Intent();

        intent.putExtra("$response",response);
        // The PAN is returned even when the response is null, which happens when validation
        // returned anything other than RESULT_OK.
        intent.putExtra(EXTRA_PAN,cardTrack);

        setResult(RESULT_OK,intent);

        // finish this stuff
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only validation results are handled, since this is the only child activity started here.
        if(requestCode == CODE_LCARD_VALIDATION)
        {
            if(resultCode == RESULT_OK)
            {
                processLoyaltyCardValidationResponse((LCardValidationResponse)intent.getSerializableExtra("$response"));
            }
            else
                processLoyaltyCardValidationResponse(null);
        }
    }
}
