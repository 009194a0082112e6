/*
 * Command message pairing a device description with command number 6, serialized under the JSON
 * keys CMD and Info.
 */
package belmeria.auth.structure;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SaveDeviceKeyRequest implements Serializable {

    @SerializedName("CMD")
    public int CMD = 6;

    @SerializedName("Info")
    public AuthRequest Info;

    public SaveDeviceKeyRequest(AuthRequest info) {
        this.Info = info;
    }

}
