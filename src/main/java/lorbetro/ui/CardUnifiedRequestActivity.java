/*
 * Lets a driver choose how to present a loyalty card, password, typed card number or voucher QR,
 * starts a reader activity for that method, and sends the captured value to the server through
 * TcpCommandHandler. The server reply comes back through the LCardInterface callbacks and is
 * applied to the taximeter as a discount, fixed price or tariff step, chosen by card Type or
 * voucher ProductType. For TAX85 the taximeter write is asynchronous, so trip settings are saved
 * and the activity closes only in the CardUnifiedProcessInterface callbacks; for SOFT the setting
 * is applied and the activity closes at once. The card and voucher replies are kept in fields that
 * the later taximeter callbacks read. Listeners are registered before each request and removed
 * before the activity finishes.
 */
package lorbetro.ui;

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
import android.widget.Toast;

import java.util.UUID;

import lorbetro.config.XBTConfig;
import lorbetro.dev.halecardreader.ui.HaleCardReaderActivity;
import lorbetro.dev.pos.fd.ui.FirstDataLoyaltyCardActivity;
import lorbetro.dev.pos.fdd200.ui.D200LoyaltyCardActivity;
import lorbetro.dev.pos.point.ui.LoyaltyProgressActivity;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.dev.taximeter.commands.HaleResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterDataResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.commands.WriteDiscountResponse;
import lorbetro.dev.taximeter.commands.WriteFixedPriceResponse;
import lorbetro.dev.taximeter.commands.WriteTariffNumResponse;
import lorbetro.dev.taximeter.interfaces.CardUnifiedProcessInterface;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.CardUnifiedRequest;
import lorbetro.network.commands.CardUnifiedResponse;
import lorbetro.network.commands.GetLoyaltyInfoResponse;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.network.commands.LCardValidationStatus;
import lorbetro.network.commands.TariffVerificationResponse;
import lorbetro.network.commands.VoucherRequest;
import lorbetro.network.commands.VoucherResponse;
import lorbetro.network.interfaces.LCardInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.CardReadingMethod;
import lorbetro.utils.Serializer;
import lorbetro.utils.TripRuntimeSettings;
import lorbetro.xbt2.R;

