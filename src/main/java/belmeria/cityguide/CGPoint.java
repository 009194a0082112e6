package belmeria.cityguide;

/**
 * Data class for holding LON-LAT points
 */
public class CGPoint {
    /**
     * Public and unchecked. Callers treat 0,0 as "no point".
     */
    public double lat, lon;

    /**
     * Constructor
     */
    public CGPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
