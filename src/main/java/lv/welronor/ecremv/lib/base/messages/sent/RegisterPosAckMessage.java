/*
 * Sends a bare acknowledgement made up of only its id and the type code "03". It overrides neither
 * writePayload nor getPayloadLength, so payload handling stays with SentMessage.
 */
package lv.welronor.ecremv.lib.base.messages.sent;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;

/**
 * Acknowledgement message; no acknowledgement is expected in return.
 */
public class RegisterPosAckMessage extends SentMessage {
	public static final String TYPE = "03";

	public RegisterPosAckMessage(AbstractMessage.Id id) {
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
		// A single line is logged because the message holds no fields of its own.
		connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " RegisterPosAck");
	}
}
