/*
 * Bit flags recording which of two order data requests have been made: bit 0 for added order info
 * and bit 1 for automatic card processing.
 */
package belmeria.utils;

public class OrderDataCheck {
    private byte requested;

    public static final byte ADD_ORDER_INFO = 1;
    public static final byte AUTO_CARD_PROCESS = 2;
    public static final byte ALL_REQUESTED = 3;


    public OrderDataCheck() {
        this.requested = 0;
    }

    public byte getValue() {
        return this.requested;
    }

    /**
     * The flag is set with OR, so repeated calls are harmless; no method clears a flag.
     */
    public void setAddOrderInfoRequested() {
        this.requested |= ADD_ORDER_INFO;
    }

    public void setAutoCardProcessRequested() {
        this.requested |= AUTO_CARD_PROCESS;
    }

    public boolean hasAddOrderInfoRequested() {
        // Masks bit 0 and shifts it down; for example, requested 3 gives (3 & 1) >> 0 = 1, so the
        // result is true.
        return ((requested & (1 << 0)) >> 0) == 1;
    }

    public boolean hasAutoCardProcessRequested() {
        return ((requested & (1 << 1)) >> 1) == 1;
    }

    /**
     * True only when both bits are set, that is, when the value is 3.
     */
    public boolean isEverythingRequested() {
        return requested == ALL_REQUESTED;
    }


}
