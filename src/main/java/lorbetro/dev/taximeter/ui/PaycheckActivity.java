/*
 * Shows a finished trip's paycheck, taken from PaycheckContainer, and lets the driver settle it by
 * cash, bank card terminal, client card, mobile payment or an externally requested payment, then
 * print it and close it. onCreate loads the paycheck by the "id" extra, registers the order-data
 * receiver and asks for that data. refreshPaycheck fills the views and derives the availability
 * flags, which refreshButtons turns into button visibility. Each payment path either starts a
 * child activity, whose result arrives in onActivityResult, or sets paycheck.PAYMENT directly,
 * then writes the paycheck back with PaycheckContainer.update and refreshes the buttons and
 * payment label. One CountDownTimer serves both the unpaid and the paid timeouts, and the closing
 * paths in this class call shutdown before finish.
 */
package lorbetro.dev.taximeter.ui;

import android.app.Activity;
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

import androidx.core.content.ContextCompat;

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
import lorbetro.dev.canprinter.PrinterController;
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
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.dev.taximeter.commands.HaleResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.commands.TransactionResult;
import lorbetro.dev.taximeter.interfaces.TaxCountersInterface;
import lorbetro.dev.taximeter.structures.AlfaBankPaymentInfo;
import lorbetro.dev.taximeter.structures.ClientCardPaymentInfo;
import lorbetro.dev.taximeter.structures.FareTariffDetails;
import lorbetro.dev.taximeter.structures.LpbPaymentInfo;
import lorbetro.dev.taximeter.structures.MobilityPaymentInfo;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.dev.taximeter.structures.PinsPaymentInfo;
import lorbetro.dev.taximeter.structures.TariffDataJson;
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
 * Besides handling clicks, the activity receives card data from the POS parser through
 * creditCardReceived, and taximeter counter and status replies through taximeterParameter and
 * taximeterStatus. These listeners are registered in onCreate and removed in shutdown.
 */
