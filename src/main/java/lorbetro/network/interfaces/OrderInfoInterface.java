/*
 * Callbacks for order details: waypoint info, coordinate adjustment, and extended order data
 * paired with a distance to a point, plus connection and timeout failures.
 */
package lorbetro.network.interfaces;

import lorbetro.network.commands.AdjustCoordsResponse;
import lorbetro.network.commands.WaypointResponse;
import lorbetro.network.structures.AdditionalOrderInfo;

public interface OrderInfoInterface {
    void waypointInfo(WaypointResponse response);
    void coordsAdjustment(AdjustCoordsResponse serverResponse);
    /**
     * distanceToPoint is a boxed Double, so implementers must allow for null.
     */
    void additionalOrderInfo(AdditionalOrderInfo orderExtendedData, Double distanceToPoint);

    void connectionProblem();
    void socketTimeout();
}
