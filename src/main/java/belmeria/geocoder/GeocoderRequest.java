package belmeria.geocoder;

/**
 * A simple geocoder request.
 */
public class GeocoderRequest {
    /**
     * Address text and coordinates are public fields with no validation; callers fill whichever
     * the lookup needs.
     */
    public String TextAddress;
    public double Lat;
    public double Lon;
}
