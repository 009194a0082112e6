/*
 * Shows the checkout screen for a finished trip. Under TAX85 it asks the hardware taximeter for
 * trip info and waits for the tripInfo callback; under SOFT it reads the software taximeter's
 * paycheck directly. Both paths compute a rounded total, store the receipt in PaycheckContainer
 * and post MSG_TOTAL to ReceiverHandler, which fills the views on the handler's thread and then
 * picks which action buttons to show. Each button tap opens the tips, extras, card or receipt
 * screen and disables the button for five seconds. A broadcast receiver supplies the order id and
 * offer number, and shutdown detaches that receiver and the taximeter callbacks before the screen
 * closes.
 */
package lorbetro.dev.taximeter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import lorbetro.cache.PaycheckContainer;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.softtaximeter.interfaces.SoftReceiptInterface;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.dev.taximeter.commands.HaleResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterDataResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.commands.WriteDiscountResponse;
import lorbetro.dev.taximeter.commands.WriteDriverNumberResponse;
import lorbetro.dev.taximeter.commands.WriteExtraResponse;
import lorbetro.dev.taximeter.commands.WriteFixedPriceResponse;
import lorbetro.dev.taximeter.commands.WriteFutureTariffResponse;
import lorbetro.dev.taximeter.commands.WriteTariffNumResponse;
import lorbetro.dev.taximeter.commands.WriteTaximeterFunctionResponse;
import lorbetro.dev.taximeter.commands.WriteTipsResponse;
import lorbetro.dev.taximeter.interfaces.TaximeterInterface;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.integration.XBT_Integration;
import lorbetro.log.Log;
import lorbetro.ui.CardUnifiedRequestActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class CheckoutActivity extends XbtBaseActivity implements View.OnClickListener, TaximeterInterface,
        SoftReceiptInterface {
    private final String TAG = "CHECKOUT";
    /**
     * Delay in milliseconds before a button disabled by disableButton is enabled again through
     * MSG_BUTTON_TRIGGER.
     */
    private final int BUTTON_VISIBILITY_TIMEOUT = 5000; //5 sec
    /**
     * Request codes for startActivityForResult; the exit paths also pass them to finishActivity so
     * child screens opened from here close with this one.
     */
    private final int CODE_EXTRAS = 2;
    private final int CODE_TIPS = 3;
    private final int CODE_UNI_PROCESS = 4;

    private TextView txtTotal;
    private TextView txtStatus;
    private TextView txtDiscountCard;
    private TextView txtClientDiscount;
    private TextView txtDiscountAmount;
    private Button btnTips;
    private Button btnExtra;
    private Button btnUniCard;
    private Button btnSkip;

    /**
     * Created with the activity, so it is bound to the thread that builds the activity; callbacks
     * post messages to it instead of changing views themselves.
     */
    private ReceiverHandler handler = new ReceiverHandler();
    /**
     * Stays null until tripInfo or getSoftTaxReceipt fills it; the handler and the button actions
     * read it from there.
     */
    private Paycheck paycheck = null;

    /**
     * Set by orderDataReceiver; stays 0 until that broadcast arrives and is passed as is to the
     * card screen.
     */
    private long orderId = 0;
    private String autoOfferNr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        //request screen orientation are loaded from config
        setRequestedOrientation(XBTConfig.screenOrientation);
        // The theme is chosen before setContentView so the layout is inflated with the day or
        // night style.
        if(XBTConfig.switchToNightMode) setTheme(R.style.XBT_NIGHT);
        else setTheme(R.style.XBT_DAY);
        setContentView(R.layout.checkout);
        setFinishOnTouchOutside(false);

        initView();

        // The receiver is registered before requestOrderId so a reply broadcast sent in response
        // is not missed; RECEIVER_NOT_EXPORTED limits it to broadcasts from inside the app.
        ContextCompat.registerReceiver(this, orderDataReceiver, new IntentFilter("lorbetro.integration.ACTION_RECEIVE_DATA"), ContextCompat.RECEIVER_NOT_EXPORTED);
        XBT_Integration.requestOrderId();

        // The TAX85 path is asynchronous: the receipt arrives later through tripInfo, while the
        // SOFT path reads it straight away.
        if(XBTConfig.TAX_TYPE.equals("TAX85")) {
            //read trip info
            TaximeterController.readTripInfo();
            // Registering this activity with the parser routes tripInfo, tripTips, taximeterStatus
            // and commandError here.
            TaximeterParser.setTaximeterInterface(this);

        } else if(XBTConfig.TAX_TYPE.equals("SOFT")) {
            //get paycheck object
            SoftTaximeter.setSoftReceiptInterface(this);

            // The receipt is read now and read again when the receiver gets a non-empty offer
            // number.
            getSoftTaxReceipt();
        }
    }

    private void initView() {
        txtTotal = (TextView) findViewById(R.id.txt_total);
        txtStatus = (TextView) findViewById(R.id.txt_status);
        txtDiscountCard = (TextView) findViewById(R.id.txt_client_card);
        txtClientDiscount = (TextView) findViewById(R.id.txt_client_discount);
        txtDiscountAmount = (TextView) findViewById(R.id.text_paycheck_discount_price);

        btnTips = (Button) findViewById(R.id.btn_tips);
        btnExtra = (Button) findViewById(R.id.btn_extra);
        btnUniCard = (Button) findViewById(R.id.btn_uni_card);
        btnSkip = (Button) findViewById(R.id.btn_skip);
    }

    /**
     * Runs only from the MSG_TOTAL branch. Tips need TIPS_MAX > 0 and no tips yet; extras need an
     * extras type, no extra yet and no fixed price; the card button also needs the checkout
     * restriction, no discount id, no fixed price and no discount fare; skip is offered only under
     * SOFT. A listener is attached each time a button is made visible.
     */
    private void refreshControls() {
        Log.d(TAG, "refreshing controls...");

        //tips button
        if(XBTConfig.TIPS_MAX > 0 && paycheck.TIPS == 0) {
            btnTips.setVisibility(View.VISIBLE);
            btnTips.setOnClickListener(this);
        } else btnTips.setVisibility(View.GONE);

        //if paycheck is empty - exit
        if(paycheck == null) {
            Log.e(TAG, "Receipt = null");
            return;
        }

        //extras button
        if(XBTConfig.EXTRAS_TYPE != 0 && paycheck.EXTRA == 0 && !paycheck.isFixedPrice()) {
            btnExtra.setVisibility(View.VISIBLE);
            btnExtra.setOnClickListener(this);
        } else btnExtra.setVisibility(View.GONE);

        //uni process card button
        if(XBTConfig.CARD_UNI_PROCESS_TYPE != 0 && XBTConfig.cardProcessRestriction.hasRestrictionCheckout()
                && paycheck.DISCOUNT_ID == 0 && !paycheck.isFixedPrice() && !paycheck.isDiscountFare()) {
            btnUniCard.setVisibility(View.VISIBLE);
            btnUniCard.setOnClickListener(this);
        } else  btnUniCard.setVisibility(View.GONE);

        if (XBTConfig.TAX_TYPE.equals("SOFT")) {
            btnSkip.setVisibility(View.VISIBLE);
            btnSkip.setOnClickListener(this);
        } else btnSkip.setVisibility(View.GONE);
    }

    /**
     * The button itself travels as the message object, so one MSG_BUTTON_TRIGGER code serves all
     * four buttons.
     */
    private void disableButton(Button button) {
        button.setEnabled(false);
        Message msg = handler.obtainMessage(handler.MSG_BUTTON_TRIGGER, button);
        handler.sendMessageDelayed(msg, BUTTON_VISIBILITY_TIMEOUT);
    }

    @Override
    public void onBackPressed() {
        // Back does not just pop the screen: listeners and pending messages are released first
        // through shutdown.
        Log.d(TAG, "Paycheck onBackPressed() - turned off. xa-xa!");
        shutdown();
        finish();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // onResume also runs right after onCreate, so a fresh start sends readTripInfo twice; on
        // return from the tips, extras or card screens it refreshes the total.
        if(XBTConfig.TAX_TYPE.equals("TAX85")) {
            TaximeterController.readTripInfo();
            TaximeterParser.setTaximeterInterface(this);
        }
    }

    private void shutdown() {
        // shutdown can run from several exit paths, so a second unregister throws
        // IllegalArgumentException, which is caught and logged here.
        try {
            unregisterReceiver(orderDataReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "OrderDataReceiver is not registered!", e);
        }

        // Both listeners are removed whatever TAX_TYPE is, so neither taximeter calls back into a
        // closed screen.
        SoftTaximeter.removeSoftReceiptInterface();
        TaximeterParser.removeTaximeterInterface();

        if(handler != null) {
            // Drops pending re-enable messages so none reaches a button after the screen is gone.
            handler.removeMessages(handler.MSG_BUTTON_TRIGGER);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_tips) {
            Log.d(TAG, "[onClick] - setTips()");
            disableButton(btnTips);
            setTips();
        } else if (id == R.id.btn_extra) {
            Log.d(TAG, "[onClick] - setExtra()");
            disableButton(btnExtra);
            setExtra();
        } else if (id == R.id.btn_uni_card) {
            Log.d(TAG, "[onClick] - card uni process");
            disableButton(btnUniCard);
            cardUniProcess();
        } else if (id == R.id.btn_skip) {
            Log.d(TAG, "[onClick] - skip()");
            disableButton(btnSkip);
            skipCheckout();
        }
    }

    private void skipCheckout() {
        Log.w(TAG, "Skip checkout...");

        //open paycheck activity
        Bundle bundle = new Bundle();
        // Offered only under SOFT; the receipt number goes to PaycheckActivity under the key "id",
        // and the soft trip is finished only after this screen and its children are closed.
        bundle.putInt("id", paycheck.RECEIPT_NUM);
        Intent intent = new Intent(this, PaycheckActivity.class);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        Log.w(TAG, "End of checkout! Exitting...");
        shutdown();
        finishActivity(CODE_EXTRAS);
        finishActivity(CODE_TIPS);
        finish();

        SoftTaximeter.finishTrip();
    }

    private void cardUniProcess() {
        Log.d(TAG, "cardUniProcess()");

        // Card type, validation flag and orderId travel as extras; orderId is 0 if the order
        // broadcast has not arrived yet.
        Intent intent = new Intent(this, CardUnifiedRequestActivity.class);
        Bundle data = new Bundle();
        data.putByte("$crt", XBTConfig.CARD_UNI_PROCESS_TYPE);
        data.putBoolean("$validation", XBTConfig.PRM_CARD_UNI_VALIDATE);
        data.putLong("$orderid", orderId);
        intent.putExtras(data);
        startActivityForResult(intent, CODE_UNI_PROCESS);
    }

    private void setTips() {
        Intent intent = new Intent(this, SetTipsActivity.class);
        startActivityForResult(intent, CODE_TIPS);
    }

    private void setExtra() {
        Intent intent = new Intent(this, SetExtrasActivity.class);
        startActivityForResult(intent, CODE_EXTRAS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the card result is handled; RESULT_OK under TAX85 triggers a new trip read so an
        // applied discount shows up via tripInfo.
        if(requestCode == CODE_UNI_PROCESS) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Card uni-process RESULT_OK");
                if(XBTConfig.TAX_TYPE.equals("TAX85")) TaximeterController.readTripInfo();
            }
        }
    }

    @Override
    public void commandError(TaxCmdAnswer cmdAnswer) {
        Log.e(TAG, "Taximeter command error");
        if(handler != null) {
            // The error text is resolved with this activity as context and posted, so the status
            // line and dialog change on the handler's thread.
            Message msg = handler.obtainMessage(handler.MSG_INFO_ERR, cmdAnswer.getMessageByCode(this));
            msg.sendToTarget();
        }
    }

    /* Taximeter callback methods */
    @Override
    public void tripInfo(ReadTripInfoResponse response) {
        Log.i(TAG, "Trip info response");
        if(isErrorResponse(response)) return;

        paycheck = response.getPaycheck();
        // Each part is scaled by decimalCorrection and then summed, for example FARE 1200, EXTRA
        // 200 and TIPS 100 with decimalCorrection 100 give 12 + 2 + 1 = 15 before rounding to
        // decimalPlaces.
        paycheck.TOTAL_PRICE = (paycheck.FARE / XBTConfig.decimalCorrection)
                + (paycheck.EXTRA / XBTConfig.decimalCorrection)
                + (paycheck.TIPS / XBTConfig.decimalCorrection);
        paycheck.TOTAL_PRICE = Utils.round(paycheck.TOTAL_PRICE, XBTConfig.decimalPlaces);

        // For a discount fare the card, percent and id come from the trip runtime settings; a
        // non-zero DISCOUNT_ID then hides the card button.
        if(paycheck.isDiscountFare()) {
            if (XBTConfig.tripRuntimeSettings != null) {
                paycheck.DISCOUNT_CARD = XBTConfig.tripRuntimeSettings.discountCard;
                paycheck.CLIENT_DISCOUNT = XBTConfig.tripRuntimeSettings.discountPerCent;
                paycheck.DISCOUNT_ID = XBTConfig.tripRuntimeSettings.discountId;
            } else Log.e(TAG, "tripRuntimeSettings = null");
        }

        //add extras if required
        if(XBTConfig.tripRuntimeSettings != null) paycheck.extrasList = XBTConfig.tripRuntimeSettings.extras;

        // The receipt is stored in the shared container before the total is posted.
        PaycheckContainer.update(paycheck);

        if(handler != null) {
            Message msg = handler.obtainMessage(handler.MSG_TOTAL, paycheck.TOTAL_PRICE);
            msg.sendToTarget();
        }
    }

    @Override
    public void driverNumber(WriteDriverNumberResponse driverNumberResponse) {

    }

    @Override
    public void fixedPriceResponse(WriteFixedPriceResponse fixedPriceResponse) {

    }

    @Override
    public void functionResponse(WriteTaximeterFunctionResponse functionResponse) {

    }

    @Override
    public void futureTariffResponse(WriteFutureTariffResponse futureTariffResponse) {

    }

    @Override
    public void startTariffNumResponse(WriteTariffNumResponse tariffNumResponse) {

    }

    @Override
    public void taximeterDataResponse(ReadTaximeterDataResponse taximeterDataResponse) {

    }

    @Override
    public void taximeterParameter(ReadTaximeterParameterResponse taximeterParameterResponse) {

    }

    @Override
    public void taximeterStatus(byte group, byte code) {
        Log.i(TAG, "Taximeter status received!");

        // Three status pairs close the screen: 0x05/0x01 ends checkout, 0x03/0x01 only when
        // BT_TYPE is LIGHT, and 0x04/0x00 returns to tariff; every other pair is ignored.
        if(group == 0x05 && code == 0x01) {
            //[0x05]-[0x01] - end of checkout - exit
            Log.w(TAG, "End of checkout on [0x05]-[0x01]! Exitting...");

            shutdown();
            finishActivity(CODE_EXTRAS);
            finishActivity(CODE_TIPS);
            finishActivity(CODE_UNI_PROCESS);
            finish();
        } else if(group == 0x03 && code == 0x01) {
            //[0x03]-[0x01] - exit only for LIGHT version of software
            if(XBTConfig.BT_TYPE.equals("LIGHT")) {
                Log.w(TAG, "[Light BB] End of checkout on [0x03]-[0x01]! Exiting...");

                shutdown();
                finishActivity(CODE_EXTRAS);
                finishActivity(CODE_TIPS);
                finishActivity(CODE_UNI_PROCESS);
                finish();
            }
        } else if(group == 0x04 && code == 0x00) {
            //[0x04]-[0x00] - switched back to tariff
            Log.w(TAG, "Switching back to tariff! Exitting...");

            shutdown();
            finishActivity(CODE_EXTRAS);
            finishActivity(CODE_TIPS);
            finishActivity(CODE_UNI_PROCESS);
            finish();
        }
    }

    @Override
    public void tripDiscount(WriteDiscountResponse discountResponse) {

    }

    @Override
    public void tripExtras(WriteExtraResponse extraResponse) {

    }

    @Override
    public void tripTips(WriteTipsResponse tipsResponse) {
        Log.i(TAG, "Trip tips response!");
        if(isErrorResponse(tipsResponse)) return;

        // After a tips success the trip is read again, which comes back through tripInfo and
        // refreshes the total and the buttons.
        if(handler != null) handler.obtainMessage(handler.MSG_INFO_R, R.string.txt_tips_ok).sendToTarget();
        TaximeterController.readTripInfo();
    }

    private boolean isErrorResponse(HaleResponse response) {
        // On an error response the message is posted for the status line and dialog, and true
        // tells the caller to stop.
        if(response.isErrorResponse()) {
            if(handler != null) handler.obtainMessage(handler.MSG_INFO_ERR, response.getErrorMessage()).sendToTarget();
            return true;
        }
        return false;
    }

    /* S-TAX methods */
    private void getSoftTaxReceipt() {
        // Uses the same total formula as tripInfo and also saves the container to file; runs from
        // onCreate, the offer-number broadcast and each S-TAX change callback.
        Log.i(TAG, "Get S-TAX receipt");

        paycheck = SoftTaximeter.getPaycheck();
        paycheck.TOTAL_PRICE = (paycheck.FARE / XBTConfig.decimalCorrection)
                + (paycheck.EXTRA / XBTConfig.decimalCorrection)
                + (paycheck.TIPS / XBTConfig.decimalCorrection);
        paycheck.TOTAL_PRICE = Utils.round(paycheck.TOTAL_PRICE, XBTConfig.decimalPlaces);

        if (paycheck != null) {
            Log.d(TAG, "PAYCHECK:\n" + paycheck.toString());
            PaycheckContainer.update(paycheck);
            PaycheckContainer.saveToFile();
        }

        if (handler != null)
            handler.obtainMessage(handler.MSG_TOTAL, paycheck.TOTAL_PRICE).sendToTarget();
        Log.d(TAG, "offer nr = " + autoOfferNr);
    }

    @Override
    public void discountChanged(double cents) {
        Log.i(TAG, "S-TAX discount response!");
        // A success message is shown, then the receipt is read again so the total and buttons
        // follow the change.
        if(handler != null) handler.obtainMessage(handler.MSG_INFO_R, R.string.txt_discount_ok).sendToTarget();
        getSoftTaxReceipt();
    }

    @Override
    public void extrasChanged(double cents) {
        Log.i(TAG, "S-TAX extras response!");
        // Same flow as discountChanged, for extras.
        if(handler != null) handler.obtainMessage(handler.MSG_INFO_R, R.string.txt_extras_ok).sendToTarget();
        getSoftTaxReceipt();
    }

    @Override
    public void tipsChanged(double cents) {
        Log.i(TAG, "S-TAX tips response!");
        // Same flow as discountChanged, for tips.
        if(handler != null) handler.obtainMessage(handler.MSG_INFO_R, R.string.txt_tips_ok).sendToTarget();
        getSoftTaxReceipt();
    }

    /* Order ID broadcast receiver*/
    private BroadcastReceiver orderDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG, "Data received!");

            Bundle b = intent.getExtras();
            // getLong yields 0 when the key is absent, and the "" default keeps autoOfferNr
            // non-null.
            orderId = b.getLong("orderid");

            autoOfferNr = b.getString("autoOfferNr", "");

            //for s-tax get paycheck once an offer number is received
            if(XBTConfig.TAX_TYPE.equals("SOFT")) {
                // Under SOFT the receipt is reloaded only once an offer number has actually
                // arrived.
                if(!TextUtils.isEmpty(autoOfferNr)) getSoftTaxReceipt();
            }
        }
    };

    /* Handler to transfer data from/to UI thread */
    private class ReceiverHandler extends Handler {
        /**
         * Message codes, compared with msg.what in handleMessage.
         */
        private final byte MSG_INFO_ERR = 0x01;
        private final byte MSG_INFO_R = 0x02;
        private final byte MSG_TOTAL = 0x03;
        private final byte MSG_CLEAR_CARD = 0x04;
        private final byte MSG_BUTTON_TRIGGER = 0x06;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INFO_ERR:
                    // For MSG_INFO_ERR the object is already text; for MSG_INFO_R it is a string
                    // resource id resolved with getString.
                    txtStatus.setText(msg.obj.toString());
                    showErrorDialog(msg.obj.toString());
                    break;
                case MSG_INFO_R:
                    txtStatus.setText(getString((int)msg.obj));
                    showSuccessDialog(getString((int)msg.obj));
                    break;
                case MSG_TOTAL:
                    // The posted object is the total price; the discounted amount is built from
                    // FARE_WD and EXTRA_WD scaled by decimalCorrection and rounded like the total.
                    txtTotal.setText(String.format(Locale.getDefault(), XBTConfig.decformat,
                            (double)msg.obj));
                    float discountTotal = (paycheck.FARE_WD / XBTConfig.decimalCorrection)
                            + (paycheck.EXTRA_WD / XBTConfig.decimalCorrection);
                    txtDiscountAmount.setText(String.format(Locale.getDefault(), XBTConfig.decformat,
                            Utils.round(discountTotal, XBTConfig.decimalPlaces)));
                    txtDiscountCard.setText(paycheck.DISCOUNT_CARD);
                    txtClientDiscount.setText(String.valueOf(paycheck.CLIENT_DISCOUNT) + " %");

                    // A non-zero manual receipt number is shown in place of the regular receipt
                    // number.
                    if(paycheck.MAN_RECEIPT_NUM != 0) ((TextView) findViewById(R.id.text_paycheck_check_no)).
                            setText(String.valueOf(paycheck.MAN_RECEIPT_NUM));
                    else ((TextView) findViewById(R.id.text_paycheck_check_no)).
                            setText(String.valueOf(paycheck.RECEIPT_NUM));

                    // Buttons are refreshed only after a total arrives, since their rules read the
                    // paycheck.
                    refreshControls();
                    break;
                case MSG_CLEAR_CARD:
                    // Clears the discount both on screen and in the paycheck, then writes the
                    // paycheck back to the container.
                    txtDiscountCard.setText("");
                    txtClientDiscount.setText("");
                    paycheck.DISCOUNT_CARD = "";
                    paycheck.CLIENT_DISCOUNT = 0;
                    paycheck.DISCOUNT_ID = 0;

                    PaycheckContainer.update(paycheck);
                    break;
                case MSG_BUTTON_TRIGGER:
                    Log.i(TAG, "button trigger");
                    ((Button)msg.obj).setEnabled(true);
                    break;
            }
        }
    }
}
