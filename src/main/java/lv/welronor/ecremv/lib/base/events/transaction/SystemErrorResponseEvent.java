/*
 * Transaction event that holds only its source transaction, with no received message attached.
 */
package lv.welronor.ecremv.lib.base.events.transaction;

import lv.welronor.ecremv.lib.base.transactions.AbstractTransaction;

public class SystemErrorResponseEvent extends TransactionEvent {

    public SystemErrorResponseEvent(AbstractTransaction source) {
        super(source);
    }
}
