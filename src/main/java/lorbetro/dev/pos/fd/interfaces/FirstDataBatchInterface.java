/*
 * Callbacks a batch listener implements: loss of connection, and arrival of a result-command or
 * brake request.
 */
package lorbetro.dev.pos.fd.interfaces;

import lorbetro.dev.pos.fd.ecr.EcrBrakeRequest;
import lorbetro.dev.pos.fd.ecr.EcrResultCommandRequest;

public interface FirstDataBatchInterface {

    void connectionLost();
    void resultCommand(EcrResultCommandRequest request);
    void brakeRequest(EcrBrakeRequest request);
}
