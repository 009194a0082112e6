/*
 * A Serializable holder, filled by Gson, for the LPB payment details nested in the
 * payment-completed event.
 */
package lorbetro.clicktaxi.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LpbPayment implements Serializable {

    private static final long serialVersionUID = 360654922770783773L;

    @SerializedName("OrderTypeId")
    public String OrderTypeId;

    /**
     * PaymentId and PaymentState are numeric, so JSON values that aren't numbers make Gson fail to
     * parse the object.
     */
    @SerializedName("PaymentId")
    public int PaymentId;

    @SerializedName("PaymentState")
    public int PaymentState;

    @SerializedName("ActionCode")
    public String ActionCode;

    /**
     * Amount is an int with no unit or scale applied here, while Currency is kept as separate
     * text.
     */
    @SerializedName("Amount")
    public int Amount;

    @SerializedName("CardNumber")
    public String CardNumber;

    @SerializedName("CardName")
    public String CardName;

    @SerializedName("Currency")
    public String Currency;

    @SerializedName("ApprovalCode")
    public String ApprovalCode;

    @SerializedName("Description")
    public String Description;

    @SerializedName("OrderDescription")
    public String OrderDescription;

}
