/*
 * Authorization transaction that passes message id AUT, the connection and the listener to its
 * superclass and adds nothing else.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;

public class AuthorizationTransaction extends AbstractInitiableTransaction {

    public AuthorizationTransaction(EcrConnection ecrConnection, AbstractTransaction.EventListener eventListener) {
        super(ecrConnection, eventListener, AbstractMessage.Id.AUT);
    }
}
