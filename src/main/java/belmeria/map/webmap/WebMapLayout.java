/*
 * A map view that hosts a web map page in a WebView and drives it by building javascript: URLs, so
 * each marker or route method becomes a call to a page function such as ShowLocation or
 * CreateRoute. Inflation finishes by wiring three buttons (recenter, mark waypoint, city guide
 * route) according to company permissions and then loading the page. The page talks back through
 * the "Android" bridge: script errors go to onError, and route results go to routeInfo. routeInfo
 * may turn those results, plus the last final destination stored by finalDestinationShow, into a
 * planning request to the server. Every page call needs onFinishInflate to have assigned the
 * WebView first.
 */
package belmeria.map.webmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;

import dalrotro.xtaxi.R;

import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.PlanningDateTimeRequest;
import lorbetro.ui.DialogYesNoActivity;
import lorbetro.ui.GeocoderCcsActivity;

import belmeria.cityguide.CityGuideIntegrator;
import belmeria.map.XMap;
import belmeria.navigation.NavigationService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.utils.SimpleOrder;
import belmeria.utils.XLogger;

public class WebMapLayout extends XMap {

    private final String TAG = WebMapLayout.class.getSimpleName();
    private Context context;
    private WebView webmap;
    /**
     * Read once from the company settings when the view is built; configureWebMap loads this page.
     */
    private final String WEBMAP_URL = CompanyInfo.getCompany().getUrlWebmap();
    private ImageView btnLocation, btnMarkWaypoint, btnCG;
    /**
     * Last final destination shown on the map. finalDestinationShow sets it and
     * finalDestinationDisable resets it to 0. routeInfo copies it into the request's LAT/LON.
     * Being boxed, it starts as null until the first show.
     */
    private Double finalLat, finalLon;

