/*
 * One passenger of a shared order as sent in the passengers reply, with phone, booked slots,
 * payment details, session, price and a paid flag.
 */
package lorbetro.clicktaxi.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.dev.taximeter.structures.PaymentInfo;

public class RSPassenger implements Serializable {

    private static final long serialVersionUID = -110481629628754667L;

    @SerializedName("Telephone")
    public String Telephone;

    @SerializedName("Slots")
    public int Slots;

    /**
     * Two text forms of the payment sit beside the numeric PaymentType and the nested PaymentInfo.
     * The lower-case keys such as payment and price must match the JSON exactly.
     */
    @SerializedName("payment")
    public String payment;

    @SerializedName("strPayment")
    public String strPayment;

    @SerializedName("PaymentType")
    public int PaymentType;

    @SerializedName("ClientCard")
    public String ClientCard;

    @SerializedName("isStorhofahrt")
    public boolean isStorhofahrt;

    @SerializedName("SessionId")
    public long SessionId;

    @SerializedName("price")
    public double price;

    @SerializedName("isPayed")
    public boolean isPayed;

    @SerializedName("paymentInfo")
    public PaymentInfo paymentInfo;

}
