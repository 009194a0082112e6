package lorbetro.network.commands;

/**
 * VALIDATION_STATUS of a mobility payment reply. The callers pass no Context, so the texts are
 * plain English, prefixed with the code as in LCardValidationStatus.
 */
public class MobilityPaymentStatus {
    /**
     * NO_REPLY is not sent by the server: the payment screen returns no reply when the request
     * could not be sent or the screen was left, and the callers show that as -1. The payment screen
     * polls while the status is NO_PAYMENT and returns it when its attempts run out.
     */
    public static final int NO_REPLY = -1;
    public static final int NO_PAYMENT = 4;

    /**
     * Every text starts with the code, so 4 gives "4 - No payment received"; any other unknown
     * code still shows its number.
     */
    public static String getMessageByCode(int status) {
        switch (status) {
            case NO_REPLY:
                return status + " - " + "No reply from the server";
            case NO_PAYMENT:
                return status + " - " + "No payment received";
            default:
                return status + " - " + "Unknown payment error";
        }
    }
}
