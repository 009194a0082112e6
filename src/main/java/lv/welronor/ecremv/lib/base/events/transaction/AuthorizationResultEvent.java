/*
 * Transaction event wrapping an AuthorizationResultMessage. getReceivedMessage returns it already
 * typed, and getTransaction gives the source transaction.
 */
package lv.welronor.ecremv.lib.base.events.transaction;

import lv.welronor.ecremv.lib.base.messages.received.AuthorizationResultMessage;
import lv.welronor.ecremv.lib.base.transactions.AbstractTransaction;

public class AuthorizationResultEvent extends ReceivedMessageEvent<AuthorizationResultMessage> {

    public AuthorizationResultEvent(AbstractTransaction source, AuthorizationResultMessage authorizationResultMessage) {
        super(source, authorizationResultMessage);
    }
}
