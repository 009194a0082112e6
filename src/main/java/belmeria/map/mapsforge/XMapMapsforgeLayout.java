/*
 * Hosts a mapsforge MapView inside an inflated layout and implements the XMap operations for the
 * car's current location and a destination marker. After inflation, onFinishInflate wires the
 * waypoint and city-guide buttons according to company permissions, then configures the map. That
 * setup covers the zoom controls, one tile cache, a base layer from a single local map file or
 * from online OpenStreetMap tiles, and the start position. The public show and disable calls only
 * post messages to an inner Handler, whose handleMessage creates, moves, hides and removes the two
 * overlays lazily. The followGpsEnabled and showDestinationEnabled flags record whether each
 * overlay currently exists, and shutDown stops posting before it tears the map down.
 */
package belmeria.map.mapsforge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dalrotro.xtaxi.R;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

import lorbetro.ui.DialogYesNoActivity;
import lorbetro.ui.GeocoderCcsActivity;
import lorbetro.utils.AppPaths;

import belmeria.cityguide.CityGuideIntegrator;
import belmeria.map.XMap;
import belmeria.navigation.NavigationService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.utils.SimpleOrder;
import belmeria.utils.XLogger;

/**
 * Map layout based on the mapsforge map engine.
 */
public class XMapMapsforgeLayout extends XMap {

    private final String TAG = XMapMapsforgeLayout.class.getSimpleName();
    private MapView mapView;

    /**
     * Only one cache is ever added, by createTileCaches. Whichever base layer createLayers builds
     * reads it at index 0, so the cache must exist before the layers are created.
     */
    protected List<TileCache> tileCaches = new ArrayList<>();

    /**
     * Stays null when a local map file is used, which is why pause and resume check it before
     * forwarding.
     */
    protected TileDownloadLayer downloadLayer;
    private ImageView btnMarkWaypoint;
    private ImageView btnCG;
    private LocationOverlay locationOverlay;
    /**
     * Set by enableFollowGPS and cleared by disableFollowGPS, so the handler can tell whether
     * locationOverlay already exists.
     */
    private boolean followGpsEnabled = false;
    private DestinationOverlay destinationOverlay;
    /**
     * Set by enableShowDestination and cleared by disableShowDestination, so the handler can tell
     * whether destinationOverlay already exists.
     */
    private boolean showDestinationEnabled = false;
    private Context context;

