/*
 * Assembles the outgoing command-initiation message, type "18", from optional string fields set
 * through chained setters. preparePayload writes the fields in a fixed order with a separator
 * between each pair. writePayload and getPayloadLength both call it, so the fields must stay
 * unchanged between sizing and writing. The receipt number is normalised when it is set, not when
 * it is written. InitiateCommandAckMessage is the reply class named for it, and the log output
 * masks the password.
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
import lv.welronor.ecremv.lib.base.messages.received.InitiateCommandAckMessage;

public class InitiateCommandMessage extends SentMessage {

    public static final String TYPE = "18";

    private String terminalId;
    private String nii;
    private String password;
    private String command;
    private String parameters;
    private String ecrReceiptNumber;
    private String merchantId;
    private String invoiceNumber;

    public InitiateCommandMessage(AbstractMessage.Id id) {
        super(id);
    }

    public InitiateCommandMessage setTerminalId(String terminalId) {
        this.terminalId = terminalId;
        return this;
    }

    public InitiateCommandMessage setNii(String nii) {
        this.nii = nii;
        return this;
    }

    public InitiateCommandMessage setPassword(String password) {
        this.password = password;
        return this;
    }

    public InitiateCommandMessage setCommand(String command) {
        this.command = command;
        return this;
    }

    public InitiateCommandMessage setParameters(String parameters) {
        this.parameters = parameters;
        return this;
    }

    /**
     * Parses the value as an int and zero-pads it to ten digits, so "123" becomes "0000000123" and
     * "-5" becomes "-000000005". Input that is not numeric or is beyond int range throws
     * NumberFormatException, and null clears the field.
     */
    public InitiateCommandMessage setEcrReceiptNumber(String ecrReceiptNumber) {
        if (ecrReceiptNumber != null) {
            this.ecrReceiptNumber = String.format("%010d", Integer.valueOf(ecrReceiptNumber));
        } else {
            this.ecrReceiptNumber = null;
        }
        return this;
    }

    public InitiateCommandMessage setMerchantId(String merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    public InitiateCommandMessage setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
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

    /**
     * Seven field groups are written in this order and width: terminalId 8, nii 4, password 6,
     * command 2 plus parameters, ecrReceiptNumber 10, merchantId 2, invoiceNumber 6. They are
     * joined by six separators, with none after the last. A null field adds no bytes, but the
     * separator after it is still written so later fields keep their position.
     */
    private byte[] preparePayload() throws IOException, BadMessagePartException {
        final ByteArrayOutputStream payload = new ByteArrayOutputStream();

        if (terminalId != null) {
            payload.write(Utils.exactBytesFromString(terminalId, 8));
        }
        payload.write(FIELD_SEPARATOR);
        if (nii != null) {
            payload.write(Utils.exactBytesFromString(nii, 4));
        }
        payload.write(FIELD_SEPARATOR);
        if (password != null) {
            payload.write(Utils.exactBytesFromString(password, 6));
        }
        payload.write(FIELD_SEPARATOR);
        if (command != null) {
            payload.write(Utils.exactBytesFromString(command, 2));
            // Parameters follow the command bytes directly with no separator and are dropped
            // entirely when command is null; getBytes uses the platform default charset.
            if (parameters != null) {
                payload.write(parameters.getBytes());
            }
        }
        payload.write(FIELD_SEPARATOR);
        if (ecrReceiptNumber != null) {
            // The setter has already padded this value, so any value from 0 to 2147483647 arrives
            // here as exactly ten characters.
            payload.write(Utils.exactBytesFromString(ecrReceiptNumber, 10));
        }
        payload.write(FIELD_SEPARATOR);
        if (merchantId != null) {
            payload.write(Utils.exactBytesFromString(merchantId, 2));
        }
        payload.write(FIELD_SEPARATOR);
        if (invoiceNumber != null) {
            payload.write(Utils.exactBytesFromString(invoiceNumber, 6));
        }

        return payload.toByteArray();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Class<? extends ReceivedMessage> getAckMessageClass() {
        return InitiateCommandAckMessage.class;
    }

    /**
     * Returns the raw command code as set, without its parameters.
     */
    public String getCommand() {
        return command;
    }

    @Override
    public void writeToLog(EcrConnection connection) {
        connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " InitiateCommand start");
        connection.log(EcrConnection.LogLevel.INFO, "  terminalId: " + terminalId);
        connection.log(EcrConnection.LogLevel.INFO, "  nii: " + nii);
        // Only whether a password is present is logged, never its value.
        connection.log(EcrConnection.LogLevel.INFO, "  password: " + (password != null ? "******" : null));
        connection.log(EcrConnection.LogLevel.INFO, "  command: " + command);
        connection.log(EcrConnection.LogLevel.INFO, "  parameters: " + parameters);
        connection.log(EcrConnection.LogLevel.INFO, "  ecrReceiptNumber: " + ecrReceiptNumber);
        connection.log(EcrConnection.LogLevel.INFO, "  merchantId: " + merchantId);
        connection.log(EcrConnection.LogLevel.INFO, "  invoiceNumber:" + invoiceNumber);
        connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " InitiateCommand end");
    }
}
