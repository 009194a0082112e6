/*
 * One subscription option mapped by Gson, with a title, id, subscribed flag and price.
 */
package lorbetro.network.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class DriverSubscriptionStatus implements Serializable {
    private static final long serialVersionUID = -9203056815251370855L;

    @SerializedName("Title")
    public String Title;

    @SerializedName("Id")
    public long Id;

    @SerializedName("Subscribed")
    public boolean Subscribed;

    @SerializedName("Price")
    public float Price;

    @Override
    public String toString() {
        // Shows only the title, and a null title prints as "null".
        return String.format("%s", Title);
    }

    /**
     * Fuller form for logs, where %f prints the price with six decimals using the default locale.
     */
    public String toLogString() {
        return String.format(Locale.getDefault(),
                "%s, price=%f, sel=%b",
                Title, Price, Subscribed);
    }
}
