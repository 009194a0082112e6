/*
 * Shows the end-of-trip receipt for the current taximeter paycheck and lets the driver settle it
 * by terminal sale, client card, mobile payment, voucher or cash, and void or print it. Receipt
 * data enters in three ways: the taximeter listener's tripInfo reply (requested in onResume), the
 * full-receipt broadcast carrying a PaycheckContainer id, and the order-data broadcast, which the
 * first tripInfo triggers through XBT_Integration.requestOrderData. Each payment path sets the
 * availability flags and isPayed, writes a PAYMENT code into the shared paycheck, stores it in
 * PaycheckContainer, then calls refreshButtons and refreshPayment. Child screens report back
 * through onActivityResult by request code, and ReceiverHandler applies results and button
 * re-enables on its looper. The screen closes via OK, the paid countdown, an auto-print result or
 * taximeter status 4, each calling shutdown to hand the paycheck on.
 */
package lorbetro.dev.taximeter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import lorbetro.cache.PaycheckContainer;
import lorbetro.clicktaxi.ClickTaxiCommandHandler;
import lorbetro.clicktaxi.cmds.EndOfTripRequest;
import lorbetro.clicktaxi.structures.AlfaBankPayment;
import lorbetro.clicktaxi.structures.LpbPayment;
import lorbetro.clicktaxi.ui.RequestClickTaxiPaymentActivity;
import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.PrintResult;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.halecardreader.ui.HaleCardReaderActivity;
import lorbetro.dev.pos.fd.ui.FirstDataLoyaltyCardActivity;
import lorbetro.dev.pos.fd.ui.FirstDataTransactionActivity;
import lorbetro.dev.pos.fd.ui.FirstDataVoidActivity;
import lorbetro.dev.pos.fdd200.ui.D200LoyaltyCardActivity;
import lorbetro.dev.pos.fdd200.ui.D200VoidActivity;
import lorbetro.dev.pos.fdd200.ui.PurchaseActivity;
import lorbetro.dev.pos.inpas.ui.InpasSaleActivity;
import lorbetro.dev.pos.inpas.ui.InpasVoidActivity;
import lorbetro.dev.pos.point.PointParser;
import lorbetro.dev.pos.point.interfaces.POSInformationReceiver;
import lorbetro.dev.pos.point.ui.LoyaltyProgressActivity;
import lorbetro.dev.pos.point.ui.PointTransactionProgressActivity;
import lorbetro.dev.pos.point.ui.TransactionVoidActivity;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.dev.taximeter.commands.HaleResponse;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.commands.TransactionResult;
import lorbetro.dev.taximeter.commands.WriteExtraResponse;
import lorbetro.dev.taximeter.commands.WriteTipsResponse;
import lorbetro.dev.taximeter.interfaces.TaximeterInterfaceGeneralListener;
import lorbetro.dev.taximeter.structures.AlfaBankPaymentInfo;
import lorbetro.dev.taximeter.structures.ClientCardPaymentInfo;
import lorbetro.dev.taximeter.structures.LpbPaymentInfo;
import lorbetro.dev.taximeter.structures.MobilityPaymentInfo;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.dev.taximeter.structures.PinsPaymentInfo;
import lorbetro.dev.taximeter.templates.TemplateManager;
import lorbetro.integration.XBT_Integration;
import lorbetro.log.Log;
import lorbetro.media.XbtAudioManager;
import lorbetro.network.CcsSender;
import lorbetro.network.LCardServerConnection;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.network.commands.LCardValidationStatus;
import lorbetro.network.commands.MobilityPaymentResponse;
import lorbetro.network.commands.MobilityPaymentStatus;
import lorbetro.payme.PaymeCancellationStatus;
import lorbetro.payme.PaymePayStatus;
import lorbetro.payme.PaymePaymentActivity;
import lorbetro.paytailor.PaytailorPaymentActivity;
import lorbetro.paytailor.cmds.PaytailorPaymentResponse;
import lorbetro.ui.ChooseClientCardPaymentMethodActivity;
import lorbetro.ui.ChooseMobilePaymentTypeActivity;
import lorbetro.ui.ExternalPosPaymentActivity;
import lorbetro.ui.LoyaltyCardManualActivity;
import lorbetro.ui.LoyaltyQRReaderActivity;
import lorbetro.ui.MobilityPaymentActivity;
import lorbetro.ui.MobilityValidationActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.BankType;
import lorbetro.utils.Base64;
import lorbetro.utils.CardReadingMethod;
import lorbetro.utils.Serializer;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

/**
 * Implements POSInformationReceiver so that PointParser, registered in onCreate, can hand a read
 * card track to creditCardReceived; removeInterfaces detaches it again.
 */
public class CheckoutReceiptActivity extends XbtBaseActivity implements POSInformationReceiver {

    private static final String TAG = CheckoutReceiptActivity.class.getSimpleName();
    
    private final int TIMEOUT_NON_PAYED = 300000;
    /**
     * Countdown used once the receipt is settled at taximeter status 3: 120 000 ms, ticking each
     * second. During the final TIMEOUT_ALARM (30 000 ms) every tick plays a sound and shows the
     * remaining seconds, and onFinish closes the screen. BUTTON_VISIBILITY_TIMEOUT is the delay
     * after which disableButton's button is enabled again.
     */
    private final int TIMEOUT_PAYED = 120000;
    private final int TIMEOUT_ALARM = 30 * 1000;
    private final int BUTTON_VISIBILITY_TIMEOUT = 5000;
    
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Each child
     * screen needs its own code because the branch chosen there decides how the returned extras
     * are read; CODE_EXTRAS and CODE_TIPS are also passed to finishActivity by taximeterStatus to
     * close those screens.
     */
    private final int CODE_CLIENT_CARD = 1;
    private final int CODE_CLIENT_CARD_AUTO = 111;
    private final int CODE_MOBILITY_VALIDATION = 2;
    private final int CODE_MOBILITY_PAYMENT = 3;
	
    private final int CODE_SALE = 10;
    private final int CODE_VOID = 11;
    private final int CODE_EXTERNAL_PINPAD = 13;
    private final int CODE_CLIENT_CARD_METHOD = 14;
    
    /**
     * Both print codes record PRINT_RESULT the same way, but a result for CODE_AUTO_PRINT_RECEIPT
     * then also runs shutdown and closes the screen.
     */
    private final int CODE_PRINT_RECEIPT = 20;
    private final int CODE_AUTO_PRINT_RECEIPT = 21;

    private final int CODE_PAYTAILOR = 22;
    private final int CODE_MOBILE_PAY_TYPE = 23;

    private final int CODE_CT_PAYMENT = 24;
    private final int CODE_PAYME = 25;

    private final int CODE_EXTRAS = 40;
    private final int CODE_TIPS = 41;
 
    /**
     * Only one snackbar and one alert dialog are kept at a time: showing a new one dismisses the
     * stored one, and removeInterfaces and fullReceiptReceiver dismiss them as well.
     */
    private Snackbar mSnackbar;
    private AlertDialog alertDialog;
    
    /**
     * The receipt being shown; null until the first tripInfo reply or full-receipt broadcast
     * supplies it. Later updates are merged into this same object with updateSpecial, and most
     * methods read it without a null check, so they may run only after it is set.
     */
    private Paycheck paycheck = null;

    private Button btnCreditCard, btnTransactionVoid, btnClientCard, btnPrintCopy, btnPrintPaycheck, btnOK, btnMobilePayment, btnExtra, btnTips;
    private TextView txtDiscountCard, txtDiscount, txtPaymentMethod, txtClientCard, txtCountdown;

    /**
     * Created while the activity object is constructed, so its messages run on that thread's
     * looper; payment results and terminal callbacks post to it instead of changing the flags and
     * views directly.
     */
    private ReceiverHandler receiverHandler = new ReceiverHandler();

    /**
     * The two general flags come from configuration in initView; the others are reset by
     * refreshPaycheck and by each payment or void outcome, and refreshButtons combines them into
     * button visibility. isPayed gates the OK and print buttons at status 3.
     * isEmergencyGettingReceipt is set by getReceiptRunnable and consumed by the next tripInfo
     * reply.
     */
    private boolean
    	generalVoidAvailable = true,
    	generalPaymentAvailable = true,
    	transactAvailable = true,
    	clientPayAvailable = true,
    	voidAvailable = true,
    	mobilePaymentAvailable = true,
    	cashAvailable = true,
    	isPayed = false,
        isEmergencyGettingReceipt = false;

    /**
     * Non-null only while the paid countdown runs; startTimeoutPayed uses that to avoid stacking
     * timers and cancelTimeoutPayed resets it to null.
     */
    private CountDownTimer finishCountDownTimer;

    /**
     * Static so other code can check it without an instance; true from onCreate until the
     * receivers are unregistered in removeInterfaces or onDestroy.
     */
    public static boolean isWaitingForFullReceipt;

    /**
     * Filled from the order-data broadcast. A brand id of 0 makes both requestClickTaxiPayment and
     * notifyEndOfTripClickTaxi return at once; clickTaxiPaymentMethod is passed on as the
     * preselected method, and value 1 stops the automatic request in orderDataReceiver.
     */
    private long clickTaxiBrandId = 0;
    private int clickTaxiPaymentMethod = 0;

    /**
     * Set from the order-data broadcast and used as the owner for automatic client-card payments.
     */
    private String companyName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setRequestedOrientation(XBTConfig.screenOrientation);

        // The theme is chosen before setContentView so the layout inflates with the day or night
        // style.
        if (XBTConfig.switchToNightMode) setTheme(R.style.XBT_NIGHT);
        else setTheme(R.style.XBT_DAY);

        setContentView(R.layout.activity_checkout_receipt);
        initView();

        // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts from inside the app. Both
        // arrive asynchronously; orderDataReceiver dereferences paycheck, so it relies on a
        // receipt having been loaded first.
        ContextCompat.registerReceiver(this, orderDataReceiver, new IntentFilter("lorbetro.integration.ACTION_RECEIVE_DATA"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, fullReceiptReceiver, new IntentFilter("lorbetro.xbt.xbtservice.ACTION_FULL_RECEIPT_REFRESH"), ContextCompat.RECEIVER_NOT_EXPORTED);
        isWaitingForFullReceipt = true;

        // taximeterListener receives the trip info, tips and status replies; it is registered here
        // and again in onResume, and removed in removeInterfaces.
        TaximeterParser.setTaximeterInterface(taximeterListener);

        TaximeterController.readTaximeterParameter((short) 11);

        PointParser.setPosInformationReceived(this);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // Restarts the paid countdown if a click handler cancelled it while the receipt is still
        // settled at status 3; startTimeoutPayed does nothing if a timer is already running.
        refreshCountdowns();

        TaximeterParser.setTaximeterInterface(taximeterListener);
        // A fresh read is requested unless the receipt already reached status 3; the reply arrives
        // in taximeterListener.tripInfo, which creates or merges the paycheck and redraws the
        // view.
        if (paycheck == null || paycheck.getTaximeterStatus() != 3) {
            // get receipt
            TaximeterController.readTripInfo();
        }
    }

    @Override
    public void onBackPressed() {
        //disable back button
        Log.d(TAG, "Paycheck onBackPressed() - turned off. xa-xa!");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // removeInterfaces may already have unregistered these receivers, and unregisterReceiver
        // throws IllegalArgumentException for a receiver that isn't registered, so that exception
        // is ignored here.
        try {
            unregisterReceiver(orderDataReceiver);
        }
        catch (IllegalArgumentException ignored) {}
        try {
            unregisterReceiver(fullReceiptReceiver);
        }
        catch (IllegalArgumentException ignored) {}

        isWaitingForFullReceipt = false;
        super.onDestroy();
        finish();
    }

    /**
     * Hands the finished receipt on before the screen closes. An accepted paycheck is just dropped
     * from PaycheckContainer by its RECEIPT_NUM; otherwise the end of trip is reported when
     * clickTaxiBrandId is set, the paycheck is sent unless acceptedByCCS, and passed to
     * XBT_Integration unless acceptedByCQ. removeInterfaces runs first, so later taximeter replies
     * and broadcasts no longer reach this screen.
     */
    private void shutdown() {
        removeInterfaces();
        if (paycheck != null) {
            if (paycheck.isAccepted()) {
                Log.w(TAG, "Paycheck is accepted. Removing from cache...");
                PaycheckContainer.remove(paycheck.RECEIPT_NUM);
            } else {
                // notify ClickTaxi
                notifyEndOfTripClickTaxi();
                // send receipt to server
                sendPaycheck();
                // send the paycheck to the taxi livery server
                if (!paycheck.acceptedByCQ) {
                    Log.w(TAG, "Paycheck is not accepted by CQ. Sending to XTAXI...");
                    XBT_Integration.paycheckAvailable(paycheck);
                } else {
                    Log.w(TAG, "Paycheck is already accepted by CQ. No send is required.");
                }
            }
        }
    }

