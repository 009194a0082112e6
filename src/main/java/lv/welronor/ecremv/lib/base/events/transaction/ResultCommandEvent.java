/*
 * Transaction event wrapping a ResultCommandMessage, returned already typed by getReceivedMessage,
 * with the transaction as source.
 */
package lv.welronor.ecremv.lib.base.events.transaction;

import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.transactions.AbstractTransaction;

public class ResultCommandEvent extends ReceivedMessageEvent<ResultCommandMessage> {

    public ResultCommandEvent(AbstractTransaction source, ResultCommandMessage message) {
        super(source, message);
    }
}
