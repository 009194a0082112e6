/*
 * A directed segment from an origin point to a destination point. MapPoint.Classify and MapZone's
 * containment test use it; both ends are mutable.
 */
package lorbetro.zones;

import java.io.Serializable;

public class MapEdge implements Serializable {

    private static final long serialVersionUID = -3144043970259656507L;

    MapPoint _org;

    public MapPoint getOrg() {
        return _org;
    }

    public void setOrg(MapPoint value) {
        _org = value;
    }

    MapPoint _dest;

    public MapPoint getDest() {
        return _dest;
    }

    public void setDest(MapPoint value) {
        _dest = value;
    }
    public MapEdge(MapPoint org, MapPoint dest) {
        _org = org;
        _dest = dest;
    }
}
