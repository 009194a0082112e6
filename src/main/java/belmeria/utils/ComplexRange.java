/*
 * A range given by start and end values, tagged RANGE_TYPE_COMPLEX so holders of a Range can tell
 * it from SimpleRange.
 */
package belmeria.utils;

public class ComplexRange extends Range {
    public short start;
    public short end;

    public ComplexRange(short start, short end) {
        this.start = start;
        this.end = end;

        rangeType = Range.RANGE_TYPE_COMPLEX;
    }
}
