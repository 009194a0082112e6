/*
 * Declares the map operations that other code calls on a map view: drawing or clearing a route,
 * showing or hiding the current location, a destination and a final destination. It also declares
 * shutDown, pause and resume for the view's lifecycle. Subclasses supply the drawing with a
 * concrete map engine.
 */
package belmeria.map;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * This base class is used to construct map view and interaction with it.
 */
public abstract class XMap extends RelativeLayout {

    public XMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void createRoute(double fromLat, double fromLon, double toLat, double toLon);
    public abstract void clearRoute();
    public abstract void locationShow(Location location);
    public abstract void locationDisable();
    public abstract void destinationShow(double lat, double lon);
    public abstract void destinationDisable();
    public abstract void finalDestinationShow(double lat, double lon);
    public abstract void finalDestinationDisable();
    public abstract void shutDown();
    public abstract void pause();
    public abstract void resume();
}