public class PaycheckActivity extends XbtBaseActivity implements
		View.OnClickListener, POSInformationReceiver, TaxCountersInterface {

	private final static String TAG = PaycheckActivity.class.getSimpleName();

	/**
	 * Five minutes (300000 ms) without payment, after which the unpaid timer's onFinish marks the
	 * paycheck as cash through autoCashPayment.
	 */
	private final int TIMEOUT_NON_PAYED = 300000;
	/**
	 * Two minutes (120000 ms) after payment or for a Stornofahrt paycheck, after which the paid
	 * timer either auto-prints or closes the activity.
	 */
	private final int TIMEOUT_PAYED = 120000;
	/**
	 * In the last 30 seconds of either timer, each one-second tick plays the tick sound and shows
	 * the remaining whole seconds, e.g. 29500 ms left shows "29".
	 */
	private final int TIMEOUT_ALARM = 30000;
	/**
	 * A button disabled by disableButton is re-enabled by MSG_BUTTON_TRIGGER after these five
	 * seconds, so repeated taps within that window do nothing.
	 */
	private final int BUTTON_VISIBILITY_TIMEOUT = 5000;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to choose how
	 * each child activity's result is applied to the paycheck.
	 */
	private final int CODE_CLIENT_CARD = 1;
	/**
	 * Handled together with CODE_CLIENT_CARD in onActivityResult, but with this code a null
	 * validation response is recorded as an offline client-card payment instead of being reported
	 * as an error.
	 */
	private final int CODE_CLIENT_CARD_AUTO = 111;
	private final int CODE_MOBILITY_VALIDATION = 2;
	private final int CODE_MOBILITY_PAYMENT = 3;
	private final int CODE_SALE = 10;
	private final int CODE_VOID = 11;
	private final int CODE_EXTERNAL_PINPAD = 13;
	private final int CODE_CLIENT_CARD_METHOD = 14;
	private final int CODE_PRINT_RECEIPT = 20;
	private final int CODE_AUTO_PRINT_RECEIPT = 21;
	private final int CODE_PAYTAILOR = 22;
	private final int CODE_MOBILE_PAY_TYPE = 23;
	private final int CODE_CT_PAYMENT = 24;
	private final int CODE_PAYME = 25;

	/**
	 * Configuration-level switches set in initView. refreshButtons ANDs them into the per-state
	 * flags below, so a feature turned off here stays hidden whatever the paycheck state.
	 */
	private boolean generalVoidAvailable = true;
	private boolean generalPaymentAvailable = true;
	/**
	 * Per-state availability flags. refreshPaycheck, the handler messages and each payment method
	 * rewrite them, and refreshButtons maps each one to a button's visibility.
	 */
	private boolean transactAvailable = true;
	private boolean clientPayAvailable = true;
	private boolean voidAvailable = true;
	private boolean mobilePaymentAvailable = true;
	private boolean cashAvailable = true;
	/**
	 * Controls the OK and print buttons. The card-error and void messages set it back to false;
	 * the payment paths set it to true.
	 */
	private boolean isPayed = false;

	private TextView txtCountdown;
	private TextView txtPaymentMethod;
	private TextView txtClientCard;
	private TextView txtDiscountCard;
	private TextView txtDiscount;
	private Button btnOK;
	private Button btnCreditCard;
	private Button btnClientCard;
	private Button btnMobilePayment;
	private Button btnTransactionVoid;
	private Button btnPrintPaycheck;
	private Button btnPrintCopy;
	private Button btnCash;

	/**
	 * Brand id taken from the order-data broadcast. 0 means none, and both requestClickTaxiPayment
	 * and notifyEndOfTripClickTaxi return early on 0.
	 */
	private long clickTaxiBrandId = 0;
	/**
	 * Payment method from the order-data broadcast. Value 1 is treated as cash (no automatic
	 * request), and the value is also passed to the request activity as its preselected payment.
	 */
	private int clickTaxiPaymentMethod = 0;
	/**
	 * Company name from the order-data broadcast, recorded as the owner in automatic client-card
	 * payments.
	 */
	private String companyName = "";

	/**
	 * Set in onCreate from PaycheckContainer. It stays null when the container has no entry for
	 * the id, a case that shutdown checks for.
	 */
	private Paycheck paycheck;

	/**
	 * Shared by the unpaid and the paid timeout. Both start methods do nothing while the field is
	 * non-null, so a new timer only starts after one of the cancel methods has cleared it.
	 */
	private CountDownTimer finishCountDownTimer;

	/**
	 * Receives the order data requested in onCreate, copies it into the paycheck and then starts
	 * at most one automatic payment chosen by priority.
	 */
	private BroadcastReceiver orderDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.w(TAG, "Data received!");

			// Absent string extras come back null and are mapped to "" below; absent long and
			// double extras read as 0.
			Bundle bundle = intent.getExtras();

			String driver = bundle.getString("driver");
			String car = bundle.getString("car");
			String carPrefix = bundle.getString("car_prefix");
			String addrFrom = bundle.getString("addrFrom");
			String addrTo = bundle.getString("addrTo");
			long id = bundle.getLong("id");
			double latGetOrder = bundle.getDouble("latGetOrder");
			double lonGetOrder = bundle.getDouble("lonGetOrder");
			double latTaxOn = bundle.getDouble("latTaxOn");
			double lonTaxOn = bundle.getDouble("lonTaxOn");
			double latEndOfOrder = bundle.getDouble("latEndOfOrder");
			double lonEndOfOrder = bundle.getDouble("lonEndOfOrder");

			// Fill paycheck with received order data
			paycheck.DRIVER_NAME = (driver == null) ? "" : driver;
			// Null strings are stored as "" so later isEmpty checks and text concatenation see
			// empty text rather than null.
			paycheck.CAR_NUM = (car == null) ? "" : car;
			paycheck.CAR_REG_PREFIX = (carPrefix == null) ? "" : carPrefix;
			paycheck.ADDR_FROM = (addrFrom == null) ? "" : addrFrom;
			paycheck.ADDR_TO = (addrTo == null) ? "" : addrTo;
			paycheck.ORDER_ID = id;
			paycheck.LAT_GET_ORDER = latGetOrder;
			paycheck.LON_GET_ORDER = lonGetOrder;
			paycheck.LAT_TAX_ON = latTaxOn;
			paycheck.LON_TAX_ON = lonTaxOn;
			paycheck.LAT_END_OF_ORDER = latEndOfOrder;
			paycheck.LON_END_OF_ORDER = lonEndOfOrder;
			// The waypoint list is cast without element type checks; getWaypoints later builds the
			// displayed text from it.
			paycheck.listWaypoints = (ArrayList) bundle
					.getSerializable("waypoints");

			// The two-argument getString returns "" when the key is missing, so no null check is
			// needed here.
			paycheck.CLIENT_NAME = bundle.getString("clientName", "");
			companyName = bundle.getString("companyName", "");

			// The refresh runs before the automatic payment choice, so views and flags are first
			// rebuilt from PAYMENT. Any automatic payment below then overrides the flags and
			// refreshes again.
			Log.w(TAG, "refresh paycheck from data received broadcast");
			// refresh paycheck (for waypoints etc.)
			refreshPaycheck();

			clickTaxiBrandId = bundle.getLong("clickTaxiBrandId", 0);
			clickTaxiPaymentMethod = bundle.getInt("clickTaxiPaymentMethod", 0);

			Log.i(TAG, "Click taxi selected payment method = "
					+ clickTaxiPaymentMethod);

			String autoProductNr = bundle.getString("autoProductNr", "");

			// Only the first matching branch runs: voucher, then product number, then stored card,
			// then brand request. For example, with a non-zero voucherId and a product number "A1"
			// on an unpaid paycheck, only voucherPayment runs. The stored-card branch, unlike the
			// others, does not check Stornofahrt or PAYMENT.
			if (XBTConfig.tripRuntimeSettings != null
					&& XBTConfig.tripRuntimeSettings.voucherId != 0
					&& !paycheck.isStornofahrt()
					&& paycheck.PAYMENT == 0) {
				Log.i(TAG, "request auto client card payment by stored card number");
				voucherPayment();
			} else if (autoProductNr != null
					&& !autoProductNr.equals("") 
					&& !paycheck.isStornofahrt()
					&& paycheck.PAYMENT == 0) {

				Log.i(TAG,
						"request auto client card payment feature by product number");

				requestAutoClientCardPayment(autoProductNr, companyName);
			} else if (XBTConfig.tripRuntimeSettings != null
					&& !TextUtils.isEmpty(XBTConfig.tripRuntimeSettings.autoPaymentCard)) {

				Log.i(TAG, "request auto client card payment by stored card number");
				requestAutoClientCardPayment(
						XBTConfig.tripRuntimeSettings.autoPaymentCard,
						XBTConfig.tripRuntimeSettings.autoPaymentCardOwner);

				// The stored card is cleared and saved at once, so it is applied to this paycheck
				// only and is not offered again on a later trip.
				XBTConfig.tripRuntimeSettings.autoPaymentCard = "";
				XBTConfig.tripRuntimeSettings.autoPaymentCardOwner = "";

				Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
			} else if (clickTaxiBrandId != 0 && !paycheck.isStornofahrt() 
					&& paycheck.PAYMENT == 0) {

				// Method 1 is skipped because the trip is settled in cash; any other method opens
				// the payment request activity with forced set to false.
				if (clickTaxiPaymentMethod != 1) { // not CASH
					requestClickTaxiPayment(clickTaxiBrandId, false);
				} else {
					Log.w(TAG, "ClickTaxi payment == CASH, not requesting auto payment");
				}
			}

			// The extras list is assigned after refreshPaycheck has run, so the extras row shows
			// this list only on a later refresh.
			if (XBTConfig.tripRuntimeSettings != null)
				paycheck.extrasList = XBTConfig.tripRuntimeSettings.extras;
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * handleMessage runs there and can update views even when it is posted from POS callbacks.
	 */
	private ReceiverHandler receiverHandler = new ReceiverHandler();

	/**
	 * Applies card-sale and void outcomes, and re-enables buttons, as messages. For the sale and
	 * void codes, msg.obj is the text to show; for MSG_BUTTON_TRIGGER, it is the Button to
	 * re-enable.
	 */
	private class ReceiverHandler extends Handler {
		private final byte MSG_TRANSACT = 2;
		private final byte MSG_TRANSACT_ERR = 3;
		private final byte MSG_VOID = 4;
		private final byte MSG_VOID_ERR = 5;
		private final byte MSG_BUTTON_TRIGGER = 6;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A successful sale: the trimmed card number is shown and stored, PAYMENT becomes 2,
			// and only void stays available.
			case MSG_TRANSACT:
				final TextView txtCreditCard = (TextView) findViewById(R.id.text_paycheck_ccard);
				txtCreditCard.setText(msg.obj.toString());

				transactAvailable = false;
				voidAvailable = true;
				mobilePaymentAvailable = false;
				cashAvailable = false;
				clientPayAvailable = false;
				isPayed = true;

				paycheck.PAYMENT = 2;
				paycheck.CREDIT_CARD = msg.obj.toString();
				PaycheckContainer.update(paycheck);

				break;
			// A failed sale: the error text takes the card field's place, PAYMENT goes back to 0
			// and every payment option reopens.
			case MSG_TRANSACT_ERR:
				final TextView creditCardError = (TextView) findViewById(R.id.text_paycheck_ccard);
				creditCardError.setText(msg.obj.toString());

				transactAvailable = true;
				voidAvailable = false;
				mobilePaymentAvailable = true;
				cashAvailable = true;
				clientPayAvailable = true;
				isPayed = false;

				paycheck.PAYMENT = 0;

				PaycheckContainer.update(paycheck);
				break;
			// A successful void returns the paycheck to unpaid (PAYMENT 0). CREDIT_CARD keeps the
			// card number that was stored at sale time.
			case MSG_VOID:

				transactAvailable = true;
				mobilePaymentAvailable = true;
				voidAvailable = false;
				cashAvailable = true;
				clientPayAvailable = true;
				isPayed = false;

				paycheck.PAYMENT = 0;

				PaycheckContainer.update(paycheck);
				break;
			// A failed void keeps the paid state with PAYMENT 2, so void stays offered and the
			// error text is shown.
			case MSG_VOID_ERR:
				final TextView voidCreditCard = (TextView) findViewById(R.id.text_paycheck_ccard);
				voidCreditCard.setText(msg.obj.toString());

				transactAvailable = false;
				voidAvailable = true;
				mobilePaymentAvailable = false;
				cashAvailable = false;
				clientPayAvailable = false;
				isPayed = true;

				paycheck.PAYMENT = 2;

				PaycheckContainer.update(paycheck);
				break;
			// Posted by disableButton five seconds after the tap.
			case MSG_BUTTON_TRIGGER:
				Log.i(TAG, "button trigger");
				((Button) msg.obj).setEnabled(true);
				break;
			}

			// This runs after every message, including the button trigger, so refreshPayment's
			// countdown refresh also restarts the current timer from its full length.
			refreshButtons();
			refreshPayment();
		}
	}

	public PaycheckActivity() {
		this.paycheck = null;
	}

	/**
	 * Fills every trip view from the paycheck, then derives the five availability flags in a fixed
	 * order in which later blocks override earlier ones. It ends with refreshButtons,
	 * refreshPayment and reCalculatePrice, so visibility, the payment label, the timers and the
	 * total all follow the new state.
	 */
	private void refreshPaycheck() {
		Log.i(TAG, "refreshPaycheck()");

		TextView txtCheckNum = (TextView) findViewById(R.id.text_paycheck_check_no);
		
		// A non-zero manual receipt number is shown in place of the automatic RECEIPT_NUM.
		if(paycheck.MAN_RECEIPT_NUM != 0) {		
			txtCheckNum.setText(String.valueOf(paycheck.MAN_RECEIPT_NUM));
		} else {	
			txtCheckNum.setText(String.valueOf(paycheck.RECEIPT_NUM));
		}

		TextView txtDate = (TextView) findViewById(R.id.text_paycheck_trip_date);
		txtDate.setText(paycheck.DATE);

		TextView txtTime = (TextView) findViewById(R.id.text_paycheck_trip_time);
		txtTime.setText(paycheck.START_TIME + "-" + paycheck.END_TIME);

		if (!TextUtils.isEmpty(paycheck.ADDR_FROM)) {
			findViewById(R.id.row_addr_from).setVisibility(View.VISIBLE);

			TextView txtAddrFrom = (TextView) findViewById(R.id.text_paycheck_addr_from);
			txtAddrFrom.setText(paycheck.ADDR_FROM);
		} else {
			findViewById(R.id.row_addr_from).setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(paycheck.ADDR_TO)) {
			findViewById(R.id.row_addr_to).setVisibility(View.VISIBLE);

			TextView txtAddrTo = (TextView) findViewById(R.id.text_paycheck_addr_to);
			txtAddrTo.setText(paycheck.ADDR_TO);
		} else {
			findViewById(R.id.row_addr_to).setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(paycheck.CLIENT_NAME)) {
			findViewById(R.id.row_client_name).setVisibility(View.VISIBLE);

			TextView txtClientName = (TextView) findViewById(R.id.text_paycheck_client_name);
			txtClientName.setText(paycheck.CLIENT_NAME);
		} else {
			findViewById(R.id.row_client_name).setVisibility(View.GONE);
		}

		// For a non-empty result, the first two characters of the joined waypoint text are dropped
		// before display.
		String waypoints = paycheck.getWaypoints();

		if (!waypoints.equals("")) {
			waypoints = waypoints.substring(2);

			findViewById(R.id.row_waypoints).setVisibility(View.VISIBLE);

			TextView txtWaypoints = (TextView) findViewById(R.id.text_paycheck_waypoints);
			txtWaypoints.setText(waypoints);
		} else {
			findViewById(R.id.row_waypoints).setVisibility(View.GONE);
		}

		TextView txtDistance = (TextView) findViewById(R.id.text_paycheck_distance);
		// Distance is shown with one decimal in the device locale, e.g. 12.345 shows as 12.3.
		txtDistance.setText(String.format(Locale.getDefault(), "%.1f",
				paycheck.DISTANCE));

		TextView txtExtraFare = (TextView) findViewById(R.id.text_paycheck_extras);
		// Money fields are divided by XBTConfig.decimalCorrection and formatted with
		// XBTConfig.decformat. For example, with a correction of 100 and a format of "%.2f", an
		// EXTRA of 1250 shows as 12.50.
		txtExtraFare.setText(String.format(Locale.getDefault(),
				XBTConfig.decformat, (float) (paycheck.EXTRA / XBTConfig.decimalCorrection)));

		// The extras-list row is made visible only when the list has entries; it is not hidden
		// here otherwise.
		if (paycheck.extrasList != null && paycheck.extrasList.size() != 0) {
			findViewById(R.id.row_extras_list).setVisibility(View.VISIBLE);
			TextView txtExtrasList = (TextView) findViewById(R.id.text_paycheck_extras_list);
			txtExtrasList.setText(paycheck.getPredefinedExtras());
		}

		TextView txtFareFare = (TextView) findViewById(R.id.text_paycheck_fare);
		txtFareFare.setText(String.format(Locale.getDefault(),
				XBTConfig.decformat, (float) (paycheck.FARE / XBTConfig.decimalCorrection)));

		TextView txtFareTips = (TextView) findViewById(R.id.text_paycheck_tips);
		txtFareTips.setText(String.format(Locale.getDefault(),
				XBTConfig.decformat, (float) (paycheck.TIPS / XBTConfig.decimalCorrection)));

		// Besides being hidden, the special marker value compared here is also erased from the
		// paycheck, so it is not carried further as a discount card.
		if (!TextUtils.isEmpty(paycheck.DISCOUNT_CARD)
				&& !paycheck.DISCOUNT_CARD.equals("MOBILLY")) {
			txtDiscountCard.setText(paycheck.DISCOUNT_CARD);
		} else {
			txtDiscountCard.setText("");
			paycheck.DISCOUNT_CARD = "";
		}

		// The discount percent is shown with one decimal and a literal percent sign, e.g. 5 shows
		// as "5.0 %".
		txtDiscount.setText(String.format(Locale.getDefault(), "%.1f %%", paycheck.CLIENT_DISCOUNT));

		TextView txtCreditCard = (TextView) findViewById(R.id.text_paycheck_ccard);
		txtCreditCard.setText(paycheck.CREDIT_CARD);

		// The card-number block, the locked block and the mobility block only set a starting
		// point. For the five availability flags, the PAYMENT block below always overrides them,
		// and Stornofahrt overrides that in turn.
		if (paycheck.CREDIT_CARD.equals("")) {
			transactAvailable = true;
			voidAvailable = false;
			mobilePaymentAvailable = true;
			cashAvailable = true;
			clientPayAvailable = true;
		} else {
			transactAvailable = false;
			voidAvailable = true;
			mobilePaymentAvailable = false;
			cashAvailable = false;
			clientPayAvailable = false;
		}

		// A locked paycheck also sets isPayed, and nothing later in this method clears it, even
		// when PAYMENT is 0.
		if (paycheck.isLocked()) {
			transactAvailable = false;
			voidAvailable = false;
			mobilePaymentAvailable = false;
			cashAvailable = false;
			clientPayAvailable = false;
			isPayed = true;
		}

		// Mobility data here is shown as sum and time; its flag changes are then replaced by the
		// PAYMENT block.
		if (paycheck.mobility != null) {

			TextView txtMobility = (TextView) findViewById(R.id.text_paycheck_mobility);
			txtMobility.setText(paycheck.mobility.SUM + ", "
					+ paycheck.mobility.DATE_TIME);

			mobilePaymentAvailable = false;
			transactAvailable = false;
			voidAvailable = false;
			cashAvailable = false;
			clientPayAvailable = false;
		}

		// PAYMENT alone decides the flags from here on. With CREDIT_CARD "1234" and PAYMENT 0,
		// card sale is offered again and void is hidden, whatever the earlier blocks set.
		if (paycheck.PAYMENT == 0) {
			transactAvailable = true;
			voidAvailable = false;
			mobilePaymentAvailable = true;
			cashAvailable = true;
			clientPayAvailable = true;
		} else {
			transactAvailable = false;
			clientPayAvailable = false;
			voidAvailable = false;
			mobilePaymentAvailable = false;
			cashAvailable = false;
			isPayed = true;
		}

		// Stornofahrt closes every payment option and counts as paid, which also shows the OK and
		// print buttons.
		if (paycheck.isStornofahrt()) {
			transactAvailable = false;
			voidAvailable = false;
			mobilePaymentAvailable = false;
			cashAvailable = false;
			clientPayAvailable = false;
			isPayed = true;
		}

		refreshButtons();
		refreshPayment();
		reCalculatePrice();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "PAYCHECK - onCreate()");
		super.onCreate(savedInstanceState);

		setRequestedOrientation(XBTConfig.screenOrientation);
		
		if (XBTConfig.switchToNightMode == true)
			setTheme(R.style.XBT_NIGHT);
		else
			setTheme(R.style.XBT_DAY);

        setContentView(R.layout.paycheck_details);
        setFinishOnTouchOutside(false);

		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the same app.
		ContextCompat.registerReceiver(this, orderDataReceiver, new IntentFilter("lorbetro.integration.ACTION_RECEIVE_DATA"), ContextCompat.RECEIVER_NOT_EXPORTED);

		initView();

		int paycheckId = getIntent().getExtras().getInt("id");
		paycheck = PaycheckContainer.get(paycheckId);

		// Without a paycheck the method returns before the taximeter request, the order-data
		// request and the POS registration.
		if(paycheck == null) {
			Log.e(TAG, "No paycheck for value " + paycheckId);
			return;
		}

		// Only for the TAX85 taximeter type: this activity becomes the counters listener and asks
		// for parameter 11. The reply arrives in taximeterParameter.
		if (XBTConfig.TAX_TYPE.equals("TAX85")) {
			TaximeterParser.setTaxCountersInterface(this);
			TaximeterController.readTaximeterParameter((short) 11);
		}
		
		// The reply comes back as the broadcast handled by orderDataReceiver, which may trigger an
		// automatic payment.
		XBT_Integration.requestOrderData();

		refreshPaycheck();

		// From here on, creditCardReceived receives card data reported by the POS parser; shutdown
		// removes the registration.
		PointParser.setPosInformationReceived(this);
	}

	/**
	 * Caches views, labels the single mobile-payment button, attaches click handling, and applies
	 * the configuration switches that stay fixed for the life of this activity.
	 */
	private void initView() {
		txtCountdown = (TextView) findViewById(R.id.txt_countdown);
		txtCountdown.setText("  ");
		txtCountdown.setVisibility(View.GONE);

		txtPaymentMethod = (TextView) findViewById(R.id.txt_payment_method);

		txtClientCard = (TextView) findViewById(R.id.text_paycheck_client_card);
		txtDiscountCard = (TextView) findViewById(R.id.text_paycheck_discount_card);
		txtDiscount = (TextView) findViewById(R.id.text_paycheck_lcard_discount);

		btnOK = (Button) findViewById(R.id.button_paycheck_ok);
		btnCreditCard = (Button) findViewById(R.id.button_paycheck_credit_card);
		btnClientCard = (Button) findViewById(R.id.button_paycheck_pay_client);
		btnCash = (Button) findViewById(R.id.button_cash);

		btnTransactionVoid = (Button) findViewById(R.id.button_paycheck_void);
		btnPrintPaycheck = (Button) findViewById(R.id.button_paycheck_print);
		btnPrintCopy = (Button) findViewById(R.id.button_paycheck_print_copy);

		btnMobilePayment = (Button) findViewById(R.id.button_paycheck_mob_payment);

		// The icon and text are set only when exactly one mobile payment type is configured; with
		// several types, the button keeps its layout label and opens the type chooser.
		if (XBTConfig.mobilePaymentType.hasMobilePaymentSupport() && !XBTConfig.mobilePaymentType.hasMultipleTypeSupport()) {
			if(XBTConfig.mobilePaymentType.hasMobilitySupport()) {
				btnMobilePayment.setText(getString(R.string.btn_mobilly));
				btnMobilePayment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_mobilly48, 0);
			} else
			if(XBTConfig.mobilePaymentType.hasPaytailorSupport()) {
				btnMobilePayment.setText(getString(R.string.btn_paytailor));
				btnMobilePayment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_paytailor48, 0);
			} else
			if(XBTConfig.mobilePaymentType.hasPayMeSupport()) {
				btnMobilePayment.setText(getString(R.string.btn_payme));
				btnMobilePayment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_payme48, 0);
			}
		}

		btnOK.setOnClickListener(this);
		btnCreditCard.setOnClickListener(this);
		btnClientCard.setOnClickListener(this);
		btnMobilePayment.setOnClickListener(this);
		btnCash.setOnClickListener(this);

		btnTransactionVoid.setOnClickListener(this);
		btnPrintPaycheck.setOnClickListener(this);
		btnPrintCopy.setOnClickListener(this);
		
		// handle disabling functions for specific configuration
		
		if(XBTConfig.POS_TERMINAL == 0) {
			// Terminal type 0 turns off card sale and void entirely; refreshButtons then keeps
			// both buttons hidden.
			generalPaymentAvailable = false;
			generalVoidAvailable = false;
		}

		// For these terminal and bank combinations, void is hidden, and refreshButtons keeps it
		// hidden through generalVoidAvailable.
		if ((XBTConfig.POS_TERMINAL == 1 && XBTConfig.BANK_TYPE == BankType.SWED) ||
				XBTConfig.POS_TERMINAL == 2 || XBTConfig.POS_TERMINAL == 6) {
			generalVoidAvailable = false;
			btnTransactionVoid.setVisibility(View.GONE);
		}

		// A client payment type of 0 means no client card reading methods are configured.
		if (XBTConfig.CLIENT_PAYMENT_TYPE == 0) {
			clientPayAvailable = false;
		}
		
		// Only the enabled state changes here; the button's visibility still comes from
		// refreshButtons.
		if(XBTConfig.POS_TERMINAL == 3) {
			btnTransactionVoid.setEnabled(true);
		}
		
		// Without a terminal payment, the card, discount, client-card and mobile rows are hidden,
		// but fields such as txtClientCard still receive text.
		if(!generalPaymentAvailable) {
			findViewById(R.id.row_ccard).setVisibility(View.GONE);
			findViewById(R.id.row_discount_card).setVisibility(View.GONE);
			findViewById(R.id.row_client_card).setVisibility(View.GONE);
			findViewById(R.id.row_lcard_discount).setVisibility(View.GONE);
			findViewById(R.id.row_mob).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Applies the configuration limits to the per-state flags and shows or hides each button. The
	 * &= steps change the fields themselves, so after this call each flag already includes its
	 * configuration limit.
	 */
	private void refreshButtons() {
		Log.d(TAG, "refreshButtons()");
		
		voidAvailable &= generalVoidAvailable;
		transactAvailable &= generalPaymentAvailable;
		voidAvailable &= generalPaymentAvailable;
		
		mobilePaymentAvailable &= XBTConfig.mobilePaymentType.hasMobilePaymentSupport();
		
		clientPayAvailable &= XBTConfig.CLIENT_PAYMENT_TYPE != 0;

		btnCreditCard.setVisibility(transactAvailable ? View.VISIBLE : View.GONE);
		btnTransactionVoid.setVisibility(voidAvailable ? View.VISIBLE : View.GONE);

		btnMobilePayment.setVisibility(mobilePaymentAvailable ? View.VISIBLE : View.GONE);

		btnCash.setVisibility(cashAvailable ? View.VISIBLE : View.GONE);

		btnClientCard.setVisibility(clientPayAvailable ? View.VISIBLE : View.GONE);

		btnOK.setVisibility(isPayed ? View.VISIBLE : View.GONE);

		btnPrintPaycheck.setVisibility(isPayed ? View.VISIBLE : View.GONE);
		// The copy button needs a paid paycheck and at least one stored terminal receipt. For
		// example, with SALE_RCPT "" and VOID_RCPT non-empty and isPayed true, the button is
		// visible.
		btnPrintCopy.setVisibility((paycheck.SALE_RCPT.equals("")
				&& paycheck.VOID_RCPT.equals("") ? View.GONE
						: (isPayed ? View.VISIBLE : View.GONE)));
	}

	/**
	 * Sets the payment label from PAYMENT, checks that the Kreditfahrt flag matches cash or
	 * non-cash payment, and then restarts the countdowns. It runs after every state change, so the
	 * error dialog reappears on each call while a mismatch lasts.
	 */
	private void refreshPayment() {
		Log.d(TAG, "refreshPayment() payment = " + paycheck.PAYMENT);

		switch (paycheck.PAYMENT) {
		// For an unpaid paycheck, Stornofahrt wins. A paycheck with RUNTIME false is labelled as
		// cash; otherwise the label asks for a payment method.
		case 0:

			if (paycheck.isStornofahrt()) {
				txtPaymentMethod.setText(getString(R.string.txt_stornofahrt));
			} else if (!paycheck.RUNTIME) {
				txtPaymentMethod.setText(getString(R.string.txt_payed_by_cash));
			} else {
				txtPaymentMethod.setText(getString(R.string.txt_payment_method));
			}
			break;
		case 1:
			txtPaymentMethod.setText(getString(R.string.txt_payed_by_cash));
			break;
		case 2:
			txtPaymentMethod.setText(getString(R.string.txt_payed_by_card));
			break;
		case 4:
		// 100 is the offline or automatic client-card payment and 4 the validated one; both share
		// one label.
		case 100:
			txtPaymentMethod.setText(getString(R.string.txt_payed_by_client_card));
			break;
		case 3:
			txtPaymentMethod.setText(getString(R.string.txt_payed_by_mobility));
			break;
		case 5:
			txtPaymentMethod.setText(getString(R.string.txt_payed_by_external_pinpad));
			break;
		case 6:
			txtPaymentMethod.setText(getString(R.string.txt_payed_by_paytailor));
			break;
		case 7:
			txtPaymentMethod.setText(getString(R.string.txt_payed_by_lpb_clicktaxi));
			break;
		case 8:
			txtPaymentMethod.setText(getString(R.string.txt_payed_by_alfabank_clicktaxi));
			break;
		case 9:
			txtPaymentMethod.setText(getString(R.string.txt_payed_by_payme));
			break;
		case 10:
			txtPaymentMethod.setText(getString(R.string.txt_payed_by_voucher));
			break;
		case 666:
		// 777 is set by autoCashPayment and by taximeterStatus, so timer-driven and
		// taximeter-driven closures carry the cash label. PAYMENT values not listed leave the
		// label unchanged.
		case 777:
			txtPaymentMethod.setText(getString(R.string.txt_payed_by_cash));
			break;
		}

		// A non-cash payment must carry the Kreditfahrt flag, and a cash payment must not. Either
		// mismatch only shows a dialog; the payment stays recorded.
		if (paycheck.PAYMENT != 0
				&& !paycheck.isCashPaid()) {
			Log.d(TAG, "Checking non-cash receipt for is Kreditfahrt flag...");
			if (!paycheck.isKreditfahrt()) {
				Log.e(TAG, "Kreditfahrt NOT found for non-cash receipt!");
				showErrorDialog(getString(R.string.msg_err_kreditfahrt_expected));
			}
		} else if (paycheck.isCashPaid() && paycheck.isKreditfahrt()) {
			Log.e(TAG, "Kreditfahrt found for cash receipt!");
			showErrorDialog(getString(R.string.msg_err_kreditfahrt_not_expected));
		}

		refreshCountdowns();
	}

	/**
	 * Active only when XBTConfig.PRM_RCPT_AC is set. The two conditions are exact opposites, so
	 * each call cancels whatever timer runs and starts exactly one fresh timer: the paid timer for
	 * a paid or Stornofahrt paycheck, otherwise the unpaid timer. With 40 seconds left on the
	 * unpaid timer, any refresh restarts it at five minutes.
	 */
	private void refreshCountdowns() {
		if(!XBTConfig.PRM_RCPT_AC)
			return;
		
		Log.d(TAG, "refreshCountdowns()");

		if (paycheck.PAYMENT != 0 || paycheck.isStornofahrt()) {
			cancelTimeoutNonPayed();
			startTimeoutPayed();
		}

		if (paycheck.PAYMENT == 0 && !paycheck.isStornofahrt()) {
			cancelTimeoutNonPayed();
			startTimeoutNonPayed();
		}
	}

	/**
	 * The delayed MSG_BUTTON_TRIGGER re-enables this same button after BUTTON_VISIBILITY_TIMEOUT;
	 * shutdown removes pending triggers.
	 */
	private void disableButton(Button button) {
		button.setEnabled(false);
		Message msg = receiverHandler.obtainMessage(
				receiverHandler.MSG_BUTTON_TRIGGER, button);
		receiverHandler.sendMessageDelayed(msg, BUTTON_VISIBILITY_TIMEOUT);
	}

	/**
	 * Starts the five-minute unpaid timer with one-second ticks, unless a timer already exists.
	 */
	private void startTimeoutNonPayed() {
		if (finishCountDownTimer == null) {
			Log.i(TAG, "starting non-payed timeout");

			finishCountDownTimer = new CountDownTimer(TIMEOUT_NON_PAYED, 1000) {

				public void onTick(long millisUntilFinished) {
					if (millisUntilFinished < TIMEOUT_ALARM) {
						warningSound();
						txtCountdown.setVisibility(View.VISIBLE);
						txtCountdown.setText(String
								.valueOf(millisUntilFinished / 1000));
					}
				}

				// onFinish leaves finishCountDownTimer set. autoCashPayment ends in
				// refreshCountdowns, which clears it and starts the paid timeout; without a cash
				// payment the field keeps the finished timer until a cancel clears it.
				public void onFinish() {
					txtCountdown.setVisibility(View.GONE);

					// A payment made in the meantime keeps its own PAYMENT value instead of being
					// overwritten with 777.
					if (paycheck.PAYMENT == 0) {
						Log.w(TAG, "Auto payment!");
						autoCashPayment();
					}
				}
			}.start();
		}
	}

	/**
	 * This cancels whichever timer is stored, paid or unpaid, and hides the countdown text.
	 */
	private void cancelTimeoutNonPayed() {
		Log.d(TAG, "canceling non-payed timeout");

		if (finishCountDownTimer != null) {
			finishCountDownTimer.cancel();
			finishCountDownTimer = null;
		}

		txtCountdown.setVisibility(View.GONE);
	}

	/**
	 * Starts the two-minute paid timer, unless a timer already exists.
	 */
	private void startTimeoutPayed() {
		if (finishCountDownTimer == null) {
			Log.i(TAG, "starting payed timeout");

			finishCountDownTimer = new CountDownTimer(TIMEOUT_PAYED, 1000) {

				public void onTick(long millisUntilFinished) {
					if (millisUntilFinished < TIMEOUT_ALARM) {
						warningSound();
						txtCountdown.setVisibility(View.VISIBLE);
						txtCountdown.setText(String
								.valueOf(millisUntilFinished / 1000));
					}
				}

				public void onFinish() {
					txtCountdown.setVisibility(View.GONE);

					// An unprinted, non-Stornofahrt paycheck is printed first, and the result for
					// CODE_AUTO_PRINT_RECEIPT then closes the activity. Otherwise it closes at
					// once.
					if (!paycheck.isStornofahrt()
							&& paycheck.PRINT_RESULT == PrintResult.UNKNOWN) {

						Log.w(TAG, "Auto print receipt!");
						printPaycheckTAX6(
								false,
								CODE_AUTO_PRINT_RECEIPT);
					} else {
						Log.w(TAG, "Auto close receipt!");

						shutdown();
						finish();
					}
				}
			}.start();
		}
	}

	/**
	 * Identical in effect to cancelTimeoutNonPayed, since both timeouts share one field.
	 */
	private void cancelTimeoutPayed() {
		Log.d(TAG, "canceling payed timeout");

		if (finishCountDownTimer != null) {
			finishCountDownTimer.cancel();
			finishCountDownTimer = null;
		}

		txtCountdown.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();

		refreshCountdowns();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart()");

		super.onStart();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "Paycheck onBackPressed() - turned off. xa-xa!");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		try {
			unregisterReceiver(orderDataReceiver);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
		finish();
	}

	/**
	 * Releases everything this activity registered and hands the paycheck on. An accepted paycheck
	 * is only removed from the cache; any other one is reported as the end of the trip, sent
	 * through sendPaycheck, and passed to XBT_Integration unless acceptedByCQ is set.
	 */
	private void shutdown() {
		try {
			unregisterReceiver(orderDataReceiver);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "OrderDataReceiver is not registered!", e);
		}

		if (XBTConfig.TAX_TYPE.equals("TAX85"))
			TaximeterParser.removeTaxCountersInterface();

		PointParser.removePosInformationReceiver();

		// Clearing the stored auto-payment card here keeps it from applying to the next trip, even
		// if the broadcast never consumed it.
		if (XBTConfig.tripRuntimeSettings != null) {
			XBTConfig.tripRuntimeSettings.autoPaymentCard = "";
			XBTConfig.tripRuntimeSettings.autoPaymentCardOwner = "";

			Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
		}

		// Removing pending triggers keeps a delayed MSG_BUTTON_TRIGGER from running refreshButtons
		// after the activity has closed.
		if (receiverHandler != null) {
			receiverHandler.removeMessages(receiverHandler.MSG_BUTTON_TRIGGER);
		}

		if (paycheck != null) {
			// The cache entry is removed by RECEIPT_NUM, while onCreate looked it up by the "id"
			// extra.
			if (paycheck.isAccepted()) {
				Log.w(TAG, "Paycheck is accepted. Removing from cache...");
				PaycheckContainer.remove(paycheck.RECEIPT_NUM);
			} else {
				notifyEndOfTripClickTaxi();
				sendPaycheck();

				if (!paycheck.acceptedByCQ) {
					Log.w(TAG,
							"Paycheck is not accepted by CQ. Sending to XTAXI...");
					XBT_Integration.paycheckAvailable(paycheck);
				} else {
					Log.w(TAG,
							"Paycheck is already accepted by CQ. No send is required.");
				}
			}
		}

		// For the SOFT taximeter type, the taximeter is cleared once the receipt closes.
		if (XBTConfig.TAX_TYPE.equals("SOFT")) {
			SoftTaximeter.clearTaximeter();
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.button_paycheck_ok) {
			Log.d(TAG, "[onClick] - OK");

			cancelTimeoutPayed();

			// With auto-close configured and the receipt still unprinted, OK prints first, and the
			// CODE_AUTO_PRINT_RECEIPT result performs the close.
			if (XBTConfig.PRM_RCPT_AC && !paycheck.isStornofahrt() && paycheck.PRINT_RESULT == PrintResult.UNKNOWN) {
				Log.w(TAG, "Auto print receipt!");
				printPaycheckTAX6(false, CODE_AUTO_PRINT_RECEIPT);
			} else {
				Log.d(TAG, "close receipt");

				shutdown();
				finish();
			}
		} else if (v.getId() == R.id.button_paycheck_credit_card) {
			Log.d(TAG, "[onClick] - make sale");

			cancelTimeoutNonPayed();

			disableButton(btnCreditCard);
			makeTransaction();

		} else if (v.getId() == R.id.button_paycheck_pay_client) {
			Log.d(TAG, "[onClick] - client card payment");

			cancelTimeoutNonPayed();
			disableButton(btnClientCard);

			chooseClientCardPaymentMethod();
		} else if (v.getId() == R.id.button_paycheck_mob_payment) {
			Log.d(TAG, "[onClick] - mobile payment");

			cancelTimeoutNonPayed();
			disableButton(btnMobilePayment);

			chooseMobilePayment();
		} else if (v.getId() == R.id.button_paycheck_void) {
			Log.d(TAG, "[onClick] - make void");

			cancelTimeoutPayed();
			disableButton(btnTransactionVoid);

			makeVoid();
		} else if (v.getId() == R.id.button_paycheck_print) {
			Log.d(TAG, "[onClick] - print paycheck");

			cancelTimeoutPayed();
			disableButton(btnPrintPaycheck);

			printPaycheck();

		} else if (v.getId() == R.id.button_paycheck_print_copy) {
			Log.d(TAG, "[onClick] - print sale receipt");

			// Cash and the receipt copy do not cancel the timer here; cashPayment's refresh
			// restarts it anyway through refreshCountdowns.
			disableButton(btnPrintCopy);
			printTransactionCopy();
		} else if (v.getId() == R.id.button_cash) {
			Log.d(TAG, "[onClick] - CASH");

			disableButton(btnCash);
			cashPayment();
		}
	}

	/**
	 * Only TAX85 and SOFT have a print path; for any other taximeter type the print button does
	 * nothing.
	 */
	private void printPaycheck() {
		if (XBTConfig.TAX_TYPE.equals("TAX85"))
			printPaycheckTAX6(true, CODE_PRINT_RECEIPT);
		else if (XBTConfig.TAX_TYPE.equals("SOFT"))
			printPaycheckSOFT();
	}

	/**
	 * Prints the terminal's sale and void receipts as one text, with no result expected. If either
	 * Base64 decode throws, the whole concatenation is abandoned and an empty payload is printed.
	 */
	private void printTransactionCopy() {
		String payload = "";

		try {
			payload = new String(Base64.decode(paycheck.SALE_RCPT))
					+ new String(Base64.decode(paycheck.VOID_RCPT));
		} catch (IOException e) {
			Log.e(TAG, "Error decoding receipt!", e);
		}

		Intent intent = new Intent(this, PrintActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("$print_single", payload);
		bundle.putBoolean("$enable_retry", true);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Builds the list to print: the paycheck text first, then the sale and void receipt copies.
	 * Once PRINT_RESULT is SUCCESS, the template is built with the extra true argument. If the
	 * sale copy fails to decode, both copies are left out; if only the void copy fails, the sale
	 * copy is kept.
	 */
	private void printPaycheckTAX6(boolean enableRetry, int requestCode) {

		String paycheckText = null;
		if(paycheck.PRINT_RESULT != PrintResult.SUCCESS) {
			paycheckText = TemplateManager.prepareTAX85Paycheck(paycheck);
		} else {
			paycheckText = TemplateManager.prepareTAX85Paycheck(paycheck, true);
		}

		ArrayList<String> payloads = new ArrayList<String>();
		payloads.add(paycheckText);

		try {
			payloads.add(new String(Base64.decode(paycheck.SALE_RCPT_CPY)));
			payloads.add(new String(Base64.decode(paycheck.VOID_RCPT_CPY)));
		} catch (IOException e) {
			Log.e(TAG, "Error decoding receipt!", e);
		}

		Intent intent = new Intent(this, PrintActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("$is_list", true);
		bundle.putBoolean("$enable_retry", enableRetry);
		bundle.putSerializable("$print_list", payloads);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
	}

	private void printPaycheckSOFT() {
		// Without XBTConfig.BB_AVAILABLE, the missing device is reported and nothing else happens.
		if (!XBTConfig.BB_AVAILABLE) {
			showErrorDialog("No BlueBox!");
			return;
		}

		showErrorDialog("Not yet implemented!");
	}

	/**
	 * The cash button's path. PAYMENT 1 is labelled as cash, and the refresh that follows switches
	 * to the paid timeout.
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
	 * Run by the unpaid timer. It differs from cashPayment only in the code 777, which keeps
	 * timer-driven cash apart from a cash button tap in the stored paycheck.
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
	 * Recorded after the external pinpad activity returns RESULT_OK; no card or receipt data is
	 * stored for it.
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
	 * Records a card payment returned by the external payment request (type 2): the card name and
	 * number are copied into the paycheck, and PAYMENT becomes 7.
	 */
	private void clickTaxiLpbPayment(LpbPayment lpbPayment) {
		Log.d(TAG, "clickTaxiLpbPayment()");

		transactAvailable = false;
		voidAvailable = false;
		mobilePaymentAvailable = false;
		cashAvailable = false;
		clientPayAvailable = false;
		isPayed = true;
		
		LpbPaymentInfo lpbPaymentInfo = new LpbPaymentInfo();
		lpbPaymentInfo.CardName = lpbPayment.CardName;
		lpbPaymentInfo.CardNumber = lpbPayment.CardNumber;

		paycheck.PAYMENT = 7;
		paycheck.lpbPayment = lpbPaymentInfo;
		
		PaycheckContainer.update(paycheck);

		refreshButtons();
		refreshPayment();
	}
	
	/**
	 * Same as clickTaxiLpbPayment for request type 4: cardholderName and Pan become the stored
	 * card name and number, and PAYMENT becomes 8.
	 */
	private void clickTaxiAlfaBankPayment(AlfaBankPayment alfaBankPayment) {
		Log.d(TAG, "clickTaxiAlfaBankPayment()");

		transactAvailable = false;
		voidAvailable = false;
		mobilePaymentAvailable = false;
		cashAvailable = false;
		clientPayAvailable = false;
		isPayed = true;
		
		AlfaBankPaymentInfo alfaBankPaymentInfo = new AlfaBankPaymentInfo();
		alfaBankPaymentInfo.CardName = alfaBankPayment.cardholderName;
		alfaBankPaymentInfo.CardNumber = alfaBankPayment.Pan;

		paycheck.PAYMENT = 8;
		paycheck.alfabankPayment = alfaBankPaymentInfo;
		
		PaycheckContainer.update(paycheck);

		refreshButtons();
		refreshPayment();
	}

	/**
	 * Builds a CardReadingMethod from the configured client payment type. When several reading
	 * methods are allowed, the chooser returns one as "$method" under CODE_CLIENT_CARD_METHOD, and
	 * that value comes back here through clientCardPayment.
	 */
	private void chooseClientCardPaymentMethod() {
		Log.d(TAG, "CHOOSE CLIENT CARD PAYMENT");
		byte cardType = XBTConfig.CLIENT_PAYMENT_TYPE;

		CardReadingMethod clientCardPaymentType = new CardReadingMethod(cardType);

		if (clientCardPaymentType.hasMultipleMethodSupport()) {
			Intent intent = new Intent(PaycheckActivity.this,
					ChooseClientCardPaymentMethodActivity.class);

			Bundle bundle = new Bundle();
			bundle.putByte("$cdt", clientCardPaymentType.getMethod());
			intent.putExtras(bundle);
			startActivityForResult(intent, CODE_CLIENT_CARD_METHOD);
		} else {
			clientCardPayment(clientCardPaymentType.getMethod());
		}
	}
	
	/**
	 * Each accepted method value selects one reader activity, and all of them return under
	 * CODE_CLIENT_CARD; any other value only shows a toast, leaving the paycheck unpaid.
	 */
	private void clientCardPayment(byte clientCardPaymentType) {
		Log.d(TAG, "do client card payment with method = " + clientCardPaymentType);

		if (clientCardPaymentType == 1) {
			clientCardPaymentByQR();
		} else if (clientCardPaymentType == 2) {
			clientCardPaymentByMagStripe();
		} else if (clientCardPaymentType == 8) {
			clientCardPaymentByLhv();
		} else if (clientCardPaymentType == 16) {
			clientCardPaymentByManualPan();
		} else {
			Toast.makeText(getApplicationContext(), "Unknown card reading method!",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Picks the card-reading activity by POS terminal type; each one gets the total price and
	 * receipt number. Terminal 3 and unknown types only show an error dialog.
	 */
	private void clientCardPaymentByMagStripe() {
		Log.d(TAG, "clientCardPayment() by mag stripe");

		if (XBTConfig.POS_TERMINAL == 1) {
			Intent intent = new Intent(PaycheckActivity.this,
					LoyaltyProgressActivity.class);
			Bundle bundle = new Bundle();
			bundle.putDouble("$price", paycheck.TOTAL_PRICE);
			bundle.putInt("$checknum", paycheck.RECEIPT_NUM);
			intent.putExtras(bundle);
			startActivityForResult(intent, CODE_CLIENT_CARD);
		} else if (XBTConfig.POS_TERMINAL == 2) {
			Intent intent = new Intent(PaycheckActivity.this,
					FirstDataLoyaltyCardActivity.class);
			Bundle bundle = new Bundle();
			bundle.putDouble("$price", paycheck.TOTAL_PRICE);
			bundle.putInt("$checknum", paycheck.RECEIPT_NUM);
			intent.putExtras(bundle);
			startActivityForResult(intent, CODE_CLIENT_CARD);
		} else if (XBTConfig.POS_TERMINAL == 3) {
			showErrorDialog("This terminal does not support client cards!");
		} else if (XBTConfig.POS_TERMINAL == 4) {
			Intent intent = new Intent(PaycheckActivity.this,
					HaleCardReaderActivity.class);
			Bundle bundle = new Bundle();
			bundle.putDouble("$price", paycheck.TOTAL_PRICE);
			bundle.putInt("$checknum", paycheck.RECEIPT_NUM);
			intent.putExtras(bundle);
			startActivityForResult(intent, CODE_CLIENT_CARD);
		} else if (XBTConfig.POS_TERMINAL == 6) {
			Intent intent = new Intent(PaycheckActivity.this,
					D200LoyaltyCardActivity.class);
			Bundle bundle = new Bundle();
			bundle.putDouble("$price", paycheck.TOTAL_PRICE);
			bundle.putInt("$checknum", paycheck.RECEIPT_NUM);
			intent.putExtras(bundle);
			startActivityForResult(intent, CODE_CLIENT_CARD);
		} else {
			showErrorDialog("Unknown terminal!");
		}
	}
	
	/**
	 * Manual card number entry with "$validation" set; the response is handled like any other
	 * client card result.
	 */
	private void clientCardPaymentByManualPan() {
		Log.d(TAG, "clientCardPayment() by manuel pan");

		Intent intent = new Intent(PaycheckActivity.this, LoyaltyCardManualActivity.class);

		Bundle bundle = new Bundle();
		bundle.putBoolean("$validation", true);
		bundle.putDouble("$price", paycheck.TOTAL_PRICE);

		intent.putExtras(bundle);
		startActivityForResult(intent, CODE_CLIENT_CARD);
	}
	
	/**
	 * Only terminal type 1 supports this method; it reuses LoyaltyProgressActivity with the "$lhv"
	 * extra set to true.
	 */
	private void clientCardPaymentByLhv() {
		Log.d(TAG, "clientCardPayment() by lhv");

		if (XBTConfig.POS_TERMINAL == 1) {
			Intent intent = new Intent(PaycheckActivity.this,
					LoyaltyProgressActivity.class);
			Bundle bundle = new Bundle();
			bundle.putDouble("$price", paycheck.TOTAL_PRICE);
			bundle.putInt("$checknum", paycheck.RECEIPT_NUM);
			bundle.putBoolean("$lhv", true);
			intent.putExtras(bundle);
			startActivityForResult(intent, CODE_CLIENT_CARD);
		} else {
			showErrorDialog("This pinpad does not support LHV cards!");
		}
	}
	
	/**
	 * QR reading with "$validation" set; the result returns through CODE_CLIENT_CARD like the
	 * other reading methods.
	 */
	private void clientCardPaymentByQR() {
		Log.d(TAG, "clientCardPayment() by qr");

		Intent intent = new Intent(PaycheckActivity.this, LoyaltyQRReaderActivity.class);

		Bundle bundle = new Bundle();
		bundle.putBoolean("$validation", true);
		bundle.putDouble("$price", paycheck.TOTAL_PRICE);
		
		intent.putExtras(bundle);
		startActivityForResult(intent, CODE_CLIENT_CARD);
	}
	
	/**
	 * Records a client-card payment without any server validation: the card number and owner are
	 * stored, and PAYMENT becomes 100. The client-card row is made visible afterwards, because
	 * initView may have hidden it when no terminal payment is configured.
	 */
	private void requestAutoClientCardPayment(String card, String driverName) {
		Log.i(TAG, String.format("make virtual auto client payment for product = %s, owner = %s", card, driverName));

		Log.w(TAG, "MAKE OFFLINE AUTO CLIENT PAYMENT");

		transactAvailable = false;
		clientPayAvailable = false;
		voidAvailable = false;
		mobilePaymentAvailable = false;
		cashAvailable = false;
		isPayed = true;

		ClientCardPaymentInfo clientCardPayment = new ClientCardPaymentInfo();
		clientCardPayment.NUMBER = card;
		clientCardPayment.OWNER = driverName;

		paycheck.PAYMENT = 100;
		paycheck.CLIENT_CARD = card;
		paycheck.clientCardPayment = clientCardPayment;

		PaycheckContainer.update(paycheck);

		refreshButtons();
		refreshPayment();

		findViewById(R.id.row_client_card).setVisibility(View.VISIBLE);
		txtClientCard.setText(card);
	}
	
	/**
	 * Marks the paycheck as paid by voucher (PAYMENT 10) without recording any card or voucher
	 * data.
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
	 * Opens the external payment request for the given brand; its result arrives under
	 * CODE_CT_PAYMENT. It does nothing when there is no brand or when the server address or port
	 * is not configured. forced is true only when it is called again after a rejected client card.
	 */
	private void requestClickTaxiPayment(long brandId, boolean forced) {
		
		if(brandId == 0)
			return;
		
		if(TextUtils.isEmpty(XBTConfig.CLICKTAXI_SERVER_IP) || XBTConfig.CLICKTAXI_SERVER_PORT == 0) {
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
	 * Sends the end-of-trip command with price, currency, addresses and the final PAYMENT code.
	 * shutdown calls it only for a paycheck that is not yet accepted, and it returns early without
	 * a brand or server configuration.
	 */
	private void notifyEndOfTripClickTaxi() {
		if(clickTaxiBrandId == 0) {
			return;
		}
		
		Log.i(TAG, "End of trip ClickTaxi");

		if(TextUtils.isEmpty(XBTConfig.CLICKTAXI_SERVER_IP) || XBTConfig.CLICKTAXI_SERVER_PORT == 0) {
			Log.e(TAG, "ClickTaxi connection not configured!");
			return;
		}

		EndOfTripRequest cmd = new EndOfTripRequest();
		cmd.OrderId = paycheck.ORDER_ID;
		cmd.BrandId = clickTaxiBrandId;

		cmd.Price = paycheck.TOTAL_PRICE;
		cmd.Currency = Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY);
		cmd.From = paycheck.ADDR_FROM;
		cmd.To = paycheck.ADDR_TO;

		cmd.PaymentType = paycheck.PAYMENT;

		ClickTaxiCommandHandler.sendCommand(cmd);
	}
	
	/**
	 * Starts the card sale for the configured terminal, with the total price as "fare"; the result
	 * returns under CODE_SALE. Terminal 4 instead gets "$price" and CODE_EXTERNAL_PINPAD, whose
	 * RESULT_OK only records PAYMENT 5.
	 */
	private void makeTransaction() {
		if (XBTConfig.POS_TERMINAL == 1) {
			Intent intent = new Intent(PaycheckActivity.this,
					PointTransactionProgressActivity.class);
			Bundle b = new Bundle();
			b.putDouble("fare", paycheck.TOTAL_PRICE);
			intent.putExtras(b);
			startActivityForResult(intent, CODE_SALE);
		} else if (XBTConfig.POS_TERMINAL == 2) {
			Intent intent = new Intent(PaycheckActivity.this,
					FirstDataTransactionActivity.class);
			Bundle b = new Bundle();
			b.putDouble("fare", paycheck.TOTAL_PRICE);
			intent.putExtras(b);
			startActivityForResult(intent, CODE_SALE);
		} else if (XBTConfig.POS_TERMINAL == 3) {
			Intent intent = new Intent(PaycheckActivity.this,
					InpasSaleActivity.class);
			Bundle b = new Bundle();
			b.putDouble("fare", paycheck.TOTAL_PRICE);
			intent.putExtras(b);
			startActivityForResult(intent, CODE_SALE);
		} else if (XBTConfig.POS_TERMINAL == 4) {
			Intent intent = new Intent(PaycheckActivity.this,
					ExternalPosPaymentActivity.class);
			Bundle b = new Bundle();
			b.putDouble("$price", paycheck.TOTAL_PRICE);
			intent.putExtras(b);
			startActivityForResult(intent, CODE_EXTERNAL_PINPAD);
		} else if (XBTConfig.POS_TERMINAL == 6) {
			Intent intent = new Intent(PaycheckActivity.this,
					PurchaseActivity.class);
			Bundle b = new Bundle();
			b.putDouble("fare", paycheck.TOTAL_PRICE);
			intent.putExtras(b);
			startActivityForResult(intent, CODE_SALE);
		} else {
			Toast.makeText(getApplicationContext(), "Unknown terminal type!",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void makeVoid() {
		// Terminal 1 receives the stored transaction id and price, except for the SWED bank type,
		// which gets no extras. Every void result returns under CODE_VOID.
		if (XBTConfig.POS_TERMINAL == 1) {
			Intent intent = new Intent(PaycheckActivity.this,
					TransactionVoidActivity.class);
			
			if(XBTConfig.BANK_TYPE != BankType.SWED) {
				Bundle b = new Bundle();
				b.putString("trId", paycheck.TRANSACT_ID);
				b.putDouble("price", paycheck.TOTAL_PRICE);
				intent.putExtras(b);
			}
			startActivityForResult(intent, CODE_VOID);
		} else if (XBTConfig.POS_TERMINAL == 2) {
			Intent intent = new Intent(PaycheckActivity.this,
					FirstDataVoidActivity.class);
			startActivityForResult(intent, CODE_VOID);
		} else if (XBTConfig.POS_TERMINAL == 3) {
			Intent intent = new Intent(PaycheckActivity.this,
					InpasVoidActivity.class);
			Bundle b = new Bundle();
			b.putDouble("$amount", paycheck.TOTAL_PRICE);
			intent.putExtras(b);
			startActivityForResult(intent, CODE_VOID);
		} else if (XBTConfig.POS_TERMINAL == 6) {
			Intent intent = new Intent(PaycheckActivity.this,
					D200VoidActivity.class);
			startActivityForResult(intent, CODE_VOID);
		} else {
			Toast.makeText(getApplicationContext(), "Unknown terminal type!",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called by PointParser with track-2 data. The card number is everything before "=", e.g.
	 * "1234=5678" gives "1234". It is posted as MSG_TRANSACT, so the paycheck and views change on
	 * the handler's thread.
	 */
	@Override
	public void creditCardReceived(String track2) {
		Log.d(TAG, "Credit card received!");
		String card = track2;

		if (track2.contains("="))
			card = track2.substring(0, track2.indexOf("="));

		Message msg = receiverHandler.obtainMessage(
				receiverHandler.MSG_TRANSACT, card);
		msg.sendToTarget();
	}
	
	/**
	 * Recomputes TOTAL_PRICE and ALT_PRICE from fare, extras and tips unless the paycheck is
	 * locked, then shows the total and the discount price. For example, with FARE 1000, EXTRA 200,
	 * TIPS 50 and a correction of 100, price is 10 + 2 + 0.5 = 12.5, rounded to
	 * XBTConfig.decimalPlaces.
	 */
	private void reCalculatePrice() {
		Log.d(TAG, "reCalculatePrice()");

		if(!paycheck.isLocked()) {
		
			float price = (float) (paycheck.FARE / XBTConfig.decimalCorrection
					+ (paycheck.EXTRA / XBTConfig.decimalCorrection) + (paycheck.TIPS / XBTConfig.decimalCorrection));
	
			paycheck.TOTAL_PRICE = Utils.round(price, XBTConfig.decimalPlaces);
	
			Log.d(TAG, "PVN_AMOUNT = " + paycheck.getPvnAmount());
	
			// ALT_PRICE is derived from the unrounded price, e.g. 12.5 at a rate of 2 gives 25.0,
			// and is only set when an alternative currency is configured.
			if (!XBTConfig.ALT_CURRENCY.equals("")) {
				final float altPrice = (float) (price * XBTConfig.CURRENCY_RATE);
				paycheck.ALT_PRICE = Utils.round(altPrice, XBTConfig.decimalPlaces);
			}
	
			PaycheckContainer.update(paycheck);
		}

		final TextView txtAmount = (TextView) findViewById(R.id.text_paycheck_lcard_total);
		txtAmount.setText(String.format(Locale.getDefault(),
				XBTConfig.decformat, paycheck.TOTAL_PRICE));

		final TextView txtDiscountAmount = (TextView) findViewById(R.id.text_paycheck_discount_price);

		// The discount price adds FARE_WD and EXTRA_WD only; tips are not part of it.
		final float discountPrice = (float) (paycheck.FARE_WD / XBTConfig.decimalCorrection
				+ (paycheck.EXTRA_WD / XBTConfig.decimalCorrection));

		txtDiscountAmount.setText(String.format(Locale.getDefault(),
				XBTConfig.decformat, Utils.round(discountPrice,
						XBTConfig.decimalPlaces)));
	}

	/**
	 * The first step of the mobile payment whose type is 1: validation. A successful validation
	 * response leads to mobilityPayment through parseMobilityValidationResponse.
	 */
	private void mobilityValidation() {
		Intent intent = new Intent(this, MobilityValidationActivity.class);
		Bundle bundle = new Bundle();

		bundle.putDouble("$SUM", paycheck.TOTAL_PRICE);

		intent.putExtras(bundle);
		startActivityForResult(intent, CODE_MOBILITY_VALIDATION);
	}
	
	private void mobilityPayment() {
		Intent intent = new Intent(this, MobilityPaymentActivity.class);
		Bundle bundle = new Bundle();

		bundle.putDouble("$SUM", paycheck.TOTAL_PRICE);

		intent.putExtras(bundle);
		startActivityForResult(intent, CODE_MOBILITY_PAYMENT);
	}

	/**
	 * Both a cancelled validation (null) and a non-zero status show the status message and stop.
	 * Only status 0 creates an empty mobility record and moves on to the payment activity.
	 */
	private void parseMobilityValidationResponse(
			LCardValidationResponse validationResponse) {

		if (null == validationResponse) {

			final TextView txtMobility = (TextView) findViewById(R.id.text_paycheck_mobility);
			txtMobility.setText(LCardValidationStatus.getMessageByCode(this, -1));

			showErrorDialog(LCardValidationStatus.getMessageByCode(this, -1));
			return;
		}

		if (validationResponse.VALIDATION_STATUS != 0) {
			final TextView txtMobility = (TextView) findViewById(R.id.text_paycheck_mobility);
			txtMobility.setText(LCardValidationStatus.getMessageByCode(this,
					validationResponse.VALIDATION_STATUS));

			showErrorDialog(LCardValidationStatus.getMessageByCode(this,
					validationResponse.VALIDATION_STATUS));
			return;
		}

		if (paycheck.mobility == null) {
			paycheck.mobility = new MobilityPaymentInfo();
		}

		PaycheckContainer.update(paycheck);
		mobilityPayment();
	}

	/**
	 * A null response or a non-zero status clears the mobility record and recomputes the price,
	 * leaving the paycheck unpaid. Success stores amount and time, sets the client card marker,
	 * and records PAYMENT 3.
	 */
	private void parseMobilityPaymentResponse(
			MobilityPaymentResponse paymentResponse) {

		if (null == paymentResponse) {
			final TextView txtMobility = (TextView) findViewById(R.id.text_paycheck_mobility);
			txtMobility.setText(MobilityPaymentStatus.getMessageByCode(-1));

			showErrorDialog(MobilityPaymentStatus.getMessageByCode(-1));

			paycheck.mobility = null;
			PaycheckContainer.update(paycheck);

			reCalculatePrice();

			return;
		}

		if (paymentResponse.VALIDATION_STATUS != 0) {
			final TextView txtMobility = (TextView) findViewById(R.id.text_paycheck_mobility);
			txtMobility.setText(MobilityPaymentStatus
					.getMessageByCode(paymentResponse.VALIDATION_STATUS));

			showErrorDialog(MobilityPaymentStatus
					.getMessageByCode(paymentResponse.VALIDATION_STATUS));

			paycheck.mobility = null;
			PaycheckContainer.update(paycheck);

			reCalculatePrice();

			return;
		}

		final TextView txtMobility = (TextView) findViewById(R.id.text_paycheck_mobility);
		txtMobility.setText(paymentResponse.AMOUNT + ", "
				+ paymentResponse.DATE_TIME);

		// These direct hides are immediately followed by refreshButtons, which sets every button's
		// visibility from the flags set below.
		btnMobilePayment.setVisibility(View.GONE);
		btnCreditCard.setVisibility(View.GONE);

		if (paycheck.mobility == null) {
			paycheck.mobility = new MobilityPaymentInfo();
		}

		paycheck.mobility.SUM = paymentResponse.AMOUNT;
		paycheck.mobility.DATE_TIME = paymentResponse.DATE_TIME;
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
	 * With several configured mobile types, the chooser returns "$chosentype" under
	 * CODE_MOBILE_PAY_TYPE; otherwise the single configured type is used at once.
	 */
	private void chooseMobilePayment() {
		if(XBTConfig.mobilePaymentType.hasMultipleTypeSupport()) {
			startActivityForResult(new Intent(this, ChooseMobilePaymentTypeActivity.class), CODE_MOBILE_PAY_TYPE);
		} else {
			makeMobilePayment(XBTConfig.mobilePaymentType.getType());
		}
	}

	/**
	 * Type values 1, 2 and 4 start their payment flows; any other value only shows a toast naming
	 * the type.
	 */
	private void makeMobilePayment(byte chosenType) {
		Log.d(TAG, "chosen mobile payment type = " + chosenType);

		switch (chosenType) {
			case 1: // Mobilly
				mobilityValidation();
				break;
			case 2: // Paytailor
				makePaytailorPayment();
				break;
			case 4: // PayMe
				makePayMePayment();
				break;
			default:
				Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(),
						"Unknown mobile payment type [%d]!", chosenType),
						Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	/**
	 * The driver name and the total price are passed on; the result comes back as "$payresult"
	 * under CODE_PAYTAILOR.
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
	
	private void makePayMePayment() {
		Log.d(TAG, "make PAYME payment");
		Intent intent = new Intent(this, PaymePaymentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putDouble("$summ", paycheck.TOTAL_PRICE);
		intent.putExtras(bundle);
		startActivityForResult(intent, CODE_PAYME);
	}
	
	/**
	 * A successful payment records PAYMENT 6 and refreshes; any other outcome only shows the
	 * response's status text, leaving the paycheck unpaid.
	 */
	private void parsePaytailorResponse(PaytailorPaymentResponse paytailorPaymentResponse) {
		Log.d(TAG, "paytailor payment response received");
		
		if (paytailorPaymentResponse.isSuccessfullPayment()) {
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
		} else {
			
			showErrorDialog(paytailorPaymentResponse.getStatus(this));
		}
	}

	/**
	 * The class of the returned object picks the branch. A pay status that is paid records PAYMENT
	 * 9, and any other pay status shows its error or description. A cancellation status only shows
	 * a dialog and leaves PAYMENT unchanged; other objects are ignored.
	 */
	private void processPaymeResult(Object result) {
		Log.d(TAG, "payme payment response received");

		if(result instanceof PaymePayStatus) {
			Log.d(TAG, "payment status received");
			PaymePayStatus payStatus = ((PaymePayStatus) result);
			if (payStatus.isErrorResponse()) {
				showErrorDialog(payStatus.getErrorMessage());
			} else if (payStatus.isPaid()) {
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
			} else {
				showErrorDialog(payStatus.getStatusDescription(this));
			}
		} else if(result instanceof PaymeCancellationStatus) {
			Log.w(TAG, "payment cancellation status received");
			PaymeCancellationStatus paymeStatus = ((PaymeCancellationStatus) result);
			if (paymeStatus.isErrorResponse()) {
				showErrorDialog(paymeStatus.getErrorMessage());
			} else {
				showSuccessDialog("cancelled");
			}
		}
	}

	/**
	 * Does nothing once acceptedByCCS is set. Otherwise the paycheck bytes are built and sent on a
	 * separate "Sender" thread, so the calling thread does not wait for the send.
	 */
	private void sendPaycheck() {
		if (paycheck.acceptedByCCS) {
			Log.w(TAG, "Paycheck is already accepted by CCS. No send is required.");
			return;
		}

		final LCardServerConnection lcardServerConnection = CcsSender.getCcsConnection();

		final Thread runner = new Thread("Sender") {
			public void run() {
				byte[] paycheckSend = TcpCommandHandler.makePAYCHECK(paycheck, false);

				lcardServerConnection.sendData(paycheckSend);
			}
		};

		runner.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CODE_CLIENT_CARD:
		case CODE_CLIENT_CARD_AUTO:
			// The read card is shown and its button hidden before validation is checked;
			// processClientCardPaymentResponse shows the button again when the card is rejected.
			if (resultCode == Activity.RESULT_OK) {
				String track2 = data.getExtras().getString("$track");

				LCardValidationResponse response = (LCardValidationResponse) data
						.getExtras().getSerializable("$response");

				txtClientCard.setText(track2);
				btnClientCard.setVisibility(View.GONE);

				processClientCardPaymentResponse(track2, response, requestCode);
			}
			break;
		case CODE_MOBILITY_VALIDATION:
			if (resultCode == Activity.RESULT_OK) {

				LCardValidationResponse response = (LCardValidationResponse) data
						.getSerializableExtra("$response");
				
				parseMobilityValidationResponse(response);
			}
			else {
				parseMobilityValidationResponse(null);
			}
			break;
		case CODE_MOBILITY_PAYMENT:
			if (resultCode == Activity.RESULT_OK) {

				MobilityPaymentResponse response = (MobilityPaymentResponse) data
						.getSerializableExtra("$response");
				
				parseMobilityPaymentResponse(response);
			}
			else {
				parseMobilityPaymentResponse(null);
			}
			
			break;
		case CODE_SALE:
			if (resultCode == Activity.RESULT_OK) {
				TransactionResult transactionResult = (TransactionResult) data
						.getExtras().getSerializable("$result");

				// The terminal's receipts are stored Base64-encoded before success is checked, so
				// a failed sale still keeps its receipt, and the void receipts from any earlier
				// void are cleared.
				paycheck.SALE_RCPT = Base64.encodeBytes(transactionResult.trPaycheck
						.getBytes());
				paycheck.SALE_RCPT_CPY = Base64.encodeBytes(transactionResult.trPaycheckCopy
						.getBytes());
				
				paycheck.TRANSACT_ID = transactionResult.transactionId;
				paycheck.IS_SUCC_TRANSACT = transactionResult.errMsg.equals("");
	
				paycheck.VOID_RCPT = "";
				paycheck.VOID_RCPT_CPY = "";
	
				paycheck.SALE_RCPT_NUM = transactionResult.trPchNum;
				paycheck.TERMINAL_ID = transactionResult.trTermNum;
	
				PaycheckContainer.update(paycheck);
	
				// An empty errMsg means success. The card number is cut at "=" as in
				// creditCardReceived, and the handler then applies the paid or unpaid state.
				if (transactionResult.errMsg.equals("")) {
					
					if (transactionResult.creditCard.contains("=")) {
						transactionResult.creditCard = transactionResult.creditCard.substring(0,
								transactionResult.creditCard.indexOf("="));
					}
	
					Message msg = receiverHandler.obtainMessage(
							receiverHandler.MSG_TRANSACT, transactionResult.creditCard);
					msg.sendToTarget();
				} else {
					Message msg = receiverHandler.obtainMessage(
							receiverHandler.MSG_TRANSACT_ERR, transactionResult.errMsg);
					msg.sendToTarget();
				}
			}
			break;
		case CODE_VOID:
			if (resultCode == Activity.RESULT_OK) {

				TransactionResult transactionResult = (TransactionResult) data
						.getExtras().getSerializable("$result");

				// The void receipts replace earlier ones, and IS_SUCC_TRANSACT now reflects the
				// void's outcome rather than the sale's.
				paycheck.VOID_RCPT = Base64.encodeBytes(transactionResult.trPaycheck
						.getBytes());
				paycheck.VOID_RCPT_CPY = Base64.encodeBytes(transactionResult.trPaycheckCopy
						.getBytes());

				paycheck.IS_SUCC_TRANSACT = transactionResult.errMsg.equals("");
				PaycheckContainer.update(paycheck);

				if (!TextUtils.isEmpty(transactionResult.errMsg)) {
					Message msg = receiverHandler.obtainMessage(
							receiverHandler.MSG_VOID_ERR, transactionResult.errMsg);
					msg.sendToTarget();
				} else {
					Message msg = receiverHandler
							.obtainMessage(receiverHandler.MSG_VOID);
					msg.sendToTarget();
				}
			}
			break;
		case CODE_EXTERNAL_PINPAD:
			if (resultCode == Activity.RESULT_OK) {
				externalPinpadPayment();
			}
			break;
		case CODE_CLIENT_CARD_METHOD:
			if (resultCode == Activity.RESULT_OK) {
				byte method = data.getExtras().getByte("$method");
				clientCardPayment(method);
			}
			break;
		// A recorded SUCCESS is never overwritten. RESULT_OK takes "$print_result" (UNKNOWN if
		// absent), and a cancel records CANCELED; the paid timeout then starts again if auto-close
		// is configured.
		case CODE_PRINT_RECEIPT:
			if (resultCode == Activity.RESULT_OK) {
				if(paycheck.PRINT_RESULT != PrintResult.SUCCESS) {
					paycheck.PRINT_RESULT = data.getExtras().getInt("$print_result", PrintResult.UNKNOWN);
				}
			} else if(resultCode == Activity.RESULT_CANCELED && paycheck.PRINT_RESULT != PrintResult.SUCCESS) {
				paycheck.PRINT_RESULT = PrintResult.CANCELED;
			}

			PaycheckContainer.update(paycheck);

			if(XBTConfig.PRM_RCPT_AC)
				startTimeoutPayed();

			break;
		// Whatever the print outcome, this request code closes the paycheck, because it is only
		// used when the receipt should close by itself.
		case CODE_AUTO_PRINT_RECEIPT:
			if (resultCode == Activity.RESULT_OK) {
				if(paycheck.PRINT_RESULT != PrintResult.SUCCESS) {
					paycheck.PRINT_RESULT = data.getExtras().getInt("$print_result", PrintResult.UNKNOWN);
				}
			} else if(resultCode == Activity.RESULT_CANCELED && paycheck.PRINT_RESULT != PrintResult.SUCCESS) {
				paycheck.PRINT_RESULT = PrintResult.CANCELED;
			}

			PaycheckContainer.update(paycheck);

			Log.w(TAG, "Auto close receipt!");

			shutdown();
			finish();
			break;
		case CODE_PAYTAILOR:
			if (resultCode == Activity.RESULT_OK) {
				PaytailorPaymentResponse paytailorPaymentResponse = (PaytailorPaymentResponse) data
						.getSerializableExtra("$payresult");
				parsePaytailorResponse(paytailorPaymentResponse);
			}
			break;
		case CODE_MOBILE_PAY_TYPE:
			if (resultCode == Activity.RESULT_OK) {
				makeMobilePayment(data.getExtras().getByte("$chosentype"));
			}
			break;
		case CODE_CT_PAYMENT:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				// Type 1 is cash, types 2 and 4 are card payments carrying their card data, and
				// type 3 returns a client card number that is recorded without validation and
				// without the success dialog.
				int ctPaymentType = bundle.getInt("$paytype", 0);

				if(ctPaymentType == 1) { // CASH
					showSuccessDialog(getString(R.string.msg_clicktaxi_payment_success));
					disableButton(btnCash);
					cashPayment();
				} else
				if(ctPaymentType == 2) { // LPB card payment
					showSuccessDialog(getString(R.string.msg_clicktaxi_payment_success));
					LpbPayment lpbPayment = (LpbPayment) bundle.getSerializable("$paylpb");
					clickTaxiLpbPayment(lpbPayment);
				} else
				if(ctPaymentType == 3) { // Client card
					String clientCardNumber = bundle.getString("$clientcard", "");
					requestAutoClientCardPayment(clientCardNumber, companyName);
				} else
				if(ctPaymentType == 4) { // AlfaBank card payment
					showSuccessDialog(getString(R.string.msg_clicktaxi_payment_success));
					AlfaBankPayment alfaBankPayment = (AlfaBankPayment) bundle.getSerializable("$payalfabank");
					clickTaxiAlfaBankPayment(alfaBankPayment);
				} else {
					showErrorDialog("Unknown ClickTaxi payment type!");
				}
			}
			break;
		case CODE_PAYME:
			if (resultCode == Activity.RESULT_OK) {
				processPaymeResult(data.getSerializableExtra("$payresult"));
			}
			break;
		}
	}
	
	/**
	 * Turns a client-card validation result into a payment, a points record or an error. When the
	 * card is refused or not a payment card, the button reappears and the external payment request
	 * is opened again with forced set, which does nothing without a brand.
	 */
	private void processClientCardPaymentResponse(String cardNumber, 
			LCardValidationResponse response, int requestCode) {
		
		Log.i(TAG, "Received validation response");
		
		if(requestCode == CODE_CLIENT_CARD)
			Log.i(TAG, "CLENT CARD PAYMENT RESPONSE");
		else if(requestCode == CODE_CLIENT_CARD_AUTO)
			Log.i(TAG, "CLENT CARD AUTO PAYMENT RESPONSE");
		
		if (null == response) {
			// Only the automatic request code accepts a missing response as an offline payment
			// with PAYMENT 100; a manual read reports the null response instead.
			if(requestCode == CODE_CLIENT_CARD_AUTO) {
				Log.w(TAG, "Response is null, MAKE OFFLINE AUTO CLIENT PAYMENT");
				
				transactAvailable = false;
				clientPayAvailable = false;
				voidAvailable = false;
				mobilePaymentAvailable = false;
				cashAvailable = false;
				isPayed = true;
	
				ClientCardPaymentInfo clientCardPayment = new ClientCardPaymentInfo();
				clientCardPayment.OWNER = companyName;
				clientCardPayment.NUMBER = cardNumber;
	
				paycheck.PAYMENT = 100;
				paycheck.CLIENT_CARD = cardNumber;
				paycheck.clientCardPayment = clientCardPayment;
				PaycheckContainer.update(paycheck);
	
				refreshButtons();
				refreshPayment();
				
				PaycheckContainer.update(paycheck);
				
				return;
			}
			
			showErrorDialog("Response == NULL");
			
			return;
		}

		if (response.VALIDATION_STATUS != 0) {
			showErrorDialog(LCardValidationStatus.getMessageByCode(this, 
					response.VALIDATION_STATUS));
			
			txtClientCard.setText(LCardValidationStatus.getMessageByCode(this, 
					response.VALIDATION_STATUS));
			btnClientCard.setVisibility(View.VISIBLE);
			
			PaycheckContainer.update(paycheck);

			requestClickTaxiPayment(clickTaxiBrandId, true);
			
			return;
		}
		else {
			// A registrable card either stores points (sub type 10000, where PAYMENT stays
			// unchanged and the paycheck stays open for payment) or becomes a validated
			// client-card payment with PAYMENT 4 and the owner from the response.
			if(response.ALLOW_REGISTER) {

				// pins card: points are stored, no payment is made
				if (response.CARD_SUB_TYPE_ID == 10000) {
					PinsPaymentInfo pinsPayment = new PinsPaymentInfo();
					pinsPayment.POINTS = response.POINTS;
					pinsPayment.NUNBER = cardNumber;
					paycheck.pins = pinsPayment;
					PaycheckContainer.update(paycheck);

					showSuccessDialog(getString(R.string.msg_pins_successful,
							pinsPayment.POINTS));
				} else {
					transactAvailable = false;
					clientPayAvailable = false;
					voidAvailable = false;
					mobilePaymentAvailable = false;
					cashAvailable = false;
					isPayed = true;
	
					ClientCardPaymentInfo clientCardPayment = new ClientCardPaymentInfo();
					clientCardPayment.OWNER = response.OWNER;
					clientCardPayment.NUMBER = cardNumber;
	
					paycheck.PAYMENT = 4;
					paycheck.CLIENT_CARD = cardNumber;
					paycheck.clientCardPayment = clientCardPayment;
					PaycheckContainer.update(paycheck);
	
					refreshButtons();
					refreshPayment();
					
					PaycheckContainer.update(paycheck);
				}
			}
			else {
				Log.e(TAG, "ALLOW_REGISTER = false, non payment card");
				txtClientCard.setText("");
				btnClientCard.setVisibility(View.VISIBLE);
				showErrorDialog(getString(R.string.msg_non_payment_card));
				
				requestClickTaxiPayment(clickTaxiBrandId, true);
			}
		}
	}

	/**
	 * Splits the fare into time and distance parts from taximeter counter 11. The stored counter
	 * value from the start of the trip is the baseline: a current value of 0 or a stored -1 stops
	 * the calculation. After a calculation the stored value is reset to -1 and saved, so it is
	 * used only once.
	 */
	@Override
	public void taximeterParameter(ReadTaximeterParameterResponse r) {
		Log.i(TAG, "Taximeter parameter response!");
		
		if (isErrorResponse(r))
			return;

		if (r.getPinCode() == 11) {
			int lastValue = -1;
			int currentValue = r.getValue();

			Log.d(TAG, "counter 11 = " + currentValue);

			if (currentValue == 0) {
				Log.e(TAG, "Counter #11 value is 0. Probably old firmware. Exitting...");
				
				if(XBTConfig.tripRuntimeSettings != null)
					XBTConfig.tripRuntimeSettings.lastValue_Counter_11 = -1;
				
				return;
			}
			
			if(XBTConfig.tripRuntimeSettings != null &&
					XBTConfig.tripRuntimeSettings.lastValue_Counter_11 == -1) {
				Log.e(TAG, "No counter #11 record found!");
				return;
			} else {
				// If tripRuntimeSettings is null, lastValue stays -1, so increment becomes
				// currentValue + 1.
				if(XBTConfig.tripRuntimeSettings != null) {
					lastValue = XBTConfig.tripRuntimeSettings.lastValue_Counter_11;			
				} else {
					Log.e(TAG, "tripRuntimeSettings = null");
				}
			}
			
			Log.d(TAG, "Last recorded counter #11 = " + lastValue);
			
			TariffDataJson taxiTariff = null;

			// A tariff is looked up only when TARIFF_LIST is exactly one character long, by
			// matching it to a BUSINES_NAME in the shift's tariff list.
			if(paycheck.TARIFF_LIST != null
					&& paycheck.TARIFF_LIST.length() == 1) {
				
				for(int i = 0; i < XBTConfig.driverShiftInfo.tariffs.size(); i++) {
					if(XBTConfig.driverShiftInfo.tariffs.get(i).BUSINES_NAME.equals(paycheck.TARIFF_LIST)) {
						taxiTariff = XBTConfig.driverShiftInfo.tariffs.get(i);
						break;
					}
				}
			}
			
			if(taxiTariff == null)
				Log.w(TAG, "No tariff data");
			
			int increment = currentValue - lastValue;

			Log.d(TAG, "counter 11 increment = " + increment);

			FareTariffDetails details = new FareTariffDetails();
			
			if(taxiTariff != null) {
				details.ID = taxiTariff.BUSINES_NAME;
				details.HAS_TARIFF_DETAILS = true;
			} else {
				details.HAS_TARIFF_DETAILS = false;
			}
			
			// The time part is the counter increment in money units. For example, stored 4000 and
			// current 4600 with a correction of 100 give an increment of 600, so the price is 6.0;
			// with MIN_PRICE 0.5 that gives 12 minutes.
			details.TIME_FARE.PRICE = Utils.round((increment / XBTConfig.decimalCorrection), XBTConfig.decimalPlaces);
			Log.d(TAG, "calculated time price = " + details.TIME_FARE.PRICE);
			
			if(taxiTariff != null && taxiTariff.MIN_PRICE != 0) {
				details.TIME_FARE.MIN = details.TIME_FARE.PRICE / taxiTariff.MIN_PRICE;
				Log.d(TAG, "calculated minutes = " + details.TIME_FARE.MIN);
				details.TIME_FARE.RATE = taxiTariff.MIN_PRICE;
			} else {
				Log.w(TAG, "TariffData null or min_rate 0");
			}
			
			// The distance part is whatever fare is left after boarding and time. For example,
			// FARE 2000, FARE_WD 0, BOARDING 300 and an increment of 600 give 1100, so the price
			// is 11.0; with KM_PRICE 0.8 that gives 13.75 km, rounded to three places.
			int pricePerKilometers = (paycheck.FARE + paycheck.FARE_WD - paycheck.BOARDING)
					- increment;
			
			Log.d(TAG, "price per km = " + pricePerKilometers);

			details.DIST_FARE.PRICE = Utils.round((pricePerKilometers / XBTConfig.decimalCorrection), XBTConfig.decimalPlaces);
			Log.d(TAG, "calculated km price = " + details.DIST_FARE.PRICE);
			
			if(taxiTariff != null && taxiTariff.KM_PRICE != 0) {
				details.DIST_FARE.KM = Utils.round((details.DIST_FARE.PRICE / taxiTariff.KM_PRICE), 3);
				Log.d(TAG, "calculated km = " + details.DIST_FARE.KM);
				details.DIST_FARE.RATE = taxiTariff.KM_PRICE;
			} else {
				Log.w(TAG, "TariffData null or km_rate 0");
			}

			paycheck.tariffDetails = details;

			Log.i(TAG, "TARIFF DETAILS CALCULATION RESULT = " + paycheck.tariffDetails.toString());
			
			if(XBTConfig.tripRuntimeSettings != null) {
				XBTConfig.tripRuntimeSettings.lastValue_Counter_11 = -1;
				Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
			}
		}
	}

	@Override
	public void commandError(TaxCmdAnswer answer) {

	}

	/**
	 * Only system state 4, logged as switching to tariff on, has an effect. An unpaid,
	 * non-Stornofahrt paycheck is marked 777 and counts as cash. An unprinted receipt is marked
	 * NEXT_TRIP and sent straight to the CAN printer, then the paycheck is saved and closed.
	 */
	@Override
	public void taximeterStatus(byte systemState, byte subSystemState) {
		Log.i(TAG, "Taximeter status response!");

		if (systemState == 4) {
			Log.d(TAG, "Switching to [Tariff on]");

			// Both branches cancel the same shared timer; they differ only in whether PAYMENT is
			// set.
			if (paycheck.PAYMENT == 0 && !paycheck.isStornofahrt()) {
				cancelTimeoutNonPayed();
				paycheck.PAYMENT = 777;
			} else {
				cancelTimeoutPayed();
			}
			
			if(paycheck.PRINT_RESULT == PrintResult.UNKNOWN) {
				paycheck.PRINT_RESULT = PrintResult.NEXT_TRIP;
				Log.w(TAG, "Send receipt to CAN printer");
				PrinterController.print(TemplateManager.prepareTAX85Paycheck(paycheck));
			}

			PaycheckContainer.update(paycheck);

			Log.w(TAG, "Auto close receipt");
			shutdown();
			finish();
		}
	}

	/**
	 * Logs the error message of a failed taximeter reply and returns true so the caller can stop.
	 */
	private boolean isErrorResponse(HaleResponse r) {
		if (r.isErrorResponse()) {
			Log.e(TAG, r.getErrorMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * Played once per timer tick during the last TIMEOUT_ALARM milliseconds of either countdown.
	 */
	private void warningSound() {
		XbtAudioManager.getInstance().playTick();
	}
}
