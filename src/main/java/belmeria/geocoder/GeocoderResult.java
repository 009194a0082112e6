/*
 * Holds a geocoding answer as a latitude, a longitude and a numeric status code, and implements
 * Serializable so it can go through Java serialization. getStatus turns the code into a fixed
 * English label, and toString prints all three values on separate lines.
 */
package belmeria.geocoder;

import android.content.Context;

import java.io.Serializable;

/**
 * Serializable geocoding result.
 */
public class GeocoderResult implements Serializable {

    private static final long serialVersionUID = -2301869627758679540L;

    public double Lat;
    public double Lon;
    public int Status;
    private final int EC_SUCCESS = 0;
    private final int EC_UNKNOWN_RESULT = 101;
    private final int EC_NO_RESULT = 102;
    private final int EC_ERROR = 666;

    /**
     * Only the codes 0, 101, 102 and 666 have labels. Any other code, for example 42, comes back
     * as "42 - unknown code".
     */
    public String getStatus(Context ctx) {
        switch (Status) {
            case EC_SUCCESS: return "success";
            case EC_ERROR: return "error666";
            case EC_NO_RESULT: return "no result";
            case EC_UNKNOWN_RESULT: return "unknown result";
            default: return Status+" - unknown code";
        }
    }

    public String toString() {
        String ret = "";
        ret += "Status: "+Status+"\n";
        ret +="Lat: "+Lat+"\n";
        ret +="Lon: "+Lon;
        return ret;
    }
}
