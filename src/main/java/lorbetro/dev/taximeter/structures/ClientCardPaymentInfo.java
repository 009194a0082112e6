/*
 * Payment details with the card OWNER and NUMBER as strings, null until set; the constructor fixes
 * the final PAYMENT_ID at 3, distinct from the 1, 4 and 5 used by the sibling classes.
 */
package lorbetro.dev.taximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClientCardPaymentInfo extends PaymentInfo implements Serializable {
    private static final long serialVersionUID = -463624551925973722L;

    @SerializedName("PAYMENT_ID")
    public final int PAYMENT_ID;
    @SerializedName("OWNER")
    public String OWNER;
    @SerializedName("NUMBER")
    public String NUMBER;

    public ClientCardPaymentInfo() {
        PAYMENT_ID = 3;
    }
}
