/*
 * Custom LinearLayout that inflates the order details panel and fills it from the current order,
 * SimpleOrder sOrder, held in XConfiguration's state, which it casts to StateTaxi. onFinishInflate
 * binds the child views and wires the refresh button to request more order info. refresh runs
 * whenever the view becomes visible and may also be called directly. It shows or hides each field
 * by whether it has content. The destination and waypoint list are shown only when the company has
 * no destination restriction or the current state is 6, 7, 9 or 10. rerenderWaypoints sizes the
 * list to the height of all its rows.
 */
package belmeria.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import dalrotro.xtaxi.R;

import lorbetro.ui.RequestAdditionalOrderInfoActivity;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.utils.SimpleOrder;
import belmeria.utils.XLogger;

@SuppressWarnings("ConstantConditions")
public class OrderDetailsLayout extends LinearLayout {

    private static final String TAG = "ORDER_DETAILS";
    private WaypointsArrayAdapter waypointsArrayAdapter;
    private TextView txtAddress;
    private TextView txtCompany;
    private TextView txtClient;
    private TextView txtOrderTime;
    private TextView txtOrderNotes, txtSpecialNotes, txtDriverNotes;
    private ListView waypointList;
    private TextView txtGain;
    private Button btnRefreshWaypoints;
    /**
     * Kept for starting the info request. It is cast to Activity both there and for the adapter,
     * so the layout must be inflated with an Activity context.
     */
    private Context context;

