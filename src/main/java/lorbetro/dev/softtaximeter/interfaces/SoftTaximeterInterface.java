/*
 * Callback contract through which the meter reports tariff, fare and status changes, receipt
 * readiness, error codes and checkout switching.
 */
package lorbetro.dev.softtaximeter.interfaces;

import lorbetro.dev.taximeter.structures.TariffDataJson;

public interface SoftTaximeterInterface {
    void tariffChanged(TariffDataJson newTariff);

    void fareChanged(double newFare);

    void statusChanged(byte newStatus);

    void receiptAvailable();

    void error(int errCode);

    void checkoutSwitch();
}
