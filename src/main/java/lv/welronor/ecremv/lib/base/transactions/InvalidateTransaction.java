/*
 * Defines invalidation as an initiable transaction sent under the REV message id, with no
 * behaviour beyond what the base class gives.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;

public class InvalidateTransaction extends AbstractInitiableTransaction {
    public InvalidateTransaction(EcrConnection ecrConnection, EventListener eventListener)
    {
        super(ecrConnection, eventListener, AbstractMessage.Id.REV);
    }
}
