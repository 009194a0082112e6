/*
 * Reply to a payment check, filled by Gson from the server's JSON, that turns ANSWER into text.
 * The overload without a Context returns fixed English strings. The Context overload uses string
 * resources, and for an unknown code it puts the number first, for example 7 gives "7 - " followed
 * by the mtis_check_xx text.
 */
package belmeria.mtis;

import android.content.Context;

import java.io.Serializable;

import dalrotro.xtaxi.R;

public class MtisPaymentCheckResponse implements Serializable{
    public String IMEI;
    public int ANSWER;

    public String getStatusMessage() {
        switch (ANSWER) {
            case 0:
                return "Successfully";
            case 1:
                return "No payment on server";
            case 2:
                return "No order";
            case 3:
                return "Error on Optum server";
            default:
                return "Unknown status";
        }
    }

    public String getStatusMessage(Context context) {
        switch (ANSWER) {
            case 0:
                return context.getString(R.string.mtis_check_00);
            case 1:
                return context.getString(R.string.mtis_check_01);
            // Codes 2 and 3 mean different things than in MtisPaymentResponse, where 2 is the
            // server error.
            case 2:
                return context.getString(R.string.mtis_check_02);
            case 3:
                return context.getString(R.string.mtis_check_03);
            default:
                return ANSWER + " - " + context.getString(R.string.mtis_check_xx);
        }
    }
}
