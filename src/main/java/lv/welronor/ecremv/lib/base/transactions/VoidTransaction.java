/*
 * Defines a void as an initiable transaction sent under the VOI message id, with all behaviour
 * inherited.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;

public class VoidTransaction extends AbstractInitiableTransaction {
    public VoidTransaction(EcrConnection ecrConnection, EventListener eventListener)
    {
        super(ecrConnection, eventListener, AbstractMessage.Id.VOI);
    }
}
