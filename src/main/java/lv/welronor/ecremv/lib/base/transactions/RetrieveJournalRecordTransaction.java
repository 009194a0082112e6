/*
 * Defines journal record retrieval as an initiable transaction sent under the JRN message id, with
 * no behaviour of its own.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;

public class RetrieveJournalRecordTransaction extends AbstractInitiableTransaction {
    public RetrieveJournalRecordTransaction(EcrConnection ecrConnection, EventListener eventListener)
    {
        super(ecrConnection, eventListener, AbstractMessage.Id.JRN);
    }
}