    /**
     * Only inflates R.layout.xmap into this layout as its children; the buttons and the map are
     * configured later in onFinishInflate.
     */
    public XMapMapsforgeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.xmap, this, true);
        this.context = context;
    }

    //Runs when all declared in layout xml elements are resolved
    protected void onFinishInflate() {
        super.onFinishInflate();
        mapView = (MapView) findViewById(R.id.xmap_view);
        btnMarkWaypoint = (ImageView) findViewById(R.id.btn_mark_waypoint);

        // The waypoint button is shown and wired only when the company has the waypoint
        // permission; otherwise it is set to GONE and takes no space.
        if(CompanyInfo.getCompany().hasPermissionWaypoints()) {
            btnMarkWaypoint.setVisibility(View.VISIBLE);
            btnMarkWaypoint.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    XLogger.getInstance().d(TAG, "click mark waypoint", true);

                    // Waypoints can be marked only while the current state is 7 or 9; in any other
                    // state a toast is shown instead.
                    if(XConfiguration.getInstance().getState().getCurrentState() == 7 ||
                            XConfiguration.getInstance().getState().getCurrentState() == 9) {
                        Location location = NavigationService.getCurrentLocation();

                        // The cast requires this view's context to be an Activity. The geocoder
                        // result returns to that Activity's onActivityResult under request code
                        // 802.
                        Intent i = new Intent(getContext(), GeocoderCcsActivity.class);
                        Bundle b = new Bundle();
                        // A missing location is sent as 0.0 for both coordinates rather than left
                        // out, so both extras are always present.
                        b.putDouble("$lat", location!=null?location.getLatitude():0.0);
                        b.putDouble("$lon", location!=null?location.getLongitude():0.0);
                        i.putExtras(b);
                        ((Activity) getContext()).startActivityForResult(i, 802);
                    }
                    else {
                        Toast.makeText(getContext(), getResources().getString(R.string.msg_waypoint_unavailable), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else {
            btnMarkWaypoint.setVisibility(View.GONE);
        }

        btnCG = (ImageView) findViewById(R.id.btn_cg);

        // The city-guide button follows the same rule, using the city-guide permission.
        if(CompanyInfo.getCompany().hasPermissionCityGuide()) {
            btnCG.setVisibility(View.VISIBLE);
            btnCG.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    XLogger.getInstance().d(TAG, "click CG", true);

                    // City-guide routing is refused on API level 26 (Android O) and above; only
                    // older systems reach the order checks.
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        XLogger.getInstance().e(TAG, "CG is not supported by OS, API = "+android.os.Build.VERSION.SDK_INT, true);
                        Toast.makeText(getContext(), getResources().getString(R.string.msg_err_feature_not_supported_by_os), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The cast assumes the configured state is a StateTaxi. A route is offered
                        // only for an active order that has details.
                        if(((StateTaxi) XConfiguration.getInstance().getState()).isActiveOrder()) {
                            SimpleOrder order = ((StateTaxi) XConfiguration.getInstance().getState()).sOrder;
                            if(order != null) {
                                String retMsg = "";
                                // A point counts as missing only when both coordinates are exactly
                                // 0.0, so a point such as lat 0.0 with lon 5.0 is still accepted.
                                if(order.fromLat == 0.0 && order.fromLon == 0.0) {
                                    XLogger.getInstance().e(TAG, "no from coords", true);
                                    retMsg += getResources().getString(R.string.msg_route_no_from);
                                    // The newline separates the two messages. When only the start
                                    // point is missing, the text ends with this newline.
                                    retMsg += "\n";
                                }
                                if(order.toLat == 0.0 && order.toLon == 0.0) {
                                    XLogger.getInstance().e(TAG, "no to coords", true);
                                    retMsg += getResources().getString(R.string.msg_route_no_to);
                                }
                                // An empty message means both points were present and the route
                                // points are prepared at once. Any missing point sends the
                                // collected text to the yes/no dialog instead.
                                if(TextUtils.isEmpty(retMsg)) { //build route, no errors occurred
                                    CityGuideIntegrator.prepareRoutePoints(getContext());
                                }
                                else {
                                    // The dialog's answer returns to the hosting Activity's
                                    // onActivityResult under request code 803.
                                    Intent i = new Intent(getContext(), DialogYesNoActivity.class);
                                    Bundle b = new Bundle();
                                    b.putString("$text", retMsg);
                                    i.putExtras(b);
                                    ((Activity) getContext()).startActivityForResult(i, 803);
                                }
                            }
                            else {
                                XLogger.getInstance().e(TAG, "no order details", true);
                                Toast.makeText(getContext(), getResources().getString(R.string.msg_no_order_details), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            XLogger.getInstance().e(TAG, "route construction unavailable for this order state", true);
                            Toast.makeText(getContext(), getResources().getString(R.string.msg_route_unavailable), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
        else {
            btnCG.setVisibility(View.GONE);
        }

        configureMapView();
    }

    /**
     * Configure mapView instance to use it in work. Do not forget to destroy it when close!!
     */
    private void configureMapView() {
        // The order matters: createTileCaches must fill tileCaches before createLayers reads index
        // 0, and createControls checks the center that createLayers has just set.
        initMapView();
        createTileCaches();
        createLayers();
        createControls();
    }

    private void initMapView() {
        this.mapView.setClickable(true);
        this.mapView.getMapScaleBar().setVisible(true);
        this.mapView.setBuiltInZoomControls(true);
        this.mapView.getMapZoomControls().setAutoHide(true);
        // getZoomLevelMin and getZoomLevelMax read the model's current limits, so the zoom
        // controls copy whatever range the model already has.
        this.mapView.getMapZoomControls().setZoomLevelMin(this.getZoomLevelMin());
        this.mapView.getMapZoomControls().setZoomLevelMax(this.getZoomLevelMax());
    }

    /**
     * At this point you add the layers to the {@link MapView} layer manager.
     */
    protected void createLayers() {
        File mapFile = null;
        // The local map is looked up in the app data directory under xmain/map/.
        File baseFolder = new File(AppPaths.getAppDataDir()+"/xmain/map/");

        // --- usage of local map, if it is possible:
        boolean use_local_map = baseFolder.exists();

        if(use_local_map) {
            // File.list() returns null when the folder cannot be listed. The local map is used
            // only when the folder holds exactly one entry, so an empty folder or one with two
            // files falls back to online tiles.
            String[] list_files = baseFolder.list();
            if(list_files!=null && list_files.length==1) {
                mapFile = new File(AppPaths.getAppDataDir()+"/xmain/map/" + list_files[0]);
            } else {
                use_local_map = false;
            }
        }

        MapFile mapFile2 = null;

        if(use_local_map) {

            try {
                // A MapFileException from a file that cannot be read as a map is logged and
                // switches the view to online tiles instead of failing.
                mapFile2 = new MapFile(mapFile);
            }
            catch (MapFileException e) {
                XLogger.getInstance().e(TAG, "cannot open map file", e);
                use_local_map = false;
            }

        }

        // --- reading of file is finished

        if(use_local_map) {
            XLogger.getInstance().d(TAG, "local map will be used");
            // The renderer draws tiles from the local file into the shared cache with the built-in
            // default theme. The zoom limits are re-read from the model, so they stay as they
            // were.
            TileRendererLayer tileRendererLayer = new TileRendererLayer(this.tileCaches.get(0), mapFile2, this.mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
            tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);
            mapView.getLayerManager().getLayers().add(tileRendererLayer);
            mapView.setZoomLevelMin(getZoomLevelMin());
            mapView.setZoomLevelMax(getZoomLevelMax());
        }
        else {
            XLogger.getInstance().d(TAG, "online map will be used");
            // The user is told that no local map was found, and tiles are then downloaded from
            // OpenStreetMap Mapnik. The zoom range is taken from that tile source.
            Toast.makeText(context, context.getString(R.string.messsage_txt_no_map_found), Toast.LENGTH_LONG).show();
            this.downloadLayer = new TileDownloadLayer(this.tileCaches.get(0), this.mapView.getModel().mapViewPosition,  OpenStreetMapMapnik.INSTANCE, AndroidGraphicFactory.INSTANCE);

            this.mapView.getLayerManager().getLayers().add(this.downloadLayer);
            this.mapView.setZoomLevelMin(OpenStreetMapMapnik.INSTANCE.getZoomLevelMin());
            this.mapView.setZoomLevelMax(OpenStreetMapMapnik.INSTANCE.getZoomLevelMax());
        }



        // Both branches end by centering on this fixed point at zoom 15. Because of that,
        // initializePosition later finds a non-zero center and keeps it.
        double lat = 56.946379;
        double lon = 24.104605;

        this.mapView.setCenter(new LatLong(lat, lon));
        this.mapView.setZoomLevel((byte) 15);
    }

    /**
     * Create all controls that the user wants to see on the screen.
     */
    protected void createControls() {
        initializePosition(this.mapView.getModel().mapViewPosition);
    }

    /**
     * Initializes the map view position.
     */
    protected IMapViewPosition initializePosition(IMapViewPosition mapViewPosition) {
        // Falls back to getInitialPosition, (0, 0) at zoom 2, only when the center is exactly (0,
        // 0). The zoom limits are then written back from the same position object, max before min.
        LatLong center = mapViewPosition.getCenter();

        if (center.equals(new LatLong(0, 0))) {
            mapViewPosition.setMapPosition(getInitialPosition());
        }

        mapViewPosition.setZoomLevelMax(getZoomLevelMax());
        mapViewPosition.setZoomLevelMin(getZoomLevelMin());
        return mapViewPosition;
    }

    /**
     * @return the initial position of the map view.
     */
    protected MapPosition getInitialPosition() {
        return new MapPosition(new LatLong(0, 0), (byte) 2);
    }

    /**
     * Both zoom getters read the model's map position rather than fixed constants, so they report
     * the current limits and need mapView to be set.
     */
    protected byte getZoomLevelMin() {
        return this.mapView.getModel().mapViewPosition.getZoomLevelMin();
    }

    protected byte getZoomLevelMax() {
        return this.mapView.getModel().mapViewPosition.getZoomLevelMax();
    }

    /**
     * Creates the tile cache used by the map layers.
     */
    protected void createTileCaches() {
        // Builds one tile cache named after this class's simple name, sized from the display's
        // tile size with a screen ratio of 1 and the frame buffer's overdraw factor.
        this.tileCaches.add(AndroidUtil.createTileCache(getContext(), getClass().getSimpleName(),
                this.mapView.getModel().displayModel.getTileSize(), 1f,
                this.mapView.getModel().frameBufferModel.getOverdrawFactor()));
    }

    /**
     * Builds a mapsforge paint for the accuracy circle from an ARGB color, a width and a fill or
     * stroke style.
     */
    private Paint getPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);

        return paint;
    }

    private void enableFollowGPS() {
        // Each call decodes the car icon again and builds a new marker and a new circle with no
        // position. enable() below gives the overlay a position before it is added to the map.
        org.mapsforge.map.android.graphics.AndroidBitmap mfIcon = new org.mapsforge.map.android.graphics.AndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_car));
        Marker point = new Marker(null, mfIcon, 0, 0);

        // createColor takes alpha, red, green and blue in that order. The fill is a faint blue
        // (alpha 48) and the outline a stronger blue (alpha 160) with width 2.
        Circle circle = new Circle(null, 0,
                getPaint(AndroidGraphicFactory.INSTANCE.createColor(48, 0, 0, 255), 0, Style.FILL),
                getPaint(AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255), 2, Style.STROKE));

        locationOverlay = new LocationOverlay(point, circle);
        locationOverlay.enable();

        // Added after the base layer, the overlay is drawn on top. The flag is set even when
        // mapView is null, in which case the overlay exists but is not on the map.
        if(mapView != null) mapView.getLayerManager().getLayers().add(locationOverlay);
        followGpsEnabled = true;
    }

    private void enableShowDestination() {
        // Uses the client icon. The marker starts with a null position until enable() sets (0.0,
        // 0.0), and the handler moves it right after.
        org.mapsforge.map.android.graphics.AndroidBitmap mfIcon = new org.mapsforge.map.android.graphics.AndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_client));

        destinationOverlay = new DestinationOverlay(null, mfIcon, 0, 0);
        destinationOverlay.enable();

        if(mapView != null) mapView.getLayerManager().getLayers().add(destinationOverlay);
        showDestinationEnabled = true;
    }

    private void disableFollowGPS() {
        /* гасим overlay, убираем его с экрана, выходим как бы из режима следования. */
        if(locationOverlay != null) {
            // Hides the overlay, removes it from the layer list without asking for a redraw, and
            // drops the reference, so the next location fix builds a new one.
            locationOverlay.disable();
            if(mapView.getLayerManager().getLayers() != null) {
                mapView.getLayerManager().getLayers().remove(locationOverlay,false);
            }
            locationOverlay = null;
        }
        // The flag is cleared even when no overlay existed, so repeated calls leave the same
        // state.
        if(followGpsEnabled) followGpsEnabled = false;
    }

    private void disableShowDestination() {
        // Applies the same teardown to the destination marker; the next DESTINATION_SHOW builds a
        // new one.
        if(destinationOverlay != null) {
            destinationOverlay.disable();
            if(mapView.getLayerManager().getLayers() != null) mapView.getLayerManager().getLayers().remove(destinationOverlay);
            destinationOverlay = null;
        }
        if(showDestinationEnabled) showDestinationEnabled = false;
    }

    public void shutDown() {

        // Nulling the handler first turns every later show or disable call into a no-op while the
        // map is being destroyed.
        xmapHandler = null;
        disableShowDestination();
        disableFollowGPS();

        // destroyAll tears down the map view and its layers. The cache list is then emptied and
        // the inflated children removed, so mapView must not be used after this.
        this.mapView.destroyAll();
        AndroidGraphicFactory.clearResourceMemoryCache();
        this.tileCaches.clear();
        this.removeAllViews();
    }

    public void pause() {
        // Pausing only hides this layout and pauses the download layer when online tiles are in
        // use; with a local map there is no layer to pause.
        setVisibility(GONE);
        if(downloadLayer != null) downloadLayer.onPause();
    }

    public void resume() {
        setVisibility(VISIBLE);
        if(downloadLayer != null) downloadLayer.onResume();
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * view. All overlay work therefore runs on that thread, whichever thread calls the public
     * methods.
     */
    private Handler xmapHandler = new XMapHandler();


    @Override
    public void locationShow(Location location) {
        if(xmapHandler != null) {
            // Only posts the fix; the same Location object is read later, when handleMessage runs.
            xmapHandler.obtainMessage(XMapHandler.LOCATION_SHOW, location).sendToTarget();
        }
    }

    @Override
    public void locationDisable() {
        if(xmapHandler != null) {
            xmapHandler.obtainMessage(XMapHandler.LOCATION_DISABLE).sendToTarget();
        }
    }

    @Override
    public void createRoute(double fromLat, double fromLon, double toLat, double toLon) {

    }

    @Override
    public void clearRoute() {

    }

    @Override
    public void destinationShow(double lat, double lon) {
        if(xmapHandler != null) {
            // The coordinates are wrapped in a LatLong before posting, so the handler only has to
            // move the marker.
            LatLong geoPoint = new LatLong(lat, lon);
            xmapHandler.obtainMessage(XMapHandler.DESTINATION_SHOW, geoPoint).sendToTarget();
        }
    }

    @Override
    public void destinationDisable() {
        if(xmapHandler != null) {
            xmapHandler.obtainMessage(XMapHandler.DESTINATION_DISABLE).sendToTarget();
        }
    }

    @Override
    public void finalDestinationShow(double lat, double lon) {

    }

    @Override
    public void finalDestinationDisable() {

    }

    /**
     * Applies the four message codes below on the Handler's Looper; the codes only need to differ
     * from each other.
     */
    private class XMapHandler extends Handler {
        static final int LOCATION_SHOW = 1;
        static final int LOCATION_DISABLE = 2;
        static final int DESTINATION_SHOW = 3;
        static final int DESTINATION_DISABLE = 4;

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case LOCATION_SHOW:
                    // Location updates are dropped while the map view is null or not visible. Only
                    // the MapView's own visibility flag is checked here.
                    if(mapView == null) return;
                    if(mapView.getVisibility() != VISIBLE) return;
                    // The first fix after creation or after a disable builds the overlay, so
                    // locationOverlay is non-null on the next lines.
                    if(followGpsEnabled == false) {
                        enableFollowGPS();
                    }

                    Location location = (Location) msg.obj;

                    // The accuracy value becomes the radius of the circle drawn around the car.
                    locationOverlay.updateLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());

                    // the map is not re-centered on the car while the state is 4
                    if(XConfiguration.getInstance().getState().getCurrentState() != 4)
                        mapView.setCenter(new LatLong(location.getLatitude(), location.getLongitude()));

                    break;
                case LOCATION_DISABLE:
                    disableFollowGPS();
                    break;
                case DESTINATION_SHOW:
                    // Unlike a location update, a destination is handled even when the map view is
                    // hidden; only a null map view stops it.
                    if(mapView == null) return;
                    int visibility = mapView.getVisibility();
                    if(!showDestinationEnabled) enableShowDestination();

                    LatLong tgtPt = (LatLong) msg.obj;
                    destinationOverlay.updateDestination(tgtPt);

                    // The map always re-centers on the destination. When location updates also
                    // arrive, whichever message is handled last decides the center.
                    mapView.setCenter(tgtPt);
                    break;
                case DESTINATION_DISABLE:
                    disableShowDestination();
                    break;
            }
        }
    }
}
