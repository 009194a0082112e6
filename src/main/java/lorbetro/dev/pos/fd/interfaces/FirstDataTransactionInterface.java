/*
 * Callbacks for a transaction listener: connection loss, plus one method per request type arriving
 * during a transaction, from indications and dialogs to authorization results.
 */
package lorbetro.dev.pos.fd.interfaces;

import lorbetro.dev.pos.fd.ecr.EcrAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrBrakeRequest;
import lorbetro.dev.pos.fd.ecr.EcrDialogRequest;
import lorbetro.dev.pos.fd.ecr.EcrExtendedAuthorizationResultRequest;
import lorbetro.dev.pos.fd.ecr.EcrIndicationRequest;

public interface FirstDataTransactionInterface {

    void connectionLost();
    void indicationRequest(EcrIndicationRequest request);
    void dialogRequest(EcrDialogRequest request);
    void authorizationResult(EcrAuthorizationResultRequest request);
    void brakeRequest(EcrBrakeRequest request);
    /**
     * Unlike the batch interface, resultCommand here takes the extended authorization result type.
     */
    void resultCommand(EcrExtendedAuthorizationResultRequest request);
}
