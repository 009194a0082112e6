/*
 * Server reply to the unified card request, filled by Gson from the JSON keys named in
 * SerializedName. The TYPE_ constants give names to the values 0 to 3 of Type. The discount,
 * nominal and tariff fields each form a separate id-and-value group. ANSWER is the status code
 * that getStatus turns into text, and toString dumps the fields for logging.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.xbt2.R;

@SuppressWarnings("unused")
public class CardUnifiedResponse implements Serializable {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_DISCOUNT = 1;
    public static final int TYPE_FIXPRICE = 2;
    public static final int TYPE_TARIFF = 3;
    @SerializedName("ANSWER")
    public int ANSWER;
    @SerializedName("Type")
    public int Type;
    @SerializedName("OWNER")
    public String OWNER;
    @SerializedName("DISCOUNT_ID")
    public long DISCOUNT_ID;
    @SerializedName("DISCOUNT")
    public double DISCOUNT;
    @SerializedName("NOMINAL_ID")
    public long NOMINAL_ID;
    @SerializedName("NOMINAL")
    public double NOMINAL;
    @SerializedName("TARIFF_ID")
    public long TARIFF_ID;
    @SerializedName("TARIFF")
    public int TARIFF;
    @SerializedName("TARIFF_CRC")
    public int TARIFF_CRC;
    @SerializedName("DO_AUTO_PAYMENT")
    public boolean DO_AUTO_PAYMENT;

    /**
     * 0 and 666 map to shared resources. Any other ANSWER, say 5, returns "5 - " plus the
     * unknown-code text.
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

    /**
     * Prints each field on its own line, leaving out OWNER.
     */
    @Override
    public String toString() {
        return "Type: " + Type + "\nDiscountId: " + DISCOUNT_ID + "\nDiscount: " + DISCOUNT + "\nNominalId: " + NOMINAL_ID + "\nNominal: " + NOMINAL + "\nTariffId: " + TARIFF_ID + "\nTariff: " + TARIFF + "\nTariffCRC: " + TARIFF_CRC + "\nAutoPayment: " + DO_AUTO_PAYMENT + "\nAnswer: " + ANSWER;
    }
}
