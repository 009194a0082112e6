/*
 * A named, identified polygon zone whose vertices are taken in list order, with a closing edge
 * from the last vertex back to the first. IsExistInThisZone walks every edge, classifies it
 * against the query point with MapPoint.Classify, and toggles a parity bit for each crossing. The
 * copy constructor gives the copy its own list holding the same point objects.
 */
package lorbetro.zones;

import java.io.Serializable;
import java.util.ArrayList;

public class MapZone implements Serializable {

    private static final long serialVersionUID = -9124402726773790363L;

    private boolean _isActive = true;
    public boolean isActive() {
        return _isActive;
    }

    public void setActive(boolean active) {
        _isActive = active;
    }

    private String _name;
    public String getName() {
        return _name;
    }

    private long ID;
    public long getDistrictId() {
        return ID;
    }

    /**
     * getPointList returns this list itself, so callers that change it change the zone.
     */
    private ArrayList<MapPoint> POINTS;
    public ArrayList<MapPoint> getPointList() {
        return POINTS;
    }

    public void setPointList(ArrayList<MapPoint> value) {
        POINTS = value;
    }

    // Crossing-parity test; a point on the boundary counts as inside.
    public boolean IsExistInThisZone(double latitude, double longitude) {
        // MapPoint takes longitude first, which swaps this method's argument order.
        MapPoint pnt = new MapPoint(longitude, latitude);

        int parity = 0;
        // With fewer than three vertices there is no area, so the answer is false.
        if (POINTS.size() < 3) return false;

        for (int i = 0; i < POINTS.size(); i++) {
            MapPoint a = POINTS.get(i);
            MapPoint b;
            // The last vertex pairs with the first, which closes the polygon.
            if (i + 1 >= POINTS.size()) b = POINTS.get(0);
            else b = POINTS.get(i + 1);

            MapEdge e = new MapEdge(a, b);
            // For the square with (lon,lat) vertices (0,0), (2,0), (2,2), (0,2) and the point
            // (1,1), only the edge (2,0)→(2,2) counts as a crossing. Parity ends at 1, so the
            // point is inside.
            switch (edgeType(pnt, e)) {
                case CROSSING:
                    parity ^= 1;
                    break;
                case TOUCHING:
                    return true;
                case INESSENTIAL:
                    break;
            }
        }
        return parity == 1;
    }


    public MapZone(long id, String name) {
        this._name = name;
        this.ID = id;
        POINTS = new ArrayList<>();
    }

    public MapZone(MapZone zone) {
        this.ID = zone.ID;
        this._name = zone.getName();
        this.POINTS = new ArrayList<>(zone.getPointList());
        this._isActive = zone.isActive();
    }

    /**
     * LEFT counts only upward edges and RIGHT only downward ones, each with a half-open latitude
     * range. This stops a vertex shared by two edges from being counted twice. A point on the
     * segment is TOUCHING; collinear points beyond either end do not matter.
     */
    private EdgePositionEnum edgeType(MapPoint pnt, MapEdge e) {
        MapPoint next_org = e.getOrg();
        MapPoint next_dest = e.getDest();
        switch (pnt.Classify(e)) {
            case LEFT:
                return ((next_org.getLatitude() < pnt.getLatitude()) && (pnt.getLatitude() <= next_dest.getLatitude())) ? EdgePositionEnum.CROSSING : EdgePositionEnum.INESSENTIAL;
            case RIGHT:
                return ((next_dest.getLatitude() < pnt.getLatitude()) && (pnt.getLatitude() <= next_org.getLatitude())) ? EdgePositionEnum.CROSSING : EdgePositionEnum.INESSENTIAL;
            case BETWEEN:
            case ORIGIN:
            case DESTINATION:
                return EdgePositionEnum.TOUCHING;
            default:
                return EdgePositionEnum.INESSENTIAL;
        }
    }
}
