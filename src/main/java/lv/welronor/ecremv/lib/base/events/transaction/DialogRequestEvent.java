/*
 * Transaction event wrapping a DialogRequestMessage, returned already typed by getReceivedMessage,
 * with the transaction as source.
 */
package lv.welronor.ecremv.lib.base.events.transaction;

import lv.welronor.ecremv.lib.base.messages.received.DialogRequestMessage;
import lv.welronor.ecremv.lib.base.transactions.AbstractTransaction;

public class DialogRequestEvent extends ReceivedMessageEvent<DialogRequestMessage> {

    public DialogRequestEvent(AbstractTransaction source, DialogRequestMessage message) {
        super(source, message);
    }
}
