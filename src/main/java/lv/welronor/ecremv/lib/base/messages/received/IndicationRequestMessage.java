/*
 * Decodes an incoming type "14" message into a text id and an optional text, answers it with
 * IndicationRequestAckMessage, and logs both values. parseRawMessage must run before the getters
 * or writeToLog, which otherwise see null.
 */
package lv.welronor.ecremv.lib.base.messages.received;

import java.io.UnsupportedEncodingException;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.RawReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;
import lv.welronor.ecremv.lib.base.messages.sent.IndicationRequestAckMessage;

public class IndicationRequestMessage extends ReceivedMessage {
	public final static String TYPE = "14";

	public IndicationRequestMessage(AbstractMessage.Id id) {
		super(id);
	}

	@Override
	public void parseRawMessage(RawReceivedMessage rawMessage) {
		// The base parse runs first; the fields below are read from messageDataParts, keyed by
		// part index.
		super.parseRawMessage(rawMessage);

		textId = new String(messageDataParts.get(0));

		if (messageDataParts.containsKey(1)) {
			try {
				// Part 1 is decoded as Windows-1257; if the runtime lacks that charset, the catch
				// falls back to the platform default charset. Without part 1, textMessage stays
				// null.
				textMessage = new String(messageDataParts.get(1), "Windows-1257");
			} catch (UnsupportedEncodingException e) {
				textMessage = new String(messageDataParts.get(1));
			}
		}
	}

	private String textId;
	public String getTextId() {
		return textId;
	}

	private String textMessage;
	public String getTextMessage() {
		return textMessage;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Class<? extends SentMessage> getAckMessageClass() {
		return IndicationRequestAckMessage.class;
	}

	@Override
	public void writeToLog(EcrConnection connection) {
		connection.log(EcrConnection.LogLevel.INFO, "<< " + getId().name() + getType() + " IndicationRequest start");
		connection.log(EcrConnection.LogLevel.INFO, "  textID: " + textId);
		connection.log(EcrConnection.LogLevel.INFO, "  textMessage: " + textMessage);
		connection.log(EcrConnection.LogLevel.INFO, "<< " + getId().name() + getType() + " IndicationRequest end");
	}
	
}
