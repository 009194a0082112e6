/*
 * Holds a route's distance and time decoded from JSON, with a debug string.
 */
package belmeria.map.webmap;

import java.util.Locale;

public class RouteInfo {
    public int Distance;
    public long Time;

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "ri = [dist = %d, time = %d]", Distance, Time);
    }
}
