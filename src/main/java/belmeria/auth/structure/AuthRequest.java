/*
 * Describes the device to the server, serialized with Gson under the capitalized keys named in
 * each @SerializedName; toString prints the same fields one per line.
 */
package belmeria.auth.structure;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthRequest implements Serializable {

    @SerializedName("Manufacturer")
    public String manufacturer;

    @SerializedName("Brand")
    public String brand;

    @SerializedName("Sdk")
    public int sdk;

    @SerializedName("Release")
    public String release;

    @SerializedName("Model")
    public String model;

    @SerializedName("UUID")
    public String UUID;

    @Override
    public String toString() {
        // Null fields print as the text null instead of throwing.
        return "UUID = " + this.UUID + "\n" +
                "Release = " + this.release + "\n" +
                "SDK = " + this.sdk + "\n" +
                "Manufacturer = " + this.manufacturer + "\n" +
                "Model = " + this.model + "\n" +
                "Brand = " + this.brand;
    }
}
