/*
 * Names the loyalty validation codes 0 to 9 and turns a numeric status into a localized message
 * prefixed by that number; GetLoyaltyInfoResponse.getValidationStatus delegates here.
 */
package lorbetro.network.commands;

import android.content.Context;

import lorbetro.xbt2.R;

public class LCardValidationStatus {
    /**
     * Declared as byte but matched against an int status; Java widens them, so the case labels
     * still match the int values 0 to 9.
     */
    public static final byte OK = 0;
    public static final byte UNKNOWN_CARD = 1;
    public static final byte NOT_ENOUGH_MONEY = 2;
    public static final byte EXPIRED = 3;
    public static final byte UNKNOWN_TYPE_OF_CARD = 4;
    public static final byte NOT_ACTIVE = 5;
    public static final byte IS_USED = 6;
    public static final byte BALTIC_MILES_FAIL = 7;
    public static final byte SERVER_ERROR = 8;
    public static final byte EXPIRED_DB = 9;

    /**
     * Every result has the form "<status> - <text>", e.g. 2 gives "2 - " plus
     * loyalty_not_enough_money; values outside 1 to 9 take the loyalty_unknown_error text.
     */
    public static String getMessageByCode(Context context, int status) {
        switch (status) {
            case UNKNOWN_CARD:
                return status + " - " + context.getString(R.string.loyalty_unknown_card);
            case NOT_ENOUGH_MONEY:
                return status + " - " + context.getString(R.string.loyalty_not_enough_money);
            case EXPIRED:
                return status + " - " + context.getString(R.string.loyalty_expired);
            case UNKNOWN_TYPE_OF_CARD:
                return status + " - " + context.getString(R.string.loyalty_unknown_type);
            case NOT_ACTIVE:
                return status + " - " + context.getString(R.string.loyalty_not_active);
            case IS_USED:
                return status + " - " + context.getString(R.string.loyalty_is_used);
            case BALTIC_MILES_FAIL:
                return status + " - " + context.getString(R.string.loyalty_baltic_miles_fail);
            case SERVER_ERROR:
                return status + " - " + context.getString(R.string.loyalty_server_error);
            // Reuses the loyalty_expired string, so codes 3 and 9 read the same apart from their
            // number.
            case EXPIRED_DB:
                return status + " - " + context.getString(R.string.loyalty_expired);
            default:
                return status + " - " + context.getString(R.string.loyalty_unknown_error);
        }
    }
}
