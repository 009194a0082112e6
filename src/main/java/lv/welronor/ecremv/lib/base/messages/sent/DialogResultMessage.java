/*
 * Builds the outgoing dialog result message, type "24", from up to three optional values set
 * through chained setters, and turns them into a byte payload on demand. writePayload and
 * getPayloadLength each rebuild the payload from the current fields, so changing a field between
 * the two calls makes the stated length and the written bytes disagree. DialogResultAckMessage is
 * the reply class named for it.
 */
package lv.welronor.ecremv.lib.base.messages.sent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.Utils;
import lv.welronor.ecremv.lib.base.exceptions.message.BadMessagePartException;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;
import lv.welronor.ecremv.lib.base.messages.received.DialogResultAckMessage;

public class DialogResultMessage extends SentMessage {

    public static final String TYPE = "24";

    private String displayTextId;
    /**
     * -1 marks the code as unset, so it is left out of the payload and logged as null.
     */
    private int enterCode = -1;
    private String enteredData;

    public DialogResultMessage(AbstractMessage.Id id) {
        super(id);
    }

    public DialogResultMessage setDisplayTextId(String displayTextId) {
        this.displayTextId = displayTextId;
        return this;
    }

    /**
     * The argument is unboxed into an int, so passing null throws NullPointerException.
     */
    public DialogResultMessage setEnterCode(Integer enterCode) {
        this.enterCode = enterCode;
        return this;
    }

    public DialogResultMessage setEnteredData(String enteredData) {
        this.enteredData = enteredData;
        return this;
    }

    @Override
    public void writePayload(OutputStream outputStream) throws IOException, BadMessagePartException {
        outputStream.write(preparePayload());
    }

    @Override
    protected int getPayloadLength() throws IOException, BadMessagePartException {
        return preparePayload().length;
    }

    private byte[] preparePayload() throws IOException, BadMessagePartException {
        final ByteArrayOutputStream payload = new ByteArrayOutputStream();

        // The layout is the 3-byte text id, one separator, then the enter-code byte followed
        // directly by the entered data with no separator between them; the separator is written
        // even when the text id is absent.
        if (displayTextId != null) {
            payload.write(Utils.exactBytesFromString(displayTextId, 3));
        }
        payload.write(FIELD_SEPARATOR);
        if (enterCode != -1) {
            // Only the low eight bits are sent, so a code of 300 goes out as byte 44.
            payload.write((byte) enterCode);
        }
        if (enteredData != null) {
            // getBytes uses the platform default charset.
            payload.write(enteredData.getBytes());
        }

        return payload.toByteArray();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Class<? extends ReceivedMessage> getAckMessageClass() {
        return DialogResultAckMessage.class;
    }

    @Override
    public void writeToLog(EcrConnection connection) {
        connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " DialogResult start");
        connection.log(EcrConnection.LogLevel.INFO, "  displayTextId: " + displayTextId);
        String enterCodeLog = null;
        if (enterCode != -1) {
            // The code is masked to 0..255 so the log shows the same single byte that goes into
            // the payload.
            enterCodeLog = Utils.formatFlagByteForLog((byte) (enterCode & 0xFF));
        }
        connection.log(EcrConnection.LogLevel.INFO, "  enterCode: " + enterCodeLog);
        connection.log(EcrConnection.LogLevel.INFO, "  enteredData: " + enteredData);
        connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " DialogResult end");
    }
}
