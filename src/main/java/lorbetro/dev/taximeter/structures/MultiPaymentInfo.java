/*
 * A PaymentInfo subtype that adds no fields and sets no PAYMENT_ID of its own.
 */
package lorbetro.dev.taximeter.structures;

import java.io.Serializable;

public class MultiPaymentInfo extends PaymentInfo implements Serializable {
    private static final long serialVersionUID = 5161457595152124511L;
}
