/*
 * Outcome of testing one zone edge against a point in the crossing-parity containment check.
 */
package lorbetro.zones;

public enum EdgePositionEnum {
    TOUCHING,
    CROSSING,
    INESSENTIAL
}
