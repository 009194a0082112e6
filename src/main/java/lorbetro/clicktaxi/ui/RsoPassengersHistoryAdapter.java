/*
 * Binds a list of shared-ride passengers to rows showing phone, booked slots, currency and price,
 * and lets the receipts of paid passengers be printed. getView reuses rows through a ViewHolder
 * kept in the view tag and stores the row position in the print button's tag, so the one listener
 * created per inflated row prints the passenger the row currently shows. The adapter and its
 * passengers field hold the same list that is given to the constructor. The receipt stored by
 * setReceipt is read only when printing, where TemplateManager renders the text and PrintActivity
 * is started with it.
 */
package lorbetro.clicktaxi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import lorbetro.clicktaxi.structures.RSPassenger;
import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.dev.taximeter.templates.TemplateManager;
import lorbetro.log.Log;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class RsoPassengersHistoryAdapter extends ArrayAdapter<RSPassenger> {

	private final String TAG = RsoPassengersHistoryAdapter.class.getSimpleName();
	private final Activity context;
	/**
	 * The same list object is passed to ArrayAdapter, so the adapter's item count and the rows
	 * read here stay in step.
	 */
	private ArrayList<RSPassenger> passengers;
	/**
	 * Last value passed to setReceipt, null until then; it is passed as it is into every printed
	 * receipt.
	 */
	private Paycheck taxReceipt;
	
	static class ViewHolder {
		protected LinearLayout layoutPassenger;
	    protected TextView textPhone;
	    protected TextView textSlots;
	    protected TextView textCurrency;
		protected TextView textPrice;
		protected ImageButton btnPrintReceipt;
	}

	public RsoPassengersHistoryAdapter(Activity context, ArrayList<RSPassenger> passengers) {
	    super(context, R.layout.history_rso_passenger_item, passengers);
	    
	    this.context = context;
	    this.passengers = passengers;
	}
	
	/**
	 * No redraw is needed because rows never display the receipt; it is only read when a print
	 * button is clicked.
	 */
	public void setReceipt(Paycheck taxReceipt) {
		Log.d(TAG, "refresh receipt");
	    this.taxReceipt = taxReceipt;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// A row is inflated only when no recycled view is offered, and its holder caches the child
		// views so later binds skip findViewById.
		if (view == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.history_rso_passenger_item, null);
			
			// configure view holder
			final ViewHolder viewHolder = new ViewHolder();
			
			viewHolder.layoutPassenger = (LinearLayout) view.findViewById(R.id.layout_passenger);
			viewHolder.textPhone = (TextView) view.findViewById(R.id.txt_phone);
	        viewHolder.textSlots = (TextView) view.findViewById(R.id.txt_slots);
	        viewHolder.textCurrency = (TextView) view.findViewById(R.id.txt_currency);
			viewHolder.textPrice = (TextView) view.findViewById(R.id.txt_price);
			viewHolder.btnPrintReceipt = (ImageButton) view.findViewById(R.id.btn_print_receipt);
			
			// click listener; the row position is read from the button tag, since rows are recycled
			viewHolder.btnPrintReceipt.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Log.d(TAG, "[click] - print receipt");
					// The passenger is looked up at click time, so the click uses the position the
					// row was last bound to.
					printReceipt(passengers.get((Integer) v.getTag()));
				}
			});
			
			view.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder)view.getTag();
		// Must be refreshed on every bind, because a recycled row still carries the position it
		// showed before.
		holder.btnPrintReceipt.setTag(position);
		holder.textPhone.setText(context.getString(R.string.txt_rso_passenger, passengers.get(position).Telephone));
		holder.textPhone.setSelected(true);
		holder.textSlots.setText(context.getString(R.string.txt_rso_slots, passengers.get(position).Slots));
        holder.textCurrency.setText(Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY));
		// The price uses the configured decformat and the default locale, so with "%.2f" a price
		// of 12.5 shows as "12.50", or "12,50" where comma is the decimal separator.
		holder.textPrice.setText(String.format(Locale.getDefault(), XBTConfig.decformat, passengers.get(position).price));
		
		// mark payed passengers with green color
		if (passengers.get(position).isPayed) {
			Log.d(TAG, "mark payed for passenger = " + passengers.get(position).Telephone);
			holder.btnPrintReceipt.setVisibility(View.VISIBLE);
			holder.layoutPassenger.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.xgreen));
		} else if (passengers.get(position).isStorhofahrt) {
			Log.d(TAG, "zero price for passenger = " + passengers.get(position).Telephone);
			holder.btnPrintReceipt.setVisibility(View.GONE);
			holder.layoutPassenger.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.xwhite));
		} else {
			Log.d(TAG, "new passenger = " + passengers.get(position).Telephone);
			holder.btnPrintReceipt.setVisibility(View.GONE);
			holder.layoutPassenger.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.xwhite));
		}

		return view;
	}
	
	
	private void printReceipt(RSPassenger currPassenger) {
        Log.d(TAG, "print receipt for passenger - " + currPassenger.Telephone);
        
        // create single passenger text
        final String passengerContent = TemplateManager.prepareRSReceipt(currPassenger, null, taxReceipt);

        Intent intent = new Intent(context, PrintActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("$print_single", passengerContent);
        
        intent.putExtras(b);
        context.startActivity(intent);
    }
}
