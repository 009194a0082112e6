/*
 * Holds twenty integer counters, AKZ01 to AKZ20, as public fields that Gson serializes under their
 * own names, and lets callers address them by number. setCounter and getCounterValue map the
 * numbers 1 to 20 onto the fields through parallel switches, and size reports the count so callers
 * can loop from 1 to size(). A number outside that range is logged and ignored on write, and
 * answered with -1 on read.
 */
package lorbetro.dev.taximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.log.Log;

public class AbsCounters implements Serializable {
    /**
     * Counter n lives in the field named AKZ plus n as two digits; both switches rely on this
     * mapping, so a new counter needs a field, a case in each switch and a larger size().
     */
    @SerializedName("AKZ01")
    public int AKZ01;
    @SerializedName("AKZ02")
    public int AKZ02;
    @SerializedName("AKZ03")
    public int AKZ03;
    @SerializedName("AKZ04")
    public int AKZ04;
    @SerializedName("AKZ05")
    public int AKZ05;
    @SerializedName("AKZ06")
    public int AKZ06;
    @SerializedName("AKZ07")
    public int AKZ07;
    @SerializedName("AKZ08")
    public int AKZ08;
    @SerializedName("AKZ09")
    public int AKZ09;
    @SerializedName("AKZ10")
    public int AKZ10;
    @SerializedName("AKZ11")
    public int AKZ11;
    @SerializedName("AKZ12")
    public int AKZ12;
    @SerializedName("AKZ13")
    public int AKZ13;
    @SerializedName("AKZ14")
    public int AKZ14;
    @SerializedName("AKZ15")
    public int AKZ15;
    @SerializedName("AKZ16")
    public int AKZ16;
    @SerializedName("AKZ17")
    public int AKZ17;
    @SerializedName("AKZ18")
    public int AKZ18;
    @SerializedName("AKZ19")
    public int AKZ19;
    @SerializedName("AKZ20")
    public int AKZ20;

    /**
     * All counters start at 0, the default for int fields.
     */
    public AbsCounters() {
    }

    /**
     * Writes value into the numbered counter: setCounter((short) 3, 500) sets AKZ03 to 500, while
     * 0 or 21 only logs an error and leaves every field unchanged.
     */
    public void setCounter(short counterNumber, int value) {
        switch (counterNumber) {
            case 1:
                AKZ01 = value;
                break;
            case 2:
                AKZ02 = value;
                break;
            case 3:
                AKZ03 = value;
                break;
            case 4:
                AKZ04 = value;
                break;
            case 5:
                AKZ05 = value;
                break;
            case 6:
                AKZ06 = value;
                break;
            case 7:
                AKZ07 = value;
                break;
            case 8:
                AKZ08 = value;
                break;
            case 9:
                AKZ09 = value;
                break;
            case 10:
                AKZ10 = value;
                break;
            case 11:
                AKZ11 = value;
                break;
            case 12:
                AKZ12 = value;
                break;
            case 13:
                AKZ13 = value;
                break;
            case 14:
                AKZ14 = value;
                break;
            case 15:
                AKZ15 = value;
                break;
            case 16:
                AKZ16 = value;
                break;
            case 17:
                AKZ17 = value;
                break;
            case 18:
                AKZ18 = value;
                break;
            case 19:
                AKZ19 = value;
                break;
            case 20:
                AKZ20 = value;
                break;
            default:
                Log.e("ABS", "WTF? Unknown counter = " + counterNumber);
                break;
        }
    }

    /**
     * Reads the numbered counter, so 20 returns AKZ20; an unknown number is logged and yields -1,
     * which is also what a counter holding -1 returns, so the caller sees the two cases alike.
     */
    public int getCounterValue(short counterNumber) {
        switch (counterNumber) {
            case 1:
                return AKZ01;
            case 2:
                return AKZ02;
            case 3:
                return AKZ03;
            case 4:
                return AKZ04;
            case 5:
                return AKZ05;
            case 6:
                return AKZ06;
            case 7:
                return AKZ07;
            case 8:
                return AKZ08;
            case 9:
                return AKZ09;
            case 10:
                return AKZ10;
            case 11:
                return AKZ11;
            case 12:
                return AKZ12;
            case 13:
                return AKZ13;
            case 14:
                return AKZ14;
            case 15:
                return AKZ15;
            case 16:
                return AKZ16;
            case 17:
                return AKZ17;
            case 18:
                return AKZ18;
            case 19:
                return AKZ19;
            case 20:
                return AKZ20;
            default:
                Log.e("ABS", "WTF? Unknown [get] counter = " + counterNumber);
                return -1;
        }
    }

    /**
     * Fixed at 20, the highest valid counter number; numbering starts at 1, so 0 is not a counter.
     */
    public int size() {
        return 20;
    }
}
