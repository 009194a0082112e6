/*
 * Serializable thresholds for the GPS jump filter in NavigationService: TIME_RANGE in
 * milliseconds, DISTANCE in metres.
 */
package belmeria.navigation;

import java.io.Serializable;

public class GpsFilterConfig implements Serializable {
    private static final long serialVersionUID = 1086573215077163187L;
    public long TIME_RANGE;
    public int DISTANCE;
}
