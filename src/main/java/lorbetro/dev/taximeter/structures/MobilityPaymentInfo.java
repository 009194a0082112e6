/*
 * Payment record with an amount in SUM and a DATE_TIME string, which start as 0.0 and empty rather
 * than null; the constructor fixes the final PAYMENT_ID at 1.
 */
package lorbetro.dev.taximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MobilityPaymentInfo extends PaymentInfo implements Serializable {
    private static final long serialVersionUID = 787276706714214660L;

    @SerializedName("PAYMENT_ID")
    public final int PAYMENT_ID;
    @SerializedName("SUM")
    public double SUM = 0.0;
    @SerializedName("DATE_TIME")
    public String DATE_TIME = "";

    public MobilityPaymentInfo() {
        PAYMENT_ID = 1;
    }
}
