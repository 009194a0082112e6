/*
 * Lets the driver adjust the receipt number and the fare before checkout, within limits set by
 * SoftTaximeter. onCreate reads the fare, receipt number and number-correction permission from the
 * intent extras and hides each section that cannot be used. The Yes handler validates and applies
 * corrections, the No handler applies none, and both then move the meter to the checkout-required
 * state and close. Back and touches outside are ignored, so only these two buttons end the dialog.
 */
package lorbetro.dev.softtaximeter.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class SoftTaxManualPriceCorrection extends XbtBaseActivity {

    private final String TAG = SoftTaxManualPriceCorrection.class.getSimpleName();
    /**
     * Extras keys filled by SoftTaximeterLayout when it opens this screen.
     */
    public static final String EXTRA_PRICE = "$price";
    public static final String EXTRA_NUMBER = "$number";
    public static final String EXTRA_ALLOW_NUM_CORRECTION = "$correctnum";
    private EditText txtPrice;
    private EditText txtNumber;
    private double price = 0;
    private int receiptNumber = 0;
    private boolean allowReceiptNumberCorrection = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }
        if (XBTConfig.switchToNightMode) {
            setTheme(R.style.XBT_DIALOG_NIGHT);
        } else {
            setTheme(R.style.XBT_DIALOG_DAY);
        }
        setContentView(R.layout.soft_tax_price_correction);
        setTitle(R.string.label_stax_correction);
        setFinishOnTouchOutside(false);
        txtPrice = (EditText) findViewById(R.id.txt_stax_price);
        txtNumber = (EditText) findViewById(R.id.txt_stax_num);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            price = b.getDouble(EXTRA_PRICE, 0);
            receiptNumber = b.getInt(EXTRA_NUMBER, 0);
            allowReceiptNumberCorrection = b.getBoolean(EXTRA_ALLOW_NUM_CORRECTION, false);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_no_data), Toast.LENGTH_SHORT).show();
            return;
        }

        // The fare is shown with the default locale's decimal separator, which may be a comma;
        // click_btnYes converts commas back to dots before parsing.
        txtPrice.setText(String.format(Locale.getDefault(), "%.2f", price));
        txtNumber.setText(String.valueOf(receiptNumber));

        if (!allowReceiptNumberCorrection) {
            findViewById(R.id.layout_number_correction).setVisibility(View.GONE);
        }

        // A zero epsilon means no price correction is allowed, and click_btnYes skips the price
        // step too.
        if (SoftTaximeter.getPriceCorrectionEpsilon() == 0) {
            findViewById(R.id.layout_price_correction).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        Log.w(TAG, "onBackPressed() - turned off");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    public void click_btnYes(View v) {
        Log.d(TAG, "click yes");
        // A non-numeric or negative number shows an error and keeps the dialog open; an unchanged
        // number is not sent.
        if (allowReceiptNumberCorrection) {
            String spin = null;
            int nin = 0;
            try {
                spin = txtNumber.getText().toString();
                nin = Integer.parseInt(spin);
                if (nin < 0) {
                    showErrorDialog(getString(R.string.msg_err_wrong_receipt_number));
                    return;
                }
            } catch (NumberFormatException e) {
                showErrorDialog(getString(R.string.msg_err_wrong_receipt_number));
                return;
            }
            // The number is applied before the price is checked, so a later price error leaves the
            // new number in place.
            if (nin != receiptNumber) {
                SoftTaximeter.correctReceiptNumber(nin);
            }
        }
        if (SoftTaximeter.getPriceCorrectionEpsilon() != 0) {
            double manualPrice = 0;
            String price = null;
            try {
                price = txtPrice.getText().toString();
                // For example "12,5" becomes "12.5", while text with both separators such as
                // "1,234.5" turns into "1.234.5", fails to parse and shows the error.
                price = price.replaceAll(",", ".");
                manualPrice = Double.parseDouble(price);
            } catch (NumberFormatException e) {
                showErrorDialog(getString(R.string.msg_err_wrong_manual_price));
                return;
            }
            // the entered price must stay within the allowed deviation from the metered fare
            if (manualPrice > (this.price + SoftTaximeter.getPriceCorrectionEpsilon()) || manualPrice < (this.price - SoftTaximeter.getPriceCorrectionEpsilon()) || manualPrice == 0) {
                showErrorDialog(getString(R.string.msg_err_wrong_manual_price));
                return;
            }
            // Example: a fare of 10.00 with epsilon 0.50 accepts 9.50 through 10.50 inclusive, and
            // zero is refused even when epsilon is larger than the fare.
            SoftTaximeter.correctPrice(manualPrice);
        }

        SoftTaximeter.switchToCheckoutRequired();
        finish();
    }

    public void click_btnNo(View v) {
        Log.d(TAG, "click no");
        SoftTaximeter.switchToCheckoutRequired();
        finish();
    }
}
