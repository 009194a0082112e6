/*
 * Runs a dialog that cannot be cancelled, which sends one card string to the server as a unified
 * card request and applies the reply to the taximeter. onCreate registers this activity as the
 * LCard listener, and also as the taximeter listener for TAX85, then sends the request.
 * cardUnifiedResponse branches on card type into a discount, fixed price or tariff step. On a
 * TAX85 meter each step writes a command and completes in the matching taximeter callback, while
 * the SOFT meter is set directly. Results reach the views through ReceiverHandler, and shutDown
 * runs before a button or success path finishes so the listeners are unregistered.
 */
package lorbetro.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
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
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.CardUnifiedRequest;
import lorbetro.network.commands.CardUnifiedResponse;
import lorbetro.network.commands.GetLoyaltyInfoResponse;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.network.commands.TariffVerificationResponse;
import lorbetro.network.commands.VoucherResponse;
import lorbetro.network.interfaces.LCardInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.Serializer;
import lorbetro.utils.TripRuntimeSettings;
import lorbetro.xbt2.R;

public class CardUnifiedAutoRequestActivity extends XbtBaseActivity implements OnClickListener, LCardInterface, TaximeterInterface {

	private final String TAG = CardUnifiedAutoRequestActivity.class.getSimpleName();

	/**
	 * Key for the card string. It is sent to the server as the track and later stored as the
	 * auto-payment or discount card.
	 */
	public static final String EXTRA_OFFER_NR = "$offernr"; // String
	/**
	 * Key for the order id copied into every request.
	 */
	public static final String EXTRA_ORDER_ID = "$oderid"; // long

	private LinearLayout layoutProgress;
	private LinearLayout layoutError;
	private LinearLayout layoutControls;
	private TextView txtState;
	private TextView txtError;

	private String offerNr;
	private long orderId;
	/**
	 * Last successful server reply. It is reset to null before each request and read by the
	 * taximeter callbacks that complete the discount, fixed price and tariff steps.
	 */
	private CardUnifiedResponse cardResponse;

	// handler for UI updates
	private ReceiverHandler handler = new ReceiverHandler();

	/**
	 * True only between sending a request and its reply or server error, so serverError ignores
	 * errors that come while nothing is outstanding.
	 */
	private boolean isWaitingCcsReply = false;

