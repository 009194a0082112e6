/*
 * Payment status made of an iteration value, a state, an error code and a message. state normally
 * holds one of five constants: 0 and 1 are in progress, 2 is paid, and -1 and -2 are canceled.
 * isInProgress, isPaid and isCanceled each cover distinct values, and any other state matches none
 * of them. error is checked separately, so a response can carry a meaningful state together with a
 * nonzero error.
 */
package lorbetro.payme;

import android.content.Context;

import java.io.Serializable;
import java.util.Locale;

import lorbetro.xbt2.R;

public class PaymePayStatus implements Serializable {
    public int iteration;
    public int state;
    public int error;
    public String message;

    public boolean isPaid() {
        return state == PAID;
    }

    /**
     * Maps state to a localized string from the app resources; any value outside the five
     * constants, for example 3, gives the unknown text.
     */
    public String getStatusDescription(Context context) {
        String description;
        // Works because the case labels are compile-time int constants declared at the bottom of
        // the class.
        switch (state) {
            case TRANSACTION_CREATED:
                description = context.getString(R.string.payme_ec_transaction_created);
                break;
            case WAITING_FOR_PAYMENT:
                description = context.getString(R.string.payme_ec_waiting_for_payment);
                break;
            case PAID:
                description = context.getString(R.string.payme_ec_paid);
                break;
            case CANCELED_BEFORE_PAYMENT:
                description = context.getString(R.string.payme_ec_cancel_before_paid);
                break;
            case CANCELED_AFTER_PAYMENT:
                description = context.getString(R.string.payme_ec_cancel_after_paid);
                break;
            default:
                description = context.getString(R.string.payme_ec_unknown);
        }

        return description;
    }

    public boolean isInProgress() {
        return state == TRANSACTION_CREATED || state == WAITING_FOR_PAYMENT;
    }

    public boolean isCanceled() {
        return state == CANCELED_BEFORE_PAYMENT || state == CANCELED_AFTER_PAYMENT;
    }

    /**
     * Independent of state: a nonzero error counts as an error even when isPaid is true.
     */
    public boolean isErrorResponse() {
        return error != 0;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "state = %d, error = %d, message = %s",
                state, error, message);
    }

    /**
     * Negative values mark cancellation; adding a state means updating getStatusDescription,
     * isInProgress and isCanceled together.
     */
    public static final int TRANSACTION_CREATED = 0;
    public static final int WAITING_FOR_PAYMENT = 1;
    public static final int PAID = 2;
    public static final int CANCELED_BEFORE_PAYMENT = -1;
    public static final int CANCELED_AFTER_PAYMENT = -2;
}
