/*
 * Decodes a received message of type "16" into a required text id from part 0 and an optional text
 * message from part 1. It names BreakRequestAckMessage as its acknowledgement class, and
 * writeToLog prints both values between start and end marker lines.
 */
package lv.welronor.ecremv.lib.base.messages.received;

import java.io.UnsupportedEncodingException;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.EcrConnection.LogLevel;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage.Id;
import lv.welronor.ecremv.lib.base.messages.RawReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;
import lv.welronor.ecremv.lib.base.messages.sent.BreakRequestAckMessage;

public class BreakRequestMessage extends ReceivedMessage {

    public static final String TYPE = "16";

    private String textId;
    private String textMessage;

    public BreakRequestMessage(Id id) {
        super(id);
    }

    @Override
    public void parseRawMessage(RawReceivedMessage raw_message) {
        super.parseRawMessage(raw_message);

        // Part 0 is a precondition: it is read without a presence check, unlike part 1.
        textId = new String(messageDataParts.get(0));

        // Without part 1, textMessage stays null.
        if (messageDataParts.containsKey(1)) {
            byte[] textMes = messageDataParts.get(1);
            // Text is decoded as Windows-1257; if the running JVM lacks that charset, the platform
            // default charset is used instead.
            try {
                textMessage = new String(textMes, "Windows-1257");
            } catch(UnsupportedEncodingException ex) {
                textMessage = new String(textMes);
            }
        }
    }

    public String getTextId() {
        return textId;
    }

    public String getTextMessage() {
        return textMessage;
    }

    /**
     * Names the class used to acknowledge this request.
     */
    @Override
    public Class<? extends SentMessage> getAckMessageClass() {
        return BreakRequestAckMessage.class;
    }

    @Override
    public void writeToLog(EcrConnection connection) {
        connection.log(LogLevel.INFO, "<< " + getId().name() + getType() + " BreakRequest start");
        connection.log(LogLevel.INFO, "  textId: " + textId);
        connection.log(LogLevel.INFO, "  textMessage: " + textMessage);
        connection.log(LogLevel.INFO, "<< " + getId().name() + getType() + " BreakRequest end");
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
