/*
 * Server reply with a driver's finances: the balance, price and distance totals split into rides
 * with and without a card, and two shift counts. ANSWER is the status code. The two getStatus
 * overloads render it as English log text or localized text, over the same codes 0, 1, 2, 30, 31
 * and 666.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.xbt2.R;

public class DriverFinanceInfoResponse implements Serializable {
    private static final long serialVersionUID = 4220755055387349685L;
    @SerializedName("ANSWER")
    public int ANSWER;
    @SerializedName("BALANCE")
    public double BALANCE;
    @SerializedName("WITH_CARD_PRICE")
    public double WITH_CARD_PRICE;
    @SerializedName("WITH_CARD_DISTANCE")
    public double WITH_CARD_DISTANCE;
    @SerializedName("WITHOUT_CARD_PRICE")
    public double WITHOUT_CARD_PRICE;
    @SerializedName("WITHOUT_CARD_DISTANCE")
    public double WITHOUT_CARD_DISTANCE;
    @SerializedName("COUNT_NO_BANK_PAYED_SHIFT")
    public long COUNT_NO_BANK_PAYED_SHIFT;
    @SerializedName("COUNT_NO_ACCEPT_SHIFT")
    public long COUNT_NO_ACCEPT_SHIFT;

    /**
     * An unlisted code, say 7, becomes "7 - Unknown answer".
     */
    public String getStatus() {
        switch (ANSWER) {
            case 0:
                return "0 - OK";
            case 1:
                return "1 - No driver by unit";
            case 2:
                return "2 - No shift";
            case 30:
                return "30 - No driver";
            case 31:
                return "31 - No company";
            case 666:
                return "666 - Server error";
            default:
                return ANSWER + " - Unknown answer";
        }
    }

    /**
     * Known codes read a finance_info_ resource named by the code. The default branch puts the
     * number and " - " in front of a resource string.
     */
    public String getStatus(Context c) {
        switch (ANSWER) {
            case 0:
                return c.getString(R.string.finance_info_00);
            case 1:
                return c.getString(R.string.finance_info_01);
            case 2:
                return c.getString(R.string.finance_info_02);
            case 30:
                return c.getString(R.string.finance_info_30);
            case 31:
                return c.getString(R.string.finance_info_31);
            case 666:
                return c.getString(R.string.finance_info_666);
            default:
                return ANSWER + " - " + c.getString(R.string.finance_info_00);
        }
    }
}
