/*
 * Card payment details holding CardName and CardNumber, null until set; the constructor fixes the
 * final PAYMENT_ID at 4, which sets this type apart from the sibling classes that set one.
 */
package lorbetro.dev.taximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LpbPaymentInfo extends PaymentInfo implements Serializable {
    private static final long serialVersionUID = -6230345269196152395L;

    @SerializedName("PAYMENT_ID")
    public final int PAYMENT_ID;
    @SerializedName("CardName")
    public String CardName;
    @SerializedName("CardNumber")
    public String CardNumber;

    public LpbPaymentInfo() {
        PAYMENT_ID = 4;
    }
}
