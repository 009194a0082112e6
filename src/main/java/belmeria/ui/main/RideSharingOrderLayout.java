/*
 * Shows the driver's view of a ride-shared order: a passenger list, the order price and the amount
 * paid, and buttons to refresh passengers, print a receipt and end the trip. initializeRSInterface
 * registers callbacks with RideSharingManager. Each callback, like the public refresh,
 * requestPassengersFromServer and processReceipt methods, only posts a message to the inner
 * MessageHandler, and the handler's handleMessage does the view work. Passengers, price, paid
 * amount and receipt are read from RideSharingManager, while the order state comes from the
 * StateTaxi held by XConfiguration. onFinishInflate and initializeRSInterface hide the action
 * buttons, and refresh and receipt handling reveal them later.
 */
package belmeria.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.clicktaxi.ClickTaxiCommandHandler;
import lorbetro.clicktaxi.cmds.RideSharedPassengersRequest;
import lorbetro.clicktaxi.structures.AlfaBankPayment;
import lorbetro.clicktaxi.structures.LpbPayment;
import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.dev.taximeter.templates.TemplateManager;
import lorbetro.utils.Utils;

import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.rideshare.RideSharingManager;
import belmeria.rideshare.RideSharingManagerInterface;
import belmeria.utils.XLogger;

// driver`s layout to handle ride-shared orders
public class RideSharingOrderLayout extends LinearLayout {
    private final String TAG = RideSharingOrderLayout.class.getSimpleName();
    private final XLogger Log = XLogger.getInstance();

    private TextView txtPrice;
    private TextView txtPayed;
    private Button btnReceipt;
    private Button btnRefreshPassengers;
    private Button btnEndOfTrip;
    private ListView listPassengers;
    private RideSharingOrdersArrayAdapter rideSharingOrdersArrayAdapter;

    /**
     * Reset to false by initializeRSInterface and set to true once a receipt message has been
     * handled.
     */
    private boolean isReceiptReady = false;

    /**
     * A Handler made with the no-argument constructor is bound to the looper of the thread that
     * builds this view, so work posted to it from other threads runs on that thread.
     */
    private MessageHandler handler = new MessageHandler();

    /**
     * Cast to Activity in onFinishInflate, so this view must be created with an Activity context.
     */
    private Context context;

