/*
 * Request body for the VOID message type. Every string field is pre-filled with an empty string,
 * so fields the caller leaves unset are still written by Gson, which drops null fields by default.
 */
package lorbetro.network.commands;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.config.XBTConfig;

public class CcsTransactionVoid implements Serializable {
    private static final long serialVersionUID = 4858778979837216262L;
    @SerializedName("MESSAGE_TYPE")
    public final int MESSAGE_TYPE = CcsMessageType.VOID;
    /**
     * Read from XBTConfig.IMEI when the object is constructed, so a later change to that value
     * does not reach an instance that already exists.
     */
    @SerializedName("IMEI")
    public String IMEI = XBTConfig.IMEI;

    @SerializedName("TR_NUM")
    public String TR_NUM = "";
    @SerializedName("TERM_NUM")
    public String TERM_NUM = "";
    @SerializedName("VOID_PCH")
    public String VOID_PCH = "";
    @SerializedName("VOID_PCH_CPY")
    public String VOID_PCH_CPY = "";
    @SerializedName("IS_SUCC")
    public boolean IS_SUCC = false;
    @SerializedName("ERR_MSG")
    public String ERR_MSG = "";
}
