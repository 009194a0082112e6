/*
 * Pairs an integer TYPE with a text MESSAGE, both serialized under their own names; TYPE starts at
 * 0 and MESSAGE at null until set.
 */
package lorbetro.dev.taximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdditionalPaymentInfo implements Serializable {
    private static final long serialVersionUID = -7760729665661115194L;

    @SerializedName("TYPE")
    public int TYPE;
    @SerializedName("MESSAGE")
    public String MESSAGE;
}
