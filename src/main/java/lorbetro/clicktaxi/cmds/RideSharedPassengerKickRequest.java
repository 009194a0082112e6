/*
 * A request naming a shared order and a session. The constructor sets command code 55, marks the
 * request as coming from the driver and copies the IMEI from XBTConfig.
 */
package lorbetro.clicktaxi.cmds;

import com.google.gson.annotations.SerializedName;

import lorbetro.clicktaxi.CtMessage;
import lorbetro.config.XBTConfig;

public class RideSharedPassengerKickRequest extends CtMessage {

    private static final long serialVersionUID = 3649118761508553140L;

    @SerializedName("OrderSharedId")
    public long OrderSharedId;

    @SerializedName("SessionId")
    public long SessionId;

    @SerializedName("ByDriver")
    public boolean ByDriver;

    public RideSharedPassengerKickRequest() {
        // This defaults to true, so callers must set it to false explicitly when they need false.
        ByDriver = true;

        CMD = 55;

        IMEI = XBTConfig.IMEI;
    }

}
