/*
 * Single callback that receives a masked card number as a string.
 */
package lorbetro.dev.pos.point.interfaces;

public interface POSInformationReceiver {
    void creditCardReceived(String maskedCardNumber);
}
