/*
 * Shows three ways to read a loyalty card: QR scan, magnetic stripe through the configured pinpad,
 * or manual entry. Each way starts a child activity with the same request code and tells it to
 * skip validation. The child's result carries the card track under "$track", and that track is
 * sent to the server in a GET_LOYALTY_INFO request with validation switched on. The activity hands
 * itself to TcpCommandHandler in onCreate to receive LCardInterface callbacks, and only
 * loyaltyInfoResponse acts on them: it opens ClientCardCheckDetails with the reply, unregisters
 * and closes. Back also unregisters and returns RESULT_CANCELED.
 */
package lorbetro.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import lorbetro.config.XBTConfig;
import lorbetro.dev.halecardreader.ui.HaleCardReaderActivity;
import lorbetro.dev.pos.fd.ui.FirstDataLoyaltyCardActivity;
import lorbetro.dev.pos.fdd200.ui.D200LoyaltyCardActivity;
import lorbetro.dev.pos.point.ui.LoyaltyProgressActivity;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.CardUnifiedResponse;
import lorbetro.network.commands.GetLoyaltyInfoRequest;
import lorbetro.network.commands.GetLoyaltyInfoResponse;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.network.commands.TariffVerificationResponse;
import lorbetro.network.commands.VoucherResponse;
import lorbetro.network.interfaces.LCardInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class LoyaltyInformationActivity extends XbtBaseActivity implements View.OnClickListener, LCardInterface
{
    private static final String TAG = "LOYALTY_INFO";
    /**
     * One request code serves all three reader paths, so onActivityResult handles their results
     * alike and expects each reader to put the track under "$track".
     */
    private static final int CODE_LOYALTY_READ = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "LOYALTY READING - onCreate()");
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this comes
        // ahead of the layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The configured orientation is applied on every API level except 26.
        if(Build.VERSION.SDK_INT != 26)
            setRequestedOrientation(XBTConfig.screenOrientation);

        if(XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);

        setContentView(R.layout.loyalty_info);

        setTitle(R.string.label_loyalty_check);
        // Touching outside the dialog-styled window does not dismiss it, so the user leaves
        // through Back or the flow ends on a reply.
        setFinishOnTouchOutside(false);

        ((Button)findViewById(R.id.btn_qr)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_mag_stripe)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_manual)).setOnClickListener(this);

        // Hands this activity to TcpCommandHandler so the server's loyalty replies reach the
        // LCardInterface methods below; shutDown reverses it.
        TcpCommandHandler.setLCardInterface(this);
    }

    /**
     * Unregisters from TcpCommandHandler; it is called on Back and after a loyalty info reply, not
     * from onDestroy.
     */
    private void shutDown()
    {
        TcpCommandHandler.removeLCardInterface();
    }

    @Override
    public void onBackPressed()
    {
        Log.d(TAG,"onBackPressed()");
        shutDown();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG,"onDestroy()");
        super.onDestroy();
        finish();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(id == R.id.btn_qr)
            readLoyaltyByQR();
        else if(id == R.id.btn_mag_stripe)
            readLoyaltyByMagStripe();
        else if(id == R.id.btn_manual)
            readLoyaltyByManualInput();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK carries a track; a cancelled reader leaves this screen open for another
        // try.
        if(requestCode == CODE_LOYALTY_READ) {
            if(resultCode == RESULT_OK) {
                Bundle extras = intent.getExtras();
                // The track is read under "$track"; a reader that puts its value under another key
                // yields null here, and that null is sent as the card number.
                requestLoyaltyInformation(extras.getString("$track"));
            }
        }
    }

    private void readLoyaltyByQR()
    {
        Intent intent = new Intent(this, LoyaltyQRReaderActivity.class);
        Bundle data = new Bundle();
        // false makes the QR reader return the scanned track at once instead of running its own
        // card validation.
        data.putBoolean(LoyaltyQRReaderActivity.EXTRA_VALIDATION, false);
        intent.putExtras(data);
        startActivityForResult(intent, CODE_LOYALTY_READ);
    }

    private void readLoyaltyByMagStripe()
    {
        // Picks the card-reading activity by configured terminal type: 1, 2, 4 and 6 each launch a
        // reader, 3 shows that this pinpad lacks loyalty card support, and any other value shows
        // an unknown-terminal message and starts nothing.
        if(XBTConfig.POS_TERMINAL == 1)
        {
            Intent intent = new Intent(this, LoyaltyProgressActivity.class);
            Bundle data = new Bundle();
            data.putBoolean("$validation", false);
            intent.putExtras(data);
            startActivityForResult(intent, CODE_LOYALTY_READ);
        }
        else if(XBTConfig.POS_TERMINAL == 2)
        {
            Intent intent = new Intent(this, FirstDataLoyaltyCardActivity.class);
            Bundle data = new Bundle();
            data.putBoolean("$validation", false);
            intent.putExtras(data);
            startActivityForResult(intent, CODE_LOYALTY_READ);
        }
        else if(XBTConfig.POS_TERMINAL == 3)
        {
            Toast.makeText(getApplicationContext(),"This pinpad does not support loyalty cards!",
                    Toast.LENGTH_SHORT).show();
        }
        else if(XBTConfig.POS_TERMINAL == 4)
        {
            Intent intent = new Intent(this, HaleCardReaderActivity.class);
            Bundle data = new Bundle();
            data.putBoolean("$validation", false);
            intent.putExtras(data);
            startActivityForResult(intent, CODE_LOYALTY_READ);
        }
        else if(XBTConfig.POS_TERMINAL == 6)
        {
            Intent intent = new Intent(this, D200LoyaltyCardActivity.class);
            Bundle data = new Bundle();
            data.putBoolean("$validation", false);
            intent.putExtras(data);
            startActivityForResult(intent, CODE_LOYALTY_READ);
        }
        else
        {
            Toast.makeText(getApplicationContext(),"Unknown terminal!",Toast.LENGTH_SHORT).show();
        }
    }

    private void readLoyaltyByManualInput()
    {
        Intent intent = new Intent(this, LoyaltyCardManualActivity.class);
        Bundle data = new Bundle();
        data.putBoolean("$validation", false);
        intent.putExtras(data);
        startActivityForResult(intent, CODE_LOYALTY_READ);
    }

    private void requestLoyaltyInformation(String track)
    {
        GetLoyaltyInfoRequest request = new GetLoyaltyInfoRequest();

        request.IMEI = XBTConfig.IMEI;
        request.CARD_NUMBER = track;
        // Validation is asked of the server here because every reader was told to skip it.
        request.PERFORM_VALIDATION = true;

        // The reply arrives later through loyaltyInfoResponse.
        TcpCommandHandler.GET_LOYALTY_INFO(request);
    }

    // region LCardInterface implementation

    @Override
    public void loyaltyCardResponse(LCardValidationResponse response) {}

    /**
     * These remaining LCardInterface callbacks are ignored on this screen.
     */
    @Override
    public void cardUnifiedResponse(CardUnifiedResponse response) {}

    @Override
    public void loyaltyInfoResponse(GetLoyaltyInfoResponse response)
    {
        Intent intent = new Intent(this, ClientCardCheckDetails.class);

        Bundle data = new Bundle();
        // The whole response object is passed to ClientCardCheckDetails as a Serializable extra
        // under "$info".
        data.putSerializable("$info", response);

        intent.putExtras(data);
        startActivity(intent);

        // Unregistering before finish stops further replies from reaching the closing activity.
        shutDown();

        finish();
    }

    @Override
    public void voucherResponse(VoucherResponse response) {}

    @Override
    public void tariffVerification(TariffVerificationResponse response) {}

    @Override
    public void serverError() {}

    // endregion
}