	// -----------------------------------------------
	// overrides
	// -----------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The orientation stays unlocked on API 26 (O) only; all other versions take the
		// configured orientation.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(XBTConfig.screenOrientation);
		}

		if (XBTConfig.switchToNightMode) {
			setTheme(R.style.XBT_DIALOG_NIGHT);
		} else {
			setTheme(R.style.XBT_DIALOG_DAY);
		}
		setContentView(R.layout.auto_card_process);
		setTitle(R.string.label_card_process);
		// Touches outside the dialog do not close it. Together with the disabled back key, only
		// Cancel or a completed step leaves this screen.
		setFinishOnTouchOutside(false);

		// UI settings
		layoutProgress = findViewById(R.id.layout_progress);
		layoutError = findViewById(R.id.layout_error);
		layoutError.setVisibility(View.GONE);
		layoutControls = findViewById(R.id.layout_controls);
		layoutControls.setVisibility(View.GONE);
		txtState = findViewById(R.id.txt_state);
		txtError = findViewById(R.id.txt_error);
		((Button) findViewById(R.id.btn_retry)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);

		// process intent
		offerNr = getIntent().getExtras().getString(EXTRA_OFFER_NR, "");
		// getExtras() must be non-null, so the launching intent has to carry extras. A missing
		// offer number reads as "" and a missing order id as 0.
		orderId = getIntent().getExtras().getLong(EXTRA_ORDER_ID);

		// register taximeter and LCard interfaces
		TcpCommandHandler.setLCardInterface(this);
		// Taximeter callbacks are wired only for a TAX85 meter; the SOFT meter is driven by direct
		// calls and needs no listener.
		if (XBTConfig.TAX_TYPE.equals("TAX85")) {
			TaximeterParser.setTaximeterInterface(this);
		}

		// run the request
		txtState.setText(R.string.msg_request_unified_card);
		// Retry later resends this same card string, so the whole flow restarts from the server
		// request.
		makeCardUnifiedRequestByTrack(offerNr);

	}

	/**
	 * Unregisters the listeners set in onCreate, using the same TAX85 check. Cancel, the delayed
	 * shutdown and the tariff success path all call it before finishing.
	 */
	private void shutDown() {

		// remove interfaces
		TcpCommandHandler.removeLCardInterface();
		if (XBTConfig.TAX_TYPE.equals("TAX85")) {
			TaximeterParser.removeTaximeterInterface();
		}
	}

	private void simpleExit() {
		shutDown();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored so the dialog cannot be left while a request or meter command is
		// pending; Cancel is the way out.
		Log.d(TAG, "onBackPressed() - disabled");
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		finish();
	}

	// -----------------
	// utils
	// -----------------

	private void enableRetry(String fehlermeldung) {
		// Posts the error text so the handler swaps the progress view for the error text and the
		// Retry/Cancel controls.
		if (handler != null) {
			Message msg = handler.obtainMessage(handler.MSG_ENABLE_RETRY, fehlermeldung);
			msg.sendToTarget();
		}
	}

	private void dispatchDelayeShutdown() {
		// pause and finish activity
		if (handler != null) {
			// Waits 5000 ms so the success text stays readable. The handler then unregisters the
			// listeners, sets RESULT_OK and finishes.
			Message msg = Message.obtain(handler, handler.MSG_DELAYED_SHUTDOWN);
			handler.sendMessageDelayed(msg, 5000);
		}
	}

	private void displayInfoMessage(String info) {
		if (handler != null) {
			Message msg = handler.obtainMessage(handler.MSG_INFO_SUCCESS, info);
			msg.sendToTarget();
		}
	}

	// --------------------------------
	// overrides - OnClick
	// --------------------------------

	@Override
	public void onClick(View v) {
		int viewID = v.getId();
		if (viewID == R.id.btn_retry) {
			// ---- try again -----------
			Log.d(TAG, "[onClick] - TRY AGAIN");
			// Restores the progress view that MSG_ENABLE_RETRY hid, before resending the request.
			layoutControls.setVisibility(View.GONE);
			layoutError.setVisibility(View.GONE);
			layoutProgress.setVisibility(View.VISIBLE);
			txtState.setText(R.string.msg_request_unified_card);
			makeCardUnifiedRequestByTrack(offerNr);
		} else if (viewID == R.id.btn_cancel) {
			// ---- cancel -------------
			Log.d(TAG, "[onClick] - CANCEL");
			// There is no setResult here, so the caller receives Android's default
			// RESULT_CANCELED.
			shutDown();
			finish();
		}

	}

	// ------------------------------
	// Private LCard methods
	// ------------------------------

	private void makeCardUnifiedRequestByTrack(String track) {
		Log.d(TAG, "card unified request by track: " + track);
		// reset the previous response
		cardResponse = null;
		CardUnifiedRequest request = new CardUnifiedRequest();
		request.IMEI = XBTConfig.IMEI;
		request.UID = XBTConfig.UID;
		request.OrderId = orderId;
		request.Card = track;
		TcpCommandHandler.MAKE_UNIFIED_CARD_REQUEST(request);
		// Raised once the send call returns. It stays set until cardUnifiedResponse or serverError
		// clears it.
		isWaitingCcsReply = true;
	}

	// ------------------------------------------------------------
	// Private Process reply threads groups
	// ------------------------------------------------------------

	// step 2.a - discount card
	private void processDiscount(CardUnifiedResponse cres) {
		Log.d(TAG, "prcessing discount");
		// DISCOUNT arrives already scaled by 100 in cardUnifiedResponse, and a TAX85 meter gets it
		// times 10 as a short. A received 1 becomes 100 there and 1000 here, and results above
		// 32767 wrap in the cast. On TAX85, success is handled in tripDiscount.
		if (XBTConfig.TAX_TYPE.equals("TAX85")) {
			Log.d(TAG, "Set discount TAX85 = " + (short) (cres.DISCOUNT * 10));
			TaximeterController.writeDiscount((short) (cres.DISCOUNT * 10));
		} else if (XBTConfig.TAX_TYPE.equals("SOFT")) {
			Log.d(TAG, "Set discount S-TAX = " + (short) (cres.DISCOUNT));

			SoftTaximeter.setDiscount(cres.DISCOUNT, offerNr, cres.DISCOUNT_ID);
			displayInfoMessage(getString(R.string.txt_discount_ok));

			// Display message end exit
			dispatchDelayeShutdown();
		}
	}

	// step 2.b - fixed price card
	private void processFixPrice(CardUnifiedResponse cres) {
		Log.d(TAG, "prcessing fixed price");
		// TAX85 takes the price in its own units: NOMINAL times decimalCorrection, truncated to
		// int. With a correction of 100, a nominal of 12.5 becomes 1250. The meter's reply arrives
		// in fixedPriceResponse.
		if (XBTConfig.TAX_TYPE.equals("TAX85")) {
			// convert the nominal to taximeter units
			double nominalval = cres.NOMINAL * XBTConfig.decimalCorrection;
			// set the price
			TaximeterController.writeFixedPrice((byte) 0, (int) nominalval);
		} else if (XBTConfig.TAX_TYPE.equals("SOFT")) {
			// setFixedPrice reports success synchronously, so the SOFT path shows the result and
			// saves NOMINAL_ID to trip.xmain here rather than in a callback.
			boolean ok = SoftTaximeter.setFixedPrice(cres.NOMINAL);
			if (ok) {
				// make the success message
				displayInfoMessage(getString(R.string.txt_fixed_price_ok));

				// save the trip runtime settings
				if (XBTConfig.tripRuntimeSettings == null) {
					XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();
				}
				XBTConfig.tripRuntimeSettings.fixedPriceId = cres.NOMINAL_ID;
				Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
				// close activity
				dispatchDelayeShutdown();
			} else {
				// error setting fixed price
				enableRetry(getString(R.string.txt_fixed_price_err));
			}
		}
	}

	// step 2.c tariff card
	private void processTariffstufe(CardUnifiedResponse cres) {
		Log.d(TAG, "prcessing Tariffstufe");
		// A tariff card first needs the meter's data. Its CRC is checked against the server's in
		// taximeterDataResponse before the tariff number is written.
		if (XBTConfig.TAX_TYPE.equals("TAX85")) {
			// get the kenndaten
			Log.d(TAG, "requesting Kenndaten...");
			TaximeterController.readTaximeterData();
		} else {
			// Every meter type other than TAX85 is rejected here, reusing the wrong-CRC message.
			Log.e(TAG, "S-TAX does not support tariff cards");
			enableRetry(getString(R.string.msg_wrong_tariff_crc));
		}
	}

	// -------------------------------------------
	// overrides -- LCardInterface
	// -------------------------------------------

	// Step 1
	@Override
	public void cardUnifiedResponse(CardUnifiedResponse cres) {
		Log.i(TAG, "CardUnifiedResponse received");

		// Cleared before any branch, so a later serverError is ignored even when this reply is
		// itself an error.
		isWaitingCcsReply = false;

		// Any non-zero ANSWER is a failure. getStatus supplies its text, and no settings are
		// touched.
		if (cres.ANSWER != 0) {
			// display error message
			enableRetry(cres.getStatus(this));
			return;
		}

		// save the card string if auto - payment card
		if (cres.DO_AUTO_PAYMENT) {
			// Settings are created lazily because XBTConfig.tripRuntimeSettings may still be null.
			// The auto-payment fields are always rewritten and saved before the type branch, and
			// set to empty strings for cards without auto payment.
			if (XBTConfig.tripRuntimeSettings == null) {
				XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();
			}
			XBTConfig.tripRuntimeSettings.autoPaymentCard = offerNr;
			XBTConfig.tripRuntimeSettings.autoPaymentCardOwner = cres.OWNER;
		} else {
			if (XBTConfig.tripRuntimeSettings == null) {
				XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();
			}
			XBTConfig.tripRuntimeSettings.autoPaymentCard = "";
			XBTConfig.tripRuntimeSettings.autoPaymentCardOwner = "";
		}
		Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");

		// Kept for the taximeter callbacks, which read DISCOUNT, DISCOUNT_ID, NOMINAL_ID,
		// TARIFF_CRC, TARIFF and TARIFF_ID from it.
		cardResponse = cres;

		// branching from here depending on the card type
		switch (cres.Type) {
			case 1:// discount
				// Scales in place, so processDiscount and the discountPerCent saved in
				// tripDiscount both see the multiplied value.
				cardResponse.DISCOUNT *= 100;
				processDiscount(cardResponse);
				break;
			case 2: // fixed price
				processFixPrice(cardResponse);
				break;
			case 3: // tariff nummer
				processTariffstufe(cardResponse);
				break;
			default: // undefined card or client card
				// Any type other than 1 to 3 is accepted only as an auto-payment client card,
				// which ends with the delayed success shutdown; otherwise Retry is offered.
				if (cres.DO_AUTO_PAYMENT) {
					Log.e(TAG, "AutoPayment client card detected! type = " + cres.Type);
					displayInfoMessage(getString(R.string.msg_client_card_detected));
					dispatchDelayeShutdown();
				} else {
					Log.e(TAG, "Unknown card type = " + cres.Type);
					enableRetry(getString(R.string.msg_unknown_card_type));
				}
				break;
		}

	}

	@Override
	public void loyaltyCardResponse(LCardValidationResponse resp) {
		// do nothing
	}

	@Override
	public void loyaltyInfoResponse(GetLoyaltyInfoResponse response) {
		// do nothing
	}

	@Override
	public void voucherResponse(VoucherResponse resp) {
		// do nothing
	}

	// ---------------------
	// Overrides - Server
	// ---------------------

	// General - server error
	@Override
	public void serverError() {
		Log.e(TAG, "Server error");

		// Ignored unless a request is outstanding, so each request reports at most one server
		// error.
		if (isWaitingCcsReply == false) {
			return;
		}

		isWaitingCcsReply = false;

		// break with error
		enableRetry(getString(R.string.txt_server_error));

	}

	// General
	@Override
	public void tariffVerification(TariffVerificationResponse resp) {
		// do nothing
	}

	// ---------------------------------------
	// Overrides - TaximeterInterface
	// ---------------------------------------

	@Override
	public void taximeterStatus(byte statusCode, byte statusDetail) {
		// do nothing
	}

	@Override
	public void taximeterParameter(ReadTaximeterParameterResponse resp) {
		// do nothing
	}

	// Step 2c
	@Override
	public void taximeterDataResponse(ReadTaximeterDataResponse resp) {
		Log.i(TAG, "Taximeter data received!");
		if (isErrorResponse(resp)) {
			return;
		}

		// Both CRCs are compared as text, with TARIFF_CRC turned into a string by String.valueOf.
		// For example 12345 matches only "12345", not a padded or other-base form.
		String crc85 = resp.kenndaten.ACTUAL_CRC;
		String crcsrv = String.valueOf(cardResponse.TARIFF_CRC);
		if (crc85.equals(crcsrv)) {
			// crc correct, set tariff num
			Log.d(TAG, "Tariff CRC good. Setting Tariffstufe = " + this.cardResponse.TARIFF);
			// TARIFF is cast to byte, so only its low 8 bits reach the meter. The reply arrives in
			// startTariffNumResponse.
			TaximeterController.writeTariffNumber((byte) this.cardResponse.TARIFF);
		} else {
			// crc incorrect
			Log.e(TAG, "Wrong tariff CRC");
			enableRetry(getString(R.string.msg_wrong_tariff_crc));
		}
	}

	@Override
	public void commandError(TaxCmdAnswer answer) {
		Log.e(TAG, "Taximeter command error");
		// Any rejected meter command lands here. Its code becomes the error text, and Retry
		// restarts from the server request.
		enableRetry(answer.getMessageByCode(this));
	}

	@Override
	public void tripInfo(ReadTripInfoResponse response) {
		// do nothing
	}

	// Step 2a
	@Override
	public void tripDiscount(WriteDiscountResponse resp) {
		Log.i(TAG, "Trip discount response received");
		if (isErrorResponse(resp)) {
			return;
		}

		// make the success message
		displayInfoMessage(getString(R.string.txt_discount_ok));

		// save the trip runtime settings
		if (XBTConfig.tripRuntimeSettings == null) {
			XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();
		}
		// Stores the card string and the scaled discount with its id, then saves them to
		// trip.xmain before the delayed exit.
		XBTConfig.tripRuntimeSettings.discountCard = offerNr;
		XBTConfig.tripRuntimeSettings.discountPerCent = cardResponse.DISCOUNT;
		XBTConfig.tripRuntimeSettings.discountId = cardResponse.DISCOUNT_ID;
		Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");

		// exit
		dispatchDelayeShutdown();
	}

	// Step 2b
	@Override
	public void fixedPriceResponse(WriteFixedPriceResponse resp) {
		Log.i(TAG, "Fixed price response received");
		if (isErrorResponse(resp)) {
			return;
		}

		// make the success message
		displayInfoMessage(getString(R.string.txt_fixed_price_ok));

		// update the trip runtime settings
		if (XBTConfig.tripRuntimeSettings == null) {
			XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();
		}
		XBTConfig.tripRuntimeSettings.fixedPriceId = cardResponse.NOMINAL_ID;

		dispatchDelayeShutdown();

	}

	// step 2c
	@Override
	public void startTariffNumResponse(WriteTariffNumResponse resp) {
		// Unlike the discount and fixed price paths, this one finishes at once rather than through
		// dispatchDelayeShutdown.
		Log.i(TAG, "Start tariff num response received");
		if (isErrorResponse(resp)) {
			return;
		}

		// making the success message
		displayInfoMessage(getString(R.string.txt_start_tariff_step_ok));

		// save the trip runtime settings
		if (XBTConfig.tripRuntimeSettings == null) {
			XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();
		}
		XBTConfig.tripRuntimeSettings.tariffId = cardResponse.TARIFF_ID;
		Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");

		// shutting down
		shutDown();
		// finish with resultok
		setResult(RESULT_OK);
		finish();
	}

	// error checker
	private boolean isErrorResponse(HaleResponse resp) {
		// Shared by the taximeter callbacks. A meter error shows its message with Retry, and true
		// tells the caller to stop before it touches cardResponse or the settings.
		if (resp.isErrorResponse()) {
			enableRetry(resp.getErrorMessage());
			return true;
		}
		return false;
	}

	// not used
	@Override
	public void tripExtras(WriteExtraResponse resp) {
		// do nothing
	}

	// not used
	@Override
	public void tripTips(WriteTipsResponse resp) {
		// do nothing
	}

	// not used
	@Override
	public void driverNumber(WriteDriverNumberResponse resp) {
		// do nothing
	}

	// not used
	@Override
	public void functionResponse(WriteTaximeterFunctionResponse resp) {
		// do nothing
	}

	// not used
	@Override
	public void futureTariffResponse(WriteFutureTariffResponse resp) {
		// do nothing
	}

	// -------------------------------
	// Inner class - ReceiverHandler
	// -------------------------------

	private class ReceiverHandler extends Handler {

		/**
		 * Message codes. As constant byte fields they widen to int and can serve as the case
		 * labels below.
		 */
		public final byte MSG_INFO_SUCCESS = 1;
		public final byte MSG_ENABLE_RETRY = 2;
		public final byte MSG_DELAYED_SHUTDOWN = 3;

		@Override
		public void handleMessage(Message msg) {

			// Runs on the Looper of the thread that built the activity, so callbacks reach the
			// views only through these messages.
			switch (msg.what) {
				case MSG_INFO_SUCCESS:
					( txtState).setText(msg.obj.toString());
					break;
				// Hides the progress view and shows the error text with Retry and Cancel.
				case MSG_ENABLE_RETRY:
					txtError.setText(msg.obj.toString());
					layoutProgress.setVisibility(View.GONE);
					layoutError.setVisibility(View.VISIBLE);
					layoutControls.setVisibility(View.VISIBLE);
					break;
				case MSG_DELAYED_SHUTDOWN:
					// Ends the same way as a tariff success: unregister the listeners, report
					// RESULT_OK and finish.
					shutDown();
					setResult(RESULT_OK);
					finish();
					break;
			}

		}

	}

}
