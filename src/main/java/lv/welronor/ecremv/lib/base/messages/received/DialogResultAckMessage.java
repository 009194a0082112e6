/*
 * Represents a received message of type "25" that has no parsed fields of its own. It only logs a
 * single line with its id name and type, and it names no acknowledgement class.
 */
package lv.welronor.ecremv.lib.base.messages.received;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.EcrConnection.LogLevel;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage.Id;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;

public class DialogResultAckMessage extends ReceivedMessage {

    public static final String TYPE = "25";

    public DialogResultAckMessage(Id id) {
        super(id);
    }

    @Override
    public void writeToLog(EcrConnection connection) {
        connection.log(LogLevel.INFO, "<< " + getId().name() + getType() + " DialogResultAck");
    }

    /**
     * Null: no class is named to acknowledge this message.
     */
    @Override
    public Class<? extends SentMessage> getAckMessageClass() {
        return null;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
