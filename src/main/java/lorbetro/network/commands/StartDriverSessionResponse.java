/*
 * Holds the server's answer to starting a driver's shift: the outcome code plus driver, car,
 * tariff, shift and balance data for the device to use next. Two getStatus overloads map the same
 * codes (0 to 17, 30 to 33, and 666) to text. The no-argument one builds fixed English strings
 * with the number in front, for logs, while the Context one reads the matching shift_start_ string
 * resource for display. Both fall back to the raw number plus a generic suffix for any other code,
 * so a new code has to be added to both switches.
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
 * Команда сервер -> устройство.
 * Ответ на регистрацию (старт) смены.
 */
public class StartDriverSessionResponse implements Serializable {

    /**
     * Fixed version id keeps Java serialization of this class stable across compatible field
     * changes; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = -8461668304405402788L;

    /**
     * Код ответа о результате старта смены.
     */
    @SerializedName("VALIDATION_STATUS")
    public int VALIDATION_STATUS;

    /**
     * Содержимое кода регистрации, который водитель
     * ввел вручную (может быть пустой строкой).
     */
    @SerializedName("REG_CODE")
    public String REG_CODE;


    /**
     * Номер водителя.
     * (может быть пустой строкой).
     */
    @SerializedName("DRIVER_NUMBER")
    public String DRIVER_NUMBER;


    /**
     * Имя водителя, полученное от сервера.
     */
    @SerializedName("DRIVER_NAME")
    public String DRIVER_NAME;


    /**
     * Информация о лицензии водителя
     */
    @SerializedName("LICENSE_NAME")
    public String LICENSE_NAME;

    /**
     * Номер машины.
     */
    @SerializedName("CAR_NUMBER")
    public String CAR_NUMBER;

    /**
     * Идентификатор тарифа.
     */
    @SerializedName("TARIFF")
    public String TARIFF;


    /**
     * Данные тарифа
     */
    @SerializedName("TARIFF_DATA")
    public ArrayList<TariffDataJson> TARIFF_DATA;

    /**
     * Включение/выключение отдельных тарифов.
     */
    @SerializedName("TARIFF_SWITCHES")
    public TariffSwitches TARIFF_SWITCHES;

    /**
     * Идентификатор смены, созданной на сервере.
     */
    @SerializedName("SHIFT_ID")
    public String SHIFT_ID;

    /**
     * Способ расчета НДС.
     */
    @SerializedName("VAT")
    public String VAT;

    /**
     * ID бренда автомобиля, на котором работает водитель.
     */
    @SerializedName("BRAND_ID")
    public long BRAND_ID;

    /**
     * Количество непринятых смен водителя.
     */
    @SerializedName("COUNT_NO_ACCEPT_SHIFT")
    public long COUNT_NO_ACCEPT_SHIFT;

    /**
     * Количество смен, отработанных водителем без процессинга.
     */
    @SerializedName("COUNT_NO_BANK_PAYED_SHIFT")
    public long COUNT_NO_BANK_PAYED_SHIFT;

    /**
     * Баланс водителя.
     */
    @SerializedName("BALANCE")
    public double BALANCE;

