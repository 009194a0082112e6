/*
 * Holds the status code and message parsed from the payment reply and is returned to the caller as
 * a Serializable. Status 1 counts as success.
 */
package lorbetro.paytailor.cmds;

import android.content.Context;

import java.io.Serializable;
import java.util.Locale;

public class PaytailorPaymentResponse implements Serializable{
    private static final long serialVersionUID = 8499292796715529563L;

    public int status;
    public String message;

    public String getStatus(Context context) {
        // Formats as "code - message"; for example, status 3 with no message gives "3 - null".
        String status = String.format(Locale.getDefault(),"%d - %s", this.status, message);

        return status;
    }

    public boolean isSuccessfullPayment() {
        return status == 1;
    }

    @Override
    public String toString() {
        String result = "";

        result += "status: " + status + "\n";
        result += "message: " + message;

        return result;
    }
}
