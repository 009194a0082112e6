/*
 * Three-way result for locating a point against a zone.
 */
package lorbetro.zones;

public enum PointPositionEnum {

    INSIDE,
    OUTSIDE,
    BOUNDARY
}
