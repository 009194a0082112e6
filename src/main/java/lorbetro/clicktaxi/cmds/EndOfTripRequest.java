/*
 * A message that reports a finished trip: order, session, shared order, brand, payment type, route
 * ends, price and currency. Gson maps its public fields to the JSON keys given by @SerializedName,
 * and the constructor tags every instance with command code 32.
 */
package lorbetro.clicktaxi.cmds;

import com.google.gson.annotations.SerializedName;

import lorbetro.clicktaxi.CtMessage;

public class EndOfTripRequest extends CtMessage {

    private static final long serialVersionUID = 3484862575559122117L;

    @SerializedName("OrderId")
    public long OrderId;

    @SerializedName("SessionId")
    public long SessionId;

    @SerializedName("SharedOrderId")
    public long SharedOrderId;

    @SerializedName("BrandId")
    public long BrandId;

    @SerializedName("PaymentType")
    public int PaymentType;

    @SerializedName("From")
    public String From;

    @SerializedName("To")
    public String To;

    @SerializedName("Price")
    public double Price;

    @SerializedName("Currency")
    public String Currency;

    public EndOfTripRequest() {
        // CMD is inherited from CtMessage, so each new request already carries code 32 and callers
        // set only the trip fields.
        CMD = 32;
    }

}
