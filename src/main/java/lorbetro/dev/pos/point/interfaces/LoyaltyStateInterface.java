/*
 * Callbacks for loyalty-card reading: state and status text, received card data, cancellation and
 * a request to repeat.
 */
package lorbetro.dev.pos.point.interfaces;

public interface LoyaltyStateInterface {
    void updateTerminalState(String terminalState);
    void statusInfoMessage(String statusInfoMessage);
    void loyaltyCardReceived(String cardData);
    void cancelLoyaltyCardReading();
    void requestRepeat();
}
