/*
 * A reply to the payment request, carrying the session, payment type, an optional client card and
 * an ErrorCode. getStatus resolves that code to localized display text through the Context it is
 * given.
 */
package lorbetro.clicktaxi.cmds;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import lorbetro.clicktaxi.CtMessage;
import lorbetro.xbt2.R;

public class NeedPaymentXtaxiResponse extends CtMessage {

    private static final long serialVersionUID = -1470120464515114315L;

    /**
     * This is boxed, so it is null when the reply JSON has no SessionId key.
     */
    @SerializedName("SessionId")
    public Long SessionId;

    @SerializedName("PaymentType")
    public int PaymentType;

    @SerializedName("ErrorCode")
    public int ErrorCode; // 0 - ok

    @SerializedName("ClientCard")
    public String ClientCard;

    /**
     * Every branch reads a string resource, so context must not be null. Codes 1 to 3 have their
     * own payment messages and 666 has a shared server message. An unlisted code such as 9 returns
     * "9 - " followed by the unknown-code text.
     */
    public String getStatus(Context context) {
        String status;
        switch (ErrorCode) {
            case 0: {
                status = context.getString(R.string.common_ec_srv_ok);
                break;
            }
            case 1: {
                status = context.getString(R.string.clicktaxi_payment_01);
                break;
            }
            case 2: {
                status = context.getString(R.string.clicktaxi_payment_02);
                break;
            }
            case 3: {
                status = context.getString(R.string.clicktaxi_payment_03);
                break;
            }
            case 666: {
                status = context.getString(R.string.common_ec_srv_666);
                break;
            }
            default: {
                status = ErrorCode + " - " + context.getString(R.string.common_ec_unknown);
                break;
            }
        }

        return status;
    }
}
