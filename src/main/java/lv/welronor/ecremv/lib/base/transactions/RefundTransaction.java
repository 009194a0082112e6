/*
 * Defines a refund as an initiable transaction sent under the REF message id, adding nothing to
 * the base class.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;

public class RefundTransaction extends AbstractInitiableTransaction {
    public RefundTransaction(EcrConnection ecrConnection, EventListener eventListener)
    {
        super(ecrConnection, eventListener, AbstractMessage.Id.REF);
    }
}