    public RideSharingOrderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Attaching the inflated layout to this LinearLayout makes its views children of this
        // view, which is what lets onFinishInflate find them with findViewById.
        LayoutInflater.from(context).inflate(R.layout.order_rso, this, true);
    }

    @Override
    protected void onFinishInflate() {
        XLogger.getInstance().d(TAG, "onFinishInflate()");
        super.onFinishInflate();

        txtPrice = (TextView)findViewById(R.id.txt_price);
        txtPayed = (TextView)findViewById(R.id.txt_payed);

        btnReceipt = (Button)findViewById(R.id.btn_receipt);
        btnEndOfTrip = (Button)findViewById(R.id.btn_end_trip);

        btnRefreshPassengers = (Button)findViewById(R.id.btn_refresh_passengers);
        // All three buttons start hidden; refreshFromHandler and processReceiptFromHandler decide
        // when they appear.
        btnReceipt.setVisibility(View.GONE);
        btnEndOfTrip.setVisibility(View.GONE);
        btnRefreshPassengers.setVisibility(View.GONE);

        listPassengers = (ListView)findViewById(R.id.list_passengers);
        // The adapter starts with its own empty list, which refreshFromHandler later fills from
        // RideSharingManager.
        rideSharingOrdersArrayAdapter = new RideSharingOrdersArrayAdapter((Activity)context, new ArrayList<>());
        listPassengers.setAdapter(rideSharingOrdersArrayAdapter);

        btnRefreshPassengers.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click - refresh passengers");
                // force update passenger info from server
                requestPassengersFromServer();
            }
        });

        btnReceipt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the TAX85 and SOFT tax types react to this button; for any other value the
                // click does nothing. For TAX85 the manager's current receipt is rendered to one
                // text ticket and handed to PrintActivity under the "$print_single" key.
                if(XBTConfig.TAX_TYPE.equals("TAX85")) {
                    Log.i(TAG, "click - print receipt");

                    String rsTicket = TemplateManager.prepareTAX85Paycheck(RideSharingManager.getCurrentReceipt());
                    Intent preview = new Intent(getContext(), PrintActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("$print_single", rsTicket);
                    preview.putExtras(bundle);
                    ((Activity)getContext()).startActivity(preview);
                }

                // For SOFT no ticket is printed; the error dialog text depends only on whether
                // BB_AVAILABLE is set.
                if(XBTConfig.TAX_TYPE.equals("SOFT")) {
                    if(XBTConfig.BB_AVAILABLE) {
                        showErrorDialog("Not yet implemented!");
                    } else {
                        showErrorDialog("No BlueBox!");
                    }
                }
            }
        });

        btnEndOfTrip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // request end of trip
                Log.i(TAG, "click - end trip");

                // Ending the trip is left entirely to RideSharingManager; this view changes no
                // buttons here.
                RideSharingManager.endOfTrip();
            }
        });
    }

    /**
     * Must run after inflation, because it touches the buttons. Each registered callback only
     * forwards to a public method that posts a message, so the manager may call it from any
     * thread.
     */
    public void initializeRSInterface() {
        Log.d(TAG, "initializeRSInterface()");

        isReceiptReady = false;
        btnReceipt.setVisibility(View.GONE);
        btnEndOfTrip.setVisibility(View.GONE);

        // subscribe to rs-order updates
        RideSharingManager.setInterface( new RideSharingManagerInterface() {
            @Override
            public void refreshPassengers() {
                Log.i(TAG, "REFRESH received!");
                refresh();
            }

            @Override
            public void receipt(Paycheck payInfo) {
                Log.i(TAG, "RECEIPT received!");
                processReceipt(payInfo);
            }

            @Override
            public void requestPassengers() {
                Log.i(TAG, "REQUEST PASSENGERS received!");
                requestPassengersFromServer();
            }
        });
    }

    public void refresh() {
        XLogger.getInstance().d(TAG, "refresh()");
        // The message carries no object; handleMessage picks the work by the MSG_REFRESH code
        // alone.
        handler.obtainMessage(handler.MSG_REFRESH, null).sendToTarget(); // post message in handler
    }

    public void requestPassengersFromServer() {
        XLogger.getInstance().d(TAG, "requestPassengersFromServer()");
        handler.obtainMessage(handler.MSG_REQUEST_PASSENGERS, null).sendToTarget();
    }

    public void processReceipt(Paycheck taxipay) {
        XLogger.getInstance().d(TAG, "processReceipt()");
        // The Paycheck travels in msg.obj and is cast back in handleMessage. It must not be null,
        // because processReceiptFromHandler calls a method on it.
        handler.obtainMessage(handler.MSG_RECEIPT, taxipay).sendToTarget();
    }

    /**
     * Unlike the other public methods, this one does not go through the handler and runs on the
     * caller's thread, passing the payment outcome straight to RideSharingManager.
     */
    public void processPaymentResult(int code, Long sessionId, String currency, LpbPayment lpbPayment, AlfaBankPayment alfaBankPayment) {
        XLogger.getInstance().d(TAG, "processPaymentResult()");
        RideSharingManager.makePostPayment(code, sessionId, currency, lpbPayment, alfaBankPayment);
    }

    private void refreshFromHandler() {
        Log.d(TAG, "refreshFromHandler()");

        // The configuration state must be a StateTaxi, or this cast throws.
        if(((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
            Log.d(TAG, "rs-order detected, updating info");

            // currently active rs-order detected
            if(RideSharingManager.getPassengers() != null)
                rideSharingOrdersArrayAdapter.refreshPassengers(RideSharingManager.getPassengers()); // grab passengers from manager only if they exist

            // This only ever shows the receipt and end-trip buttons. Once the active passenger
            // count reaches zero they stay visible until initializeRSInterface hides them again.
            if(RideSharingManager.getActivePassengerCount() == 0) {
                Log.d(TAG, "active passengers = 0");
                btnReceipt.setVisibility(View.VISIBLE);
                btnEndOfTrip.setVisibility(View.VISIBLE);
            }

            // refresh button is shown only in states 5, 6 and 10
            if((XConfiguration.getInstance().getState().getCurrentState() != 5) &&
                (XConfiguration.getInstance().getState().getCurrentState() != 6) &&
                (XConfiguration.getInstance().getState().getCurrentState() != 10))
                btnRefreshPassengers.setVisibility(View.GONE);
            else
                btnRefreshPassengers.setVisibility(View.VISIBLE);

            // The text is XBTConfig.decformat applied to the price, then a space and the currency
            // text for BASE_CURRENCY. The default locale sets the decimal separator.
            txtPrice.setText(String.format(Locale.getDefault(), XBTConfig.decformat + " %s", RideSharingManager.getCurrentPrice(), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
            txtPayed.setText(String.format(Locale.getDefault(), XBTConfig.decformat + " %s", RideSharingManager.getPayed(), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
        } else {
            // no rs-order is in progress
            Log.d(TAG, "no rs-order or no order, clearing adapter");
            
            // In this branch the button visibility is left as it was, and only the list and the
            // two amounts are cleared.
            if(rideSharingOrdersArrayAdapter != null)
                rideSharingOrdersArrayAdapter.clear();

            txtPrice.setText("");
            txtPayed.setText("");
        }
    }

    /**
     * The refresh button is always hidden here. The receipt and end-trip buttons are shown only
     * when isStornofahrt() is true; otherwise they keep whatever refreshFromHandler last set.
     */
    private void processReceiptFromHandler(Paycheck payInfo) {
        XLogger.getInstance().d(TAG, "processReceiptFromHandler()");

        // show receipt button
        btnRefreshPassengers.setVisibility(View.GONE);
        isReceiptReady = true;
        if(payInfo.isStornofahrt()) {
            btnEndOfTrip.setVisibility(View.VISIBLE);
            btnReceipt.setVisibility(View.VISIBLE);
        }
    }

    private void showErrorDialog(String message) {
        // The dialog uses ErrorDialogTheme and has a single close button that cancels it.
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
        // The message view is looked up after show(), once the dialog's content is in place, and
        // its size is set in pixels from the dialog_txt_desc dimension.
        TextView txt = (TextView)alert.findViewById(android.R.id.message);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_txt_desc));
    }

    /**
     * A non-static inner class, so handleMessage can call the layout's private methods directly.
     */
    private class MessageHandler extends Handler {
        /**
         * The three codes are distinct, and the switch in handleMessage ignores any other value.
         */
        public final int MSG_REFRESH             = 1;
        public final int MSG_RECEIPT             = 2;
        public final int MSG_REQUEST_PASSENGERS  = 3;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    refreshFromHandler();
                    break;
                case MSG_RECEIPT:
                    processReceiptFromHandler((Paycheck)msg.obj);
                    break;
                case MSG_REQUEST_PASSENGERS:
                    // force update passenger info from server
                    if(((StateTaxi)XConfiguration.getInstance().getState()).isActiveRideShareOrder()) {
                        // The request is sent only while a ride-shared order is active; otherwise
                        // the message is dropped with no log entry. The shared order id is taken
                        // from the StateTaxi's current order.
                        RideSharedPassengersRequest rsOrderPassengersRequest = new RideSharedPassengersRequest();
                        rsOrderPassengersRequest.OrderSharedId = ((StateTaxi)XConfiguration.getInstance().getState()).sOrder.sharedOrderId;
                        XLogger.getInstance().d("XTAXI", "Requesting RS-order passengers...", true);
                        ClickTaxiCommandHandler.sendCommand(rsOrderPassengersRequest);
                    }

                    break;
                default:
                    break;
            }
        }
    }

}
