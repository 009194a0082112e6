/*
 * Carries the server's verdict on the device's tariff check, together with the tariff in string
 * form and its detailed data. getStatus turns ANSWER into localized text from verify_tariff_
 * resources for codes 0 to 5 and 666; any other code gets its number plus the verify_tariff_xx
 * text.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lorbetro.dev.taximeter.structures.TariffDataJson;
import lorbetro.xbt2.R;

/**
 * Команда сервер -> устройство.
 * Ответ на проверку тарифа.
 */
public class TariffVerificationResponse implements Serializable {

    private static final long serialVersionUID = -432626626322658988L;

    /**
     * Ответ от сервера на проверку тарифа.
     */
    @SerializedName("ANSWER")
    public int ANSWER;

    /**
     * Сохраненный тариф в строковом представлении.
     */
    @SerializedName("TARIFF")
    public String TARIFF;

    /**
     * Данные тарифа
     */
    @SerializedName("TARIFF_DATA")
    public ArrayList<TariffDataJson> TARIFF_DATA;

    public String getStatus(Context ctx) {
        String ret;

        switch (ANSWER) {
            case 0:
                ret = ctx.getString(R.string.verify_tariff_00);
                break;
            case 1:
                ret = ctx.getString(R.string.verify_tariff_01);
                break;
            case 2:
                ret = ctx.getString(R.string.verify_tariff_02);
                break;
            case 3:
                ret = ctx.getString(R.string.verify_tariff_03);
                break;
            case 4:
                ret = ctx.getString(R.string.verify_tariff_04);
                break;
            case 5:
                ret = ctx.getString(R.string.verify_tariff_05);
                break;
            case 666:
                ret = ctx.getString(R.string.verify_tariff_666);
                break;
            default:
                // Example: ANSWER 7 has no case and becomes "7 - " followed by the
                // verify_tariff_xx text.
                ret = ANSWER + " - " + ctx.getString(R.string.verify_tariff_xx);
                break;
        }
        return ret;
    }

    @Override
    public String toString() {
        String str;
        // TARIFF_DATA is appended through the list's own toString, so a null list prints "null"
        // and each element prints however its class renders it.
        str = "TARIFF: " + TARIFF + "\n";
        str += "TARIFF_DATA: " + TARIFF_DATA + "\n";
        str += "Answer: " + ANSWER;
        return str;
    }
}
