/*
 * Position of a point relative to a directed edge, as returned by MapPoint.Classify.
 */
package lorbetro.zones;

public enum PositionEnum {
    LEFT,
    RIGHT,
    BEYOND,
    BEHIND,
    BETWEEN,
    ORIGIN,
    DESTINATION
}
