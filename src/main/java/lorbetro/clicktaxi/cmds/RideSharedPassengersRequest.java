/*
 * A request for the passengers of one shared order. The constructor fixes command code 56 and
 * copies the IMEI from XBTConfig, which leaves only OrderSharedId to set.
 */
package lorbetro.clicktaxi.cmds;

import com.google.gson.annotations.SerializedName;

import lorbetro.clicktaxi.CtMessage;
import lorbetro.config.XBTConfig;

public class RideSharedPassengersRequest extends CtMessage  {

    private static final long serialVersionUID = -9137782232538408855L;

    @SerializedName("OrderSharedId")
    public long OrderSharedId;

    public RideSharedPassengersRequest() {
        CMD = 56;

        IMEI = XBTConfig.IMEI;
    }

}
