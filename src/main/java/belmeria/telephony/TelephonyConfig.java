/*
 * Telephony settings read from JSON by field name and kept Serializable. requestCallUrl is the
 * endpoint that RequestCallActivity posts call requests to.
 */
package belmeria.telephony;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TelephonyConfig implements Serializable {

  public static final int TYPE_URL = 1;
  public static final int TYPE_DIRECT = 2;
  
  @SerializedName("type")
  public int type;
  
  @SerializedName("requestCallUrl")
  public String requestCallUrl;

  @SerializedName("operatorNumber")
  public String operatorNumber;
  
  @SerializedName("dispatcherNumber")
  public String dispatcherNumber;
}