    /**
     * Detaches this screen from everything it registered: both receivers, the taximeter and POS
     * listeners, an open snackbar or dialog and pending button re-enable messages. It may run
     * twice in a row, since status 4 calls it and then shutdown, which the caught exceptions
     * allow.
     */
    private void removeInterfaces() {
        Log.d(TAG, "removeInterfaces()");
        try {
            unregisterReceiver(orderDataReceiver);
        }
        catch (IllegalArgumentException ignored) {}
        try {
            unregisterReceiver(fullReceiptReceiver);
        }
        catch (IllegalArgumentException ignored) {}
        isWaitingForFullReceipt = false;
        if (mSnackbar != null && mSnackbar.isShown()) mSnackbar.dismiss();
        if (alertDialog != null) alertDialog.dismiss();
        TaximeterParser.removeTaxCountersInterface();
        TaximeterParser.removeTaximeterInterface();
        PointParser.removePosInformationReceiver();

        // Clears the stored automatic payment card and saves trip.xmain, so orderDataReceiver
        // won't apply it to a later receipt.
        if (XBTConfig.tripRuntimeSettings != null) {
            XBTConfig.tripRuntimeSettings.autoPaymentCard = "";
            XBTConfig.tripRuntimeSettings.autoPaymentCardOwner = "";
            Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
        }

        // Drops pending MSG_BUTTON_TRIGGER messages so disableButton's delayed re-enable does not
        // run after teardown.
        if (receiverHandler != null) {
            receiverHandler.removeMessages(receiverHandler.MSG_BUTTON_TRIGGER);
        }
    }

