/*
 * Decodes an incoming type "20" message whose first data part becomes data, answers it with
 * ResultCommandAckMessage, and also exposes the whole part map so callers can read parts beyond
 * the first.
 */
package lv.welronor.ecremv.lib.base.messages.received;

import java.util.HashMap;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.RawReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;
import lv.welronor.ecremv.lib.base.messages.sent.ResultCommandAckMessage;

public class ResultCommandMessage extends ReceivedMessage {
	public final static String TYPE = "20";

	public ResultCommandMessage(AbstractMessage.Id id) {
		super(id);
	}

	@Override
	public void parseRawMessage(RawReceivedMessage rawMessage) {
		super.parseRawMessage(rawMessage);
		
		// An absent part 0 gives an empty string rather than null, so getData never returns null
		// after parsing.
		if (messageDataParts.get(0) == null) {
			data = "";
		}
		else {
			data = new String(messageDataParts.get(0));
		}
		
	}

	// data
	private String data;
	public String getData() {
		return data;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Class<? extends SentMessage> getAckMessageClass() {
		return ResultCommandAckMessage.class;
	}

	public HashMap<Integer, byte[]> getMessageDataParts() {
		return messageDataParts;
	}

	@Override
	public void writeToLog(EcrConnection connection) {
		connection.log(EcrConnection.LogLevel.INFO, "<< " + getId().name() + getType() + " ResultCommand start");
		String dataStr = "";
		// Parts 0 through 16 inclusive are joined, each prefixed by a space, and missing indexes
		// are skipped; for example, parts 0 and 2 holding "A" and "B" give " A B".
		for (int i = 0; i <= 16; i++) {
			if (messageDataParts.get(i) != null) {
				dataStr += " " + new String(messageDataParts.get(i));
			}
		}
		connection.log(EcrConnection.LogLevel.INFO, "  data: " + dataStr);
		connection.log(EcrConnection.LogLevel.INFO, "<< " + getId().name() + getType() + " ResultCommand end");
	}
}
