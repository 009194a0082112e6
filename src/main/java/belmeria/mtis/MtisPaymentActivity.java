/*
 * Screen that reads a payment amount and hands it on to the payment status screen. onCreate sets
 * up a title-less layout and reads the order id from the launching intent's extras. Accept parses
 * the amount, packs the IMEI, amount and order id into an MtisPayment extra, starts the status
 * screen and closes this one. Cancel and Back set RESULT_CANCELED and close.
 */
package belmeria.mtis;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import dalrotro.xtaxi.R;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;

public class MtisPaymentActivity extends Activity implements View.OnClickListener {
    private final String TAG = "MTIS_PAYMENT";
    private EditText txtAmount;
    private long orderId = 0;
    private double amount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The orientation from preferences is skipped only on Android 8.0 (API 26); every other
        // version applies it.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        }
        setContentView(R.layout.mtis_payment);
        txtAmount = (EditText) findViewById(R.id.txt_amount);
        Button btnAccept = (Button) findViewById(R.id.btn_accept);
        btnAccept.setOnClickListener(this);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        // Touching outside the window does not close it, so only the buttons or Back end this
        // screen.
        this.setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        Bundle b;
        b = intent.getExtras();
        if (b == null) {
            Log.e(TAG, "No data in extras");
            return;
        }
        // getLong returns 0 for a missing key, and orderId is also 0 when there are no extras. In
        // both cases the problem is only logged, and a payment can still be sent with order id 0.
        orderId = b.getLong("$ORDERID");
        if (orderId == 0) {
            Log.e(TAG, "No ORDER_ID");
        }
    }

    private void requestMtisPayment() {
        MtisPayment mp = new MtisPayment();
        mp.IMEI = CompanyInfo.getCompany().getIMEI();
        mp.AMMOUNT = amount;
        mp.ORDER_ID = orderId;
        Intent i = new Intent(this, MtisPaymentStatusActivity.class);
        Bundle b = new Bundle();
        // The status screen must read the same "$mp" key. This screen finishes right after, so
        // Back from the status screen does not return here.
        b.putSerializable("$mp", mp);
        i.putExtras(b);
        startActivity(i);
        finish();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        setResult(RESULT_CANCELED);
        finish();
        return;
    }

    /**
     * Stores the parsed amount in the field as a side effect. Any text that Double.parseDouble
     * accepts passes, for example "12.5" gives 12.5. An empty or non-numeric field shows a toast
     * and keeps the screen open.
     */
    private boolean isValidData() {
        String strAmount = txtAmount.getText().toString();
        try {
            amount = Double.parseDouble(strAmount);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Cannot parse data", e);
            Toast.makeText(getApplicationContext(), getString(R.string.msg_txt_mtis_invalid_data), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept:
                if (!isValidData()) {
                    return;
                }
                requestMtisPayment();
                break;
            case R.id.btn_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

}
