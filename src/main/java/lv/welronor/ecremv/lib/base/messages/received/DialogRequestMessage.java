/*
 * Decodes a received message of type "22" into a template id from part 0 and, when part 1 is
 * present, a DialogDisplayData built from that part's text. The getters forward to the decoded
 * data. Some of them return null when there is no data, while getTextLines and the format checks
 * dereference it directly, so callers must check hasData() first. Subclasses may set both fields
 * directly, as DummyDialogRequestMessage does.
 */
package lv.welronor.ecremv.lib.base.messages.received;

import java.io.UnsupportedEncodingException;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.EcrConnection.LogLevel;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage.Id;
import lv.welronor.ecremv.lib.base.messages.RawReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;
import lv.welronor.ecremv.lib.base.messages.received.helpers.dialog.DialogDisplayData;
import lv.welronor.ecremv.lib.base.messages.sent.DialogRequestAckMessage;

public class DialogRequestMessage extends ReceivedMessage {

    public static final String TYPE = "22";

    /**
     * Public, and set either by parseRawMessage or directly by a subclass.
     */
    public String displayTemplateId;
    /**
     * Protected so a subclass can supply display data without parsing; null means the message has
     * no display data.
     */
    protected DialogDisplayData decodedDisplayData;

    public DialogRequestMessage(Id id) {
        super(id);
    }

    @Override
    public void parseRawMessage(RawReceivedMessage raw_message) {
        super.parseRawMessage(raw_message);

        // Part 0 is read without a presence check, so it must be present.
        displayTemplateId = new String(messageDataParts.get(0));

        // Unlike containsKey, this null check also skips a part that is mapped to null.
        if (messageDataParts.get(1) != null) {
            String displayData;
            // ISO-8859-1 is a charset every Java platform must support, so the fallback to the
            // default charset is not expected to run.
            try {
                displayData = new String(messageDataParts.get(1), "ISO-8859-1");
            } catch(UnsupportedEncodingException ex) {
                displayData = new String(messageDataParts.get(1));
            }

            decodedDisplayData = new DialogDisplayData(displayData);
        }
    }

    public String getDisplayTemplateId() {
        return displayTemplateId;
    }

    public boolean hasData() {
        return decodedDisplayData != null;
    }

    public String getDisplayDataString() {
        return decodedDisplayData == null ? null : decodedDisplayData.getDisplayDataString();
    }

    public String getMinLength() {
        if (decodedDisplayData == null)
            return null;

        return decodedDisplayData.getMinLength();
    }

    public String getMaxLength() {
        if (decodedDisplayData == null)
            return null;

        return decodedDisplayData.getMaxLength();
    }

    public String getFormat() {
        if (decodedDisplayData == null)
            return null;

        return decodedDisplayData.getFormat();
    }

    public String getCurrencyAlfa() {
        if (decodedDisplayData == null)
            return null;

        return decodedDisplayData.getCurrencyAlfa();
    }

    public String getDecimalPointPosition() {
        if (decodedDisplayData == null)
            return null;

        return decodedDisplayData.getDecimalPointPosition();
    }

    /**
     * Requires hasData() to be true: there is no null check here, as in the five format methods
     * below.
     */
    public String getTextLines() {
        return decodedDisplayData.getTextLines();
    }

    /**
     * Acknowledged with DialogRequestAckMessage.
     */
    @Override
    public Class<? extends SentMessage> getAckMessageClass() {
        return DialogRequestAckMessage.class;
    }

    public boolean formatOnlyDigits() {
        return decodedDisplayData.formatOnlyDigits();
    }

    public boolean formatHasAnySymbols() {
        return decodedDisplayData.formatHasAnySymbols();
    }

    public boolean formatAllowEmpty() {
        return decodedDisplayData.formatAllowEmpty();
    }

    public boolean formatMaskedEntry() {
        return decodedDisplayData.formatMaskedEntry();
    }

    public boolean formatExtended() {
        return decodedDisplayData.formatExtended();
    }

    public DialogDisplayData getDisplayData() {
        return decodedDisplayData;
    }

    @Override
    public void writeToLog(EcrConnection connection) {
        connection.log(LogLevel.INFO, "<< " + getId().name() + getType() + " DialogRequest start");
        connection.log(LogLevel.INFO, "  displayTemplateId: " + displayTemplateId);
        // Logs null when no display data was decoded.
        connection.log(LogLevel.INFO, "  displayData: " + (decodedDisplayData != null ? decodedDisplayData.getDisplayDataString() : null));
        connection.log(LogLevel.INFO, "<< " + getId().name() + getType() + " DialogRequest end");
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