    /**
     * Получить описание кода ошибки.
     */
    public String getStatus() {
        // ret is assigned in every branch, including the default, so it is always set before the
        // single return.
        String ret;

        // If the reply omits VALIDATION_STATUS, the int keeps Java's default of 0 and this reports
        // "0 - OK".
        switch (VALIDATION_STATUS) {
            case 0:
                // Each English case repeats its code at the start, e.g. status 5 yields "5 - Bad
                // driver balance", so a log line shows both number and meaning.
                ret = "0 - OK";
                break;
            case 1:
                ret = "1 - No driver";
                break;
            case 2:
                ret = "2 - More than one session";
                break;
            case 3:
                ret = "3 - No car";
                break;
            case 4:
                ret = "4 - Driver is not active";
                break;
            case 5:
                ret = "5 - Bad driver balance";
                break;
            case 6:
                ret = "6 - Car is not active";
                break;
            case 7:
                ret = "7 - Car is blocked";
                break;
            case 8:
                ret = "8 - Car is blocked on time";
                break;
            case 9:
                ret = "9 - Car is not on board";
                break;
            case 10:
                ret = "10 - Incorrect MAC address";
                break;
            case 11:
                ret = "11 - Incorrect CRC";
                break;
            case 12:
                ret = "12 - No accepted shifts";
                break;
            case 13:
                ret = "13 - No board";
                break;
            case 14:
                ret = "14 - No tariff";
                break;
            case 15:
                ret = "15 - No IMEI";
                break;
            case 16:
                ret = "16 - Incorrect TAX serial";
                break;
            case 17:
                ret = "17 - Wrong taximeter time";
                break;
            // Codes 18 to 29 have no case and reach the default branch, e.g. 20 yields "20 -
            // Unknown validation code".
            case 30:
                ret = "30 - No compatible company";
                break;
            case 31:
                ret = "31 - No compatible car";
                break;
            case 32:
                ret = "32 - Driver has no company";
                break;
            case 33:
                ret = "33 - Tablet has no company";
                break;
            case 666:
                ret = "666 - Server Error";
                break;
            default:
                // The int is concatenated first, so negative or unexpected values such as -1 still
                // produce readable text instead of failing.
                ret = VALIDATION_STATUS + " - Unknown validation code";
                break;
        }
        return ret;
    }

    /**
     * Localized counterpart of getStatus(): the same codes in the same order, each reading a
     * shift_start_ resource named after its code; ctx must be non-null because every branch calls
     * ctx.getString.
     */
    public String getStatus(Context ctx) {
        String ret;

        switch (VALIDATION_STATUS) {
            case 0:
                // This method adds no number to the mapped cases itself; only the default branch
                // prepends the code.
                ret = ctx.getString(R.string.shift_start_00);
                break;
            case 1:
                ret = ctx.getString(R.string.shift_start_01);
                break;
            case 2:
                ret = ctx.getString(R.string.shift_start_02);
                break;
            case 3:
                ret = ctx.getString(R.string.shift_start_03);
                break;
            case 4:
                ret = ctx.getString(R.string.shift_start_04);
                break;
            case 5:
                ret = ctx.getString(R.string.shift_start_05);
                break;
            case 6:
                ret = ctx.getString(R.string.shift_start_06);
                break;
            case 7:
                ret = ctx.getString(R.string.shift_start_07);
                break;
            case 8:
                ret = ctx.getString(R.string.shift_start_08);
                break;
            case 9:
                ret = ctx.getString(R.string.shift_start_09);
                break;
            case 10:
                ret = ctx.getString(R.string.shift_start_10);
                break;
            case 11:
                ret = ctx.getString(R.string.shift_start_11);
                break;
            case 12:
                ret = ctx.getString(R.string.shift_start_12);
                break;
            case 13:
                ret = ctx.getString(R.string.shift_start_13);
                break;
            case 14:
                ret = ctx.getString(R.string.shift_start_14);
                break;
            case 15:
                ret = ctx.getString(R.string.shift_start_15);
                break;
            case 16:
                ret = ctx.getString(R.string.shift_start_16);
                break;
            case 17:
                ret = ctx.getString(R.string.shift_start_17);
                break;
            // Codes 30 to 33 follow the same gap after 17 as the English switch; keep the two
            // lists aligned when editing either.
            case 30:
                ret = ctx.getString(R.string.shift_start_30);
                break;
            case 31:
                ret = ctx.getString(R.string.shift_start_31);
                break;
            case 32:
                ret = ctx.getString(R.string.shift_start_32);
                break;
            case 33:
                ret = ctx.getString(R.string.shift_start_33);
                break;
            case 666:
                ret = ctx.getString(R.string.shift_start_666);
                break;
            default:
                // Unknown codes join the number with the shift_start_xx text, e.g. 99 becomes "99
                // - " followed by that resource.
                ret = VALIDATION_STATUS + " - " + ctx.getString(R.string.shift_start_xx);
                break;
        }
        return ret;
    }
}
