/*
 * Backs the passenger ListView of a ride-shared order, drawing one row per RSPassenger with phone,
 * seat count, price and the action buttons that fit that passenger's state. The adapter and its
 * ArrayAdapter base share one list: refreshPassengers replaces its contents in place, and the row
 * click handlers read from it by the position stored in each row's ViewHolder. The row buttons
 * lead to three flows: removing an unpaid passenger through RemovePassengerActivity, taking
 * payment through RideSharingManager or RequestClickTaxiPaymentActivity, and printing a paid
 * passenger's receipt through PrintActivity. Order details for these flows come from the StateTaxi
 * order held by XConfiguration.
 */
package belmeria.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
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

import dalrotro.xtaxi.R;

import lorbetro.clicktaxi.structures.RSPassenger;
import lorbetro.clicktaxi.structures.RSReceipt;
import lorbetro.clicktaxi.ui.RemovePassengerActivity;
import lorbetro.clicktaxi.ui.RequestClickTaxiPaymentActivity;
import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.taximeter.templates.TemplateManager;
import lorbetro.utils.Utils;

import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.rideshare.RideSharingManager;
import belmeria.utils.SimpleOrder;
import belmeria.utils.XLogger;

public class RideSharingOrdersArrayAdapter extends ArrayAdapter<RSPassenger> {
    private final String TAG = RideSharingOrdersArrayAdapter.class.getSimpleName();
    private final XLogger Log = XLogger.getInstance();

    /**
     * Kept as an Activity because rows are inflated with its layout inflater and screens are
     * opened with its startActivityForResult.
     */
    private final Activity context;
    /**
     * This is the same list object handed to the ArrayAdapter base, so the base's clear() and the
     * direct addAll in refreshPassengers act on one list.
     */
    private ArrayList<RSPassenger> passengers;

    public RideSharingOrdersArrayAdapter(Activity context, ArrayList<RSPassenger> passengers) {
        super(context, R.layout.passenger_item, passengers);
        this.context = context;
        this.passengers = passengers;
    }

    /**
     * iPassengers must not be null, because its size is logged first. clear() empties the shared
     * list through ArrayAdapter, and addAll then writes to that list directly, skipping
     * ArrayAdapter, so notifyDataSetChanged is needed to redraw. For example, with 3 rows shown
     * and a new list of 2, clear leaves 0 and addAll leaves 2 rows.
     */
    public void refreshPassengers(ArrayList<RSPassenger> iPassengers) {
        Log.d(TAG, "refreshPassengers, count = " + iPassengers.size());
        clear();
        passengers.addAll(iPassengers);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.passenger_item, null);
            viewHolder = new ViewHolder();
            viewHolder.layoutPassenger = (LinearLayout)view.findViewById(R.id.layout_passenger);
            viewHolder.textPhone = (TextView)view.findViewById(R.id.txt_phone);
            viewHolder.textSlots = (TextView)view.findViewById(R.id.txt_slots);
            viewHolder.textCurrency = (TextView)view.findViewById(R.id.txt_currency);
            viewHolder.textPrice = (TextView)view.findViewById(R.id.txt_price);

            viewHolder.btnRemovePassenger = (ImageButton)view.findViewById(R.id.btn_remove_passenger);
            viewHolder.btnDropPassenger = (ImageButton)view.findViewById(R.id.btn_drop_passenger);
            viewHolder.btnPrintReceipt = (ImageButton)view.findViewById(R.id.btn_print_receipt);

