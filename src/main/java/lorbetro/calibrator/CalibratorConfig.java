/*
 * Thresholds for Calibrator, filled by Gson using the JSON keys in the SerializedName annotations.
 */
package lorbetro.calibrator;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class CalibratorConfig implements Serializable{

    @SerializedName("MIN_SPEED")
    public float MIN_SPEED;
    @SerializedName("MIN_ACCURACY")
    public float MIN_ACCURACY;
    @SerializedName("MIN_SATELLITES")
    public int MIN_SATELLITES;
    @SerializedName("BEARING_RANGE")
    public float BEARING_RANGE;
    @SerializedName("TIME_RANGE")
    public long TIME_RANGE;
    @SerializedName("MIN_VER_DISTANCE")
    public float MIN_VER_DISTANCE;


    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "config: speed=%.3f, acc=%.3f, sat=%d, bear=%.3f, time=%d, dist=%.3f",
                MIN_SPEED, MIN_ACCURACY, MIN_SATELLITES, BEARING_RANGE, TIME_RANGE, MIN_VER_DISTANCE);
    }


}
