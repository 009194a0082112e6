/*
 * Decodes an incoming type "02" message into an ECR number and an optional MAC value, pairs it
 * with RegisterPosAckMessage as the reply class, and logs both fields between start and end lines.
 * parseRawMessage has to run before the getters return anything but null.
 */
package lv.welronor.ecremv.lib.base.messages.received;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.RawReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;
import lv.welronor.ecremv.lib.base.messages.sent.RegisterPosAckMessage;

public class RegisterPosMessage extends ReceivedMessage {
	public final static String TYPE = "02";

	public RegisterPosMessage(AbstractMessage.Id id) {
		super(id);
	}

	@Override
	public void parseRawMessage(RawReceivedMessage rawMessage) {
		super.parseRawMessage(rawMessage);

		// Part 0 is read with the platform default charset; part 1 is optional, so mac stays null
		// when it is absent.
		ecrNumber = new String(messageDataParts.get(0));

		if (messageDataParts.containsKey(1)) {
			mac = new String(messageDataParts.get(1));
		}
	}

	// ecr number
	private String ecrNumber;
	public String getEcrNumber() {
		return ecrNumber;
	}

	// mac
	private String mac;
	public String getMac() {
		return mac;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Class<? extends SentMessage> getAckMessageClass() {
		return RegisterPosAckMessage.class;
	}

	@Override
	public void writeToLog(EcrConnection connection) {
		connection.log(EcrConnection.LogLevel.INFO, "<< " + getId().name() + getType() + " RegisterPos start");
		connection.log(EcrConnection.LogLevel.INFO, "  ecrNumber: " + ecrNumber);
		// A missing mac is logged as the text null through string concatenation.
		connection.log(EcrConnection.LogLevel.INFO, "  mac: " + mac);
		connection.log(EcrConnection.LogLevel.INFO, "<< " + getId().name() + getType() + " RegisterPos end");
	}
	
}