    public OrderDetailsLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflated with attachToRoot true, so the order_details views become children of this
        // layout and findViewById below can reach them.
        LayoutInflater
                .from(context)
                .inflate(R.layout.order_details, this, true);
    }

    @Override
    protected void onFinishInflate() {
        XLogger.getInstance().d(TAG, "onFinishInflate()");
        super.onFinishInflate();
        txtAddress = findViewById(R.id.txt_address);
        txtCompany = findViewById(R.id.txt_order_company);
        txtClient = findViewById(R.id.txt_client);
        txtGain = findViewById(R.id.txt_gain);
        txtOrderTime = findViewById(R.id.txt_time);
        txtOrderNotes = findViewById(R.id.txt_notes);
        txtSpecialNotes = findViewById(R.id.txt_special_notes);
        txtDriverNotes = findViewById(R.id.txt_driver_notes);
        btnRefreshWaypoints = findViewById(R.id.btn_refresh_waypoints);
        // Opens RequestAdditionalOrderInfoActivity for a result with request code 5, passing the
        // current order id. The caller's onActivityResult must handle that code. With no current
        // order, only an error is logged.
        btnRefreshWaypoints.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                XLogger.getInstance().d(TAG, "refresh waypoints button click");
                SimpleOrder so = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                if (so != null) {
                    Intent intent = new Intent(context, RequestAdditionalOrderInfoActivity.class);
                    Bundle data = new Bundle();
                    // so was checked non-null just above, so the 0L fallback is not reached here.
                    data.putLong("$oderid", so != null ? so.orderId : 0L);
                    intent.putExtras(data);
                    ((Activity)context).startActivityForResult(intent, 5);
                } else {
                    XLogger.getInstance().e(TAG, "so is null");
                }
            }
        });
        waypointList = findViewById(R.id.waypoint_list);
        // The adapter starts empty, and refresh fills or clears it later. It exists only after
        // inflation, so refresh must not run before onFinishInflate.
        waypointsArrayAdapter = new WaypointsArrayAdapter((Activity)context, new ArrayList<>());
        waypointList.setAdapter(waypointsArrayAdapter);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        XLogger.getInstance().d(TAG, "visibility change to " + visibility);
        if (visibility == View.VISIBLE) {
            refresh();
        }
    }

    /**
     * Re-reads sOrder on every call instead of caching it, so the panel reflects the state at the
     * moment of the call.
     */
    public void refresh() {
        XLogger.getInstance().d(TAG, "refresh()");
        XLogger.getInstance().d(TAG, "visibility = " + this.getVisibility());
        SimpleOrder so = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
        if (so != null) {
            XLogger.getInstance().d(TAG, "SO not null");
            // from, to, estGain, time and notes are compared with equals directly, so they must be
            // non-null. estBoarding, specialNotes and driverNotes are null-checked.
            if (!so.from.equals("")) {
                txtAddress.setText(so.from.toUpperCase());
            } else {
                txtAddress.setText("");
            }
            // The adjusted origin is appended in its own case only when it differs. For example,
            // from "main st 1", adjFrom "Main St 1a" and to "airport" give "MAIN ST 1 (Main St 1a)
            // - AIRPORT", with the destination part depending on the restriction below.
            if (!TextUtils.isEmpty(so.adjFrom) && !so.adjFrom.equals(so.from)) {
                txtAddress.append(String.format(" (%s)", so.adjFrom));
            }
            // With the destination restriction, the destination is appended only in states 6, 10,
            // 7 and 9. Without it, any non-empty destination is appended.
            if (CompanyInfo.getCompany().hasPermissionDestinationRestriction()) {
                // Destination is shown only in these states
                if (XConfiguration.getInstance().getState().getCurrentState() == 6 ||
                        XConfiguration.getInstance().getState().getCurrentState() == 10 ||
                        XConfiguration.getInstance().getState().getCurrentState() == 7 ||
                        XConfiguration.getInstance().getState().getCurrentState() == 9) {
                    if (!so.to.equals("")) {
                        txtAddress.append(" - " + so.to.toUpperCase());
                    }
                }
            } else {
                if (!so.to.equals("")) {
                    txtAddress.append(" - " + so.to.toUpperCase());
                }
            }

            if (!TextUtils.isEmpty(so.companyName)) {
                txtCompany.setVisibility(View.VISIBLE);
                txtCompany.setText(so.companyName);
            } else {
                txtCompany.setVisibility(View.GONE);
                txtCompany.setText("");
            }

            if (!TextUtils.isEmpty(so.clientName)) {
                txtClient.setVisibility(View.VISIBLE);
                txtClient.setText(so.clientName);
            } else {
                txtClient.setVisibility(View.GONE);
                txtClient.setText("");
            }

            if (!so.estGain.equals("")) {
                txtGain.setVisibility(View.VISIBLE);
                txtGain.setText(so.estGain);
            } else {
                txtGain.setVisibility(View.GONE);
                txtGain.setText("");
            }

            if (!so.time.equals("")) {
                txtOrderTime.setVisibility(View.VISIBLE);
                txtOrderTime.setText(so.time);
            } else {
                txtOrderTime.setVisibility(View.GONE);
                txtOrderTime.setText("");
            }

            // The notes line is hidden only when both notes and estimated boarding are empty. With
            // estBoarding "10 min" and empty notes it reads the txt_est_boarding label, then "10
            // min; ".
            if (so.notes.equals("") && (so.estBoarding == null || so.estBoarding.equals(""))) {
                txtOrderNotes.setVisibility(View.GONE);
                txtOrderNotes.setText("");
            } else {
                txtOrderNotes.setVisibility(View.VISIBLE);
                if (so.estBoarding != null && !so.estBoarding.equals("")) {
                    txtOrderNotes.setText(getContext().getString(R.string.txt_est_boarding)
                            + so.estBoarding + "; " + so.notes);
                } else {
                    txtOrderNotes.setText(so.notes);
                }
            }

            if (so.specialNotes != null && !so.specialNotes.equals("")) {
                txtSpecialNotes.setVisibility(View.VISIBLE);
                txtSpecialNotes.setText(so.specialNotes);
            } else {
                txtSpecialNotes.setVisibility(View.GONE);
                txtSpecialNotes.setText("");
            }

            if (so.driverNotes != null && !so.driverNotes.equals("")) {
                txtDriverNotes.setVisibility(View.VISIBLE);
                txtDriverNotes.setText(so.driverNotes);
            } else {
                txtDriverNotes.setVisibility(View.GONE);
                txtDriverNotes.setText("");
            }

            // needWaypointRefresh takes priority over any waypoints present. It shows the refresh
            // button and hides an empty list until the info request updates the order.
            if (so.needWaypointRefresh) {
                btnRefreshWaypoints.setVisibility(View.VISIBLE);
                waypointsArrayAdapter.clear();
                waypointList.setVisibility(GONE);
            } else if (so.waypoints != null) {
                btnRefreshWaypoints.setVisibility(View.GONE);
                waypointsArrayAdapter.refreshWaypoints(so.waypoints);
                // With the restriction and a state outside 6, 7, 9 and 10, the list is
                // hidden.
                if (CompanyInfo.getCompany().hasPermissionDestinationRestriction()) {
                    if (XConfiguration.getInstance().getState().getCurrentState() == 6 ||
                            XConfiguration.getInstance().getState().getCurrentState() == 10 ||
                            XConfiguration.getInstance().getState().getCurrentState() == 7 ||
                            XConfiguration.getInstance().getState().getCurrentState() == 9) {
                        waypointList.setVisibility(View.VISIBLE);
                    } else {
                        waypointList.setVisibility(View.GONE);
                    }
                } else {
                    waypointList.setVisibility(View.VISIBLE);
                }
            } else {
                btnRefreshWaypoints.setVisibility(View.GONE);
                waypointsArrayAdapter.clear();
                waypointList.setVisibility(GONE);
            }
        } else {
            // With no order, texts and the adapter are cleared and the refresh button hidden.
            // Field visibilities are left as the last refresh set them.
            XLogger.getInstance().e(TAG, "SO is null", true);
            txtAddress.setText("");
            txtCompany.setText("");
            txtClient.setText("");
            txtGain.setText("");
            txtOrderTime.setText("");
            txtOrderNotes.setText("");
            txtSpecialNotes.setText("");
            txtDriverNotes.setText("");
            btnRefreshWaypoints.setVisibility(GONE);
            waypointsArrayAdapter.clear();
        }
    }

    /**
     * Sets the list's height to the sum of its rows plus dividers, so every waypoint fits without
     * the list scrolling itself. For example, 3 rows of 60 px with a 2 px divider give 180 + 2 * 2
     * = 184 px.
     */
    public void rerenderWaypoints() {
        int totalItemsHeight = 0;
        int count = waypointsArrayAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // A null convertView makes the adapter build a fresh row for measuring instead of
            // reusing one on screen.
            View item = waypointsArrayAdapter.getView(i, null, waypointList);
            XLogger.getInstance().i(TAG, "item = " + item, true);
            // measure(0, 0) passes UNSPECIFIED specs for both dimensions, so each row reports its
            // natural height.
            item.measure(0, 0);
            XLogger.getInstance().d(TAG, "measured height = " + item.getMeasuredHeight(), true);
            totalItemsHeight += item.getMeasuredHeight();
        }
        XLogger.getInstance().d(TAG, "total items height = " + totalItemsHeight, true);
        int totalDividersHeight = waypointList.getDividerHeight() * (count - 1);
        XLogger.getInstance().d(TAG, "total dividers height = " + totalDividersHeight, true);
        ViewGroup.LayoutParams params = waypointList.getLayoutParams();
        params.height = totalItemsHeight + totalDividersHeight;
        waypointList.setLayoutParams(params);
        waypointList.requestLayout();
    }

    public void clearForm() {
    }
}
