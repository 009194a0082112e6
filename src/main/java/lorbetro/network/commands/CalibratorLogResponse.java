/*
 * Holds the server's ANSWER to a calibrator log upload and formats it as a status string.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.xbt2.R;

public class CalibratorLogResponse implements Serializable {
    private static final long serialVersionUID = -4146080105270470586L;
    @SerializedName("ANSWER")
    public int ANSWER;

    /**
     * Uses the same mapping as the other ANSWER-based replies. 0 and 666 use the shared common
     * resources, and anything else gets its number in front of the unknown-code text.
     */
    public String getStatus(Context context) {
        switch (ANSWER) {
            case 0:
                return context.getString(R.string.common_ec_srv_ok);
            case 666:
                return context.getString(R.string.common_ec_srv_666);
            default:
                return ANSWER + " - " + context.getString(R.string.common_ec_unknown);
        }
    }

    @Override
    public String toString() {
        return "Answer: " + ANSWER;
    }
}
