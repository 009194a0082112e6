/*
 * Turns the current taxi order into a text command for an external navigation app and delivers it
 * as an ACTION_SEND intent aimed at that app's package. prepareRoutePoints reads the order from
 * the shared configuration state, gathers pickup, waypoints and destination in that order, and
 * hands them to constructRoute. The clear and hide commands take the same executeCommandCityGuide
 * path, and every failure ends in an error dialog on the given context.
 */
package belmeria.cityguide;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.network.structures.Waypoint;

import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.utils.SimpleOrder;
import belmeria.utils.XLogger;

public class CityGuideIntegrator {
    public static final String TAG = "CityGuideIntegrator";

    // CityGuide package name
    public static final String CITYGUIDE_PACKAGE = "cityguide.probki.net";

    // reference to logger
    private static XLogger Log = XLogger.getInstance();

    /**
     * Construct CityGuide route based on details in current state
     * @param context
     */
    public static void prepareRoutePoints(Context context) {
        Log.d(TAG, "prepare route");
        // parse order details
        SimpleOrder sOrder = ((StateTaxi)XConfiguration.getInstance().getState()).sOrder;
        // The state is cast to StateTaxi, so this expects the configuration to hold that state
        // type; without an order it stops here with a dialog.
        if (sOrder==null) {
            Log.e(TAG, "No order details => no route");
            showErrorDialog(context, "No order details");
            return;
        }

        // create route list
        ArrayList<CGPoint> list = new ArrayList<>();

        // check for From point (only in states 4 and 5)
        if ((XConfiguration.getInstance().getState().getCurrentState()==4 ||
            XConfiguration.getInstance().getState().getCurrentState()==5) &&
                (sOrder.fromLat!=0 || sOrder.fromLon!=0)) {
            list.add(new CGPoint(sOrder.fromLat, sOrder.fromLon));
        }

        // check for waypoints
        if (sOrder.waypoints!=null && sOrder.waypoints.size()>0) {
            // Waypoints with isSelected set are left out, as are those at (0, 0); the rest keep
            // their list order between pickup and destination.
            for (Waypoint wpoint : sOrder.waypoints) {
                // skip selected waypoints and those without coordinates
                if (!wpoint.isSelected && (wpoint.Latitude!=0 || wpoint.Longitude!=0))
                    list.add(new CGPoint(wpoint.Latitude, wpoint.Longitude));
            }
        }

        // check for To point
        if (sOrder.toLat !=0 || sOrder.toLon!=0) {
            list.add(new CGPoint(sOrder.toLat, sOrder.toLon));
        }

        // ok, let's construct the route!
        if (list.size()>0) {
            constructRoute(context, list);
        } else {
            Log.e(TAG, "No route points defined!");
            showErrorDialog(context, context.getString(R.string.mgs_err_no_route_points_cg));
        }
    }

    /**
     * Close CityGuide
     * @param context
     */
    public static void closeCityGuide(Context context) {
        hideCityGuide(context);
    }


    /* CityGuide commands Methods */

    // construct route from the given points
    private static void constructRoute(Context context, ArrayList<CGPoint> list) {
        Log.d(TAG, "complex route");
        // The command gives the point count, then latitude and longitude for each point; Locale.US
        // keeps a dot as decimal mark and %f prints six decimals, so points (55.75, 37.62) and
        // (55.7, 37.5) give cgcmd delroute setroute 2 55.750000 37.620000 55.700000 37.500000.
        StringBuffer sb = new StringBuffer();
        sb.append("cgcmd delroute setroute ");
        sb.append(list.size());

        // for each LonLat point in list add a "double double"
        for (CGPoint point : list) {
            sb.append(String.format(Locale.US, " %f %f", point.lat, point.lon));
        }

        // execute command via Intent
        executeCommandCityGuide(context, sb.toString());
    }

    public static void clearRoute(Context context) {
        Log.d(TAG, "clear route");
        executeCommandCityGuide(context, "cgcmd delroute");
    }

    private static void hideCityGuide(Context context) {
        Log.d(TAG, "hide CityGuide");
        executeCommandCityGuide(context, "cgcmd hide");
    }

    /**
     * Builds one command with two six-decimal coordinates followed by the three integers in the
     * order rotation, height, speed, again under Locale.US.
     */
    private static void setCustomView(Context context, double lat, double lon, int rotAngle, int height, int speed) {
        Log.d(TAG, "set custom view");
        executeCommandCityGuide(context
                , String.format(Locale.US, "cgcmd view %f %f %d %d %d", lat, lon, rotAngle, height, speed));
    }

    private static void executeCommandCityGuide(Context context, String cmd) {
        Log.d(TAG, "execute CG command: " +cmd);
        try {
            // The MIME type and setPackage limit delivery to that one app, and
            // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity;
            // an empty or null command sends the intent without EXTRA_TEXT.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
            if (!TextUtils.isEmpty(cmd))
                intent.putExtra(Intent.EXTRA_TEXT, cmd);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("cityguide.probki.net");
            context.startActivity(intent);
        } catch (Exception e) {
            // Any exception, including ActivityNotFoundException when the app is not installed, is
            // caught here and shown as a dialog instead of reaching the caller.
            Log.e(TAG, "cannot launch CG", e);
            showErrorDialog(context, context.getString(R.string.msg_err_cannot_launch_cg));
        }
    }


    /**
     * Show error dialog
     * @param context
     */
    private static void showErrorDialog(Context context, String message) {
        // Needs a context that can host a dialog, such as an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ErrorDialogTheme);
        builder.setMessage(message)
                .setTitle(R.string.dialog_error_title)
                .setIcon(ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_alert))
                .setMessage(message)
                .setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();

        // override text size
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        // The message TextView exists only after show(), so the size is set afterwards;
        // getDimension returns pixels, hence COMPLEX_UNIT_PX.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialog_txt_desc));
    }
}
