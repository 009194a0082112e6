/*
 * Wraps a single request string, sent as JSON under the key "Request".
 */
package belmeria.auth.structure;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthWebRequest implements Serializable {

    @SerializedName("Request")
    public String Request;

    public AuthWebRequest(String request) {
        this.Request = request;
    }

}
