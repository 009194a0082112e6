/*
 * Outgoing acknowledgement with type code "17" that adds nothing beyond its type code, writes a
 * single log entry and names no reply message class.
 */
package lv.welronor.ecremv.lib.base.messages.sent;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;

public class BreakRequestAckMessage extends SentMessage {

    public static final String TYPE = "17";

    public BreakRequestAckMessage(AbstractMessage.Id id) {
        super(id);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void writeToLog(EcrConnection connection) {
        connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " BreakRequestAck");
    }

    @Override
    public Class<? extends ReceivedMessage> getAckMessageClass() {
        // Returns null, so no reply message class is named for this acknowledgement.
        return null;
    }
}
