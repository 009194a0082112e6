/*
 * Displays the soft taximeter's status, current tariff rates, fare, distance and trip time, and
 * turns taps on its start, stop, checkout and tariff controls into SoftTaximeter calls or screen
 * launches. refreshUI reads all its state from SoftTaximeter's static getters. refresh posts a
 * message to a Handler so that refreshUI runs on the thread that built the view, while changeFare
 * and changeStatus update single fields directly. Which of the start, stop and checkout buttons is
 * visible follows the status code, and every tap passes through one shared double-click guard.
 */
package lorbetro.dev.softtaximeter.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.dev.taximeter.structures.TariffDataJson;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.integration.XBT_Integration;
import lorbetro.log.Log;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class SoftTaximeterLayout extends LinearLayout {

	private TextView txtStatus;
	private TextView txtTariffName;
	private TextView txtBoarding;
	private TextView txtKmRate;
	private TextView txtMinRate;
	private TextView txtCurrency;
	private TextView txtFare;
	private TextView txtDistance;
	private TextView txtTotalTime;
	private Button btnStart;
	private Button btnStop;
	private Button btnCheckout;
	private View layoutTariffDetails;
	private static final String TAG = SoftTaximeterLayout.class.getSimpleName();
	/**
	 * Shared by all four click actions, so a quick second tap on any control is dropped, as
	 * decided by Utils.isDoubleClick.
	 */
	private long lastClickTime = 0;
	/**
	 * A Handler made with no Looper argument binds to the constructing thread's Looper, normally
	 * the main thread for inflated views, so refresh can be called from other threads.
	 */
	private ReceiverHandler handler = new ReceiverHandler();

	public SoftTaximeterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(TAG, "constructor");
		LayoutInflater inflater = LayoutInflater.from(context);
		// attachToRoot true makes the inflated views children of this layout, which
		// onFinishInflate then looks up.
		inflater.inflate(R.layout.soft_tax, this, true);
	}

	@Override
	protected void onFinishInflate() {
		Log.d(TAG, "onFinishInflate()");
		super.onFinishInflate();
		layoutTariffDetails = findViewById(R.id.layout_tariff);
		txtStatus = (TextView) findViewById(R.id.txt_status);
		txtTariffName = (TextView) findViewById(R.id.txt_tariff_name);
		txtBoarding = (TextView) findViewById(R.id.txt_boarding);
		txtKmRate = (TextView) findViewById(R.id.txt_km_rate);
		txtMinRate = (TextView) findViewById(R.id.txt_min_rate);
		txtCurrency = (TextView) findViewById(R.id.txt_currency);
		txtFare = (TextView) findViewById(R.id.txt_fare);
		txtDistance = (TextView) findViewById(R.id.txt_distance);
		txtTotalTime = (TextView) findViewById(R.id.txt_total_time);
		btnStart = (Button) findViewById(R.id.btn_start);
		btnStop = (Button) findViewById(R.id.btn_stop);
		btnCheckout = (Button) findViewById(R.id.btn_checkout);
		btnStart.setOnClickListener(btnClickListener);
		btnStop.setOnClickListener(btnClickListener);
		btnCheckout.setOnClickListener(btnClickListener);
		View v = findViewById(R.id.layout_tariff);
		// The tariff area acts as a button that opens the tariff chooser.
		v.setOnClickListener(btnClickListener);
	}

	public void setCompanyLogo(Drawable logo) {
		if (logo != null) {
			((ImageView) findViewById(R.id.img_logo)).setImageDrawable(logo);
		}
	}

	/**
	 * refreshUI runs later, when the handler's Looper delivers the message, not during this call.
	 */
	public void refresh() {
		if (handler != null) {
			handler.obtainMessage(handler.MSG_REFRESH).sendToTarget();
		}
	}

	public void refreshUI() {
		// Status codes outside 1 to 4 leave the status text and buttons unchanged. The tariff area
		// is made visible only in state 1 and hidden only in state 4, so states 2 and 3 keep
		// whatever visibility it already had.
		switch (SoftTaximeter.getStatus()) {
		case 1: // free
			txtStatus.setText(getContext().getString(R.string.txt_stax_free));
			txtStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.xgreen));
			btnStart.setVisibility(View.VISIBLE);
			btnStop.setVisibility(View.GONE);
			btnCheckout.setVisibility(View.GONE);
			layoutTariffDetails.setVisibility(View.VISIBLE);
			break;
		case 2: // tariff running
			txtStatus.setText(getContext().getString(R.string.txt_stax_tariff));
			txtStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.xred));
			btnStart.setVisibility(View.GONE);
			btnStop.setVisibility(View.VISIBLE);
			btnCheckout.setVisibility(View.GONE);
			break;
		case 3: // checkout required
			txtStatus.setText(getContext().getString(R.string.txt_stax_checkout));
			txtStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.xorange));
			btnStart.setVisibility(View.GONE);
			btnStop.setVisibility(View.GONE);
			btnCheckout.setVisibility(View.VISIBLE);
			break;
		case 4: // fixed price
			txtStatus.setText(getContext().getString(R.string.txt_stax_fixedprice));
			txtStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.xred));
			btnStart.setVisibility(View.GONE);
			btnStop.setVisibility(View.VISIBLE);
			btnCheckout.setVisibility(View.GONE);
			layoutTariffDetails.setVisibility(View.INVISIBLE);
			break;
		}
		txtCurrency.setText(Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY));
		refreshTariffDetails(SoftTaximeter.getCurrentTariff());
		// The fare shows two decimals in the default locale, while the distance is shown as the
		// raw double.
		txtFare.setText(String.format(Locale.getDefault(), "%.2f", SoftTaximeter.getFare()));
		txtDistance.setText(String.valueOf(SoftTaximeter.getTripDistance()));
		txtTotalTime.setText(SoftTaximeter.getTripTime());
	}

	private void refreshTariffDetails(TariffDataJson tariff) {
		// A null tariff clears the four tariff labels instead of failing.
		if (tariff == null) {
			txtTariffName.setText("");
			txtBoarding.setText("");
			txtKmRate.setText("");
			txtMinRate.setText("");
		} else {
			txtTariffName.setText(getContext().getString(R.string.txt_tff_name, tariff.BUSINES_NAME));
			txtBoarding.setText(getContext().getString(R.string.txt_tff_boarding, tariff.BOARD_PRICE));
			txtKmRate.setText(getContext().getString(R.string.txt_tff_kmrate, tariff.KM_PRICE));
			txtMinRate.setText(getContext().getString(R.string.txt_tff_minrate, tariff.MIN_PRICE));
		}
	}

	public void changeFare(double fare) {
		// Unlike refreshUI this prints the raw value, so 12.5 appears here as "12.5" but as
		// "12.50" after the next refresh.
		txtFare.setText(String.valueOf(fare));
	}

	public void changeStatus(byte status) {
		// Only the status text and color change; button visibility follows the status only after
		// refreshUI.
		switch (status) {
		case 1: // free
			txtStatus.setText(getContext().getString(R.string.txt_stax_free));
			txtStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.xgreen));
			break;
		case 2: // tariff running
			txtStatus.setText(getContext().getString(R.string.txt_stax_tariff));
			txtStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.xred));
			break;
		case 3: // checkout required
			txtStatus.setText(getContext().getString(R.string.txt_stax_checkout));
			txtStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.xorange));
			break;
		case 4: // fixed price
			txtStatus.setText(getContext().getString(R.string.txt_stax_fixedprice));
			txtStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.xred));
			break;
		}
	}

	public void changeTariff(TariffDataJson newTariff) {
		// newTariff must not be null, since its name is read for the log before forwarding.
		Log.d(TAG, "Tariff changed to " + newTariff.BUSINES_NAME);
		SoftTaximeter.changeTariff(newTariff);
	}

	public void click_Start() {
		if (Utils.isDoubleClick(lastClickTime))
			return;
		lastClickTime = SystemClock.elapsedRealtime();
		Log.d(TAG, "click start");
		// When a distance check is required the trip is not started here;
		// XBT_Integration.checkDistanceOnSTaxLaunch is called instead.
		if (!SoftTaximeter.isDistanceCheckRequired()) {
			SoftTaximeter.startTrip();
		} else {
			XBT_Integration.checkDistanceOnSTaxLaunch();
		}
	}

	public void click_Stop() {
		if (Utils.isDoubleClick(lastClickTime))
			return;
		lastClickTime = SystemClock.elapsedRealtime();
		Log.d(TAG, "click stop");
		SoftTaximeter.switchToCheckout();
	}

	public void click_Checkout() {
		if (Utils.isDoubleClick(lastClickTime))
			return;
		lastClickTime = SystemClock.elapsedRealtime();
		Log.d(TAG, "click checkout");
		// manual correction is offered when the receipt number or the price may be adjusted
		if (SoftTaximeter.hasAllowReceiptNumberCorrection() || SoftTaximeter.getPriceCorrectionEpsilon() != 0 && !SoftTaximeter.isFixedPriceFare()) {
			// For an RS-order fare neither the dialog nor CheckoutActivity is opened; the meter is
			// only moved to the checkout-required state.
			if (!SoftTaximeter.isRsoFare()) {
				Intent intent = new Intent(getContext(), SoftTaxManualPriceCorrection.class);
				Bundle b = new Bundle();
				b.putDouble(SoftTaxManualPriceCorrection.EXTRA_PRICE, SoftTaximeter.getFare());
				b.putInt(SoftTaxManualPriceCorrection.EXTRA_NUMBER, SoftTaximeter.getReceiptNumber());
				b.putBoolean(SoftTaxManualPriceCorrection.EXTRA_ALLOW_NUM_CORRECTION, SoftTaximeter.hasAllowReceiptNumberCorrection());
				intent.putExtras(b);
				getContext().startActivity(intent);
			} else {
				Log.w("XTAXI", "Not launching MANUAL PRICE CORRECTION due to RS-order");
				SoftTaximeter.switchToCheckoutRequired();
			}
		} else if (!SoftTaximeter.isRsoFare()) {
			Intent intent = new Intent(getContext(), CheckoutActivity.class);
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		} else {
			Log.w(TAG, "Not launching CHECKOUT due to RS-order");
			SoftTaximeter.switchToCheckoutRequired();
		}
	}

	public void click_tariffChange() {
		if (Utils.isDoubleClick(lastClickTime))
			return;
		lastClickTime = SystemClock.elapsedRealtime();
		Log.d(TAG, "click tariff_change");
		// During an active trip the chooser stays closed when manual tariff switching is disabled.
		if (SoftTaximeter.isActiveTrip() && SoftTaximeter.isManualTariffSwitchDisabled()) {
			return;
		}
		Intent intent = new Intent(getContext(), ChooseTariffActivity.class);
		getContext().startActivity(intent);
	}

	private OnClickListener btnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "click");
			int id = v.getId();
			if (id == R.id.btn_start) {
				click_Start();
			} else if (id == R.id.btn_stop) {
				click_Stop();
			} else if (id == R.id.btn_checkout) {
				click_Checkout();
			} else if (id == R.id.layout_tariff) {
				click_tariffChange();
			}
		}
	};

	private class ReceiverHandler extends Handler {

		/**
		 * Only this code triggers refreshUI; other messages are ignored.
		 */
		public final byte MSG_REFRESH = 1;

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REFRESH) {
				refreshUI();
			}
		}
	};
}
