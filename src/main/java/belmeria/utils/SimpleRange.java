/*
 * A range of a single index, tagged RANGE_TYPE_SIMPLE.
 */
package belmeria.utils;

public class SimpleRange extends Range {
    public short index;

    public SimpleRange(short index) {
        this.index = index;
        rangeType = Range.RANGE_TYPE_SIMPLE;
    }
}
