/*
 * Payment details for the ID_PINS kind: a POINTS count and a NUNBER string, defaulting to zero and
 * empty, with PAYMENT_ID fixed to PaymentInfo.ID_PINS.
 */
package lorbetro.dev.taximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PinsPaymentInfo extends PaymentInfo implements Serializable  {

    private static final long serialVersionUID = 7033798594033934053L;

    @SerializedName("PAYMENT_ID")
    public final int PAYMENT_ID = PaymentInfo.ID_PINS;

    @SerializedName("POINTS")
    public int POINTS = 0;

    @SerializedName("NUNBER")
    public String NUNBER = "";

}
