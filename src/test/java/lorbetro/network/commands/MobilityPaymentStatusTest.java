package lorbetro.network.commands;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * PaycheckActivity and CheckoutReceiptActivity show getMessageByCode(-1) when the payment screen
 * returned no reply, and getMessageByCode(VALIDATION_STATUS) for a nonzero status.
 */
public class MobilityPaymentStatusTest {

    @Test
    public void codeIsShownWithItsMessage() {
        // -1 is the screens' own code for no reply, not a server status, yet it is formatted like
        // the server codes.
        assertEquals("-1 - No reply from the server", MobilityPaymentStatus.getMessageByCode(-1));
        assertEquals("4 - No payment received", MobilityPaymentStatus.getMessageByCode(4));
        assertEquals("9 - Unknown payment error", MobilityPaymentStatus.getMessageByCode(9));
    }
}
