/*
 * Integer codes for payment types, named in the PaymentType comment of the payment request, plus a
 * helper that formats a code for logs or display.
 */
package lorbetro.clicktaxi.structures;

import java.util.Locale;

public class ClickTaxiPaymentType {

    public static final int NONE = 0;

    public static final int CASH = 1;

    public static final int LPB = 2;

    public static final int CLIENT_CARD = 3;

    public static final int ALFABANK = 4;


    /**
     * This returns the code followed by a label. NONE has no case of its own, so 0 gives "0
     * (unknown or none)", as does any undefined code such as 9; the default locale formats the
     * number.
     */
    public static String getStringValue(int paymentType) {
        switch (paymentType) {
            case CASH: {
                return "1 (cash)";
            }
            case LPB: {
                return "2 (LPB)";
            }
            case CLIENT_CARD: {
                return "3 (client card)";
            }
            case ALFABANK: {
                return "4 (ALFABANK)";
            }
            default: {
                return String.format(Locale.getDefault(), "%d (unknown or none)", paymentType);
            }
        }
    }

}
