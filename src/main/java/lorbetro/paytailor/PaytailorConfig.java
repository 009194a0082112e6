/*
 * Holds the account email, password and terminal id that the payment screen copies into each
 * request.
 */
package lorbetro.paytailor;

public class PaytailorConfig {
    public String email;
    public String password;
    public String terminalId;
}
