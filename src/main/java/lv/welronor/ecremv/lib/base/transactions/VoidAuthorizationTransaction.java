/*
 * Defines voiding an authorization as an initiable transaction sent under the VAU message id,
 * adding nothing else.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;

public class VoidAuthorizationTransaction extends AbstractInitiableTransaction {
    public VoidAuthorizationTransaction(EcrConnection ecrConnection, EventListener eventListener)
    {
        super(ecrConnection, eventListener, AbstractMessage.Id.VAU);
    }
}
