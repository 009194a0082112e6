/*
 * Carries the server's reply to signing the car onto a bonus route and maps VALIDATION_STATUS to
 * localized text from Android string resources, so getStatus needs a Context.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.xbt2.R;

public class SignCarToBonusRouteResponse implements Serializable {

    private static final long serialVersionUID = 1989158734392960645L;

    /**
     * Ответ от сервера на применение бонусного маршрута.
     */
    @SerializedName("VALIDATION_STATUS")
    public int VALIDATION_STATUS;

    public String getStatus(Context ctx) {
        switch (VALIDATION_STATUS) {
            case 0:
                return ctx.getString(R.string.common_ec_srv_ok);
            case 2:
                return ctx.getString(R.string.sign_route_status_02);
            case 666:
                return ctx.getString(R.string.common_ec_srv_666);
            default:
                // Unmapped codes keep the number in front, e.g. 5 becomes "5 - " followed by the
                // shared unknown-code text.
                return VALIDATION_STATUS + " - " + ctx.getString(R.string.common_ec_unknown);
        }
    }

    @Override
    public String toString() {
        String str;
        str = "Answer: " + VALIDATION_STATUS;
        return str;
    }

}
