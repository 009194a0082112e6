/*
 * Callbacks through which driver-session requests report their outcome. There is one method per
 * response type, covering starting, reading, terminating, continuing and confirming a session. Two
 * shared failure callbacks cover connection problems and socket timeouts. An implementer handles
 * whichever success callback matches the request it issued, plus the two failure callbacks.
 */
package lorbetro.network.interfaces;

import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.ContinueDriverShiftResponse;
import lorbetro.network.commands.GetDriverSessionResponse;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TerminateDriverSessionResponse;

public interface DriverRegistrationInterface {
    void startDriverSessionResponse(StartDriverSessionResponse registrationResponse);

    void getDriverSessionResponse(GetDriverSessionResponse sessionState);

    void terminateSessionResponse(TerminateDriverSessionResponse terminateResponse);

    void continueSessionResponse(ContinueDriverShiftResponse continueResponse);

    void confirmDriverSessionResponse(ConfirmDriverSessionResponse confirmDriverSessionResponse);

    void connectionProblem();
    void socketTimeout();
}
