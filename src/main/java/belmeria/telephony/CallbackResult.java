/*
 * Turns the numeric Status from a callback server reply into a localized message; codes 1 to 5
 * have their own strings.
 */
package belmeria.telephony;

import android.content.Context;

import dalrotro.xtaxi.R;

public class CallbackResult {
  public int Status;
  
  public String getStatus(Context context) {
    String result;
    switch(Status) {
    case 1:
      result = context.getString(R.string.ec_phone_01);
      break;
    case 2:
      result = context.getString(R.string.ec_phone_02);
      break;
    case 3:
      result = context.getString(R.string.ec_phone_03);
      break;
    case 4:
      result = context.getString(R.string.ec_phone_04);
      break;
    case 5:
      result = context.getString(R.string.ec_phone_05);
      break;
    default:
      // Unlisted codes, including 0, give the code plus a generic text, e.g. Status 7 gives "7 - "
      // followed by the unknown-error string.
      result = Status + " - " + context.getString(R.string.common_ec_unknown);
      break;
    }
    
    return result;
  }
}
