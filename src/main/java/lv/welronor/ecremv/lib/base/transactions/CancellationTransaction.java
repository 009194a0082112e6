/*
 * Cancellation transaction that passes message id REF, the connection and the listener to its
 * superclass and adds nothing else.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;

public class CancellationTransaction extends AbstractInitiableTransaction {

    public CancellationTransaction(EcrConnection ecrConnection, AbstractTransaction.EventListener eventListener) {
        super (ecrConnection, eventListener, AbstractMessage.Id.REF);
    }
}