            // Listeners are attached only when the row view is first made. They read the row's
            // position from the holder, which is updated on every getView call, so recycled views
            // act on the passenger they currently show.
            final ViewHolder holder = viewHolder;
            viewHolder.btnRemovePassenger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "[click] - remove passenger");
                    // remove passenger from order as he/she leaves
                    removePassenger(passengers.get(holder.position));
                }
            });

            viewHolder.btnDropPassenger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "[click] - drop passenger - payment");

                    // show payment activity for this passenger
                    dropPassenger(holder.position, passengers.get(holder.position));
                }
            });

            viewHolder.btnPrintReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "[click] - print receipt");
                    printReceipt(passengers.get(holder.position));
                }
            });

            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder)view.getTag();
        // Set on both new and recycled row views, before any field is filled, so the click
        // listeners attached earlier read the current row.
        viewHolder.position = position;

        // The phone and seat count are passed as arguments to resource format strings rather than
        // shown raw.
        viewHolder.textPhone.setText(context.getString(R.string.txt_rso_passenger, passengers.get(position).Telephone));
        viewHolder.textPhone.setSelected(true);
        viewHolder.textSlots.setText(context.getString(R.string.txt_rso_slots, passengers.get(position).Slots));
        viewHolder.textCurrency.setText(Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY));
        // The price uses the same decformat pattern as the order totals, with the currency shown
        // in its own TextView.
        viewHolder.textPrice.setText(String.format(Locale.getDefault(), XBTConfig.decformat, passengers.get(position).price));

        // A row is in one of three states. If it is unpaid and isStorhofahrt is false, it shows
        // drop or remove depending on the taximeter. If it is unpaid and isStorhofahrt is true, no
        // button is shown. If it is paid, only print is shown. Every branch sets all three buttons
        // and the background, so a recycled row never keeps the previous passenger's look.
        if(!passengers.get(position).isPayed) {
            // NOT PAYED
            if(!passengers.get(position).isStorhofahrt) {
                // NOT STORNO
                Log.d(TAG, "new passenger = " + passengers.get(position).Telephone);
                // With the taximeter on, the row offers payment (drop); with it off, it offers
                // removal instead.
                if(((StateTaxi)XConfiguration.getInstance().getState()).isTaximeterOn()) {
                    viewHolder.btnRemovePassenger.setVisibility(View.GONE);
                    viewHolder.btnDropPassenger.setVisibility(View.VISIBLE);
                    viewHolder.btnPrintReceipt.setVisibility(View.GONE);
                } else {
                    viewHolder.btnRemovePassenger.setVisibility(View.VISIBLE);
                    viewHolder.btnDropPassenger.setVisibility(View.GONE);
                    viewHolder.btnPrintReceipt.setVisibility(View.GONE);
                }

                viewHolder.layoutPassenger.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.xwhite));

            } else {
                // STORNO
                Log.d(TAG, "zero price for passenger = " + passengers.get(position).Telephone);
                viewHolder.btnRemovePassenger.setVisibility(View.GONE);
                viewHolder.btnDropPassenger.setVisibility(View.GONE);
                viewHolder.btnPrintReceipt.setVisibility(View.GONE);

                viewHolder.layoutPassenger.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.xwhite));
            }
        } else {
            // PAYED
            Log.d(TAG, "mark payed for passenger = " + passengers.get(position).Telephone);
            viewHolder.btnRemovePassenger.setVisibility(View.GONE);
            viewHolder.btnDropPassenger.setVisibility(View.GONE);
            viewHolder.btnPrintReceipt.setVisibility(View.VISIBLE);
            // Only paid rows get the green background; the other branches reset it to white.
            viewHolder.layoutPassenger.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.xgreen));
        }

        return view;
    }

    /**
     * Does nothing when there is no current order. The removal screen receives the shared order id
     * and the selected passenger, and its result returns to the activity with request code 8.
     */
    private void removePassenger(RSPassenger passenger) {
        Log.d(TAG, "remove passenger");

        SimpleOrder order = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
        if(order != null) {
            XLogger.getInstance().d("XTAXI", "Requesting RS-order kick passenger...", true);

            // open passenger removal screen
            Intent preview = new Intent(context, RemovePassengerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("$orderid", order.sharedOrderId); // send shared order id
            bundle.putSerializable("$passenger", passenger); // send RSPassenger that was selected
            preview.putExtras(bundle);
            context.startActivityForResult(preview, 8);
        }
    }

    private void dropPassenger(int position, RSPassenger passenger) {
        Log.d(TAG, "drop passenger - " + passenger.Telephone);
        Log.d(TAG, "preselected payment = " + passenger.PaymentType);

        // Only PaymentType 3 bypasses the payment screen and goes to RideSharingManager with the
        // passenger's SessionId. Values 2 and 4, and any other value, open the payment screen. For
        // example, a passenger with type 4 reaches requestClickTaxiPayment.
        if(passenger.PaymentType == 3) {
            // make card payment
            RideSharingManager.makeOfflineClientCardPayment(passenger.SessionId, passenger);
        } else if(passenger.PaymentType == 2 || passenger.PaymentType == 4) {
            requestClickTaxiPayment(passenger);
        } else {
            // no preselected payment
            requestClickTaxiPayment(passenger);
        }
    }

    /**
     * Only the TAX85 and SOFT tax types act here; for any other value nothing happens.
     */
    private void printReceipt(RSPassenger passenger) {
        Log.d(TAG, "print receipt for passenger - " + passenger.Telephone);

        if(XBTConfig.TAX_TYPE.equals("TAX85")) {
            RSReceipt addInfo = new RSReceipt();
            addInfo.setCarDriver(XConfiguration.getInstance().getState().getCurrentCarNumber());
            // A null prefix becomes an empty string, so the template never receives null.
            addInfo.carPrefix = (XConfiguration.getInstance().getState().getCarNumberPrefix() != null) ? XConfiguration.getInstance().getState().getCarNumberPrefix() : "";

            SimpleOrder order = ((StateTaxi)XConfiguration.getInstance().getState()).sOrder; // get order
            // A missing order or missing addresses give empty strings, and a missing order gives
            // order id 0.
            addInfo.addrFrom = (order != null) && (order.from != null) ? order.from : "";
            addInfo.addrTo = (order != null) && (order.to != null) ? order.to : "";
            addInfo.orderId = (order != null) ? order.orderId : 0L;

            // The ticket combines the passenger, the car and order details, and the manager's
            // current receipt into one text sent to PrintActivity.
            String rsTicket = TemplateManager.prepareRSReceipt(passenger, addInfo, RideSharingManager.getCurrentReceipt());
            Intent preview = new Intent(context, PrintActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("$print_single", rsTicket);
            preview.putExtras(bundle);
            context.startActivity(preview);
        }

        if(XBTConfig.TAX_TYPE.equals("SOFT")) {
            if(XBTConfig.BB_AVAILABLE) {
                showErrorDialog("Not yet implemented!");
            } else {
                showErrorDialog("No BlueBox!");
            }
        }
    }

    /**
     * Does nothing but log an error when there is no current order. The payment screen gets the
     * passenger's price, preselected type and session, and the order, shared order and brand ids,
     * with its result returning under request code 9.
     */
    private void requestClickTaxiPayment(RSPassenger passenger) {
        Log.d(TAG, "requestClickTaxiPayment()");

        SimpleOrder order = ((StateTaxi)XConfiguration.getInstance().getState()).sOrder;
        if(order != null) {
            Intent preview = new Intent(getContext(), RequestClickTaxiPaymentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putDouble("$price", passenger.price);
            bundle.putLong("$orderid", order.orderId);
            bundle.putLong("$rsorderid", order.sharedOrderId);
            bundle.putLong("$brandid", order.clickTaxiBrandId);

            bundle.putString("$from", order.from);
            bundle.putString("$to", order.to);

            bundle.putInt("$preselectedpayment", passenger.PaymentType);
            bundle.putLong("$sessionid", passenger.SessionId);

            preview.putExtras(bundle);
            ((Activity)getContext()).startActivityForResult(preview, 9);
        } else {
            // no order info
            Log.e(TAG, "order info = null");
        }
    }

    /**
     * Works like the layout's own error dialog, but reaches resources through getContext() because
     * an adapter has no getResources of its own.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.ErrorDialogTheme);
        alertDialog
                .setMessage(message)
                .setTitle(R.string.dialog_error_title)
                .setIcon(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_dialog_alert))
                .setMessage(message)
                .setPositiveButton(R.string.btn_close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        Dialog alert = alertDialog.create();
        alert.show();
        TextView txt = (TextView)alert.findViewById(android.R.id.message);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.dialog_txt_desc));
    }


    /**
     * Caches one row's views so findViewById runs only once per row view. position is rewritten on
     * every getView and read by that row's click listeners.
     */
    static class ViewHolder {
        protected LinearLayout layoutPassenger;
        protected TextView textPhone;
        protected TextView textSlots;
        protected TextView textCurrency;
        protected TextView textPrice;

        protected ImageButton btnDropPassenger;
        protected ImageButton btnRemovePassenger;
        protected ImageButton btnPrintReceipt;
        protected int position;
    }
}
