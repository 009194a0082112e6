/*
 * Checked exception that holds an error code and message in public fields; the superclass gets no
 * message, so getMessage() returns null.
 */
package lv.welronor.ecremv.lib.ecr3;

public class ECR3TransactionException extends Exception {

    public String ErrorCode;
    public String ErrorMessage;

    public ECR3TransactionException(final String errorCode, final String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }

}
