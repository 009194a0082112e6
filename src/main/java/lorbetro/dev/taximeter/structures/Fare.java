/*
 * Describes a fare as an ID plus a distance part and a time part, each holding a quantity, a rate
 * and a price as Gson-serialized fields. Both parts are created along with the Fare, so toString
 * needs no null checks on a fresh object, and it prints a part only when that part's isEmpty
 * reports false.
 */
package lorbetro.dev.taximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Fare implements Serializable {
    private static final long serialVersionUID = 6699356983514362660L;

    @SerializedName("ID")
    public String ID;
    @SerializedName("DIST_FARE")
    public DistanceFare DIST_FARE = new DistanceFare();
    @SerializedName("TIME_FARE")
    public TimeFare TIME_FARE = new TimeFare();

    public Fare() {
    }

    /**
     * Always writes the ID line; a distance part with KM 2.5, RATE 1.8 and PRICE 4.5 adds the line
     * KM: 2.5; RATE: 1.8; PRICE: 4.5, while an all-zero part adds nothing.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("ID: " + ID + "\n");

        if (!DIST_FARE.isEmpty()) {
            sb.append("KM: " + DIST_FARE.KM);
            sb.append("; RATE: " + DIST_FARE.RATE);
            sb.append("; PRICE: " + DIST_FARE.PRICE);
            sb.append("\n");
        }

        if (!TIME_FARE.isEmpty()) {
            sb.append("MIN: " + TIME_FARE.MIN);
            sb.append("; RATE: " + TIME_FARE.RATE);
            sb.append("; PRICE: " + TIME_FARE.PRICE);
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * A non-static inner class, so each instance holds a reference to its enclosing Fare.
     */
    public class DistanceFare implements Serializable {
        private static final long serialVersionUID = -8086535369884124358L;

        @SerializedName("KM")
        public double KM = 0.0;
        @SerializedName("RATE")
        public double RATE = 0.0;
        @SerializedName("PRICE")
        public double PRICE = 0.0;

        public DistanceFare() {
        }

        /**
         * Empty only when all three values are exactly 0.0; a single non-zero value makes toString
         * print the whole line, zeros included.
         */
        public boolean isEmpty() {
            return KM == 0.0 &&
                    RATE == 0.0 &&
                    PRICE == 0.0;
        }
    }

    public class TimeFare implements Serializable {
        private static final long serialVersionUID = 4797017279887264057L;

        /**
         * MIN here is a String, unlike the double in FareTariffDetails. isEmpty() treats a
         * null MIN from JSON the same as an empty one.
         */
        @SerializedName("MIN")
        public String MIN = "";
        @SerializedName("RATE")
        public double RATE = 0.0;
        @SerializedName("PRICE")
        public double PRICE = 0.0;

        public TimeFare() {
        }

        public boolean isEmpty() {
            return (MIN == null || MIN.equals("")) &&
                    RATE == 0.0 &&
                    PRICE == 0.0;
        }
    }
}
