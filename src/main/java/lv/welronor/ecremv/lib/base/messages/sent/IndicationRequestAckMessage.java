package lv.welronor.ecremv.lib.base.messages.sent;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;

/**
 * Acknowledgement sent for an indication request; it carries no payload and nothing is awaited in
 * return.
 */
public class IndicationRequestAckMessage extends SentMessage {

    public static final String TYPE = "15";

    public IndicationRequestAckMessage(AbstractMessage.Id id) {
        super(id);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void writeToLog(EcrConnection connection) {
        connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " IndicationRequestAck");
    }

    @Override
    public Class<? extends ReceivedMessage> getAckMessageClass() {
        return null;
    }
}
