/*
 * Common JSON envelope carrying IMEI and CMD; parseCommand reads CMD from it to choose the
 * concrete response class.
 */
package lorbetro.clicktaxi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CtMessage implements Serializable {

    private static final long serialVersionUID = 2899910764497449970L;

    @SerializedName("IMEI")
    public String IMEI;
    @SerializedName("CMD")
    public int CMD;
}
