/*
 * Represents the incoming type "01" acknowledgement with no payload fields of its own; getType
 * supplies the code used in the log line, and getAckMessageClass names no reply.
 */
package lv.welronor.ecremv.lib.base.messages.received;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;

public class RegisterEcrAckMessage extends ReceivedMessage {
	public final static String TYPE = "01";

	public RegisterEcrAckMessage(AbstractMessage.Id id) {
		super(id);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Class<? extends SentMessage> getAckMessageClass() {
		return null;
	}

	@Override
	public void writeToLog(EcrConnection connection) {
		// The id name and type are joined with no separator before the label.
		connection.log(EcrConnection.LogLevel.INFO, "<< " + getId().name() + getType()+ " RegisterEcrAck");
	}
}
