/*
 * Checked throwable that keeps the SentMessage it was built with and returns it unchanged from
 * getSentMessage; no detail message is set.
 */
package lv.welronor.ecremv.lib.base.exceptions.message;

import lv.welronor.ecremv.lib.base.messages.SentMessage;

/**
 * Carries the {@link SentMessage} that caused it.
 *
 */
public class BadSentMessageException extends Throwable{
	
	private SentMessage sentMessage;

	public BadSentMessageException(SentMessage message){
		sentMessage = message;
	}
	
	public SentMessage getSentMessage(){
		return sentMessage;
	}
}
