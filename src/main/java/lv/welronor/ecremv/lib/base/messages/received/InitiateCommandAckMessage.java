/*
 * Represents the incoming type "19" acknowledgement, which carries no parsed fields of its own; it
 * only reports its type, names no acknowledgement class and logs one line.
 */
package lv.welronor.ecremv.lib.base.messages.received;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;

public class InitiateCommandAckMessage extends ReceivedMessage {
	public final static String TYPE = "19";

	public InitiateCommandAckMessage(AbstractMessage.Id id) {
		super(id);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Class<? extends SentMessage> getAckMessageClass() {
		// Null: this acknowledgement names no reply message class.
		return null;
	}
	
	@Override
	public void writeToLog(EcrConnection connection) {
		connection.log(EcrConnection.LogLevel.INFO, "<< " + getId().name() + getType() + " InitiateCommandAck");
	}
}
