/*
 * One shift-history transaction mapped by Gson from JSON keys equal to the field names: id, source
 * code, card number, name and amount.
 */
package lorbetro.network.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShiftHistoryTransaction implements Serializable {

    @SerializedName("TransactionId")
    public long TransactionId;
    @SerializedName("SourceCode")
    public String SourceCode;
    @SerializedName("CardNumber")
    public String CardNumber;
    @SerializedName("Name")
    public String Name;
    @SerializedName("Amount")
    public double Amount;

}
