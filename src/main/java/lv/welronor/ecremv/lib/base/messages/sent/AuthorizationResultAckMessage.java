/*
 * Outgoing acknowledgement with type code "13" that adds nothing beyond its type code, writes a
 * single log entry and names no reply message class.
 */
package lv.welronor.ecremv.lib.base.messages.sent;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;

public class AuthorizationResultAckMessage extends SentMessage {

    public static final String TYPE = "13";

    public AuthorizationResultAckMessage(AbstractMessage.Id id) {
        super(id);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void writeToLog(EcrConnection connection) {
        // The id name and type code are joined with no space between them, followed by the message
        // name.
        connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " AuthorizationResultAck");
    }

    @Override
    public Class<? extends ReceivedMessage> getAckMessageClass() {
        return null;
    }
}
