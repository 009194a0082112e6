/*
 * Base for transaction events, keeping the transaction as the EventObject source.
 * EventSenderRunnable uses getTransaction to route each event back to that transaction.
 */
package lv.welronor.ecremv.lib.base.events.transaction;

import java.util.EventObject;

import lv.welronor.ecremv.lib.base.transactions.AbstractTransaction;

public abstract class TransactionEvent extends EventObject {

    public TransactionEvent(AbstractTransaction source) {
        super(source);
    }

    public AbstractTransaction getTransaction() {
        return (AbstractTransaction) getSource();
    }
}