    /**
     * Looks up the views and applies configuration that doesn't depend on the receipt: mobile
     * button label, which terminals allow payment or void, and hiding payment rows. The general
     * flags set here are later ANDed into the per-receipt flags by refreshButtons.
     */
    private void initView() {
        btnTips = (Button) findViewById(R.id.btn_tips);
        btnExtra = (Button) findViewById(R.id.btn_extra);
        txtCountdown = (TextView) findViewById(R.id.txt_countdown);
        txtCountdown.setText("  "); // in order to keep space for txt_countdown
        txtCountdown.setVisibility(View.GONE);
        txtPaymentMethod = (TextView) findViewById(R.id.txt_payment_method);
        txtClientCard = (TextView)findViewById(R.id.text_paycheck_client_card);
        txtDiscountCard = (TextView)findViewById(R.id.text_paycheck_discount_card);
        txtDiscount = (TextView)findViewById(R.id.text_paycheck_lcard_discount);
        btnOK = (Button) findViewById(R.id.button_paycheck_ok);
        btnCreditCard = (Button) findViewById(R.id.button_paycheck_credit_card);
        btnClientCard = (Button) findViewById(R.id.button_paycheck_pay_client);
        btnTransactionVoid = (Button) findViewById(R.id.button_paycheck_void);
        btnPrintPaycheck = (Button) findViewById(R.id.button_paycheck_print);
        btnPrintCopy = (Button) findViewById(R.id.button_paycheck_print_copy);
        btnMobilePayment = (Button) findViewById(R.id.button_paycheck_mob_payment);
        // A label and icon are set only when mobile payment is supported with a single type; with
        // several types the button keeps its layout text and chooseMobilePayment opens a chooser.
        if (XBTConfig.mobilePaymentType.hasMobilePaymentSupport() && !XBTConfig.mobilePaymentType.hasMultipleTypeSupport()) {
            if (XBTConfig.mobilePaymentType.hasMobilitySupport()) {
                btnMobilePayment.setText(getString(R.string.btn_mobilly));
                btnMobilePayment.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_mobilly48,0);
            }
            else if (XBTConfig.mobilePaymentType.hasPaytailorSupport()) {
                btnMobilePayment.setText(getString(R.string.btn_paytailor));
                btnMobilePayment.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_paytailor48,0);
            }
            else if (XBTConfig.mobilePaymentType.hasPayMeSupport()) {
                btnMobilePayment.setText(getString(R.string.btn_payme));
                btnMobilePayment.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_payme48,0);
            }
        }

        // POS_TERMINAL 0 leaves no card terminal, so both general flags go false and
        // refreshButtons will hide sale and void whatever the receipt says.
        if (XBTConfig.POS_TERMINAL == 0) {
        	// no pos - no payment or void available
        	generalPaymentAvailable = false;
        	generalVoidAvailable = false;
        }

        // For these terminal settings void is hidden here already, and generalVoidAvailable keeps
        // refreshButtons from showing it later.
        if ((XBTConfig.POS_TERMINAL == 1 && XBTConfig.BANK_TYPE == BankType.SWED) || 
        		XBTConfig.POS_TERMINAL == 2 ||
                XBTConfig.POS_TERMINAL == 6) {
        	// these terminals have no void from here
        	generalVoidAvailable = false;
        	btnTransactionVoid.setVisibility(View.GONE);
        }

        if (XBTConfig.CLIENT_PAYMENT_TYPE == 0) {
        	// no card reader - client card button unavailable
        	clientPayAvailable = false;
        }

        if (XBTConfig.POS_TERMINAL == 3) {
            // Inpas have virtual void button
            btnTransactionVoid.setEnabled(true);
        }

        // Hides the card, discount, client-card, discount-value and mobile rows; the mobile
        // payment button itself is still governed by mobilePaymentAvailable in refreshButtons.
        if (!generalPaymentAvailable) {
        	//hide all information related to payment if no pos
        	findViewById(R.id.row_ccard).setVisibility(View.GONE);
        	findViewById(R.id.row_discount_card).setVisibility(View.GONE);
        	findViewById(R.id.row_client_card).setVisibility(View.GONE);
        	findViewById(R.id.row_lcard_discount).setVisibility(View.GONE);
        	findViewById(R.id.row_mob).setVisibility(View.GONE);
        }
    }

    /**
     * Turns the current flags and receipt amounts into button visibility, and returns early while
     * paycheck is null.
     */
    private void refreshButtons() {

        if (paycheck == null) {
            Log.e(TAG, "Receipt = null");
            return;
        }

    	// Tips can be added only once: the button shows when TIPS_MAX is positive and no tips are
    	// recorded. Extras likewise need EXTRAS_TYPE set, EXTRA still 0 and no fixed price.
    	if (XBTConfig.TIPS_MAX > 0 && paycheck.TIPS == 0) {
    	    btnTips.setVisibility(View.VISIBLE);
        }
        else {
            btnTips.setVisibility(View.GONE);
        }

    	if (XBTConfig.EXTRAS_TYPE != 0 && paycheck.EXTRA == 0 && !paycheck.isFixedPrice()) {
    	    btnExtra.setVisibility(View.VISIBLE);
        }
        else {
            btnExtra.setVisibility(View.GONE);
        }

    	// The options row holding tips and extras appears only at taximeter status 5 before
    	// payment and when at least one of the two buttons is visible; at status 3, for example,
    	// it is always hidden.
    	boolean showOptions = paycheck.getTaximeterStatus() == 5 &&
                    !isPayed && (btnTips.getVisibility() != View.GONE || btnExtra.getVisibility() != View.GONE);
    	findViewById(R.id.layout_options).setVisibility(showOptions ? View.VISIBLE : View.GONE);

    	// These are &=, so a flag cleared by configuration can't be raised by a receipt refresh;
    	// the per-receipt flag stays false after the AND until refreshPaycheck, a payment path or
    	// a handler message assigns it again.
    	voidAvailable &= generalVoidAvailable;
        transactAvailable &= generalPaymentAvailable;
        voidAvailable &= generalPaymentAvailable;
    	mobilePaymentAvailable &= (XBTConfig.mobilePaymentType.hasMobilePaymentSupport());
        clientPayAvailable &= (XBTConfig.CLIENT_PAYMENT_TYPE != 0);

    	btnCreditCard.setVisibility(transactAvailable ? View.VISIBLE : View.GONE);
    	btnTransactionVoid.setVisibility(voidAvailable ? View.VISIBLE : View.GONE);
    	btnMobilePayment.setVisibility(mobilePaymentAvailable ? View.VISIBLE : View.GONE);
    	btnClientCard.setVisibility(clientPayAvailable ? View.VISIBLE : View.GONE);
        // OK and the receipt print button show only at status 3 after payment; at other statuses
        // their visibility is not touched here. The copy button also needs a stored sale or void
        // receipt.
        if (paycheck.getTaximeterStatus() == 3) {
            btnOK.setVisibility(isPayed ? View.VISIBLE : View.GONE);
            btnPrintPaycheck.setVisibility(isPayed ? View.VISIBLE : View.GONE);
            if (paycheck.SALE_RCPT.equals("") && paycheck.VOID_RCPT.equals("")) btnPrintCopy.setVisibility(View.GONE);
            else btnPrintCopy.setVisibility(isPayed ? View.VISIBLE : View.GONE);
        }
	}

    /**
     * Sets the payment label from PAYMENT, checks it against the Kreditfahrt flag, then starts the
     * paid countdown if due. Codes 100, 666 and 777 reuse the client-card and cash labels; a code
     * with no case leaves the label unchanged.
     */
    private void refreshPayment() {
    	Log.d(TAG, "refreshPayment() payment = "+paycheck.PAYMENT);

        switch (paycheck.PAYMENT) {
            case 0: {
                if (paycheck.isStornofahrt()) txtPaymentMethod.setText(getString(R.string.txt_stornofahrt));
                // автоматическая оплата наличными
                else if(paycheck.getTaximeterStatus() == 3) {
                    // With no payment at status 3 and no Stornofahrt, cash is assumed: cashPayment
                    // sets PAYMENT to 1 and calls refreshPayment again, which labels it and does
                    // the checks, so this outer call returns to avoid running them twice.
                    cashPayment();
                    return;
                }
                else txtPaymentMethod.setText(getString(R.string.txt_payment_method));
                break;
            }
            case 1: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_cash));
                break;
            }
            case 2: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_card));
                break;
            }
            case 3: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_mobility));
                break;
            }
            case 4: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_client_card));
                break;
            }
            case 5: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_external_pinpad));
                break;
            }
            case 6: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_paytailor));
                break;
            }
            case 7: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_lpb_clicktaxi));
                break;
            }
            case 8: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_alfabank_clicktaxi));
                break;
            }
            case 9: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_payme));
                break;
            }
            case 10: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_voucher));
                break;
            }
            case 100: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_client_card));
                break;
            }
            case 666: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_cash));
                break;
            }
            case 777: {
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_cash));
                break;
            }
        }

        // A paid non-cash receipt at status 3 must carry the Kreditfahrt flag and a cash-paid one
        // must not; either mismatch only shows an error dialog and leaves the payment as it is.
        if (paycheck.PAYMENT != 0 && paycheck.getTaximeterStatus() == 3 && !paycheck.isCashPaid()) {
            Log.d(TAG, "Checking non-cash receipt for is Kreditfahrt flag...");
            if (!paycheck.isKreditfahrt()) {
                Log.e(TAG, "Kreditfahrt NOT found for non-cash receipt!");
                showErrorDialog(getString(R.string.msg_err_kreditfahrt_expected));
            }
        }
        else if (paycheck.isCashPaid() && paycheck.isKreditfahrt()){
            Log.e(TAG, "Kreditfahrt found for cash receipt!");
            showErrorDialog(getString(R.string.msg_err_kreditfahrt_not_expected));
        }

        refreshCountdowns();
	}

    /**
     * The paid countdown starts only at status 3 once a payment code is set or the trip is a
     * Stornofahrt; PAYMENT 0 at status 3, for example, starts nothing here.
     */
    private void refreshCountdowns() {
        Log.d(TAG, "refreshCountdowns()");
        if (paycheck != null && paycheck.getTaximeterStatus() == 3) {
            if (paycheck.PAYMENT != 0 || paycheck.isStornofahrt()) startTimeoutPayed();
        }
    }


    /**
     * Disables the button and enables it again after a delay
     */
	private void disableButton(Button button) {
		// Guards against double taps while a child screen starts. The button object travels in the
		// message and ReceiverHandler enables it again, so a tap at 0 ms leaves it disabled until
		// about 5000 ms, unless removeInterfaces drops the message first.
		button.setEnabled(false);
		Message message = receiverHandler.obtainMessage(receiverHandler.MSG_BUTTON_TRIGGER, button);
		receiverHandler.sendMessageDelayed(message, BUTTON_VISIBILITY_TIMEOUT);
	}

	private void warningSound() {
        XbtAudioManager.getInstance().playTick();
	}

    /**
     * Starts the 120 000 ms countdown with 1000 ms ticks unless one already runs, so repeated
     * refreshCountdowns calls keep the first deadline.
     */
    private void startTimeoutPayed() {
        if (finishCountDownTimer == null) {
            Log.i(TAG, "starting payed timeout");
            finishCountDownTimer = new CountDownTimer(TIMEOUT_PAYED, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // With 29 400 ms left the tick sounds and shows 29; while more than 30 000 ms
                    // remain nothing is shown.
                    if (millisUntilFinished < TIMEOUT_ALARM) {
                        warningSound();
                        txtCountdown.setVisibility(View.VISIBLE);
                        txtCountdown.setText(String.valueOf(millisUntilFinished / 1000));
                    }
                }

                @Override
                public void onFinish() {
                    txtCountdown.setVisibility(View.GONE);
                    Log.w(TAG, "Auto close receipt!");
                    // Expiry closes the receipt the same way as OK: shutdown hands the paycheck
                    // on, then finish.
                    shutdown();
                    finish();
                }
            }.start();
        }
    }

    /**
     * Stops the paid countdown and clears the field so a later refreshCountdowns can start a fresh
     * full-length one.
     */
    private void cancelTimeoutPayed() {
        Log.d(TAG, "canceling payed timeout");
        if (finishCountDownTimer != null) {
            finishCountDownTimer.cancel();
            finishCountDownTimer = null;
        }
        // The countdown text is hidden through runOnUiThread because this method is also called
        // from taximeterListener callbacks, whose other view updates go through runOnUiThread too.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtCountdown.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Copies the paycheck onto the receipt views and recomputes the availability flags, then
     * refreshes buttons, payment label and price. Called after each tripInfo reply, full-receipt
     * broadcast and order-data broadcast.
     */
    private void refreshPaycheck() {

    	Log.i(TAG, "refreshPaycheck()");

        ((TextView)findViewById(R.id.text_paycheck_check_no)).setText(String.valueOf(paycheck.RECEIPT_NUM));
        ((TextView)findViewById(R.id.text_paycheck_trip_date)).setText(paycheck.DATE);
        ((TextView)findViewById(R.id.text_paycheck_trip_time)).setText(paycheck.START_TIME + " - " + paycheck.END_TIME);
        
        if (!TextUtils.isEmpty(paycheck.ADDR_FROM)) {
        	findViewById(R.id.row_addr_from).setVisibility(View.VISIBLE);
        	((TextView)findViewById(R.id.text_paycheck_addr_from)).setText(paycheck.ADDR_FROM);
        } else findViewById(R.id.row_addr_from).setVisibility(View.GONE);
        
        if (!TextUtils.isEmpty(paycheck.ADDR_TO)) {
        	findViewById(R.id.row_addr_to).setVisibility(View.VISIBLE);
        	((TextView)findViewById(R.id.text_paycheck_addr_to)).setText(paycheck.ADDR_TO);
        } else findViewById(R.id.row_addr_to).setVisibility(View.GONE);

        if (!TextUtils.isEmpty(paycheck.CLIENT_NAME)) {
            findViewById(R.id.row_client_name).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.text_paycheck_client_name)).setText(paycheck.CLIENT_NAME);
        } else findViewById(R.id.row_client_name).setVisibility(View.GONE);

        // getWaypoints yields an empty string when there are none; otherwise its first two
        // characters are cut off before display, so a non-empty value must be at least two
        // characters long.
        String wstr = paycheck.getWaypoints();
        if (!wstr.equals("")) {
            String waypoints = wstr.substring(2);
    		findViewById(R.id.row_waypoints).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.text_paycheck_waypoints)).setText(waypoints);
        } else findViewById(R.id.row_waypoints).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.text_paycheck_distance)).setText(String.format(Locale.getDefault(), "%.1f", paycheck.DISTANCE));
        ((TextView)findViewById(R.id.text_paycheck_extras)).setText(String.format(Locale.getDefault(), XBTConfig.decformat, (float)paycheck.EXTRA/XBTConfig.decimalCorrection));

        // The predefined extras row is only made visible here, never hidden again.
        if (paycheck.extrasList != null && paycheck.extrasList.size() != 0) {
            findViewById(R.id.row_extras_list).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.text_paycheck_extras_list)).setText(paycheck.getPredefinedExtras());
        }

        ((TextView)findViewById(R.id.text_paycheck_fare)).setText(String.format(Locale.getDefault(), XBTConfig.decformat, (float)paycheck.FARE/XBTConfig.decimalCorrection));
        ((TextView)findViewById(R.id.text_paycheck_tips)).setText(String.format(Locale.getDefault(), XBTConfig.decformat, (float)paycheck.TIPS/XBTConfig.decimalCorrection));

        // MOBILLY isn't shown as a discount card; that value, like an empty or null one, is
        // replaced with an empty string in the paycheck itself.
        if (!TextUtils.isEmpty(paycheck.DISCOUNT_CARD) && !paycheck.DISCOUNT_CARD.equals("MOBILLY")) txtDiscountCard.setText(paycheck.DISCOUNT_CARD);
        else {
        	txtDiscountCard.setText("");
        	paycheck.DISCOUNT_CARD = ""; //for mobility
        }

        txtDiscount.setText(String.format(Locale.getDefault(), "%.1f %%", paycheck.CLIENT_DISCOUNT));

        ((TextView)findViewById(R.id.text_paycheck_ccard)).setText(paycheck.CREDIT_CARD);

        // The following blocks run in order and each overwrites the five flags, so later ones win:
        // the PAYMENT check resets them all, and only Stornofahrt can override it. A paycheck with
        // CREDIT_CARD set and PAYMENT 2, for example, ends with all five false and isPayed true.
        if (paycheck.CREDIT_CARD.equals("")) {
            transactAvailable = true;
            voidAvailable = false;
            mobilePaymentAvailable = true;
            cashAvailable = true;
            clientPayAvailable = true;
        }
        else {
            transactAvailable = false;
            voidAvailable = true;
            mobilePaymentAvailable = false;
            cashAvailable = false;
            clientPayAvailable = false;
        }

        if (paycheck.isLocked()) {
            // disable payment buttons
            transactAvailable = false;
            voidAvailable = false;
            mobilePaymentAvailable = false;
            cashAvailable = false;
            clientPayAvailable = false;
            isPayed = true;
        }

        if (paycheck.mobility != null) {
        	((TextView)findViewById(R.id.text_paycheck_mobility)).setText(paycheck.mobility.SUM+", "+paycheck.mobility.DATE_TIME);
        	
        	mobilePaymentAvailable = false;
        	transactAvailable = false;
        	voidAvailable = false;
        	cashAvailable = false;
        	clientPayAvailable = false;
        }

        // PAYMENT 0 reopens every payment option with void off; any other code closes them all and
        // marks the receipt paid. isPayed is never set back to false in this method.
        if (paycheck.PAYMENT == 0) {
            // enable payment buttons
            transactAvailable = true;
            voidAvailable = false;
            mobilePaymentAvailable = true;
            cashAvailable = true;
            clientPayAvailable = true;
        }
        else {
            // disable payment buttons
            transactAvailable = false;
            clientPayAvailable = false;
            voidAvailable = false;
            mobilePaymentAvailable = false;
            cashAvailable = false;
            isPayed = true;
        }

        // A Stornofahrt leaves no payment option and counts as paid, so OK and print show at
        // status 3.
        if (paycheck.isStornofahrt()) {
            // disable payment buttons
            transactAvailable = false;
            voidAvailable = false;
            mobilePaymentAvailable = false;
            cashAvailable = false;
            clientPayAvailable = false;
            isPayed = true;
        }

        // refreshPayment may switch an unpaid status-3 receipt to cash, which runs refreshButtons
        // again; reCalculatePrice then redraws the total shown.
        refreshButtons();
        refreshPayment();

        reCalculatePrice();
    }

    /**
     * Each payment path below follows the same steps: close all options, mark paid, write its
     * PAYMENT code, store the paycheck in PaycheckContainer, then refresh buttons and label. Here
     * the code is 1, labelled as cash.
     */
    private void cashPayment() {

    	Log.d(TAG, "cashPayment()");

    	transactAvailable = false;
    	voidAvailable = false;
    	mobilePaymentAvailable = false;
    	cashAvailable = false;
    	clientPayAvailable = false;
    	isPayed = true;

        paycheck.PAYMENT = 1;
        PaycheckContainer.update(paycheck);

        refreshButtons();
        refreshPayment();
    }

    /**
     * Like cashPayment but with code 777, which refreshPayment also labels as cash and counts as a
     * payment for the countdown.
     */
    private void autoCashPayment() {

        Log.d(TAG, "autoCashPayment()");

        transactAvailable = false;
        voidAvailable = false;
        mobilePaymentAvailable = false;
        cashAvailable = false;
        clientPayAvailable = false;
        isPayed = true;

        paycheck.PAYMENT = 777;
        PaycheckContainer.update(paycheck);

        refreshButtons();
        refreshPayment();
    }

    /**
     * Records payment by the external pinpad as code 5 after ExternalPosPaymentActivity returns
     * OK; no card details are kept.
     */
    private void externalPinpadPayment() {

        Log.d(TAG, "externalPinpadPayment()");

        transactAvailable = false;
        voidAvailable = false;
        mobilePaymentAvailable = false;
        cashAvailable = false;
        clientPayAvailable = false;
        isPayed = true;

        paycheck.PAYMENT = 5;
        PaycheckContainer.update(paycheck);

        refreshButtons();
        refreshPayment();
    }

    /**
     * Records code 7 with the card name and number copied from the returned LpbPayment.
     */
    private void clickTaxiLpbPayment(LpbPayment payment) {

        Log.d(TAG, "clickTaxiLpbPayment()");

        transactAvailable = false;
        voidAvailable = false;
        mobilePaymentAvailable = false;
        cashAvailable = false;
        clientPayAvailable = false;
        isPayed = true;

        LpbPaymentInfo paymentInfo = new LpbPaymentInfo();
        paymentInfo.CardName = payment.CardName;
        paymentInfo.CardNumber = payment.CardNumber;

        paycheck.PAYMENT = 7;
        paycheck.lpbPayment = paymentInfo;
        PaycheckContainer.update(paycheck);

        refreshButtons();
        refreshPayment();
    }

    /**
     * Records code 8, taking cardholderName and Pan from the returned AlfaBankPayment.
     */
    private void clickTaxiAlfaBankPayment(AlfaBankPayment payment) {

        Log.d(TAG, "clickTaxiAlfaBankPayment()");

        transactAvailable = false;
        voidAvailable = false;
        mobilePaymentAvailable = false;
        cashAvailable = false;
        clientPayAvailable = false;
        isPayed = true;

        AlfaBankPaymentInfo paymentInfo = new AlfaBankPaymentInfo();
        paymentInfo.CardName = payment.cardholderName;
        paymentInfo.CardNumber = payment.Pan;

        paycheck.PAYMENT = 8;
        paycheck.alfabankPayment = paymentInfo;
        PaycheckContainer.update(paycheck);

        refreshButtons();
        refreshPayment();
    }

    /**
     * Extras and tips each open a child screen and are refused for a possible Stornofahrt; those
     * screens are closed by taximeterStatus on status 4, 5-1 and 3-1.
     */
    public void click_btnExtras(View v) {
    	if (isPossibleStornofahrt()) return;
    	startActivityForResult(new Intent(this, SetExtrasActivity.class), CODE_EXTRAS);
    }

    public void click_btnTips(View v) {
    	if (isPossibleStornofahrt()) return;
        startActivityForResult(new Intent(this, SetTipsActivity.class), CODE_TIPS);
    }

    /**
     * When the configured CLIENT_PAYMENT_TYPE allows more than one reading method the driver picks
     * one in a chooser whose reply comes back under CODE_CLIENT_CARD_METHOD; otherwise the single
     * method is used directly.
     */
    private void chooseClientCardPaymentMethod() {

        Log.d(TAG, "CHOOSE CLIENT CARD PAYMENT");

        CardReadingMethod readingMethod = new CardReadingMethod(XBTConfig.CLIENT_PAYMENT_TYPE);

        if (readingMethod.hasMultipleMethodSupport()) {
            Intent intent = new Intent(this, ChooseClientCardPaymentMethodActivity.class);
            Bundle bundle = new Bundle();
            bundle.putByte("$cdt", readingMethod.getMethod());
            intent.putExtras(bundle);
            startActivityForResult(intent, CODE_CLIENT_CARD_METHOD);
        }
        else clientCardPayment(readingMethod.getMethod());
    }

    /**
     * Dispatches on the method byte from CardReadingMethod or the chooser; each known value starts
     * a reader whose result comes back under CODE_CLIENT_CARD, any other shows a toast.
     */
    private void clientCardPayment(byte method) {

        Log.d(TAG, "do client card payment with method = "+method);

        if (method == 1) {
            clientCardPaymentByQR();
        }
        else if (method == 2) {
            clientCardPaymentByMagStripe();
        }
        else if (method == 8) {
            clientCardPaymentByLhv();
        }
        else if (method == 16) {
            clientCardPaymentByManualPan();
        }
        else {
            Toast.makeText(getApplicationContext(), "Unknown card reading method!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the reader activity by POS_TERMINAL; these readers get the total and the receipt
     * number. POS_TERMINAL 3 and unknown values only show an error.
     */
    private void clientCardPaymentByMagStripe() {

        Log.d(TAG, "clientCardPayment() by mag stripe");

        if (XBTConfig.POS_TERMINAL == 1) {
            Intent i = new Intent(this, LoyaltyProgressActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("$price", paycheck.TOTAL_PRICE);
            bundle.putInt("$checknum", paycheck.RECEIPT_NUM);
            i.putExtras(bundle);

            startActivityForResult(i, CODE_CLIENT_CARD);
        }
        else if (XBTConfig.POS_TERMINAL == 2) {
            Intent i = new Intent(this, FirstDataLoyaltyCardActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("$price", paycheck.TOTAL_PRICE);
            bundle.putInt("$checknum", paycheck.RECEIPT_NUM);
            i.putExtras(bundle);

            startActivityForResult(i, CODE_CLIENT_CARD);
        }
        else if (XBTConfig.POS_TERMINAL == 3) {
            showErrorDialog("This terminal does not support client cards!");
        }
        else if (XBTConfig.POS_TERMINAL == 4) {
            Intent i = new Intent(this, HaleCardReaderActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("$price", paycheck.TOTAL_PRICE);
            bundle.putInt("$checknum", paycheck.RECEIPT_NUM);
            i.putExtras(bundle);

            startActivityForResult(i, CODE_CLIENT_CARD);
        }
        else if (XBTConfig.POS_TERMINAL == 6) { // FirstData200
            Intent i = new Intent(this, D200LoyaltyCardActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("$price", paycheck.TOTAL_PRICE);
            bundle.putInt("$checknum", paycheck.RECEIPT_NUM);
            i.putExtras(bundle);

            startActivityForResult(i, CODE_CLIENT_CARD);
        }
        else {
            showErrorDialog("Unknown terminal!");
        }
    }

    /**
     * Manual entry and QR reading get a validation flag and the total but no receipt number,
     * unlike the terminal readers.
     */
    private void clientCardPaymentByManualPan() {

        Log.d(TAG, "clientCardPayment() by manuel pan");

        Intent i = new Intent(this, LoyaltyCardManualActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("$validation", true);
        bundle.putDouble("$price", paycheck.TOTAL_PRICE);
        i.putExtras(bundle);

        startActivityForResult(i, CODE_CLIENT_CARD);
    }

    /**
     * Only POS_TERMINAL 1 handles this method, through the same loyalty activity with the $lhv
     * flag set.
     */
    private void clientCardPaymentByLhv() {

        Log.d(TAG, "clientCardPayment() by lhv");

        if (XBTConfig.POS_TERMINAL == 1) {
            Intent i = new Intent(this, LoyaltyProgressActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("$price", paycheck.TOTAL_PRICE);
            bundle.putInt("$checknum", paycheck.RECEIPT_NUM);
            bundle.putBoolean("$lhv", true);
            i.putExtras(bundle);

            startActivityForResult(i, CODE_CLIENT_CARD);
        }
        else {
            showErrorDialog("This pinpad does not support LHV cards!");
        }
    }

    private void clientCardPaymentByQR() {

        Log.d(TAG, "clientCardPayment() by qr");

        Intent i = new Intent(this, LoyaltyQRReaderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("$validation", true);
        bundle.putDouble("$price", paycheck.TOTAL_PRICE);
        i.putExtras(bundle);

        startActivityForResult(i, CODE_CLIENT_CARD);
    }

    /**
     * Applied automatically by orderDataReceiver when the trip settings carry a voucherId;
     * recorded as code 10.
     */
    private void voucherPayment() {

        Log.w(TAG, "MAKE VOUCHER PAYMENT");

        transactAvailable = false;
        clientPayAvailable = false;
        voidAvailable = false;
        mobilePaymentAvailable = false;
        cashAvailable = false;
        isPayed = true;

        paycheck.PAYMENT = 10;
        PaycheckContainer.update(paycheck);

        refreshButtons();
        refreshPayment();
    }

    /**
     * Records an offline client-card payment as code 100 without contacting a reader, using the
     * given number and owner. Used for product numbers and stored cards from order data and for
     * paytype 3 returned by RequestClickTaxiPaymentActivity.
     */
    private void requestAutoClientCardPayment(String productNumber, String companyName) {
        Log.i(TAG, String.format("make virtual auto client payment for product = %s, owner = %s", productNumber, companyName));
        Log.w(TAG, "MAKE OFFLINE AUTO CLIENT PAYMENT");

        transactAvailable = false;
        clientPayAvailable = false;
        voidAvailable = false;
        mobilePaymentAvailable = false;
        cashAvailable = false;
        isPayed = true;

        ClientCardPaymentInfo clientCardInfo = new ClientCardPaymentInfo();
        clientCardInfo.NUMBER = productNumber;
        clientCardInfo.OWNER = companyName;

        paycheck.PAYMENT = 100;
        paycheck.CLIENT_CARD = clientCardInfo.NUMBER;
        paycheck.clientCardPayment = clientCardInfo;
        PaycheckContainer.update(paycheck);

        refreshButtons();
        refreshPayment();

        // refreshPaycheck never makes this row visible itself and initView may have hidden it, so
        // it is shown explicitly here.
        findViewById(R.id.row_client_card).setVisibility(View.VISIBLE);
        txtClientCard.setText(productNumber);
    }

    /**
     * Opens the payment request screen with order and route data; its reply is handled under
     * CODE_CT_PAYMENT. forced is true after a client-card attempt failed and false for the
     * automatic request from order data. Returns silently when brandId is 0 or the server address
     * or port is missing.
     */
    private void requestClickTaxiPayment(long brandId, boolean forced) {
        if (brandId == 0) return;
        if (TextUtils.isEmpty(XBTConfig.CLICKTAXI_SERVER_IP) || XBTConfig.CLICKTAXI_SERVER_PORT == 0) {
            Log.e(TAG, "ClickTaxi connection not configured!");
            return;
        }
        Log.d(TAG, "requestClickTaxiPayment()");

        Intent intent = new Intent(this, RequestClickTaxiPaymentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("$price", paycheck.TOTAL_PRICE);
        bundle.putLong("$orderid", paycheck.ORDER_ID);
        bundle.putLong("$rsorderid", paycheck.SHARED_ORDER_ID);
        bundle.putLong("$brandid", brandId);
        bundle.putString("$from", paycheck.ADDR_FROM);
        bundle.putString("$to", paycheck.ADDR_TO);
        bundle.putBoolean("$forced", forced);
        bundle.putInt("$preselectedpayment", clickTaxiPaymentMethod);
        intent.putExtras(bundle);

        startActivityForResult(intent, CODE_CT_PAYMENT);
    }

    /**
     * Sends an EndOfTripRequest with order, brand, total, currency and the PAYMENT code, so it
     * reports whatever payment was recorded before shutdown.
     */
    private void notifyEndOfTripClickTaxi() {
        if (clickTaxiBrandId == 0) return;
        Log.i(TAG, "End of trip ClickTaxi");
        if (TextUtils.isEmpty(XBTConfig.CLICKTAXI_SERVER_IP) || XBTConfig.CLICKTAXI_SERVER_PORT == 0) {
            Log.e(TAG, "ClickTaxi connection not configured!");
            return;
        }
        EndOfTripRequest eot = new EndOfTripRequest();
        eot.OrderId = paycheck.ORDER_ID;
        eot.BrandId = clickTaxiBrandId;
        eot.Price = paycheck.TOTAL_PRICE;
        eot.Currency = Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY);
        eot.From = paycheck.ADDR_FROM;
        eot.To = paycheck.ADDR_TO;
        eot.PaymentType = paycheck.PAYMENT;

        ClickTaxiCommandHandler.sendCommand(eot);
    }

    /**
     * A sale is refused for a possible Stornofahrt; otherwise the button is held off for five
     * seconds and the terminal screen starts.
     */
    public void click_btnCreditCard(View v) {

    	Log.d(TAG, "[onClick] - make sale");

    	if (isPossibleStornofahrt()) return;

    	disableButton(btnCreditCard);

        makeTransaction();
    }

    /**
     * Starts the sale screen for the configured terminal. POS_TERMINAL 4 uses its own request code
     * and $price key, and its OK result records a pinpad payment without a transaction result; the
     * others return a TransactionResult under CODE_SALE.
     */
    private void makeTransaction() {

        if (XBTConfig.POS_TERMINAL == 1) {
            // Point
            Intent i = new Intent(this, PointTransactionProgressActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("fare", paycheck.TOTAL_PRICE);
            i.putExtras(bundle);

            startActivityForResult(i, CODE_SALE);
        }
        else if (XBTConfig.POS_TERMINAL == 2) {
            // First Data
            Intent i = new Intent(this, FirstDataTransactionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("fare", paycheck.TOTAL_PRICE);
            i.putExtras(bundle);

            startActivityForResult(i, CODE_SALE);
        }
        else if (XBTConfig.POS_TERMINAL == 3) {
            // INPAS
            Intent i = new Intent(this, InpasSaleActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("fare", paycheck.TOTAL_PRICE);
            i.putExtras(bundle);

            startActivityForResult(i, CODE_SALE);
        }
        else if (XBTConfig.POS_TERMINAL == 4) {
            // external pinpad
            Intent i = new Intent(this, ExternalPosPaymentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("$price", paycheck.TOTAL_PRICE);
            i.putExtras(bundle);

            startActivityForResult(i, CODE_EXTERNAL_PINPAD);
        }
        else if (XBTConfig.POS_TERMINAL == 6) {
            // First Data D200
            Intent i = new Intent(this, PurchaseActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("fare", paycheck.TOTAL_PRICE);
            i.putExtras(bundle);

            startActivityForResult(i, CODE_SALE);
        }
        else {
            Toast.makeText(getApplicationContext(), "Unknown terminal type!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Like the sale button: refused for a possible Stornofahrt, button held off for five seconds,
     * then the reading method is chosen.
     */
    public void click_btnClientCard(View v) {

    	Log.d(TAG, "[onClick] - client card payment");

    	if (isPossibleStornofahrt()) return;

    	disableButton(btnClientCard);

        chooseClientCardPaymentMethod();
    }

    private void makeVoid() {

        if (XBTConfig.POS_TERMINAL == 1) {
            // Point
            Intent i = new Intent(this, TransactionVoidActivity.class);
            // Only when BANK_TYPE isn't SWED does the void screen receive the stored transaction
            // id and the price.
            if (XBTConfig.BANK_TYPE != BankType.SWED) {
                Bundle bundle = new Bundle();
                bundle.putString("trId", paycheck.TRANSACT_ID);
                bundle.putDouble("price", paycheck.TOTAL_PRICE);
                i.putExtras(bundle);
            }

            startActivityForResult(i, CODE_VOID);
        }
        else if (XBTConfig.POS_TERMINAL == 2) {
            // First Data
            Intent i = new Intent(this, FirstDataVoidActivity.class);
            startActivityForResult(i, CODE_VOID);
        }
        else if (XBTConfig.POS_TERMINAL == 3) {
            // INPAS
            Intent i = new Intent(this, InpasVoidActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("$amount", paycheck.TOTAL_PRICE);
            i.putExtras(bundle);

            startActivityForResult(i, CODE_VOID);
        }
        else if (XBTConfig.POS_TERMINAL == 6) {
            // First Data D200
            Intent i = new Intent(this, D200VoidActivity.class);
            startActivityForResult(i, CODE_VOID);
        }
        else {
            Toast.makeText(getApplicationContext(), "Unknown terminal type!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Void has no Stornofahrt check; the paid countdown is stopped so onFinish can't close the
     * screen while the void screen runs.
     */
    public void click_btnVoid(View v) {

    	Log.d(TAG, "[onClick] - make void");

        cancelTimeoutPayed();

    	disableButton(btnTransactionVoid);

        makeVoid();
    }

    /**
     * Recomputes TOTAL_PRICE, and ALT_PRICE when ALT_CURRENCY is set, from FARE, EXTRA and TIPS
     * unless the paycheck is locked, and always redraws the total and the discount price. With
     * decimalCorrection 100, FARE 1200, EXTRA 200 and TIPS 100 give 12 + 2 + 1 = 15, rounded to
     * decimalPlaces.
     */
    private void reCalculatePrice() {

    	Log.d(TAG, "reCalculatePrice()");

    	if (!paycheck.isLocked()) {
            float totalPrice = paycheck.FARE/XBTConfig.decimalCorrection + paycheck.EXTRA/XBTConfig.decimalCorrection + paycheck.TIPS/XBTConfig.decimalCorrection;
            paycheck.TOTAL_PRICE = Utils.round(totalPrice, XBTConfig.decimalPlaces);
            Log.d(TAG, "PVN_AMOUNT = " + paycheck.getPvnAmount());

            if (!XBTConfig.ALT_CURRENCY.equals("")) {
                // ALT_PRICE comes from the unrounded total times CURRENCY_RATE and is rounded on
                // its own; a total of 15 at rate 2 gives 30.
                float altPrice = totalPrice * XBTConfig.CURRENCY_RATE;
                paycheck.ALT_PRICE = Utils.round(altPrice, XBTConfig.decimalPlaces);
            }
            PaycheckContainer.update(paycheck);
        }

        ((TextView)findViewById(R.id.text_paycheck_lcard_total)).setText(String.format(Locale.getDefault(), XBTConfig.decformat, paycheck.TOTAL_PRICE));
        // The discount price uses FARE_WD and EXTRA_WD only, so tips are not part of it.
        float discountValue = paycheck.FARE_WD / XBTConfig.decimalCorrection + paycheck.EXTRA_WD / XBTConfig.decimalCorrection;
        ((TextView)findViewById(R.id.text_paycheck_discount_price)).setText(String.format(Locale.getDefault(), XBTConfig.decformat, Utils.round(discountValue, XBTConfig.decimalPlaces)));
    }
    
    /**
     * Mobile payment of type 1 runs in two steps: validation here, then, if
     * parseMobilityValidationResponse accepts it, the payment screen for the same total.
     */
    private void mobilityValidation() {
    	Intent i = new Intent(this, MobilityValidationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("$SUM", paycheck.TOTAL_PRICE);
        i.putExtras(bundle);

    	startActivityForResult(i, CODE_MOBILITY_VALIDATION);
    }
    
    private void mobilityPayment() {
    	Intent i = new Intent(this, MobilityPaymentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("$SUM", paycheck.TOTAL_PRICE);
        i.putExtras(bundle);

    	startActivityForResult(i, CODE_MOBILITY_PAYMENT);
    }
    
    /**
     * A missing response is reported with the message for code -1, and any non-zero status stops
     * the flow. On success an empty MobilityPaymentInfo is attached and stored before the payment
     * screen opens.
     */
    private void parseMobilityValidationResponse(LCardValidationResponse response) {
    	if (response == null) {
    		((TextView)findViewById(R.id.text_paycheck_mobility)).setText(LCardValidationStatus.getMessageByCode(this, -1));
    		showErrorDialog(LCardValidationStatus.getMessageByCode(this, -1));
    		return;
    	}
    	if (response.VALIDATION_STATUS != 0) {
    		((TextView)findViewById(R.id.text_paycheck_mobility)).setText(LCardValidationStatus.getMessageByCode(this, response.VALIDATION_STATUS));
			showErrorDialog(LCardValidationStatus.getMessageByCode(this, response.VALIDATION_STATUS));
			return;
    	}
    	if (paycheck.mobility == null) paycheck.mobility = new MobilityPaymentInfo();
    	PaycheckContainer.update(paycheck);
        mobilityPayment();
    }
    
    /**
     * Failure in either form detaches the mobility info, stores the paycheck and redraws prices,
     * leaving the payment options as they were.
     */
    private void parseMobilityPaymentResponse(MobilityPaymentResponse response) {
    	if (response == null) {
    		((TextView)findViewById(R.id.text_paycheck_mobility)).setText(MobilityPaymentStatus.getMessageByCode(-1));
    		showErrorDialog(MobilityPaymentStatus.getMessageByCode(-1));
    		paycheck.mobility = null;
	    	PaycheckContainer.update(paycheck);
	    	reCalculatePrice();
    		return;
    	}
    	if (response.VALIDATION_STATUS != 0) {
    		((TextView)findViewById(R.id.text_paycheck_mobility)).setText(MobilityPaymentStatus.getMessageByCode(response.VALIDATION_STATUS));
			showErrorDialog(MobilityPaymentStatus.getMessageByCode(response.VALIDATION_STATUS));
			paycheck.mobility = null;
	    	PaycheckContainer.update(paycheck);
	    	reCalculatePrice();
			return;
    	}

    	((TextView)findViewById(R.id.text_paycheck_mobility)).setText(response.AMOUNT+", "+response.DATE_TIME);
    	
    	// Hides the mobile and sale buttons at once; refreshButtons below applies the same through
    	// the cleared flags.
    	btnMobilePayment.setVisibility(View.GONE);
    	btnCreditCard.setVisibility(View.GONE);

    	if (paycheck.mobility == null) paycheck.mobility = new MobilityPaymentInfo();
    	paycheck.mobility.SUM = response.AMOUNT;
    	paycheck.mobility.DATE_TIME = response.DATE_TIME;
    	// CLIENT_CARD is set to the marker MOBILLY and the payment then recorded as code 3; the
    	// paycheck is stored once with the mobility data and again with the code.
    	paycheck.CLIENT_CARD = "MOBILLY";
    	PaycheckContainer.update(paycheck);

        transactAvailable = false;
    	voidAvailable = false;
    	mobilePaymentAvailable = false;
    	cashAvailable = false;
    	clientPayAvailable = false;
    	isPayed = true;
        paycheck.PAYMENT = 3;
        PaycheckContainer.update(paycheck);

        refreshButtons();
        refreshPayment();
    }

    /**
     * With several mobile types configured the driver picks one, with the reply under
     * CODE_MOBILE_PAY_TYPE; otherwise the single configured type is used.
     */
    private void chooseMobilePayment() {
        if (XBTConfig.mobilePaymentType.hasMultipleTypeSupport()) {
            Intent intent = new Intent(this, ChooseMobilePaymentTypeActivity.class);
            startActivityForResult(intent, CODE_MOBILE_PAY_TYPE);
        }
        else {
            makeMobilePayment(XBTConfig.mobilePaymentType.getType());
        }
    }

    /**
     * Type values 1, 2 and 4 each start their own flow; any other shows a toast with the number.
     */
    private void makeMobilePayment(byte type) {
        Log.d(TAG, "chosen mobile payment type = "+type);

        switch (type) {
            case 1: { // Mobilly
                mobilityValidation();
                break;
            }
            case 2: { // Paytailor
                makePaytailorPayment();
                break;
            }
            case 4: { // PayMe
                makePayMePayment();
                break;
            }
            default: {
                Toast.makeText(
                        getApplicationContext(),
                        String.format(Locale.getDefault(), "Unknown mobile payment type [%d]!", type),
                        Toast.LENGTH_SHORT
                ).show();
                break;
            }
        }
    }

    /**
     * Sends the driver name and total; parsePaytailorResponse handles the result under
     * CODE_PAYTAILOR.
     */
    private void makePaytailorPayment() {
        Log.d(TAG, "make PAYTAILOR payment");

        Intent intent = new Intent(this, PaytailorPaymentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("$drivername", paycheck.DRIVER_NAME);
        bundle.putDouble("$summ", paycheck.TOTAL_PRICE);
        intent.putExtras(bundle);

        startActivityForResult(intent, CODE_PAYTAILOR);
    }

    /**
     * Sends only the total; processPaymeResult handles the reply under CODE_PAYME.
     */
    private void makePayMePayment() {
        Log.d(TAG, "make PAYME payment");

        Intent intent = new Intent(this, PaymePaymentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("$summ", paycheck.TOTAL_PRICE);
        intent.putExtras(bundle);

        startActivityForResult(intent, CODE_PAYME);
    }

    /**
     * Mobile payment is refused for a possible Stornofahrt; otherwise the button is held off for
     * five seconds.
     */
    public void click_btnMobilePayment(View v) {

    	Log.d(TAG, "[onClick] - mobile payment");

    	if (isPossibleStornofahrt()) return;
    	
    	disableButton(btnMobilePayment);

        chooseMobilePayment();
    }

    /**
     * Printing stops the paid countdown; onResume's refreshCountdowns starts a new full-length one
     * after the print screen returns.
     */
    public void click_btnPrintReceipt(View v) {
    	Log.d(TAG, "[onClick] - print paycheck");
        cancelTimeoutPayed();
    	disableButton(btnPrintPaycheck);
        printTripInfo(true, CODE_PRINT_RECEIPT);
    }

    /**
     * Prints the bank terminal receipts without stopping the countdown or waiting for a result.
     */
    public void click_btnPrintBank(View v) {

    	Log.d(TAG, "[onClick] - print sale receipt");

    	disableButton(btnPrintCopy);

        printTransactionCopy();
    }

    /**
     * Manual close: the countdown is stopped so onFinish can't run shutdown a second time, then
     * the paycheck is handed on and the screen finishes.
     */
    public void click_btnOk(View v) {

        Log.d(TAG, "[onClick] - OK");

        cancelTimeoutPayed();

        Log.d(TAG, "close receipt");
        shutdown();
        finish();
    }

    /**
     * Skips the send once CCS accepted the paycheck; otherwise the PAYCHECK command from
     * TcpCommandHandler goes over the CCS connection.
     */
    private void sendPaycheck() {
        if (paycheck.acceptedByCCS) {
            Log.w(TAG, "Paycheck is already accepted by CCS. No send is required.");
            return;
        }
        final LCardServerConnection lcardServerConnection = CcsSender.getCcsConnection();
        // sendData runs on a separate thread named Sender so the UI thread doesn't wait for it;
        // the command is built inside run, from the paycheck as it is then.
        Thread sender = new Thread("Sender") { public void run() {lcardServerConnection.sendData(TcpCommandHandler.makePAYCHECK(paycheck, false));}};
        sender.start();
    }

    /**
     * Builds a print list of the trip details receipt followed by the decoded sale and void
     * copies, and opens the print screen for a result under the given request code.
     */
    private void printTripInfo(boolean enableRetry, int requestCode) {
        String paycheck_str = TemplateManager.prepareTripDetailsReceipt(paycheck, false);
        ArrayList<String> printlist = new ArrayList<>();
        printlist.add(paycheck_str);
        // If decoding the sale copy fails, the void copy is not added either; the trip details are
        // still printed.
        try {
            printlist.add(new String(Base64.decode(paycheck.SALE_RCPT_CPY)));
            printlist.add(new String(Base64.decode(paycheck.VOID_RCPT_CPY)));
        }
        catch (IOException e) {
            Log.e(TAG, "Error decoding receipt!", e);
        }

        Intent i = new Intent(this, PrintActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("$is_list", true);
        b.putBoolean("$enable_retry", enableRetry);
        b.putSerializable("$print_list", printlist);
        i.putExtras(b);
        startActivityForResult(i, requestCode);
    }

    /**
     * Prints the sale and void receipts joined into one text; a decoding failure leaves the text
     * empty. startActivity is used, so no print result comes back.
     */
    private void printTransactionCopy() {
        String paycheck_str = "";
        try {
            paycheck_str = new String(Base64.decode(paycheck.SALE_RCPT)) + new String(Base64.decode(paycheck.VOID_RCPT));
        } catch (IOException e) {
            Log.e(TAG, "Error decoding receipt!", e);
        }
        Intent intent_print = new Intent(this, PrintActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("$print_single", paycheck_str);
        b.putBoolean("$enable_retry", true);
        intent_print.putExtras(b);
        startActivity(intent_print);
    }

    /**
     * Routes each child screen's result by request code. Most branches act only on RESULT_OK; the
     * mobility steps treat any other code as a failed response, and the print branches also record
     * a cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The track is shown and the client-card button hidden before validation is processed;
        // failure paths in processClientCardPaymentResponse show the button again.
        if (requestCode == CODE_CLIENT_CARD || requestCode == CODE_CLIENT_CARD_AUTO) {
        	if (resultCode == RESULT_OK) {
                final String cardTrack = data.getExtras().getString("$track");
                LCardValidationResponse response = (LCardValidationResponse) data.getExtras().getSerializable("$response");
                txtClientCard.setText(cardTrack);
            	btnClientCard.setVisibility(View.GONE);
                processClientCardPaymentResponse(cardTrack, response, requestCode);
        	}
    	}
        else if (requestCode == CODE_MOBILITY_VALIDATION) {
    		if (resultCode == RESULT_OK) parseMobilityValidationResponse((LCardValidationResponse) data.getSerializableExtra("$response"));
    		else parseMobilityValidationResponse(null);
    	} else if (requestCode == CODE_MOBILITY_PAYMENT) {
    		if (resultCode == RESULT_OK) parseMobilityPaymentResponse((MobilityPaymentResponse) data.getSerializableExtra("$response"));
    		else parseMobilityPaymentResponse(null);
    	} else if (requestCode == CODE_SALE) {
            if (resultCode == RESULT_OK) {
            	
            	TransactionResult res = (TransactionResult) data.getExtras().getSerializable("$result");

                // Sale and copy receipts are stored Base64-encoded and earlier void receipts
                // cleared, since a new sale replaces them. IS_SUCC_TRANSACT is true only when
                // errMsg is empty.
                paycheck.SALE_RCPT = Base64.encodeBytes(res.trPaycheck.getBytes());
                paycheck.SALE_RCPT_CPY = Base64.encodeBytes(res.trPaycheckCopy.getBytes());
            	paycheck.TRANSACT_ID = res.transactionId;
                paycheck.IS_SUCC_TRANSACT = res.errMsg.equals("");

                paycheck.VOID_RCPT = "";
                paycheck.VOID_RCPT_CPY = "";
                paycheck.SALE_RCPT_NUM = res.trPchNum;
                paycheck.TERMINAL_ID = res.trTermNum;
                PaycheckContainer.update(paycheck);

                if (res.errMsg.equals("")) {
                    // The card text is cut at the first '=', so ABC=DEF becomes ABC, and the
                    // change goes through ReceiverHandler as MSG_TRANSACT; an error text goes as
                    // MSG_TRANSACT_ERR.
                    if (res.creditCard.contains("=")) res.creditCard = res.creditCard.substring(0, res.creditCard.indexOf("="));
                    receiverHandler.obtainMessage(receiverHandler.MSG_TRANSACT, res.creditCard).sendToTarget();
                } else {
                    receiverHandler.obtainMessage(receiverHandler.MSG_TRANSACT_ERR, res.errMsg).sendToTarget();
                }
            }
    	} else if (requestCode == CODE_VOID) {
            if (resultCode == RESULT_OK) {

            	TransactionResult res = (TransactionResult) data.getExtras().getSerializable("$result");

            	// A void keeps the sale receipt and stores its own; MSG_VOID reopens payment,
            	// MSG_VOID_ERR keeps the card payment.
            	paycheck.VOID_RCPT = Base64.encodeBytes(res.trPaycheck.getBytes());
            	paycheck.VOID_RCPT_CPY = Base64.encodeBytes(res.trPaycheckCopy.getBytes());
                paycheck.IS_SUCC_TRANSACT = res.errMsg.equals("");
                PaycheckContainer.update(paycheck);

                if (TextUtils.isEmpty(res.errMsg)) {
                    receiverHandler.obtainMessage(receiverHandler.MSG_VOID).sendToTarget();
                }
                else {
                    receiverHandler.obtainMessage(receiverHandler.MSG_VOID_ERR, res.errMsg).sendToTarget();
                }
            }
    	} else if (requestCode == CODE_PRINT_RECEIPT) {
            if (resultCode == RESULT_OK) {
                // A recorded SUCCESS is never overwritten, so a later cancelled reprint keeps it;
                // otherwise the returned $print_result, or UNKNOWN when absent, is stored.
                if (paycheck.PRINT_RESULT != PrintResult.SUCCESS) {
                    paycheck.PRINT_RESULT = data.getExtras().getInt("$print_result", PrintResult.UNKNOWN);
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (paycheck.PRINT_RESULT != PrintResult.SUCCESS) {
                    paycheck.PRINT_RESULT = PrintResult.CANCELED;
                }
            }
            PaycheckContainer.update(paycheck);
        } else if (requestCode == CODE_AUTO_PRINT_RECEIPT) {
            // Same print-result rules as above, but this result then closes the receipt.
            if (resultCode == RESULT_OK) {
                if (paycheck.PRINT_RESULT != PrintResult.SUCCESS) {
                    paycheck.PRINT_RESULT = data.getExtras().getInt("$print_result", PrintResult.UNKNOWN);
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (paycheck.PRINT_RESULT != PrintResult.SUCCESS) {
                    paycheck.PRINT_RESULT = PrintResult.CANCELED;
                }
            }
            PaycheckContainer.update(paycheck);
            //auto close receipt
            Log.w(TAG, "Auto close receipt!");
            shutdown();
            finish();
        } else if (requestCode == CODE_EXTERNAL_PINPAD) {
            if (resultCode == RESULT_OK) {
                externalPinpadPayment();
            }
	    } else if (requestCode == CODE_CLIENT_CARD_METHOD) {
            if (resultCode == RESULT_OK) {
                Bundle b = data.getExtras();
                byte readingMethod = b.getByte("$method");
                clientCardPayment(readingMethod);
            }
        } else if (requestCode == CODE_PAYTAILOR) {
            if (resultCode == RESULT_OK) {
                parsePaytailorResponse((PaytailorPaymentResponse) data.getSerializableExtra("$payresult"));
            }
        } else if (requestCode == CODE_MOBILE_PAY_TYPE) {
            if (resultCode == RESULT_OK) {
                Bundle b = data.getExtras();
                byte mobilePaymentType = b.getByte("$chosentype");
                makeMobilePayment(mobilePaymentType);
            }
        } else if (requestCode == CODE_CT_PAYMENT) {
            // paytype chooses how the accepted payment is recorded: 1 as cash, 2 and 4 with card
            // data from the bundle, 3 as an offline client-card payment with the returned code and
            // companyName; other values show an error.
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                int paymentType = bundle.getInt("$paytype", 0);
                if (paymentType == 1) {
                    xshowSuccessDialog(getString(R.string.msg_clicktaxi_payment_success));
                    cashPayment();
                }
                else if (paymentType == 2) {
                    xshowSuccessDialog(getString(R.string.msg_clicktaxi_payment_success));
                    clickTaxiLpbPayment((LpbPayment) bundle.getSerializable("$paylpb"));
                }
                else if (paymentType == 3) {
                    String code = bundle.getString("$clientcard", "");
                    requestAutoClientCardPayment(code, companyName);
                }
                else if (paymentType == 4) {
                    xshowSuccessDialog(getString(R.string.msg_clicktaxi_payment_success));
                    clickTaxiAlfaBankPayment((AlfaBankPayment) bundle.getSerializable("$payalfabank"));
                }
                else {
                    showErrorDialog("Unknown ClickTaxi payment type!");
                }
            }
        } else if (requestCode == CODE_PAYME) {
            if (resultCode == RESULT_OK) {
                processPaymeResult(data.getSerializableExtra("$payresult"));
            }
        }
    }

    /**
     * Success records code 6; otherwise the response's status text is shown and nothing changes.
     */
    private void parsePaytailorResponse(PaytailorPaymentResponse response) {
        Log.d(TAG, "paytailor payment response received");

        if (response.isSuccessfullPayment()) {

            transactAvailable = false;
            voidAvailable = false;
            mobilePaymentAvailable = false;
            cashAvailable = false;
            clientPayAvailable = false;
            isPayed = true;

            paycheck.PAYMENT = 6;
            PaycheckContainer.update(paycheck);

            refreshButtons();
            refreshPayment();
        }
        else {
            showErrorDialog(response.getStatus(this));
        }
    }

    /**
     * The result is either a pay status or a cancellation status, told apart by type. Only a
     * non-error pay status that isPaid records code 9; a cancellation changes nothing in the
     * paycheck and only shows a snackbar.
     */
    private void processPaymeResult(Object res) {
        Log.d(TAG, "payme payment response received");

        if (res instanceof PaymePayStatus) {
            Log.d(TAG, "payment status received");
            PaymePayStatus cnStatus = (PaymePayStatus) res;
            if (cnStatus.isErrorResponse()) {
                showErrorDialog(cnStatus.getErrorMessage());
            }
            else {
                if (cnStatus.isPaid()) {
                    transactAvailable = false;
                    voidAvailable = false;
                    mobilePaymentAvailable = false;
                    cashAvailable = false;
                    clientPayAvailable = false;
                    isPayed = true;

                    paycheck.PAYMENT = 9;
                    PaycheckContainer.update(paycheck);

                    refreshButtons();
                    refreshPayment();
                }
                else {
                    showErrorDialog(cnStatus.getStatusDescription(this));
                }
            }
        }
        else if (res instanceof PaymeCancellationStatus) {
            Log.w(TAG, "payment cancellation status received");
            PaymeCancellationStatus cnStatus = (PaymeCancellationStatus) res;
            if (cnStatus.isErrorResponse()) {
                showErrorDialog(cnStatus.getErrorMessage());
            }
            else {
                xshowSuccessDialog("cancelled");
            }
        }
    }

    /**
     * Turns a reader's validation reply into a client-card payment. Only the auto request code
     * gets an offline payment when the reply is missing; a plain request shows an error.
     */
    private void processClientCardPaymentResponse(String clientCard, LCardValidationResponse response, int requestCode) {
        Log.i(TAG, "Received validation response");
        if (requestCode == CODE_CLIENT_CARD) Log.i(TAG, "CLENT CARD PAYMENT RESPONSE");
        else if (requestCode == CODE_CLIENT_CARD_AUTO) Log.i(TAG, "CLENT CARD AUTO PAYMENT RESPONSE");

        if (response == null) {
            if (requestCode == CODE_CLIENT_CARD_AUTO) {
                Log.w(TAG, "Response is null, MAKE OFFLINE AUTO CLIENT PAYMENT");

                transactAvailable = false;
                clientPayAvailable = false;
                voidAvailable = false;
                mobilePaymentAvailable = false;
                cashAvailable = false;
                isPayed = true;

                ClientCardPaymentInfo clientCardInfo = new ClientCardPaymentInfo();
                clientCardInfo.OWNER = companyName;
                clientCardInfo.NUMBER = clientCard;

                paycheck.PAYMENT = 100;
                paycheck.CLIENT_CARD = clientCard;
                paycheck.clientCardPayment = clientCardInfo;
                PaycheckContainer.update(paycheck);

                refreshButtons();
                refreshPayment();
                PaycheckContainer.update(paycheck);
                return;
            }

            showErrorDialog("Response == NULL");
            return;
        }

        // A failed validation shows the reason, restores the button and opens the brand payment
        // screen forced; with clickTaxiBrandId 0 that request returns at once.
        if (response.VALIDATION_STATUS != 0) {
            showErrorDialog(LCardValidationStatus.getMessageByCode(this, response.VALIDATION_STATUS));
            txtClientCard.setText(LCardValidationStatus.getMessageByCode(this, response.VALIDATION_STATUS));
            btnClientCard.setVisibility(View.VISIBLE);
            PaycheckContainer.update(paycheck);
            requestClickTaxiPayment(clickTaxiBrandId, true);
        }
        else {
            // A valid card that may not register a payment is handled the same way, with the card
            // text cleared.
            if (!response.ALLOW_REGISTER) {
                Log.e(TAG, "ALLOW_REGISTER = false, non payment card");
                txtClientCard.setText("");
                btnClientCard.setVisibility(View.VISIBLE);
                showErrorDialog(getString(R.string.msg_non_payment_card));
                requestClickTaxiPayment(clickTaxiBrandId, true);
                return;
            }

            // Sub-type 10000 only attaches points data and returns; the payment flags and PAYMENT
            // stay as they were, so another payment is still needed.
            if (response.CARD_SUB_TYPE_ID == 10000) {
                // this is PINS card
                PinsPaymentInfo pinsPayment = new PinsPaymentInfo();
                pinsPayment.POINTS = response.POINTS;
                pinsPayment.NUNBER = clientCard;
                paycheck.pins = pinsPayment;
                PaycheckContainer.update(paycheck);
                xshowSuccessDialog(getString(R.string.msg_pins_successful, pinsPayment.POINTS));
                return;
            }

            // Otherwise code 4 is recorded with the owner taken from the reply.
            transactAvailable = false;
            clientPayAvailable = false;
            voidAvailable = false;
            mobilePaymentAvailable = false;
            cashAvailable = false;
            isPayed = true;

            ClientCardPaymentInfo clientCardInfo = new ClientCardPaymentInfo();
            clientCardInfo.OWNER = response.OWNER;
            clientCardInfo.NUMBER = clientCard;

            paycheck.PAYMENT = 4;
            paycheck.CLIENT_CARD = clientCard;
            paycheck.clientCardPayment = clientCardInfo;
            PaycheckContainer.update(paycheck);

            refreshButtons();
            refreshPayment();
            PaycheckContainer.update(paycheck);

        }
    }

    /**
     * Alert DialogBox
     */
	private void showAlertDialog(String msg) {
        Log.d(TAG, "showAlertDialog - " + msg);

        if (alertDialog != null) alertDialog.dismiss();

        // No dialog is built while finishing, as the window may already be going away; the
        // previous dialog was dismissed above either way.
        if (isFinishing()) {
            Log.w(TAG, "activity is finishing, now showing alert dialog");
            return;
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(msg)
            .setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog = builder.create();
        alertDialog.show();
	}

    private void xshowSuccessDialog(String msg) {
        xshowSuccessDialog(msg, Snackbar.LENGTH_LONG);
    }

    /**
     * Shows a success snackbar on layout_container in the success colours, replacing any shown
     * one; the one-argument form uses LENGTH_LONG.
     */
    private void xshowSuccessDialog(String msg, int duration) {

        if (mSnackbar != null && mSnackbar.isShown()) mSnackbar.dismiss();

        mSnackbar = Snackbar.make(findViewById(R.id.layout_container), msg, duration);
        mSnackbar.getView().setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.xsuccessdialog));
        mSnackbar.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.xblack));
        mSnackbar.show();
    }

    /**
     * Applies results on its looper, so flag, paycheck and view changes from callbacks on other
     * threads happen in one place.
     */
    private class ReceiverHandler extends Handler {
    	
    	/**
    	 * Message codes; MSG_BUTTON_TRIGGER carries the Button, MSG_INFO_SUC a string resource id,
    	 * and the others text, except MSG_VOID which carries nothing.
    	 */
    	private final byte
    	MSG_TRANSACT = 2,
    	MSG_TRANSACT_ERR = 3,
    	MSG_VOID = 4,
    	MSG_VOID_ERR = 5,
    	MSG_BUTTON_TRIGGER = 6,
    	MSG_INFO_ERR = 10,
    	MSG_INFO_SUC = 20;
    	
    	@Override
    	public void handleMessage(Message msg) {
    		// A successful sale: the card text becomes CREDIT_CARD, PAYMENT becomes 2 and only
    		// void stays available.
    		if (msg.what == MSG_TRANSACT) {
    			((TextView)findViewById(R.id.text_paycheck_ccard)).setText(msg.obj.toString());
    			
    			transactAvailable = false;
    			voidAvailable = true;
    			mobilePaymentAvailable = false;
    			cashAvailable = false;
    			clientPayAvailable = false;
    			isPayed = true;

                paycheck.PAYMENT = 2;
                paycheck.CREDIT_CARD = msg.obj.toString();
                PaycheckContainer.update(paycheck);

    			refreshButtons();
    	    	refreshPayment();
    		} else if (msg.what == MSG_TRANSACT_ERR) {
    			((TextView)findViewById(R.id.text_paycheck_ccard)).setText(msg.obj.toString());
    			
    			// A failed sale leaves the receipt unpaid: PAYMENT back to 0 and every option
    			// except void open.
    			transactAvailable = true;
    			voidAvailable = false;
    			mobilePaymentAvailable = true;
    			cashAvailable = true;
    			clientPayAvailable = true;
                isPayed = false;

                paycheck.PAYMENT = 0;
                PaycheckContainer.update(paycheck);

    			refreshButtons();
    	    	refreshPayment();
    		} else if (msg.what == MSG_VOID) {
    			transactAvailable = true;
    			voidAvailable = false;
    			mobilePaymentAvailable = true;
    			cashAvailable = true;
    			clientPayAvailable = true;
                isPayed = false;

                paycheck.PAYMENT = 0;
                PaycheckContainer.update(paycheck);

    			refreshButtons();
    	    	refreshPayment();
    		} else if (msg.what == MSG_VOID_ERR) {
    			((TextView)findViewById(R.id.text_paycheck_ccard)).setText(msg.obj.toString());

    			// A failed void keeps the card payment: PAYMENT stays 2 and void is offered for
    			// another try.
    			transactAvailable = false;
    			voidAvailable = true;
    			mobilePaymentAvailable = false;
    			cashAvailable = false;
    			clientPayAvailable = false;
    			isPayed = true;

                paycheck.PAYMENT = 2;
                PaycheckContainer.update(paycheck);

    			refreshButtons();
    	    	refreshPayment();
    		} else if (msg.what == MSG_INFO_ERR) {
                showErrorDialog(msg.obj.toString());
            } else if (msg.what == MSG_INFO_SUC) {
                xshowSuccessDialog(getString((int) msg.obj));
            } else if (msg.what == MSG_BUTTON_TRIGGER) {
    			// Enables again the button that disableButton disabled.
    			Log.i(TAG, "button trigger");
                ((Button)msg.obj).setEnabled(true);
    		}
    	}
    }

    @Override
    public void creditCardReceived(String trackCC) {
        // Called by PointParser when a card is read; the track is cut at '=' as in the sale result
        // and handled as a successful sale through MSG_TRANSACT.
        Log.d(TAG, "Credit card received!");
        if (trackCC.contains("=")) trackCC = trackCC.substring(0, trackCC.indexOf("="));
        receiverHandler.obtainMessage(receiverHandler.MSG_TRANSACT, trackCC).sendToTarget();
    }

    /**
     * Guards the payment, extras and tips clicks: a possible Stornofahrt shows an error and
     * returns true so the caller stops.
     */
    private boolean isPossibleStornofahrt() {
        Log.d(TAG, "check for possible Stornofahrt...");
        if (paycheck != null && paycheck.isPossibleStornofahrt()) {
            Log.w(TAG, "probably Stornofahrt!");
            showErrorDialog("Possible Stornofarth!");
            return true;
        }
        Log.d(TAG, "not Stornofahrt!");
        return false;
    }

    /**
     * Fills order details into the loaded paycheck, which it dereferences, so this broadcast must
     * follow a loaded receipt. Missing strings become empty; the order id and coordinates default
     * to 0.
     */
    private BroadcastReceiver orderDataReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG, "Data received!");
            Bundle extras = intent.getExtras();
            String driver = extras.getString("driver");
            String car = extras.getString("car");
            String carPrefix = extras.getString("car_prefix");
            String from = extras.getString("addrFrom");
            String to = extras.getString("addrTo");
            long orderId = extras.getLong("id");
            double latGetOrder = extras.getDouble("latGetOrder");
            double lonGetOrder = extras.getDouble("lonGetOrder");
            double latTaxOn = extras.getDouble("latTaxOn");
            double lonTaxOn = extras.getDouble("lonTaxOn");
            double latEndOfOrder = extras.getDouble("latEndOfOrder");
            double lonEndOfOrder = extras.getDouble("lonEndOfOrder");
            paycheck.DRIVER_NAME = driver != null ? driver : "";
            paycheck.CAR_NUM = car != null ? car : "";
            paycheck.CAR_REG_PREFIX = carPrefix != null ? carPrefix : "";
            paycheck.ADDR_FROM = from != null ? from : "";
            paycheck.ADDR_TO = to != null ? to : "";
            paycheck.ORDER_ID = orderId;
            paycheck.LAT_GET_ORDER = latGetOrder;
            paycheck.LON_GET_ORDER = lonGetOrder;
            paycheck.LAT_TAX_ON = latTaxOn;
            paycheck.LON_TAX_ON = lonTaxOn;
            paycheck.LAT_END_OF_ORDER = latEndOfOrder;
            paycheck.LON_END_OF_ORDER = lonEndOfOrder;
            // The waypoint list is stored as sent, null when the extra is absent.
            ArrayList waypoints = (ArrayList) extras.getSerializable("waypoints");
            paycheck.listWaypoints = waypoints;
            String clientName = extras.getString("clientName", "");
            paycheck.CLIENT_NAME = clientName;
            companyName = extras.getString("companyName", "");
            Log.w(TAG, "refresh paycheck from data received broadcast");
            // The receipt is redrawn with the new addresses and names before any automatic payment
            // below is chosen.
            refreshPaycheck();

            clickTaxiBrandId = extras.getLong("clickTaxiBrandId", 0);
            clickTaxiPaymentMethod = extras.getInt("clickTaxiPaymentMethod", 0);
            Log.i(TAG, "Click taxi selected payment method = " + clickTaxiPaymentMethod);

            final String productNr = extras.getString("autoProductNr", "");
            // Only the first matching automatic payment runs: voucher, then product number, then
            // stored card, then the brand payment screen. The voucher, product and brand branches
            // need an unpaid, non-Stornofahrt receipt; the stored-card branch has no such
            // condition.
            if (XBTConfig.tripRuntimeSettings != null && XBTConfig.tripRuntimeSettings.voucherId != 0 && !paycheck.isStornofahrt() && paycheck.PAYMENT == 0){
                Log.i(TAG, "request auto client card payment by stored card number");
                voucherPayment();
            }
            else if (productNr != null && !productNr.equals("") && !paycheck.isStornofahrt() && paycheck.PAYMENT == 0) {
                Log.i(TAG, "request auto client card payment feature by product number");
                requestAutoClientCardPayment(productNr, companyName);
            }

            else if (XBTConfig.tripRuntimeSettings != null && !TextUtils.isEmpty(XBTConfig.tripRuntimeSettings.autoPaymentCard)) {
                // After use the stored card and owner are cleared and saved, so the card applies
                // to this receipt only.
                Log.i(TAG, "request auto client card payment by stored card number");
                requestAutoClientCardPayment(XBTConfig.tripRuntimeSettings.autoPaymentCard, XBTConfig.tripRuntimeSettings.autoPaymentCardOwner);
                XBTConfig.tripRuntimeSettings.autoPaymentCard = "";
                XBTConfig.tripRuntimeSettings.autoPaymentCardOwner = "";
                Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
            }

            // ClickTaxi auto payment
            else if (clickTaxiBrandId != 0 && !paycheck.isStornofahrt() && paycheck.PAYMENT == 0) {
                // Method 1 is left to the driver; any other method opens the payment screen
                // unforced.
                if (clickTaxiPaymentMethod != 1) {
                    requestClickTaxiPayment(clickTaxiBrandId, false);
                }
                else {
                    Log.w(TAG, "ClickTaxi payment == CASH, not requesting auto payment");
                }
            }
        }
    };

    /**
     * Reloads the receipt named by the broadcast's id from PaycheckContainer. It runs on the main
     * thread, so it updates views directly, unlike tripInfo.
     */
    private BroadcastReceiver fullReceiptReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("lorbetro.xbt.xbtservice.ACTION_FULL_RECEIPT_REFRESH")) {
                Log.d(TAG, "full receipt refresh broadcast received");

                if (mSnackbar != null && mSnackbar.isShown()) mSnackbar.dismiss();
                if ((alertDialog != null) && alertDialog.isShowing()) alertDialog.dismiss();

                // An unknown id is only logged; an existing paycheck is merged with updateSpecial
                // rather than replaced, keeping this screen's object.
                int value = intent.getExtras().getInt("id");
                Paycheck value2 = PaycheckContainer.get(value);
                if (value2 != null) {
                    Log.d(TAG, String.format(Locale.US, "new receipt status %d-%d", value2.getTaximeterStatus(), value2.getTaximeterSubstatus()));
                    if (paycheck == null) {
                        Log.d(TAG, "receipt new instance");
                        paycheck = value2;
                    }
                    else {
                        Log.d(TAG, "receipt special update");
                        paycheck.updateSpecial(value2);
                    }

                    // TOTAL_PRICE is recomputed as in reCalculatePrice but also for a locked
                    // paycheck; FARE 1200, EXTRA 200 and TIPS 100 at decimalCorrection 100 give
                    // 15.
                    paycheck.TOTAL_PRICE = paycheck.FARE / XBTConfig.decimalCorrection + paycheck.EXTRA / XBTConfig.decimalCorrection + paycheck.TIPS / XBTConfig.decimalCorrection;
                    paycheck.TOTAL_PRICE = Utils.round(paycheck.TOTAL_PRICE, XBTConfig.decimalPlaces);
                    // discount fare: take the discount card data from the trip settings
                    if (paycheck.isDiscountFare()) {
                        // Discount card, percentage and id come from the trip settings, not from
                        // the taximeter; without settings they stay as merged.
                        if (XBTConfig.tripRuntimeSettings != null) {
                            paycheck.DISCOUNT_CARD = XBTConfig.tripRuntimeSettings.discountCard;
                            paycheck.CLIENT_DISCOUNT = XBTConfig.tripRuntimeSettings.discountPerCent;
                            paycheck.DISCOUNT_ID = XBTConfig.tripRuntimeSettings.discountId;
                        }
                        else {
                            Log.e(TAG, "tripRuntimeSettings = null");
                        }

                    }
                    // extrasList is replaced by the trip settings' list whenever settings exist.
                    if (XBTConfig.tripRuntimeSettings != null) {
                        paycheck.extrasList = XBTConfig.tripRuntimeSettings.extras;
                    }
                    PaycheckContainer.update(paycheck);
                    refreshPaycheck();

                    // tariff off (3), substatus 8
                    if (!paycheck.isStornofahrt() && paycheck.getTaximeterStatus() == 3 && paycheck.getTaximeterSubstatus() == 8) {
                        // At status 3 with substatus 8 and no Stornofahrt, the receipt prints at
                        // once with its print button held off.
                        Log.i(TAG, "auto print after hale receipt");
                        disableButton(btnPrintPaycheck);
                        printTripInfo(true, CODE_PRINT_RECEIPT);
                    }
                    else {
                        Log.w(TAG, String.format(Locale.US, "No auto print. Stornofahrt = %b, status = %d, substatus = %d", paycheck.isStornofahrt(), paycheck.getTaximeterStatus(), paycheck.getTaximeterSubstatus()));
                    }
                }
                else {
                    Log.e(TAG, "No receipt for value " + value);
                }
            }
        }
    };

    // taximeter interface
    private TaximeterInterfaceGeneralListener taximeterListener = new TaximeterInterfaceGeneralListener() {
        // A tips write succeeded: a snackbar is queued through the handler and the trip info read
        // again, so the new TIPS reaches the paycheck via tripInfo.
        @Override
        public void tripTips(WriteTipsResponse response) {
            Log.i(TAG, "Trip tips response!");
            if (isErrorResponse(response)) return;

            if (receiverHandler != null) receiverHandler.obtainMessage(receiverHandler.MSG_INFO_SUC, R.string.txt_tips_ok).sendToTarget();
            TaximeterController.readTripInfo();
        }

        @Override
        public void tripExtras(WriteExtraResponse response) {

        }

        // Main entry of receipt data. The first reply becomes the paycheck and later ones are
        // merged; total and discount data are computed as in fullReceiptReceiver, the paycheck
        // stored, and the view redrawn through runOnUiThread.
        @Override
        public void tripInfo(ReadTripInfoResponse response) {
            Log.i(TAG, "Trip info response");
            if (isErrorResponse(response)) return;

            // Taken before the assignment below, so order data is requested only for the first
            // receipt of this screen.
            boolean isNewReceipt = paycheck == null;
            Log.d(TAG, String.format(Locale.US, "new receipt status %d-%d", response.getTaximeterStatus(), response.getTaximeterSubstatus()));
            if (paycheck == null) {
                Log.d(TAG, "receipt new instance");
                paycheck = response.getPaycheck();
            }
            else {
                Log.d(TAG, "receipt special update");
                paycheck.updateSpecial(response.getPaycheck());
            }

            paycheck.TOTAL_PRICE = paycheck.FARE/XBTConfig.decimalCorrection + paycheck.EXTRA/XBTConfig.decimalCorrection + paycheck.TIPS/XBTConfig.decimalCorrection;
            paycheck.TOTAL_PRICE = Utils.round(paycheck.TOTAL_PRICE, XBTConfig.decimalPlaces);
            // discount fare: take the discount card data from the trip settings
            if (paycheck.isDiscountFare()) {
                if (XBTConfig.tripRuntimeSettings != null) {
                    paycheck.DISCOUNT_CARD = XBTConfig.tripRuntimeSettings.discountCard;
                    paycheck.CLIENT_DISCOUNT = XBTConfig.tripRuntimeSettings.discountPerCent;
                    paycheck.DISCOUNT_ID = XBTConfig.tripRuntimeSettings.discountId;
                }
                else {
                    Log.e(TAG, "tripRuntimeSettings = null");
                }


            }
            if (XBTConfig.tripRuntimeSettings != null) {
                paycheck.extrasList = XBTConfig.tripRuntimeSettings.extras;
            }
            PaycheckContainer.update(paycheck);

            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    refreshPaycheck();
                }
            });
            // The order data answer arrives in orderDataReceiver.
            if (isNewReceipt) XBT_Integration.requestOrderData();
            // Set by getReceiptRunnable for the re-read after substatus 9: the wait dialog is
            // dismissed, the receipt auto-printed at 3-8, and a missing SHIFT_ID filled from
            // driverShiftInfo.
            if (isEmergencyGettingReceipt) {
                isEmergencyGettingReceipt = false;
                if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                // tariff off (3), substatus 8
                if (!paycheck.isStornofahrt()
                        && paycheck.getTaximeterStatus() == 3
                        && paycheck.getTaximeterSubstatus() == 8
                        ) {
                    Log.i(TAG, "auto print after hale receipt");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            disableButton(btnPrintPaycheck);
                        }
                    });
                    printTripInfo(true, CODE_PRINT_RECEIPT);
                }
                else {
                    Log.w(TAG, String.format(Locale.US, "No auto print. Stornofahrt = %b, status = %d, substatus = %d", paycheck.isStornofahrt(), paycheck.getTaximeterStatus(), paycheck.getTaximeterSubstatus()));
                }
                // SHIFT_ID 0 counts as unset; a shiftId that isn't a number is logged and left at
                // 0.
                if (paycheck.SHIFT_ID == 0) {
                    if (XBTConfig.driverShiftInfo != null) {
                        try {
                            paycheck.SHIFT_ID = Long.parseLong(XBTConfig.driverShiftInfo.shiftId);
                            PaycheckContainer.update(paycheck);
                        }
                        catch (NumberFormatException e) {
                            Log.e(TAG, "cannoe parse shiftId = " + XBTConfig.driverShiftInfo.shiftId);
                        }
                    }
                }
            }
        }

        @Override
        public void commandError(TaxCmdAnswer response) {

        }

        // Reacts to taximeter state changes reported as status and substatus bytes.
        @Override
        public void taximeterStatus(byte status, byte substatus) {
            Log.i(TAG, String.format(Locale.US, "Taximeter status response: %d-%d",status, substatus));
            if (paycheck != null) {
                Log.i(TAG, String.format(Locale.US, "Current receipt taximeter status: %d-%d", paycheck.getTaximeterStatus(), paycheck.getTaximeterSubstatus()));
            }
            else {
                Log.e(TAG, "receipt = null");
            }

            // Status 4 closes the receipt: child screens closed, countdown stopped, interfaces
            // removed, and shutdown called only if the paycheck reached status 3, so an unfinished
            // receipt is not handed on.
            if (status == 4) {
                Log.d(TAG, "Switching to [Tariff on]");
                if (paycheck != null) {
                    Log.d(TAG, String.format(Locale.US, "Current paycheck status: %d-%d", paycheck.getTaximeterStatus(), paycheck.getTaximeterSubstatus()));
                }
                cancelTimeoutPayed();
                Log.w(TAG, "Auto close receipt");
                finishActivity(CODE_EXTRAS);
                finishActivity(CODE_TIPS);
                removeInterfaces();
                if (paycheck != null && paycheck.getTaximeterStatus() == 3) {
                    shutdown();
                }
                finish();
            } else if (status == 5) {
                // 5-1 only closes any open extras or tips screen.
                if (substatus == 1) {
                   finishActivity(CODE_EXTRAS);
                   finishActivity(CODE_TIPS);
                }
            } else if (status == 3) {
                // 3-1 closes those screens and shows the wait-for-receipt dialog, dismissed later
                // by tripInfo's emergency branch, fullReceiptReceiver or removeInterfaces.
                if (substatus == 1) {
                    finishActivity(CODE_EXTRAS);
                    finishActivity(CODE_TIPS);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            showAlertDialog(getString(R.string.msg_wait_for_receipt));
                        }
                    });
                }
                else if (substatus == 9) {
                    // read the receipt again later
                    if (receiverHandler != null) {
                        // 3-9 schedules a receipt re-read 7000 ms later; a 3-8 arriving first
                        // cancels it.
                        Log.w(TAG, "Posting delayed runnable (03-09), 7000 ms");
                        receiverHandler.postDelayed(getReceiptRunnable, 7000);
                    }
                }
                else if (substatus == 8) {
                    // 3-8 cancels a pending re-read and the countdown, then posts the auto-print
                    // check to the handler.
                    if (receiverHandler != null) {
                        Log.w(TAG, "removing callback for getReceiptRunnable");
                        receiverHandler.removeCallbacks(getReceiptRunnable);
                    }
                    cancelTimeoutPayed();
                    // The posted check tests the paycheck's own state, which must be 3-0 here
                    // rather than the reported 3-8; a paycheck still at 3-8, for example, is not
                    // printed by this path.
                    if (receiverHandler != null) receiverHandler.post(new Runnable() {
                        @Override
                        public void run () {
                            Log.w(TAG, "Executing auto-print runnable");
                            // дополнительно проверяем состояние чека, ибо taximeterStatus может не совпадать с paycheck.getTaximeterStatus()
                            if (paycheck != null
                                    && !paycheck.isStornofahrt()
                                    && paycheck.getTaximeterStatus() == 3
                                    && paycheck.getTaximeterSubstatus() == 0) {
                                Log.i(TAG, "auto print after hale receipt");
                                disableButton(btnPrintPaycheck);
                                printTripInfo(true, CODE_PRINT_RECEIPT);
                            }
                            else if (paycheck != null) {
                                Log.w(TAG, String.format(Locale.US, "No auto print. Stornofahrt = %b, status = %d, substatus = %d", paycheck.isStornofahrt(), paycheck.getTaximeterStatus(), paycheck.getTaximeterSubstatus()));
                            }
                            else {
                                Log.w(TAG, "No auto print! Receipt = NULL.");
                            }
                        }
                    });
                }
            }
        }

        // An error reply posts its message as MSG_INFO_ERR and tells the caller to stop.
        private boolean isErrorResponse(HaleResponse response) {
            if (response.isErrorResponse()) {
                if (receiverHandler != null) receiverHandler.obtainMessage(receiverHandler.MSG_INFO_ERR, response.getErrorMessage()).sendToTarget();
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Posted for 3-9; flags the next tripInfo reply as the emergency re-read before requesting it.
     */
    private Runnable getReceiptRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "Reading trip info from posted runnable...");
            isEmergencyGettingReceipt = true;
            TaximeterController.readTripInfo();
        }
    };
}
