/*
 * Transaction event wrapping a BreakRequestMessage, returned already typed by getReceivedMessage,
 * with the transaction as source.
 */
package lv.welronor.ecremv.lib.base.events.transaction;

import lv.welronor.ecremv.lib.base.messages.received.BreakRequestMessage;
import lv.welronor.ecremv.lib.base.transactions.AbstractTransaction;

public class BreakRequestEvent extends ReceivedMessageEvent<BreakRequestMessage> {

    public BreakRequestEvent(AbstractTransaction source, BreakRequestMessage message) {
        super(source, message);
    }
}
