/*
 * Checked throwable pairing a RawReceivedMessage with either a reason string, kept as the detail
 * message, or a cause throwable.
 */
package lv.welronor.ecremv.lib.base.exceptions.message;

import lv.welronor.ecremv.lib.base.messages.RawReceivedMessage;

/**
 * Carries the {@link RawReceivedMessage} that could not be recognized.
 *
 */
public class UnrecognizedMessageReceivedException extends Throwable{

	private RawReceivedMessage receivedMessage;

	public UnrecognizedMessageReceivedException(RawReceivedMessage message, String reason){
		super(reason);
		receivedMessage = message;
	}
	
	public UnrecognizedMessageReceivedException(RawReceivedMessage message, Throwable cause){
		super(cause);
		receivedMessage = message;
	}
	
	@Override
	public String toString(){
		// Overrides Throwable's default, so neither the reason nor the cause appears; only the raw
		// message's own text does.
		return "UnrecognizedMessageReceivedException{"
							+"receivedMessage="+receivedMessage
							+"}";
	}
}