public class CardUnifiedRequestActivity extends XbtBaseActivity implements View.OnClickListener, LCardInterface,
        CardUnifiedProcessInterface {
    private final String TAG = CardUnifiedRequestActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so each
     * launcher must use the code whose branch reads the extras its child returns ("$track",
     * "$passw", "$pan" or "$method").
     */
    private final int CODE_CARD_READ = 1;
    private final int CODE_MANUAL_PASSWORD = 2;
    private final int CODE_PINPAD_METHOD = 3;
    private final int CODE_MANUAL_PAN = 4;
    private final int CODE_VOUCHER = 5;

    /**
     * Keys read in onCreate; EXTRA_CARD_VALIDATION is also forwarded to most reader activities.
     */
    public static final String EXTRA_ORDER_ID = "$orderid";
    public static final String EXTRA_CARD_VALIDATION = "$validation";
    public static final String EXTRA_CARD_READING_TYPE = "$crt";

    private LinearLayout layoutControls;
    private LinearLayout layoutProgress;
    private Button btnQR;
    private Button btnMagStripe;
    private Button btnPassword;
    private Button btnManual;
    private Button btnQRVoucher;

    private long orderId;
    /**
     * Last successful card reply, cleared before each card request and read later by the taximeter
     * callbacks for discount, nominal id, tariff and CRC; while null those callbacks skip the card
     * part.
     */
    private CardUnifiedResponse cardResponse;
    /**
     * Last successful voucher reply, cleared before each voucher request; taximeterDataResponse
     * checks it only when the card reply did not match the CRC.
     */
    private VoucherResponse mVoucherResponse;
    /**
     * Value captured by the last reader (track, PAN or voucher QR); reset to empty for the
     * password path, so an empty string is what later gets saved as the auto-payment or discount
     * card.
     */
    private String cardTrack = "";
    /**
     * The constructor value 63 is replaced in onCreate by the intent extra, which also defaults to
     * 63.
     */
    private CardReadingMethod cardMethod = new CardReadingMethod((byte) 63);

    /**
     * Created with the activity on the main thread, so messages posted from reply callbacks run
     * their dialogs and layout changes on that thread.
     */
    private ReceiverHandler handler = new ReceiverHandler();
    /**
     * When true, a reader's "$response" with a non-zero VALIDATION_STATUS stops the flow before
     * any server request.
     */
    private boolean mShouldValidateCard;
    /**
     * Set after a request is sent and cleared when a card or voucher reply arrives, so serverError
     * reports errors only while a reply is awaited.
     */
    private boolean isWaitingCcsReply;

    @Override
    public void onCreate(Bundle bundle) {
        Log.d(TAG, "LOYALTY READING - onCreate()");
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Orientation is forced on every API level except 26 (Android O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }
        setTheme(XBTConfig.switchToNightMode ? R.style.XBT_DIALOG_NIGHT : R.style.XBT_DIALOG_DAY);
        setContentView(R.layout.card_unified_process);
        setTitle(R.string.label_card_process);
        setFinishOnTouchOutside(false);

        // get card reading method from bundle
        byte cardReadingMethod = 63;
        // The default 63 applies when there are no extras or no EXTRA_CARD_READING_TYPE key.
        if (getIntent().getExtras() != null) {
            cardReadingMethod = getIntent().getExtras().getByte(EXTRA_CARD_READING_TYPE, (byte) 63);
        }

        Log.i(TAG, "card entry method = " + cardReadingMethod);

        cardMethod.setMethod(cardReadingMethod);

        orderId = getIntent().getExtras().getLong(EXTRA_ORDER_ID);
        mShouldValidateCard = getIntent().getExtras().getBoolean(EXTRA_CARD_VALIDATION, false);

        // init UI controls
        layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
        layoutProgress.setVisibility(View.GONE);
        layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
        btnQR = (Button) findViewById(R.id.btn_qr);
        btnMagStripe = (Button) findViewById(R.id.btn_mag_stripe);
        btnPassword = (Button) findViewById(R.id.btn_password);
        btnManual = (Button) findViewById(R.id.btn_manual);
        btnQRVoucher = (Button) findViewById(R.id.btn_voucher);

        // Each button is wired only when CardReadingMethod reports support for its method;
        // unsupported buttons are hidden, so onClick never receives them.
        if (cardMethod.hasQrSupport()) {
            btnQR.setOnClickListener(this);
        } else {
            btnQR.setVisibility(View.GONE);
        }

        // The magnetic/LHV button also needs a configured pinpad: POS_TERMINAL 0 hides it even
        // when a method is allowed.
        if ((cardMethod.hasMagStripeSupport() || cardMethod.hasLHVSupport()) && XBTConfig.POS_TERMINAL != 0)
            btnMagStripe.setOnClickListener(this);
        else
            btnMagStripe.setVisibility(View.GONE);

        if (cardMethod.hasPasswordSupport()) {
            btnPassword.setOnClickListener(this);
        } else {
            btnPassword.setVisibility(View.GONE);
        }

        if (cardMethod.hasManualSupport()) {
            btnManual.setOnClickListener(this);
        } else {
            btnManual.setVisibility(View.GONE);
        }

        if (cardMethod.hasVoucherSupport()) {
            btnQRVoucher.setOnClickListener(this);
        } else {
            btnQRVoucher.setVisibility(View.GONE);
        }

        // With a single allowed method the chooser is skipped and the reader starts immediately;
        // readCardWithOneMethod recognizes only 1, 2, 4, 8, 16 and 32 and shows a toast for
        // anything else.
        if (!cardMethod.hasMultipleMethodSupport()) // read card using the only method that has been allowed
        {
            readCardWithOneMethod(cardMethod.getMethod());
        }

    }

    /**
     * Registers this activity as receiver of network replies, and for TAX85 of taximeter replies
     * too; the reader launchers and both request builders call it, so registration exists before
     * any reply can arrive.
     */
    private void setInterfaces() {
        Log.d(TAG, "setInterfaces()");
        TcpCommandHandler.setLCardInterface(this);
        // Taximeter replies are routed here only for TAX85; the SOFT path applies settings
        // directly and needs no callback.
        if (XBTConfig.TAX_TYPE.equals("TAX85"))
            TaximeterParser.setCardProcessInterface(this); //set response interface
    }

    /**
     * Maps one method value to its reader: 1 QR card, 2 pinpad, 4 password, 8 LHV card, 16 typed
     * PAN, 32 voucher QR. For example 16 opens ReadCardPANActivity under CODE_MANUAL_PAN.
     */
    private void readCardWithOneMethod(byte method) {
        Log.d(TAG, "read card with one method = " + method);
        if (method == 1) {
            readLoyaltyByQR();
        } else if (method == 2) {
            readCardFromPinpad();
        } else if (method == 4) {
            readManualPassword();
        } else if (method == 8) {
            readLHVCard();
        } else if (method == 16) {
            readManualPAN();
        } else if (method == 32) {
            readVoucherQR();
        } else Toast.makeText(getApplicationContext(), "Unknown card reading method!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Undoes setInterfaces; it runs on each path that finishes or sets a result and again in
     * onDestroy, so it can run more than once per instance.
     */
    private void shutDown() {
        TcpCommandHandler.removeLCardInterface();
        if (XBTConfig.TAX_TYPE.equals("TAX85"))
            TaximeterParser.removeCardUnifiedProcessInterface(); //remove response interface
    }

    /**
     * Back removes listeners and returns RESULT_CANCELED even while a request is outstanding.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        shutDown();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * shutDown runs here too, so listeners are removed when the activity is destroyed without
     * passing through Back or a result path.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        shutDown();
        finish();
    }

    /**
     * The mag-stripe button goes through readCardFromPinpad so the magnetic/LHV choice is still
     * made.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_qr:
                readLoyaltyByQR();
                break;
            case R.id.btn_mag_stripe:
                readCardFromPinpad();
                break;
            case R.id.btn_password:
                readManualPassword();
                break;
            case R.id.btn_manual:
                readManualPAN();
                break;
            case R.id.btn_voucher:
                readVoucherQR();
                break;
        }
    }

    private void readCardFromPinpad() {
        Log.d(TAG, "READ CARD FROM PINPAD");
        // With both magnetic and LHV allowed, ChooseLoyaltyReadMethodActivity asks which one and
        // its "$method" answer is handled under CODE_PINPAD_METHOD; with only one allowed, that
        // reader starts directly.
        if (cardMethod.hasMagStripeSupport() && cardMethod.hasLHVSupport()) {
            Intent intent = new Intent(CardUnifiedRequestActivity.this, ChooseLoyaltyReadMethodActivity.class);
            startActivityForResult(intent, CODE_PINPAD_METHOD);
        } else if (cardMethod.hasMagStripeSupport()) {
            readMagStripe();
        } else if (cardMethod.hasLHVSupport()) {
            readLHVCard();
        } else
            Toast.makeText(getApplicationContext(), "Unknown card reading method!", Toast.LENGTH_SHORT).show();
    }

    private void readLoyaltyByQR() {
        setInterfaces();
        Log.d(TAG, "READ QR");
        Intent intent = new Intent(CardUnifiedRequestActivity.this, LoyaltyQRReaderActivity.class);

        Bundle bundle = new Bundle();
        // Card readers get the caller's validation flag; the voucher reader is always given false.
        bundle.putBoolean(EXTRA_CARD_VALIDATION, mShouldValidateCard);
        intent.putExtras(bundle);

        startActivityForResult(intent, CODE_CARD_READ);
    }

    /**
     * Same QR reader activity as readLoyaltyByQR but a different request code, so the scanned text
     * goes to makeVoucherRequest instead of the card request.
     */
    private void readVoucherQR() {
        setInterfaces();
        Log.d(TAG, "READ QR VOUCHER");
        Intent intent = new Intent(CardUnifiedRequestActivity.this, LoyaltyQRReaderActivity.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_CARD_VALIDATION, false);
        intent.putExtras(bundle);

        startActivityForResult(intent, CODE_VOUCHER);
    }

    /**
     * Picks the reader activity by POS_TERMINAL: 1, 2, 4 and 6 each open their own reader under
     * CODE_CARD_READ; 3 and any other value only show a toast and the dialog stays open.
     */
    private void readMagStripe() {
        setInterfaces();
        Log.d(TAG, "READ MAGNETIC CARD");

        if (XBTConfig.POS_TERMINAL == 1) {
            Intent intent = new Intent(CardUnifiedRequestActivity.this, LoyaltyProgressActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean(EXTRA_CARD_VALIDATION, mShouldValidateCard);
            intent.putExtras(bundle);
            startActivityForResult(intent, CODE_CARD_READ);
        } else if (XBTConfig.POS_TERMINAL == 2) {
            Intent intent = new Intent(CardUnifiedRequestActivity.this, FirstDataLoyaltyCardActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean(EXTRA_CARD_VALIDATION, mShouldValidateCard);
            intent.putExtras(bundle);
            startActivityForResult(intent, CODE_CARD_READ);
        } else if (XBTConfig.POS_TERMINAL == 3) {
            Toast.makeText(getApplicationContext(), "This pinpad does not support loyalty cards!", Toast.LENGTH_SHORT).show();
        } else if (XBTConfig.POS_TERMINAL == 4) {
            Intent intent = new Intent(CardUnifiedRequestActivity.this, HaleCardReaderActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean(EXTRA_CARD_VALIDATION, mShouldValidateCard);
            intent.putExtras(bundle);
            startActivityForResult(intent, CODE_CARD_READ);
        } else if (XBTConfig.POS_TERMINAL == 6) {
            Intent intent = new Intent(CardUnifiedRequestActivity.this, D200LoyaltyCardActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean(EXTRA_CARD_VALIDATION, mShouldValidateCard);
            intent.putExtras(bundle);
            startActivityForResult(intent, CODE_CARD_READ);
        } else
            Toast.makeText(getApplicationContext(), "Unknown terminal!", Toast.LENGTH_SHORT).show();
    }

    private void readLHVCard() {
        setInterfaces();
        Log.d(TAG, "READ LHV CARD");

        if (XBTConfig.POS_TERMINAL == 1) {
            Intent intent = new Intent(CardUnifiedRequestActivity.this, LoyaltyProgressActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean(EXTRA_CARD_VALIDATION, mShouldValidateCard);
            // Marks the request for LHV reading via the "$lhv" extra; only POS_TERMINAL 1 offers
            // this.
            bundle.putBoolean("$lhv", true);
            intent.putExtras(bundle);
            startActivityForResult(intent, CODE_CARD_READ);
        } else
            Toast.makeText(getApplicationContext(), "This pinpad does not support LHV cards!", Toast.LENGTH_SHORT).show();
    }

    /**
     * The password reader gets no validation flag, and its result is not validation-checked in
     * onActivityResult.
     */
    private void readManualPassword() {
        setInterfaces();
        Log.d(TAG, "READ MANUAL PASSWORD");
        Intent intent = new Intent(CardUnifiedRequestActivity.this, ReadPasswordActivity.class);
        startActivityForResult(intent, CODE_MANUAL_PASSWORD);
    }

    private void readManualPAN() {
        setInterfaces();
        Log.d(TAG, "READ MANUAL PAN");
        Intent intent = new Intent(CardUnifiedRequestActivity.this, ReadCardPANActivity.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_CARD_VALIDATION, mShouldValidateCard);
        intent.putExtras(bundle);

        startActivityForResult(intent, CODE_MANUAL_PAN);
    }

    /**
     * isCard true puts the value in Card (track or PAN), false in Password. The controls are
     * swapped for the progress view until an error message restores them.
     */
    private void makeCardUnifiedRequest(String barcode, boolean isCard) {
        setInterfaces();

        layoutControls.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);

        if (isCard)
            Log.d(TAG, "card unified request by track");
        else
            Log.d(TAG, "card unified request by password");

        // Clearing the previous reply keeps an earlier card from being read by later taximeter
        // callbacks if this request fails.
        cardResponse = null;

        CardUnifiedRequest request = new CardUnifiedRequest();
        request.IMEI = XBTConfig.IMEI;
        request.UID = XBTConfig.UID;
        request.OrderId = orderId;

        if (isCard)
            request.Card = barcode;
        else
            request.Password = barcode;

        TcpCommandHandler.MAKE_UNIFIED_CARD_REQUEST(request);
        isWaitingCcsReply = true;
    }

    /**
     * Shares the progress UI with card requests but keeps its reply in mVoucherResponse.
     */
    private void makeVoucherRequest(String barcode) {
        setInterfaces();

        layoutControls.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);

        mVoucherResponse = null;

        VoucherRequest request = new VoucherRequest();
        request.IMEI = XBTConfig.IMEI;
        request.UID = XBTConfig.UID;
        request.Qr = barcode;

        // XBTConfig.tripRuntimeSettings may be null; each writer in this class creates it on
        // demand before changing and saving it.
        if (XBTConfig.tripRuntimeSettings == null)
            XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();

        // The key is created once and saved to "trip.xmain" before sending, so repeated scans
        // reuse it until fixedPriceResponse or startTariffNumResponse clears voucherUUID.
        if (TextUtils.isEmpty(XBTConfig.tripRuntimeSettings.voucherUUID))
            XBTConfig.tripRuntimeSettings.voucherUUID = UUID.randomUUID().toString();

        Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");

        request.Key = XBTConfig.tripRuntimeSettings.voucherUUID;

        TcpCommandHandler.MAKE_VOUCHER_REQUEST(request);
        isWaitingCcsReply = true;
    }

    /**
     * Any result other than RESULT_OK is ignored, leaving the chooser open for another attempt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_CARD_READ:
                if (resultCode == RESULT_OK) {
                    cardTrack = data.getExtras().getString("$track");
                    LCardValidationResponse response = (LCardValidationResponse) data.getExtras().getSerializable("$response");

                    // With validation on, a non-zero VALIDATION_STATUS shows its message and
                    // returns without contacting the server; a missing reply is only logged and
                    // the request proceeds.
                    if (mShouldValidateCard) {
                        Log.d(TAG, "checking card validation response");

                        if (response != null) {
                            if (response.VALIDATION_STATUS != 0) {
                                showErrorDialog(LCardValidationStatus.getMessageByCode(this, response.VALIDATION_STATUS));
                                return;
                            }
                        } else Log.e(TAG, "response = null");
                    } else Log.d(TAG, "NOT checking card validation response");

                    makeCardUnifiedRequest(cardTrack, true);
                }
                break;
            case CODE_PINPAD_METHOD:
                if (resultCode == RESULT_OK) {
                    byte method = data.getExtras().getByte("$method");
                    // 8 is the value readCardWithOneMethod also uses for LHV; any other answer
                    // falls back to the magnetic reader.
                    if (method == 8)
                        readLHVCard();
                    else
                        readMagStripe();
                }
                break;
            case CODE_MANUAL_PASSWORD:
                if (resultCode == RESULT_OK) {
                    String passw = data.getExtras().getString("$passw");
                    // Ensures no earlier track is later saved as the auto-payment or discount card
                    // for a password login.
                    cardTrack = "";
                    makeCardUnifiedRequest(passw, false);
                }
                break;
            // Same validation gate as CODE_CARD_READ, but the number comes from "$pan".
            case CODE_MANUAL_PAN:
                if (resultCode == RESULT_OK) {
                    cardTrack = data.getExtras().getString("$pan");
                    LCardValidationResponse response = (LCardValidationResponse) data.getExtras().getSerializable("$response");

                    if (mShouldValidateCard) {
                        Log.d(TAG, "checking card validation response");

                        if (response != null) {
                            if (response.VALIDATION_STATUS != 0) {
                                showErrorDialog(LCardValidationStatus.getMessageByCode(this, response.VALIDATION_STATUS));
                                return;
                            }
                        } else Log.e(TAG, "response = null");
                    } else Log.d(TAG, "NOT checking card validation response");

                    makeCardUnifiedRequest(cardTrack, true);
                }
                break;
            case CODE_VOUCHER:
                if (resultCode == RESULT_OK) {
                    // The scanned voucher text is kept in cardTrack as well as sent as Qr.
                    cardTrack = data.getExtras().getString("$track");
                    makeVoucherRequest(cardTrack);
                }
                break;
        }
    }

    /**
     * SUCCESS shows a dialog, SUCCESS_FINISH uses the two-argument overload, and ERROR also
     * restores the method buttons and hides the progress view so another method can be tried;
     * msg.obj must be non-null because toString() is called on it.
     */
    private class ReceiverHandler extends Handler {
        public static final byte MSG_INFO_SUCCESS = 1;
        public static final byte MSG_INFO_ERROR = 2;
        public static final byte MSG_INFO_SUCCESS_FINISH = 3;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INFO_SUCCESS:
                    showSuccessDialog(msg.obj.toString());
                    break;
                case MSG_INFO_SUCCESS_FINISH:
                    showSuccessDialog(msg.obj.toString(), true);
                    break;
                case MSG_INFO_ERROR:
                    layoutControls.setVisibility(View.VISIBLE);
                    layoutProgress.setVisibility(View.GONE);
                    showErrorDialog(msg.obj.toString());
                    break;
            }
        }
    }

    /**
     * The discount arrives already multiplied by 100 in cardUnifiedResponse. TAX85 writes it to
     * the taximeter and completion continues in tripDiscount; SOFT applies it directly and
     * finishes here; other TAX_TYPE values do nothing.
     */
    private void processDiscount(CardUnifiedResponse response) {
        Log.d(TAG, "processing discount");

        if (XBTConfig.TAX_TYPE.equals("TAX85")) {
            // Example: a server DISCOUNT of 0.15 becomes about 15.0 after the ×100, and ×10 gives
            // 150, truncated to int before narrowing to short.
            Log.d(TAG, "Set discount TAX85 = " + (short) (int) (response.DISCOUNT * 10.0));

            TaximeterController.writeDiscount((short) (int) (response.DISCOUNT * 10.0));
        } else if (XBTConfig.TAX_TYPE.equals("SOFT")) {
            // This short is only logged; SoftTaximeter receives the double DISCOUNT unchanged.
            short discount = (short) (int) response.DISCOUNT;
            Log.d(TAG, "Set discount S-TAX = " + discount);

            SoftTaximeter.setDiscount(response.DISCOUNT, cardTrack, response.DISCOUNT_ID);
            shutDown();
            setResult(RESULT_OK);
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO_SUCCESS_FINISH, getString(R.string.txt_discount_ok)).sendToTarget();
        }

    }

    /**
     * TAX85 writes the price asynchronously and fixedPriceId is saved in fixedPriceResponse; SOFT
     * saves the id and finishes only if setFixedPrice returns true, otherwise an error restores
     * the buttons.
     */
    private void processFixPrice(CardUnifiedResponse response) {
        Log.d(TAG, "processing fixed price for card");

        if (XBTConfig.TAX_TYPE.equals("TAX85")) {
            // Example: if decimalCorrection were 100, a NOMINAL of 12.5 is written as
            // round(1250.0) = 1250.
            TaximeterController.writeFixedPrice((byte) 0, (int) Math.round(response.NOMINAL * XBTConfig.decimalCorrection));
        } else if (XBTConfig.TAX_TYPE.equals("SOFT")) {
            if (SoftTaximeter.setFixedPrice(response.NOMINAL))
            {
                if (XBTConfig.tripRuntimeSettings == null) XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();

                XBTConfig.tripRuntimeSettings.fixedPriceId = response.NOMINAL_ID;
                Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");

                shutDown();
                setResult(RESULT_OK);
                if (handler != null)
                    handler.obtainMessage(ReceiverHandler.MSG_INFO_SUCCESS_FINISH, getString(R.string.txt_fixed_price_ok)).sendToTarget();
            } else {
                if (handler != null)
                    handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR, getString(R.string.txt_fixed_price_err)).sendToTarget();
            }
        }
    }

    /**
     * FixPrice is in taximeter units, so TAX85 gets it unchanged and SOFT gets it divided by
     * decimalCorrection; with a correction of 100, FixPrice 1250 becomes 12.5. On SOFT success
     * fixedPriceId holds the VoucherId.
     */
    private void processFixPrice(VoucherResponse response) {
        Log.d(TAG, "processing fixed price for voucher");

        if (XBTConfig.TAX_TYPE.equals("TAX85")) {
            TaximeterController.writeFixedPrice((byte) 0, (int) response.Voucher.FixPrice); // voucher price is already decimal corrected
        } else if (XBTConfig.TAX_TYPE.equals("SOFT")) {
            if (SoftTaximeter.setFixedPrice(response.Voucher.FixPrice / XBTConfig.decimalCorrection))
            {
                if (XBTConfig.tripRuntimeSettings == null) XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();

                XBTConfig.tripRuntimeSettings.fixedPriceId = response.VoucherId;
                Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");

                shutDown();
                setResult(RESULT_OK);
                if (handler != null)
                    handler.obtainMessage(ReceiverHandler.MSG_INFO_SUCCESS_FINISH, getString(R.string.txt_fixed_price_ok)).sendToTarget();
            } else {
                if (handler != null)
                    handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR, getString(R.string.txt_fixed_price_err)).sendToTarget();
            }
        }
    }

    /**
     * TAX85 only requests taximeter data here; taximeterDataResponse compares the tariff CRC and
     * writes the step. The argument is unused, the stored cardResponse is read later.
     */
    private void processTariffstufe(CardUnifiedResponse response) {
        Log.d(TAG, "processing Tariffstufe");

        if (XBTConfig.TAX_TYPE.equals("TAX85")) {
            Log.d(TAG, "requesting Kenndaten...");
            TaximeterController.readTaximeterData();
        } else { // not supported for S-TAX
            Log.e(TAG, "S-TAX does not support tariff cards");
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR, getString(R.string.msg_wrong_tariff_crc)).sendToTarget();
        }
    }

    /**
     * Voucher version of the same flow; taximeterDataResponse reads TariffCrc and TariffStep from
     * mVoucherResponse.
     */
    private void processTariffstufe(VoucherResponse response) {
        Log.d(TAG, "processing Tariffstufe");

        if (XBTConfig.TAX_TYPE.equals("TAX85")) {
            Log.d(TAG, "requesting Kenndaten...");
            TaximeterController.readTaximeterData();
        } else {
            Log.e(TAG, "S-TAX does not support tariff cards");
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR, getString(R.string.msg_wrong_tariff_crc)).sendToTarget();
        }
    }

    // ---- INTERFACE METHODS ---- //
    @Override
    public void loyaltyCardResponse(LCardValidationResponse response) {
        // do nothing here
    }

    @Override
    public void loyaltyInfoResponse(GetLoyaltyInfoResponse response) {
        // do nothing here
    }

    /**
     * A non-zero ANSWER shows the server's status text; otherwise the auto-payment card is saved
     * or cleared, the reply is stored for later callbacks, and Type picks discount, fixed price or
     * tariff step.
     */
    @Override
    public void cardUnifiedResponse(CardUnifiedResponse response) {
        Log.i(TAG, "CardUnifiedResponse received");
        isWaitingCcsReply = false;

        if (response.ANSWER != 0) {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR, response.getStatus(this)).sendToTarget();
        } else {
            if (XBTConfig.tripRuntimeSettings == null)
                XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();

            // Clearing both fields when auto-payment is off stops an earlier card from carrying
            // over into this trip.
            if (response.DO_AUTO_PAYMENT) {
                XBTConfig.tripRuntimeSettings.autoPaymentCard = cardTrack;
                XBTConfig.tripRuntimeSettings.autoPaymentCardOwner = response.OWNER;
            } else {
                XBTConfig.tripRuntimeSettings.autoPaymentCard = "";
                XBTConfig.tripRuntimeSettings.autoPaymentCardOwner = "";
            }

            // Saved before the type-specific step, so the auto-payment choice persists even if
            // that step fails.
            Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");

            cardResponse = response;

            // Type 1 - discount card;
            // Type 2 - prepaid card;
            // Type 3 - tarif tymbler card
            switch (cardResponse.Type) {
                case 1:
                    // The scaling is done in place on the stored reply, so tripDiscount later
                    // saves the scaled value as discountPerCent.
                    cardResponse.DISCOUNT *= 100.0; //костыль!
                    processDiscount(cardResponse);
                    break;
                case 2:
                    processFixPrice(cardResponse);
                    break;
                case 3:
                    processTariffstufe(cardResponse);
                    break;
                default:
                    // An unknown Type still succeeds and closes the activity when auto-payment is
                    // on; otherwise it is reported as unknown and the buttons return.
                    if (response.DO_AUTO_PAYMENT) {
                        Log.e(TAG, "AutoPayment client card detected! type = " + cardResponse.Type);
                        shutDown();
                        setResult(RESULT_OK);
                        if (handler != null)
                            handler.obtainMessage(ReceiverHandler.MSG_INFO_SUCCESS_FINISH, getString(R.string.msg_client_card_detected)).sendToTarget();
                    } else {
                        Log.e(TAG, "Unknown card type = " + cardResponse.Type);
                        if (handler != null)
                            handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR, getString(R.string.msg_unknown_card_type)).sendToTarget();
                    }
                    break;
            }
        }
    }

    @Override
    public void voucherResponse(final VoucherResponse response) {
        Log.i(TAG, "VoucherResponse received");
        isWaitingCcsReply = false;

        // A non-zero Error shows the reply's status; otherwise ProductType 0 leads to a fixed
        // price and 1 to a tariff step.
        if (response.Error != 0) {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR, response.getStatus(this)).sendToTarget();
        } else {
            mVoucherResponse = response;

            // Type ProductType == 0 - fix price voucher
            // Type ProductType == 1 - tarif tymbler voucher
            if (mVoucherResponse.Voucher.ProductType == 0)
                processFixPrice(mVoucherResponse);
            else if (mVoucherResponse.Voucher.ProductType == 1)
                processTariffstufe(mVoucherResponse);
        }
    }

    /**
     * Clears the flag, so one failure while a reply is pending produces one error dialog.
     */
    @Override
    public void serverError() {
        if (!isWaitingCcsReply) return;

        Log.e(TAG, "Server error");
        isWaitingCcsReply = false;

        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR, getString(R.string.txt_server_error)).sendToTarget();
    }

    /**
     * Second step of the tariff flow: ACTUAL_CRC must equal the card's TARIFF_CRC (via
     * String.valueOf) or the voucher's TariffCrc before the step is written; the card reply is
     * tried first and completion continues in startTariffNumResponse.
     */
    @Override
    public void taximeterDataResponse(ReadTaximeterDataResponse response) {
        Log.i(TAG, "Taximeter data received!");

        if (isErrorResponse(response)) return;

        // The comparison is an exact string match: a TARIFF_CRC of 4660 matches "4660" but not
        // "04660".
        if (cardResponse != null && response.kenndaten.ACTUAL_CRC.equals(String.valueOf(cardResponse.TARIFF_CRC))) {
            Log.d(TAG, "Tariff CRC good. Setting Tariffstufe = " + cardResponse.TARIFF);
            TaximeterController.writeTariffNumber((byte) cardResponse.TARIFF);
        } else if (mVoucherResponse != null && response.kenndaten.ACTUAL_CRC.equals(mVoucherResponse.Voucher.TariffCrc)) {
            Log.d(TAG, "Tariff CRC good. Setting Tariffstufe = " + mVoucherResponse.Voucher.TariffStep);
            TaximeterController.writeTariffNumber((byte) mVoucherResponse.Voucher.TariffStep);
        } else {
            Log.e(TAG, "Wrong tariff CRC");
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR, getString(R.string.msg_wrong_tariff_crc)).sendToTarget();
        }
    }

    /**
     * Shows the message for the error code and restores the buttons; the stored replies remain
     * set.
     */
    @Override
    public void commandError(TaxCmdAnswer response) {
        Log.e(TAG, "Taximeter command error");
        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR, response.getMessageByCode(this)).sendToTarget();
    }

    /**
     * Closes with RESULT_CANCELED and no dialog when the checkout ends; other codes and statuses
     * are ignored.
     */
    @Override
    public void taximeterStatus(byte code, byte status) {
        if (code == 5) //режим работы
        {
            if (status == 1) //конец расчета
            {
                Log.w(TAG, "End of checkout! Exitting...");
                shutDown();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void tariffVerification(TariffVerificationResponse response) {
        // do nothing
    }

    /**
     * Saves the captured card, the scaled discount and its id to "trip.xmain", then reports
     * success and closes; cardResponse must be set, and in this class only processDiscount writes
     * a discount.
     */
    @Override
    public void tripDiscount(WriteDiscountResponse response) {
        Log.i(TAG, "Trip discount response received");

        if (isErrorResponse(response)) return;

        if (XBTConfig.tripRuntimeSettings == null)
            XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();

        XBTConfig.tripRuntimeSettings.discountCard = cardTrack;
        XBTConfig.tripRuntimeSettings.discountPerCent = cardResponse.DISCOUNT;
        XBTConfig.tripRuntimeSettings.discountId = cardResponse.DISCOUNT_ID;
        Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");

        shutDown();
        setResult(RESULT_OK);
        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO_SUCCESS_FINISH, getString(R.string.txt_discount_ok)).sendToTarget();
    }

    /**
     * A card reply saves its NOMINAL_ID as fixedPriceId; a voucher reply clears voucherUUID and
     * saves voucherId; each present reply is saved on its own before success is reported.
     */
    @Override
    public void fixedPriceResponse(WriteFixedPriceResponse response) {
        Log.i(TAG, "Fixed price response received");

        if (isErrorResponse(response)) return;

        if (cardResponse != null) {
            // COMMON INFO
            if (XBTConfig.tripRuntimeSettings == null)
                XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();

            XBTConfig.tripRuntimeSettings.fixedPriceId = cardResponse.NOMINAL_ID;
            Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
        } else Log.e(TAG, "cardResponse = null");

        if (mVoucherResponse != null) {
            // COMMON INFO
            if (XBTConfig.tripRuntimeSettings == null)
                XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();

            // Clearing the key lets the next voucher request get a fresh UUID in
            // makeVoucherRequest.
            XBTConfig.tripRuntimeSettings.voucherUUID = "";
            XBTConfig.tripRuntimeSettings.voucherId = mVoucherResponse.VoucherId;
            Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
        } else Log.e(TAG, "voucherResponse = null");

        shutDown();
        setResult(RESULT_OK);
        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO_SUCCESS_FINISH, getString(R.string.txt_fixed_price_ok)).sendToTarget();
    }

    /**
     * Saves the card's TARIFF_ID or the voucher's id the same way as fixedPriceResponse, then
     * reports success and closes.
     */
    @Override
    public void startTariffNumResponse(WriteTariffNumResponse response) {
        Log.i(TAG, "Start tariff num response received");

        if (isErrorResponse(response)) return;

        if (cardResponse != null) {
            // COMMON INFO
            if (XBTConfig.tripRuntimeSettings == null)
                XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();

            XBTConfig.tripRuntimeSettings.tariffId = cardResponse.TARIFF_ID;
            Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
        } else Log.e(TAG, "cardResponse = null");

        if (mVoucherResponse != null) {
            // COMMON INFO
            if (XBTConfig.tripRuntimeSettings == null)
                XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();

            XBTConfig.tripRuntimeSettings.voucherUUID = "";
            XBTConfig.tripRuntimeSettings.voucherId = mVoucherResponse.VoucherId;
            Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
        } else Log.e(TAG, "voucherResponse = null");

        shutDown();
        setResult(RESULT_OK);
        if (handler != null)
            handler.obtainMessage(ReceiverHandler.MSG_INFO_SUCCESS_FINISH, getString(R.string.txt_start_tariff_step_ok)).sendToTarget();
    }

    /**
     * An error reply posts its message and returns true, so the caller stops before touching trip
     * settings.
     */
    private boolean isErrorResponse(HaleResponse response) {
        if (response.isErrorResponse()) {
            if (handler != null)
                handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR, response.getErrorMessage()).sendToTarget();
            return true;
        }
        return false;
    }
    // ---- END of INTERFACE METHODS ---- //
}
