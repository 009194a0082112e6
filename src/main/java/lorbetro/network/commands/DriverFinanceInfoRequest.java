/*
 * Request body for the driver finance info message; it carries only the fixed message code and the
 * UID and IMEI identifiers.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class DriverFinanceInfoRequest {
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = CcsMessageType.GET_DRIVER_FINANCE_INFO;
    @SerializedName("UID")
    public String UID;
    @SerializedName("IMEI")
    public String IMEI;
}
