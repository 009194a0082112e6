/*
 * Declares an empty interface with no methods or constants.
 */
package lorbetro.clicktaxi;

public interface RideShareSoftTaxInterface {
}
