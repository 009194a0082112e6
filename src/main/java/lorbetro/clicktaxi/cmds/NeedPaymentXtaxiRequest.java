/*
 * An outgoing payment request for an order, serialized by Gson under the annotated names. The
 * constructor sets command code 50, clears Forced and copies the IMEI from XBTConfig, so callers
 * fill in only the order, route and price details.
 */
package lorbetro.clicktaxi.cmds;

import com.google.gson.annotations.SerializedName;

import lorbetro.clicktaxi.CtMessage;
import lorbetro.config.XBTConfig;

public class NeedPaymentXtaxiRequest extends CtMessage {

    private static final long serialVersionUID = -8194210505682923902L;

    @SerializedName("OrderId")
    public long OrderId;

    /**
     * This is a boxed Long, so unlike the long fields it stays null rather than 0 until it is
     * assigned.
     */
    @SerializedName("SessionId")
    public Long SessionId;

    @SerializedName("PaymentType")
    public int PaymentType; // see ClickTaxiPaymentType

    @SerializedName("From")
    public String From;

    @SerializedName("To")
    public String To;

    @SerializedName("Price")
    public double Price;

    @SerializedName("Currency")
    public String Currency;

    @SerializedName("CurrencyCode")
    public String CurrencyCode;

    @SerializedName("BrandId")
    public long BrandId;

    @SerializedName("Forced")
    public boolean Forced;

    @SerializedName("SharedOrderId")
    public long SharedOrderId;

    public NeedPaymentXtaxiRequest() {
        Forced = false;

        CMD = 50;

        // This takes the value of XBTConfig.IMEI at construction, so later reassignments of that
        // field don't reach a request that has already been built.
        IMEI = XBTConfig.IMEI;
    }

}
