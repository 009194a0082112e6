package belmeria.rideshare;

import lorbetro.dev.taximeter.structures.Paycheck;

/**
 * Contract for a ride sharing manager; only the method signatures are declared here.
 */
public interface RideSharingManagerInterface {
  void requestPassengers();
  void refreshPassengers();
  void receipt(Paycheck paycheck);
}
