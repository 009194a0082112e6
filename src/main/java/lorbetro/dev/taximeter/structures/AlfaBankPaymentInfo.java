/*
 * Card payment details holding CardName and CardNumber, null until set; the constructor fixes the
 * final PAYMENT_ID at 5, and it cannot be reassigned afterwards.
 */
package lorbetro.dev.taximeter.structures;

import com.google.gson.annotations.SerializedName;

public class AlfaBankPaymentInfo extends PaymentInfo {
    private static final long serialVersionUID = -8187845525420525592L;

    @SerializedName("PAYMENT_ID")
    public final int PAYMENT_ID;
    @SerializedName("CardName")
    public String CardName;
    @SerializedName("CardNumber")
    public String CardNumber;

    public AlfaBankPaymentInfo() {
        PAYMENT_ID = 5;
    }
}
