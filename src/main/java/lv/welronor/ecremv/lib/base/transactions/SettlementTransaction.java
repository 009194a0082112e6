/*
 * Runs a settlement under the STL message id. It exposes merchant and cardholder receipts, each
 * made by the inherited makeEmptyReceipt, alongside the inherited execution flow.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.received.BreakRequestMessage;
import lv.welronor.ecremv.lib.base.receipt.Receipt;

public class SettlementTransaction extends AbstractInitiableTransaction {

    public SettlementTransaction(EcrConnection ecrConnection, EventListener eventListener)
    {
        super(ecrConnection, eventListener, AbstractMessage.Id.STL);
    }

    public Receipt getMerchantReceipt() {
        Receipt receipt = makeEmptyReceipt();
        ReceivedMessage message = getResultMessage();
        if (message instanceof BreakRequestMessage) {

        }
        return receipt;
    }

    /**
     * Returns a fresh receipt from makeEmptyReceipt on each call, without reading the result
     * message.
     */
    public Receipt getCardHolderReceipt() {
        return makeEmptyReceipt();
    }
}
