/*
 * A Serializable summary of a shared order returned alongside its passengers, holding the order
 * time as text, the company, the shared order id and the seat counts.
 */
package lorbetro.clicktaxi.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RSOrder implements Serializable {

    private static final long serialVersionUID = -5758404871318629193L;

    @SerializedName("OrderTime")
    public String OrderTime;

    @SerializedName("CompanyId")
    public long CompanyId;

    @SerializedName("TotalSeatCount")
    public int TotalSeatCount;

    /**
     * Free seats are not stored, so callers derive them: 4 total and 3 used leave 1.
     */
    @SerializedName("UsedSeatCount")
    public int UsedSeatCount;

    @SerializedName("SharedOrderId")
    public long SharedOrderId;

}
