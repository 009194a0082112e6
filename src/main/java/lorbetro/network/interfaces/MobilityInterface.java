/*
 * Callbacks for mobility validation and payment. Validation reuses the loyalty-card validation
 * response type, and failures split into a server error or a socket timeout.
 */
package lorbetro.network.interfaces;

import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.network.commands.MobilityPaymentResponse;

public interface MobilityInterface {
    void mobilityValidationResponse(LCardValidationResponse response);
    void mobilityPaymentResponse(MobilityPaymentResponse response);
    void serverError();
    void socketTimeout();
}
