/*
 * A mapsforge marker for the destination that can be moved to a new point and shown or hidden.
 */
package belmeria.map.mapsforge;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * An overlay to mark destination point with some icon.
 */
public class DestinationOverlay extends Marker {

    public DestinationOverlay(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }

    public void updateDestination(LatLong geoPoint) {
        setLatLong(geoPoint);
    }

    /**
     * Visibility is switched on and the position is reset to (0.0, 0.0), so a marker built with a
     * null position has a point until updateDestination moves it.
     */
    public void enable() {
        setVisible(true);
        LatLong ll = new LatLong(0.0,0.0);
        setLatLong(ll);
    }

    public void disable() {
        setVisible(false);
    }
}
