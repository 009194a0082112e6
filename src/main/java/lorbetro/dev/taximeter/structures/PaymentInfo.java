/*
 * Base type of the payment-detail classes, holding only the int ids that tell the payment kinds
 * apart; PinsPaymentInfo, for one, stores ID_PINS.
 */
package lorbetro.dev.taximeter.structures;

import java.io.Serializable;

public class PaymentInfo implements Serializable {

    private static final long serialVersionUID = 3026201271773605181L;

    public static final int ID_MOBILITY = 1;
    public static final int ID_PINS = 2;
    public static final int ID_CLIENT_CARD = 3;
    public static final int ID_LPB_CARD = 4;
    public static final int ID_ALFABANK_CARD = 5;

}
