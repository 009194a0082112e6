/*
 * Declares an empty class that holds no state and adds no methods.
 */
package lorbetro.clicktaxi;

public class RideSharingManager {
}
