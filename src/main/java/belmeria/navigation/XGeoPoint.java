/*
 * Mutable snapshot of one location, filled in place by NavigationService.getData; speed is in km/h
 * and obtainTime in seconds.
 */
package belmeria.navigation;

public class XGeoPoint {
    public long obtainTime = 0;
    public double latitude = 0.0d;
    public double longitude = 0.0d;
    public double heading = 0.0d;
    public int satelites = 0;
    public double speed = 0.0d;
    public double altitude = 0.0d;
}
