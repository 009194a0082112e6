/*
 * A mapsforge location overlay, made of a marker and an accuracy circle, that can be moved with an
 * accuracy radius and shown or hidden.
 */
package belmeria.map.mapsforge;

import org.mapsforge.map.android.layers.MyLocationOverlay;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * An overlay to track current location with some icon.
 */
public class LocationOverlay extends MyLocationOverlay {

    public LocationOverlay(Marker marker, Circle circle) {
        super(marker, circle);
    }

    public void updateLocation(double lat, double lon, float accuracy) {
        setPosition(lat, lon, accuracy);
    }

    public void enable() {
        // The position is reset to (0.0, 0.0) with accuracy 1 before the overlay is made visible,
        // so it has a position until the first real fix.
        setPosition(0.0, 0.0, 1.0f);
        setVisible(true);
    }

    public void disable() {
        setVisible(false);
    }
}
