/*
 * Sends a bare acknowledgement made up of only its id and the type code "21". Payload methods are
 * not overridden, so SentMessage handles them.
 */
package lv.welronor.ecremv.lib.base.messages.sent;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;

/**
 * Acknowledgement message; no acknowledgement is expected in return.
 */
public class ResultCommandAckMessage extends SentMessage {
	public static final String TYPE = "21";

	public ResultCommandAckMessage(AbstractMessage.Id id) {
		super(id);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Class<? extends ReceivedMessage> getAckMessageClass() {
		return null;
	}

	@Override
	public void writeToLog(EcrConnection connection) {
		// One log line is enough, since there are no fields to list.
		connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " ResultCommandAck");
	}
}
