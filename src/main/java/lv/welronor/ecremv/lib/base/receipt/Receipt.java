/*
 * Builds a fixed-width text receipt from numbered lines and renders it as one string. Line types
 * are inner classes, so each is created through a receipt and pads or fills itself to that
 * receipt's width when rendered. setLine stores lines and tracks the highest number used; getLines
 * yields them in number order, both for toString to join with the separator and for appendReceipt
 * to copy after the current last line.
 */
package lv.welronor.ecremv.lib.base.receipt;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class Receipt {
    /**
     * A repeated line number replaces the earlier line instead of adding a row.
     */
    private TreeMap<Integer, Line> lines = new TreeMap<>();
    private int lastLineNumber = 0;
    private int width;
    private String lineSeparator;

    public Receipt(int width, String lineSeparator) {
        this.width = width;
        this.lineSeparator = lineSeparator;
    }

    /**
     * Returns a new list on each call, ordered by line number: keys 3, 1, 7 yield the lines for 1,
     * 3, 7.
     */
    protected List<Line> getLines() {
        SortedSet<Integer> keys = new TreeSet<>(lines.keySet());
        List<Line> result = new ArrayList<>();
        for (Integer k : keys) {
            result.add(lines.get(k));
        }

        return result;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        List<String> rows = new ArrayList<>();
        for (Line line : getLines()) {
            rows.add(line.render());
        }

        return StringUtils.join(rows, getLineSeparator());
    }

    protected String getLineSeparator() {
        return lineSeparator;
    }

    /**
     * Setting 2, then 5, then 1 leaves lastLineNumber at 5; numbers 3 and 4 stay empty and produce
     * no blank rows.
     */
    public void setLine(int lineNumber, Line line) {
        lines.put(lineNumber, line);
        if (lineNumber > lastLineNumber) {
            lastLineNumber = lineNumber;
        }
    }

    public int getLastLineNumber() {
        return lastLineNumber;
    }

    public void appendReceipt(Receipt receipt) {
        for (Line line : receipt.getLines()) {
            setLine(lastLineNumber + 1, line);
        }
    }

    public int getLineCount() {
        return lines.size();
    }

    public abstract class Line {
        abstract String render();

        private int width;

        public Line() {
            this.width = getWidth();
        }

        public Line(int width) {
            this.width = width;
        }
    }

    public class EmptyLine extends Line {
        @Override
        String render() {
            return StringUtils.repeat(" ", getWidth());
        }
    }

    public class FillerLine extends SingleValueLine {
        public FillerLine(int width, String value) {
            super(width, value);
        }

        public FillerLine(String value) {
            super(value);
        }

        @Override
        String render() {
            // Repeats the whole value width times, so only a one-character value yields a row
            // exactly as wide as the receipt.
            return StringUtils.repeat(getValue(), getWidth());
        }
    }

    public class TwoColumnLine extends Line {
        private String leftValue;
        private String rightValue;

        public TwoColumnLine(int width, String leftValue, String rightValue) {
            super(width);
            this.leftValue = leftValue;
            this.rightValue = rightValue;
        }

        public TwoColumnLine(String leftValue, String rightValue) {
            super();
            this.leftValue = leftValue == null ? "" : leftValue;
            this.rightValue = rightValue == null ? "" : rightValue;
        }

        @Override
        String render() {
            // At width 20, "Total" and "9.99" get 11 spaces between them; when the two values fill
            // the width, the count is zero or negative and StringUtils.repeat adds nothing.
            return leftValue +
                    StringUtils.repeat(" ", getWidth() - leftValue.length() - rightValue.length()) +
                    rightValue;
        }
    }

    public class CenteredLine extends SingleValueLine {

        public CenteredLine(String value) {
            super(value);
        }

        @Override
        String render() {
            // Spare room is split with the smaller half on the left: "abc" at width 10 gets 3
            // spaces before and 4 after.
            return StringUtils.center(getValue(), Receipt.this.getWidth(), ' ');
        }
    }

    public class RightLine extends SingleValueLine {
        public RightLine(int width, String value) {
            super(width, value);
        }

        public RightLine(String value) {
            super(value);
        }

        @Override
        String render() {
            // Pads on the right, so the value starts at the left edge.
            return StringUtils.rightPad(getValue(), Receipt.this.getWidth(), ' ');
        }
    }

    public class LeftLine extends SingleValueLine {
        private String padding = " ";

        public LeftLine(String value) {
            super(value);
        }

        public LeftLine(String value, String padding) {
            super(value);
            this.padding = padding;
        }

        /**
         * Pads on the left to the full width, so the value ends at the right edge.
         */
        @Override
        String render() {
            return StringUtils.leftPad(getValue(), getWidth(), padding);
        }
    }

    public abstract class SingleValueLine extends Line {
        private String value;

        public SingleValueLine(int width, String value) {
            super(width);
            this.value = value == null ? "" : value;
        }

        public SingleValueLine(String value) {
            super();
            this.value = value == null ? "" : value;
        }

        public String getValue() {
            return value;
        }
    }

    public class DottedLine extends SingleValueLine {
        public DottedLine(String value) {
            super(value);
        }

        @Override
        String render() {
            String result = getValue() + " ";
            // At width 10, "Total" becomes "Total ...."; once the value plus its space reach the
            // width, no dots are added.
            result += StringUtils.repeat(".", Receipt.this.width - result.length());

            return result;
        }
    }
}
