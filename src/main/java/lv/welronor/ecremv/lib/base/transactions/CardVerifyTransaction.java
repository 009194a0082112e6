/*
 * Card verify transaction that passes message id VER, the connection and the listener to its
 * superclass and adds nothing else.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;

public class CardVerifyTransaction extends AbstractInitiableTransaction {

    public CardVerifyTransaction(EcrConnection ecrConnection, AbstractTransaction.EventListener eventListener) {
        super (ecrConnection, eventListener, AbstractMessage.Id.VER);
    }
}
