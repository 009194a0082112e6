/*
 * Base for transactions started by an InitiateCommandMessage that carries only the transaction's
 * message id; the threaded superclass sends it and waits for the answer. By default these
 * transactions print no result data on a receipt.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.sent.InitiateCommandMessage;
import lv.welronor.ecremv.lib.base.receipt.Receipt;

/**
 * Class for transaction that use Command-messages, which can break them short
 * <p>
 */
public abstract class AbstractCommandTransaction extends AbstractThreadedTransaction<InitiateCommandMessage> {

    public AbstractCommandTransaction(EcrConnection ecrConnection, AbstractTransaction.EventListener eventListener,
            AbstractMessage.Id messageId) {
        super(ecrConnection, eventListener, messageId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected InitiateCommandMessage createStartMessage() {
        return new InitiateCommandMessage(getMessageId());
    }

    /**
     * Returns whatever makeEmptyReceipt builds and adds no fields from the result message, unlike
     * the receipt builders of the initiable transactions.
     */
    public Receipt getReceipt() {
        return makeEmptyReceipt();
    }
}
