/*
 * Serializable holder for extended order data: an id, its waypoints, client and company names, and
 * driver notes.
 */
package lorbetro.network.structures;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class AdditionalOrderInfo implements Serializable {
    private static final long serialVersionUID = 7728667320290306033L;

    public long Id;
    public ArrayList<Waypoint> WayPoints;
    public String CLIENT_NAME;
    public String COMPANY_NAME;
    public String DRIVER_NOTES;

    @Override
    public String toString() {
        // Uses the default locale; null fields print as "null", and the waypoint list prints each
        // Waypoint through its own toString.
        return String.format(Locale.getDefault(),
                "%d wp = %s, client = %s, company = %s, notes = %s",
                Id, WayPoints, CLIENT_NAME, COMPANY_NAME, DRIVER_NOTES);
    }
}
