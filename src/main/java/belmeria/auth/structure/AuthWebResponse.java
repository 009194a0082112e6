/*
 * Holds one reply string, read from the JSON key "Response".
 */
package belmeria.auth.structure;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthWebResponse implements Serializable {

    @SerializedName("Response")
    public String Response;

}