    /**
     * Inflates the map layout with this view as the attached root, so the children become children
     * of this layout; looking them up waits for onFinishInflate.
     */
    public WebMapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.web_map, this, true);
    }

    @Override
    protected void onFinishInflate() {
        XLogger.getInstance().d(TAG, "onFinishInflate()", true);
        super.onFinishInflate();

        // Every later page call goes through this WebView, so it must be found before
        // configureWebMap or any map method runs.
        webmap = (WebView) findViewById(R.id.webmap);

        btnLocation = (ImageView) findViewById(R.id.btn_location);
        btnLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                XLogger.getInstance().d(TAG, "click location", true);
                // locationShow ignores a null location, so a click with no fix does nothing.
                locationShow(NavigationService.getCurrentLocation());
            }
        });
        btnMarkWaypoint = (ImageView) findViewById(R.id.btn_mark_waypoint);
        // Without the waypoint permission the button is GONE and gets no listener.
        if (CompanyInfo.getCompany().hasPermissionWaypoints()) {
            btnMarkWaypoint.setVisibility(VISIBLE);
            btnMarkWaypoint.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    XLogger.getInstance().d(TAG, "click mark waypoint", true);
                    // Only in order states 7 or 9 does the waypoint button open the geocoder; in
                    // any other state it only shows a toast.
                    if ((XConfiguration.getInstance().getState().getCurrentState() == 7) ||
                            (XConfiguration.getInstance().getState().getCurrentState() == 9)) {
                        // open the geocoder at the current coordinates
                        Location current = NavigationService.getCurrentLocation();
                        Intent mapReq = new Intent(getContext(), GeocoderCcsActivity.class);
                        Bundle bundle = new Bundle();
                        // With no current fix, both extras fall back to 0, so the geocoder is
                        // opened at 0,0.
                        bundle.putDouble("$lat", current != null ? current.getLatitude() : 0d);
                        bundle.putDouble("$lon", current != null ? current.getLongitude() : 0d);
                        // The result comes back to the hosting Activity's onActivityResult under
                        // request code 802. The cast needs this view's context to be an Activity.
                        mapReq.putExtras(bundle);
                        ((Activity) getContext()).startActivityForResult(mapReq, 802);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.msg_waypoint_unavailable), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else
            btnMarkWaypoint.setVisibility(GONE);

        btnCG = (ImageView) findViewById(R.id.btn_cg);
        if(CompanyInfo.getCompany().hasPermissionCityGuide()) {
            btnCG.setVisibility(VISIBLE);
            btnCG.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    XLogger.getInstance().d(TAG, "click CG", true);
                    // The guards run in order: OS level, active order, order details, then
                    // coordinates. The first failing one shows its toast and stops the click.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        XLogger.getInstance().e(TAG, "CG is not supported by OS, API = " + Build.VERSION.SDK_INT, true);
                        Toast.makeText(getContext(), getResources().getString(R.string.msg_err_feature_not_supported_by_os), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!((StateTaxi) XConfiguration.getInstance().getState()).isActiveOrder()) {
                        XLogger.getInstance().e(TAG, "route construction unavailable for this order state", true);
                        Toast.makeText(getContext(), getResources().getString(R.string.msg_route_unavailable), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SimpleOrder sOrder = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                    if (sOrder == null) {
                        XLogger.getInstance().e(TAG, "no order details", true);
                        Toast.makeText(getContext(), getResources().getString(R.string.msg_no_order_details), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Collects a note for each missing end of the route. An end counts as missing
                    // only when both its latitude and longitude are exactly 0, so fromLat 0 with
                    // fromLon 30 still counts as present.
                    String msg = "";
                    if (sOrder.fromLat == 0d && sOrder.fromLon == 0d) {
                        XLogger.getInstance().e(TAG, "no from coords", true);
                        msg += getResources().getString(R.string.msg_route_no_from);
                        // The newline separates the two notes when both ends are missing.
                        msg += "\n";
                    }
                    if (sOrder.toLat == 0d && sOrder.toLon == 0d) {
                        XLogger.getInstance().e(TAG, "no to coords", true);
                        msg += getResources().getString(R.string.msg_route_no_to);
                    }

                    // With both ends present, route points are prepared at once. Otherwise the
                    // notes are shown in a yes/no dialog whose answer returns to the host Activity
                    // under request code 803.
                    if (TextUtils.isEmpty(msg))
                        CityGuideIntegrator.prepareRoutePoints(getContext());
                    else {
                        Intent yesNo = new Intent(getContext(), DialogYesNoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("$text", msg);
                        yesNo.putExtras(bundle);
                        ((Activity) getContext()).startActivityForResult(yesNo, 803);
                    }
                }
            });
        } else
            btnCG.setVisibility(GONE);

        configureWebMap();
    }

    @Override
    public void locationShow(Location loc) {
        if (loc != null)
            callJavaScript("ShowLocation", loc.getLatitude(), loc.getLongitude(), true);
    }

    @Override
    public void locationDisable() {
        callJavaScript("DisableLocation");
    }

    @Override
    public void destinationShow(double lat, double lon) {
        // Skipped when either coordinate is exactly 0, which is stricter than the both-zero test
        // used for the city guide.
        if (lat != 0d && lon != 0d)
            callJavaScript("ShowDestination", lat, lon, true);
    }

    @Override
    public void destinationDisable() {
        callJavaScript("DisableDestination");
        // Removing the destination marker also removes any drawn route.
        clearRoute();
    }

    @Override
    public void finalDestinationShow(double lat, double lon) {
        // The coordinates are stored only when the marker is actually shown, so a call with a 0
        // coordinate keeps the previous final destination.
        if (lat != 0d && lon != 0d) {
            callJavaScript("ShowFinalDestination", lat, lon, true);
            finalLat = lat;
            finalLon = lon;
        }
    }

    @Override
    public void finalDestinationDisable() {
        callJavaScript("DisableFinalDestination");
        // Reset to 0 rather than null, so after a disable routeInfo sends LAT/LON 0.
        finalLat = finalLon = 0d;
        clearRoute();
    }

    @Override
    public void createRoute(double fromLat, double fromLon, double toLat, double toLon) {
        // The four doubles are written into the script with their Java string form, for example
        // CreateRoute(55.7,37.6,55.8,37.5).
        callJavaScript("CreateRoute", fromLat, fromLon, toLat, toLon);
    }

    @Override
    public void clearRoute() {
        callJavaScript("ClearRoute");
    }

    @Override
    public void pause() {
        // Only hides the view; the WebView keeps its loaded page and markers.
        setVisibility(GONE);
    }

    @Override
    public void resume() {
        setVisibility(VISIBLE);
    }

    @Override
    public void shutDown() {
        // Clears the page's markers and route before removeAllViews detaches the WebView from this
        // layout.
        destinationDisable();
        finalDestinationDisable();
        locationDisable();

        removeAllViews();
    }

    private void configureWebMap() {
        // JavaScript must be enabled for the javascript: URLs built by callJavaScript to run.
        webmap.getSettings().setJavaScriptEnabled(true);

        webmap.setWebChromeClient(new WebChromeClient());

        // The bridge name must stay "Android", because the catch block in every generated call
        // invokes Android.onError.
        webmap.addJavascriptInterface(new WebViewInterface(), "Android");

        webmap.loadUrl(WEBMAP_URL);
    }

    /**
     * Builds one javascript: URL for a page function. String arguments are wrapped in single
     * quotes and everything else uses its toString, for example ("ShowDestination", 55.7, 37.6,
     * true) gives
     * javascript:try{ShowDestination(55.7,37.6,true)}catch(error){Android.onError(error.message);}.
     * With no arguments it gives ClearRoute().
     */
    private void callJavaScript(String methodName, Object... params) {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:try{");
        builder.append(methodName);
        builder.append("(");
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof String) {
                builder.append("'");
                builder.append(p);
                builder.append("'");
            } else {
                builder.append(p);
            }
            // Commas go between arguments only, never after the last one.
            if (i < params.length - 1) {
                builder.append(",");
            }
        }
        builder.append(")");
        builder.append("}catch(error){Android.onError(error.message);}");

        XLogger.getInstance().d(TAG, "calling script = " + builder.toString(), true);
        // Loading a javascript: URL runs the script in the page that is already loaded, instead of
        // navigating away from it.
        webmap.loadUrl(builder.toString());
    }

    private class WebViewInterface {
        @JavascriptInterface
        public void onError(String error) {
            XLogger.getInstance().e(TAG, "web interface error = " + error, true);
        }

        @JavascriptInterface
        public void routeInfo(String routeInfoAsJson) {
            XLogger.getInstance().d(TAG, "route info = " + routeInfoAsJson, true);
            if (routeInfoAsJson != null) {
                Toast.makeText(getContext(), routeInfoAsJson, Toast.LENGTH_SHORT).show();
                Gson gson = new Gson();
                RouteInfo ri = gson.fromJson(routeInfoAsJson, RouteInfo.class);
                XLogger.getInstance().d(TAG, "deserialized gson = " + ri.toString(), true);

                // Only in order states 7 or 10 is the route turned into a server request; in other
                // states the info is only logged and shown.
                if ((XConfiguration.getInstance().getState().getCurrentState() == 7) ||
                        (XConfiguration.getInstance().getState().getCurrentState() == 10)) {
                    // send info to server
                    PlanningDateTimeRequest pdt = new PlanningDateTimeRequest();
                    pdt.DISTANCE = ri.Distance;
                    pdt.TIME = ri.Time;
                    pdt.LAT = finalLat;
                    pdt.LON = finalLon;
                    SimpleOrder sOrder = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                    // With no order loaded, ORDER_ID is sent as 0.
                    pdt.ORDER_ID = sOrder != null ? sOrder.orderId : 0L;
                    pdt.UID = String.valueOf(CompanyInfo.getCompany().getUID());
                    pdt.IMEI = CompanyInfo.getCompany().getIMEI();
                    TcpCommandHandler.PLANNING_DATETIME(pdt);
                }
            }
        }
    }
}
