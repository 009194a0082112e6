/*
 * Callbacks reporting a paycheck error string, an empty-response error, connection problems and
 * socket timeouts.
 */
package lorbetro.network.interfaces;

public interface CacheInterface {
    void errorPaycheckResponse(String errorString);
    void voidResponseError();

    void connectionProblem();
    void socketTimeout();
}
