/*
 * Server reply to an auth request: ErrorCode 0 counts as success, and any code is turned into a
 * localized message from string resources.
 */
package belmeria.auth.structure;

import android.content.Context;

import java.io.Serializable;
import java.util.Locale;

import dalrotro.xtaxi.R;

public class AuthRequestResponse implements Serializable {

    public int ErrorCode;

    public boolean isSuccess(){
        return ErrorCode == 0;
    }

    public String getError(Context context){
        // Gives text like "1 - " followed by the auth_request_01 string; Locale.US keeps the code
        // in ASCII digits.
        return String.format(Locale.US, "%d - %s", ErrorCode, getErrorDescription(context));
    }

    private String getErrorDescription(Context context){
        switch (ErrorCode){
            case 0:
                return context.getString(R.string.common_ec_srv_ok);
            case 1:
                return context.getString(R.string.auth_request_01);
            case 666:
                return context.getString(R.string.common_ec_srv_666);
            // Codes other than 0, 1 and 666 fall back to the generic unknown-error string.
            default:
                return context.getString(R.string.common_ec_unknown);
        }
    }

}
