/*
 * Builds the ECR registration request, whose only content is an optional challenge string.
 * setChallenge stores it, preparePayload turns it into bytes, and both getPayloadLength and
 * writePayload build on that result. RegisterEcrAckMessage is named as the expected reply.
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
import lv.welronor.ecremv.lib.base.messages.received.RegisterEcrAckMessage;

public class RegisterEcrMessage extends SentMessage {
	public static final String TYPE = "00";

	private String challenge;

	public RegisterEcrMessage(AbstractMessage.Id id) {
		super(id);
	}

	/**
	 * Unlike the setters of InitiateTransactionMessage, this returns nothing, so it cannot be
	 * chained.
	 */
	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	@Override
	protected int getPayloadLength() throws IOException, BadMessagePartException {
		// Returns 0 when challenge is null, because preparePayload then yields an empty array,
		// which agrees with writePayload writing nothing.
		return preparePayload().length;
	}

	@Override
	public void writePayload(OutputStream bos) throws IOException, BadMessagePartException {

		// The 4-byte challenge is optional; without it no payload is written.

		if (challenge != null) {
			bos.write(preparePayload());
		}
	}

	private byte[] preparePayload() throws BadMessagePartException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		if (challenge != null) {
			// The challenge is passed to exactBytesFromString with a required width of 4.
			baos.write(Utils.exactBytesFromString(challenge, 4));
		}

		return baos.toByteArray();
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Class<? extends ReceivedMessage> getAckMessageClass() {
		return RegisterEcrAckMessage.class;
	}

	@Override
	public void writeToLog(EcrConnection connection) {
		connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " RegisterEcr start");
		connection.log(EcrConnection.LogLevel.INFO, "  challenge: " + challenge);
		connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " RegisterEcr end");
	}
}
