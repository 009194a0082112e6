/*
 * Holds the server's numeric ANSWER to an adjust-coordinates request and turns it into text for
 * display or logging.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.xbt2.R;

@SuppressWarnings("unused")
public class AdjustCoordsResponse implements Serializable {
    private static final long serialVersionUID = 5764110286688806418L;
    @SerializedName("ANSWER")
    public int ANSWER;

    /**
     * Maps ANSWER to a localized string. 0 and 666 have their own shared resources; any other
     * value, say 12, comes back as "12 - " followed by the unknown-code text.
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
        return "ANSWER: " + ANSWER;
    }
}
