/*
 * Callbacks for a last-paycheck request: the amount as an integer part and a separate fractional
 * part, its unavailability, a server error or a timeout.
 */
package lorbetro.network.interfaces;

public interface GetLastPaycheckInterface {
    void paycheckResponse(int flooredValue, int fractionalPart);
    void paycheckUnavailableResponse();
    void xserverError();

    void socketTimeout();
}
