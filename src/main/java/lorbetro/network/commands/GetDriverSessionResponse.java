/*
 * Receives the server's answer to the driver-session request: a validation code, licence, driver
 * and car identifiers, the shift id, and the tariff data and switches, all populated by Gson from
 * the annotated keys. Two getStatus overloads map VALIDATION_STATUS to text: one returns fixed
 * English strings, the other localized resources from a Context. Both recognize the same eight
 * codes (0 to 5, 30 and 666) and put the number in front of any code they do not know.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import lorbetro.dev.taximeter.structures.TariffDataJson;
import lorbetro.tariffswitcher.structures.TariffSwitches;
import lorbetro.xbt2.R;

/**
 * Класс ответа на запрос GetDriverSession
 */

@SuppressWarnings("all")
public class GetDriverSessionResponse implements Serializable {

    private static final long serialVersionUID = -6581202348157456235L;

    @SerializedName("VALIDATION_STATUS")
    public int VALIDATION_STATUS;

    @SerializedName("LICENSE_NAME")
    public String LICENSE_NAME;

    @SerializedName("REG_CODE")
    public String REG_CODE;

    @SerializedName("VAT")
    public String VAT;

    @SerializedName("CAR_NUMBER")
    public String CAR_NUMBER;

    @SerializedName("DRIVER_NAME")
    public String DRIVER_NAME;

    @SerializedName("DRIVER_NUMBER")
    public String DRIVER_NUMBER;

    @SerializedName("BRAND_ID")
    public long BRAND_ID;

    @SerializedName("SHIFT_ID")
    public String SHIFT_ID;

    /**
     * Gson leaves this null if the reply omits TARIFF_DATA, so check for null before iterating.
     */
    @SerializedName("TARIFF_DATA")
    public ArrayList<TariffDataJson> TARIFF_DATA;

    @SerializedName("TARIFF_SWITCHES")
    public TariffSwitches TARIFF_SWITCHES;

    /**
     * Needs no Context; code 7, for example, reaches the default and yields "7 - Unknown
     * validation code".
     */
    public String getStatus() {
        switch (VALIDATION_STATUS) {
            case 0:
                return "0 - OK";
            case 1:
                return "1 - No session";
            case 2:
                return "2 - No unit";
            case 3:
                return "3 - No driver";
            case 4:
                return "4 - No car";
            case 5:
                return "5 - Incorrect taximeter time";
            case 30:
                return "30 - No tablet";
            case 666:
                return "666 - Server error";
            default:
                return VALIDATION_STATUS + " - Unknown validation code";
        }
    }

    /**
     * Each known code maps to one shift_get_ string; the default prepends the numeric code, so a
     * code the app does not know still shows its number, e.g. 9 gives "9 - " plus shift_get_xx.
     */
    public String getStatus(Context context) {
        switch (VALIDATION_STATUS) {
            case 0:
                return context.getString(R.string.shift_get_00);
            case 1:
                return context.getString(R.string.shift_get_01);
            case 2:
                return context.getString(R.string.shift_get_02);
            case 3:
                return context.getString(R.string.shift_get_03);
            case 4:
                return context.getString(R.string.shift_get_04);
            case 5:
                return context.getString(R.string.shift_get_05);
            case 30:
                return context.getString(R.string.shift_get_30);
            case 666:
                return context.getString(R.string.shift_get_666);
            default:
                return VALIDATION_STATUS + " - " + context.getString(R.string.shift_get_xx);
        }
    }
}
