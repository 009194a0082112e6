/*
 * Callbacks for a driver subscription request: one delivers the statuses, while the other two
 * report a connection problem or a socket timeout.
 */
package lorbetro.network.interfaces;

import lorbetro.network.commands.DriverSubscriptionStatusesResponse;

public interface BonusRoutesInterface {
    void driverSubscriptionStatus(DriverSubscriptionStatusesResponse subscriptionStatusesResponse);
    void connectionProblem();
    void socketTimeout();
}
