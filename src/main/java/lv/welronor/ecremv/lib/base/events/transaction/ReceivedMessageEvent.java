/*
 * Generic base for transaction events tied to a received message. The type parameter lets
 * subclasses return their concrete message class without a cast; the one-argument constructor
 * leaves the message null.
 */
package lv.welronor.ecremv.lib.base.events.transaction;

import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.transactions.AbstractTransaction;

public abstract class ReceivedMessageEvent<T extends ReceivedMessage> extends TransactionEvent {

	private T receivedMessage;

	public ReceivedMessageEvent(AbstractTransaction source) {
		super(source);
	}

	public ReceivedMessageEvent(AbstractTransaction source, T receivedMessage) {
		super(source);
		this.receivedMessage = receivedMessage;
	}

	public T getReceivedMessage() {
		return receivedMessage;
	}
}
