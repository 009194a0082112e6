/*
 * Serializable order record with pickup and destination text, coordinates and an optional list of
 * waypoints. The waypoint list is null until updateWaypoints sets it or addWaypoint creates it on
 * first use. extractLastCheckedWaypoint removes and returns the last waypoint marked selected.
 */
package belmeria.utils;

import java.io.Serializable;
import java.util.ArrayList;

import lorbetro.network.structures.Waypoint;

public class SimpleOrder implements Serializable
{
    private static final long serialVersionUID = -2342690005555836237L;

    public SimpleOrder() {
        if (waypoints != null) {
            waypoints.clear();
            waypoints = null;
        }

        needWaypointRefresh = false;
        // clientName, clientPhone and companyName have no initializer, so they are set to empty
        // strings here to avoid nulls.
        clientName = "";
        clientPhone = "";
        companyName = "";

        clickTaxiBrandId = 0;
        sharedOrderId = 0;
        clickTaxiPaymentMethod = 0;
    }

    public boolean needWaypointRefresh = false;
	public long orderId = 0;
	public String from = "";
    public String adjFrom = "";
	public String to = "";
	public String estGain = "";
	public String time = "";
	public String notes = "";
	public double fromLat = 0;
	public double fromLon = 0;
    public double altFromLat = 0;
    public double altFromLon = 0;
    public double toLat = 0;
    public double toLon = 0;
    public String estBoarding = "";
    public ArrayList<Waypoint> waypoints;
    public String specialNotes = "";
    public String driverNotes = "";

    public String autoOfferNr = "";
    public String autoProductNr = "";

    public long sharedOrderId;
    public String companyName;
    public long clickTaxiBrandId;
    public String clientName;
    public String clientPhone;
    public int clickTaxiPaymentMethod;

    public void updateWaypoints(ArrayList<Waypoint> points){
        // Keeps the given list itself, so later changes to it show up in this order; passing null
        // clears the waypoints.
        this.waypoints = points;
    }

    public void addWaypoint(Waypoint point){
        // Creates the list on first use, since it starts as null.
        if(this.waypoints == null){
            this.waypoints = new ArrayList<>();
        }
        this.waypoints.add(point);
    }

    public Waypoint extractLastCheckedWaypoint() {
	    if (waypoints == null) {
	        return null;
        }

        int index = -1;
	    // Scans the whole list so the last selected waypoint wins; with selected flags false,
	    // true, true, index 2 is chosen.
	    for (int i = 0; i < waypoints.size(); i++) {
	        Waypoint wp = waypoints.get(i);
	        if (wp.isSelected) {
	            index = i;
            }
        }

        if (index != -1) {
	        // remove(int) takes the entry out of the order, and the returned object is that same
	        // instance.
	        Waypoint copy = waypoints.get(index);
	        waypoints.remove(index);

	        return copy;
        }

	    // Returns null when the list is empty or no waypoint is selected.
	    return null;
	}
}
