/*
 * Holds the server's reply carrying a current map point: ANSWER maps to the shared OK,
 * server-error or unknown-code texts, and toString builds a log line that adds the point only when
 * one is present.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.network.structures.Waypoint;
import lorbetro.xbt2.R;

/**
 * Команда сервер -> устройство.
 * Ответ на получение текущих точек на карте.
 */
public class WaypointResponse implements Serializable {

    private static final long serialVersionUID = 5500601355125340148L;

    /**
     * Ответ от сервера на получение текущих точек на карте.
     */
    @SerializedName("ANSWER")
    public int ANSWER;

    /**
     * Сами данные.
     */
    @SerializedName("POINT")
    public Waypoint POINT;

    public String getStatus(Context ctx) {
        String ret;

        switch (ANSWER) {
            case 0:
                ret = ctx.getString(R.string.common_ec_srv_ok);
                break;
            case 666:
                ret = ctx.getString(R.string.common_ec_srv_666);
                break;
            default:
                // Any code other than 0 or 666, e.g. 3, gives "3 - " followed by the common
                // unknown-code text.
                ret = ANSWER + " - " + ctx.getString(R.string.common_ec_unknown);
                break;
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("ANSWER: " + ANSWER);

        // Checking POINT first keeps toString from throwing when the reply carried no point; then
        // only the ANSWER line is printed.
        if (POINT != null) {
            builder.append("\nPOINT: " + POINT.toLogString());
        }
        return builder.toString();
    }
}
