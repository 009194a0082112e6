/*
 * A Serializable holder, filled by Gson, for a card payment result nested in the payment-completed
 * event. The JSON keys mix capitalized and lower-case names, so each @SerializedName must match
 * its key exactly.
 */
package lorbetro.clicktaxi.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AlfaBankPayment implements Serializable {

    private static final long serialVersionUID = 6865074967691323716L;

    @SerializedName("Ip")
    public String Ip;

    @SerializedName("OrderNumber")
    public String OrderNumber;

    @SerializedName("OrderStatus")
    public int OrderStatus;

    @SerializedName("ErrorCode")
    public int ErrorCode;

    @SerializedName("ErrorMessage")
    public String ErrorMessage;

    /**
     * Amount is an int with no scale applied here, unlike the double Price on the request
     * messages.
     */
    @SerializedName("Amount")
    public int Amount;

    @SerializedName("currency")
    public String currency;

    @SerializedName("clientId")
    public String clientId;

    @SerializedName("bindingId")
    public String bindingId;

    /**
     * authCode is numeric while approvalCode is text, so a non-numeric authCode value in the JSON
     * makes Gson fail to parse the whole object.
     */
    @SerializedName("authCode")
    public int authCode;

    @SerializedName("Pan")
    public String Pan;

    @SerializedName("expiration")
    public String expiration;

    @SerializedName("cardholderName")
    public String cardholderName;

    @SerializedName("approvalCode")
    public String approvalCode;

}
