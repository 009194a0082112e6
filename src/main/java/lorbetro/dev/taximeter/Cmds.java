/*
 * Byte codes for taximeter commands and data. Several values repeat: DATA_PAYCHECK_22 equals
 * TAX_CMD_3 and DATA_PAYCHECK_FULL equals TAX_CMD_4, so a byte alone does not show which constant
 * produced it.
 */
package lorbetro.dev.taximeter;

public class Cmds {
    public static final byte TAX_CMD_1 = 0x01;
    public static final byte TAX_CMD_2 = 0x02;
    public static final byte TAX_CMD_3 = 0x03;
    public static final byte TAX_CMD_4 = 0x04;
    public static final byte TAX_CMD_5 = 0x05;
    public static final byte TAX_CMD_6 = 0x06;
    public static final byte TAX_CMD_7 = 0x07;
    public static final byte TAX_CMD_8 = 0x08;
    public static final byte TAX_CMD_9 = 0x09;
    public static final byte TAX_CMD_10 = 0x0A;
    public static final byte TAX_CMD_11 = 0x0B;
    public static final byte TAX_CMD_12 = 0x0C;
    public static final byte TAX_CMD_13 = 0x0D;
    public static final byte TAX_CMD_14 = 0x0E;
    public static final byte REQUEST_STATE = 0x53;
    public static final byte DATA_PAYCHECK_22 = 0x03;
    public static final byte DATA_PAYCHECK_FULL = 0x04;
    /**
     * Same value as TAX_CMD_1; two equal constants cannot both be case labels in one switch.
     */
    public static final byte DEV_INCOMPLETE_PAYCHECK = 0x01;
}
