/*
 * Callbacks that MtisCommandHandler calls for decoded payment replies, unknown reply types and
 * socket timeouts.
 */
package belmeria.mtis;

public interface MtisInterface {
    void mtisPaymentResponse(MtisPaymentResponse response);
    void mtisPaymentCheckResponse(MtisPaymentCheckResponse response);
    void mtisPaymentUnknown(int type);
    void socketTimeout();
}
