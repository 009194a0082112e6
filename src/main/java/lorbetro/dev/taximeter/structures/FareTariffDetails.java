/*
 * Has the same layout as Fare, adding a HAS_TARIFF_DETAILS flag and making MIN numeric in the time
 * part. toString always prints the ID and the flag, then a distance or time line only for a part
 * whose isEmpty reports false. The time line shows MIN through getTime as hours and minutes rather
 * than as the raw number.
 */
package lorbetro.dev.taximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

import lorbetro.utils.Utils;

public class FareTariffDetails implements Serializable {
    private static final long serialVersionUID = -7533992705361994302L;

    @SerializedName("ID")
    public String ID;
    @SerializedName("HAS_TARIFF_DETAILS")
    public boolean HAS_TARIFF_DETAILS;
    @SerializedName("DIST_FARE")
    public DistanceFare DIST_FARE = new DistanceFare();
    @SerializedName("TIME_FARE")
    public TimeFare TIME_FARE = new TimeFare();

    public FareTariffDetails() {
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("ID: " + ID + "\n");
        sb.append("T_DET: " + HAS_TARIFF_DETAILS + "\n");

        if (!DIST_FARE.isEmpty()) {
            sb.append("KM: " + DIST_FARE.KM);
            sb.append("; RATE: " + DIST_FARE.RATE);
            sb.append("; PRICE: " + DIST_FARE.PRICE);
            sb.append("\n");
        }

        if (!TIME_FARE.isEmpty()) {
            sb.append("MIN: " + TIME_FARE.getTime());
            sb.append("; RATE: " + TIME_FARE.RATE);
            sb.append("; PRICE: " + TIME_FARE.PRICE);
            sb.append("\n");
        }

        return sb.toString();
    }

    public class DistanceFare implements Serializable {
        private static final long serialVersionUID = -874011375843443464L;

        @SerializedName("KM")
        public double KM = 0.0;
        @SerializedName("RATE")
        public double RATE = 0.0;
        @SerializedName("PRICE")
        public double PRICE = 0.0;

        public DistanceFare() {
        }

        public boolean isEmpty() {
            return KM == 0.0 &&
                    RATE == 0.0 &&
                    PRICE == 0.0;
        }
    }

    /**
     * Unlike the time part in Fare, MIN here is a double, so a fresh instance holds 0.0 and
     * getTime shows 0:00.
     */
    public class TimeFare implements Serializable {
        private static final long serialVersionUID = 6828840844019353283L;

        @SerializedName("MIN")
        public double MIN = 0.0;
        @SerializedName("RATE")
        public double RATE = 0.0;
        @SerializedName("PRICE")
        public double PRICE = 0.0;

        public TimeFare() {
        }

        /**
         * Treats MIN as fractional hours: the integer part becomes the hours, and the fraction
         * times 60, passed through Utils.round with 0, becomes the minutes, so 2.25 gives 2 and 15
         * and formats as 2:15.
         */
        public String getTime() {
            double val = MIN;
            int hours = (int) val;
            int minutes = (int) Utils.round((val - hours) * 60d, 0);

            // Minutes are zero-padded to two digits, so 1.1 gives 1:06; the default locale decides
            // which digits are used.
            String result = String.format(Locale.getDefault(), "%d:%02d", hours, minutes);

            return result;
        }

        public boolean isEmpty() {
            return MIN == 0.0 &&
                    RATE == 0.0 &&
                    PRICE == 0.0;
        }
    }
}
