/*
 * A planar point with longitude as the x axis and latitude as the y axis, named LON and LAT for
 * Gson. It supports vector addition, subtraction and length. Classify places the point relative to
 * a directed segment, which MapZone uses for polygon containment.
 */
package lorbetro.zones;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MapPoint implements Serializable {

    private static final long serialVersionUID = -1809915105293941894L;

    @SerializedName("LON")
    private double LON;

    public double getLongitude() {
        return LON;
    }

    public void setLongitude(double value) {
        LON = value;
    }

    @SerializedName("LAT")
    private double LAT;

    public double getLatitude() {
        return LAT;
    }

    public void setLatitude(double value) {
        LAT = value;
    }


    /**
     * Longitude comes first, which is the reverse of the latitude, longitude order used by MapZone
     * and ZoneCalculator.
     */
    public MapPoint(double longitude, double latitude) {
        LON = longitude;
        LAT = latitude;
    }

    public static MapPoint operator_plus(MapPoint a, MapPoint b) {
        return new MapPoint(a.getLongitude() + b.getLongitude(), a.getLatitude() + b.getLatitude());
    }

    public static MapPoint operator_minus(MapPoint a, MapPoint b) {
        return new MapPoint(a.getLongitude() - b.getLongitude(), a.getLatitude() - b.getLatitude());
    }


    public double Length() {
        return Math.sqrt(LON * LON + LAT * LAT);
    }

    public PositionEnum Classify(MapEdge e) {
        return this.Classify(e.getOrg(), e.getDest());
    }

    /**
     * The sign of the cross product of (dest−org) and (this−org) picks LEFT or RIGHT. For org
     * (0,0), dest (2,0) and this (1,1), a=(2,0) and b=(1,1), so sa=2·1−1·0=2, giving LEFT.
     * Collinear points are split into BEHIND the origin, BEYOND the destination, or on the
     * segment. ORIGIN and DESTINATION compare references with ==, so an equal-valued copy of an
     * endpoint yields BETWEEN.
     */
    public PositionEnum Classify(MapPoint org, MapPoint dest) {
        MapPoint a = MapPoint.operator_minus(dest, org);
        MapPoint b = MapPoint.operator_minus(this, org);
        double sa = a.getLongitude() * b.getLatitude() - b.getLongitude() * a.getLatitude();
        if (sa > 0.0) return PositionEnum.LEFT;
        if (sa < 0.0) return PositionEnum.RIGHT;
        if ((a.getLongitude() * b.getLongitude() < 0.0) || (a.getLatitude() * b.getLatitude() < 0.0))
            return PositionEnum.BEHIND;
        if (a.Length() < b.Length()) return PositionEnum.BEYOND;
        if (org == this) return PositionEnum.ORIGIN;
        if (dest == this) return PositionEnum.DESTINATION;
        return PositionEnum.BETWEEN;
    }
}
