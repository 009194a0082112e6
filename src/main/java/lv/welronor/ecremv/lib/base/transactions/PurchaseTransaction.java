/*
 * Runs a purchase under the PUR message id. Before handing over to the inherited execute, it fires
 * an indication request event through the connection.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.events.transaction.IndicationRequestEvent;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;

public class PurchaseTransaction extends AbstractInitiableTransaction {
    public PurchaseTransaction(EcrConnection ecrConnection, EventListener eventListener) {
        super(ecrConnection, eventListener, AbstractMessage.Id.PUR);
    }

    public void execute()
    {
        // Announce the indication code depending on whether the start message asked for EMV fallback mode.
        if (getStartMessage().getFlagEmvFallbackMode()) {
            ecrConnection.fireEvent(new IndicationRequestEvent(this, "010", ""));
        } else {
            ecrConnection.fireEvent(new IndicationRequestEvent(this, "000", ""));
        }
        // The indication event is fired before the inherited exchange starts, so listeners get it
        // first. A start message must already be available when execute is called.
        super.execute();
    }
}
