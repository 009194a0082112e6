/*
 * Result of a cancellation request: an iteration value, an error code and a message. Error code 0
 * means success, and isOK and isErrorResponse always return opposite values. The constants name
 * some nonzero codes.
 */
package lorbetro.payme;

import java.io.Serializable;
import java.util.Locale;

public class PaymeCancellationStatus implements Serializable {
    public int iteration;
    public int error;
    public String message;

    public boolean isOK() {
        return error == 0;
    }

    public boolean isErrorResponse() {
        return error != 0;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "error = %d, message = %s",
                error, message);
    }

    /**
     * Any nonzero code makes isErrorResponse true, including codes not listed here.
     */
    public static final int EC_ORACLE_EXCEPTION = 1;
    public static final int EC_CANT_CONNECT_TO_DB = 2;
    public static final int EC_CANT_FIND_TRANSACTION = 3;
    public static final int EC_TRANSACTION_COMPLETE = 4;
    public static final int EC_TRANSACTION_ALREADY_CANCELED = 5;
    public static final int EC_PHP_ERROR = 666;
}
