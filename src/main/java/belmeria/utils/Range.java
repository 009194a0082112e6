/*
 * Base for SimpleRange and ComplexRange; rangeType tells which subclass's fields apply.
 */
package belmeria.utils;

public class Range {
    public int rangeType;

    public final static int RANGE_TYPE_SIMPLE = 1;
    public final static int RANGE_TYPE_COMPLEX = 2;
}
