package lv.welronor.ecremv.lib.base.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.Utils;
import lv.welronor.ecremv.lib.base.exceptions.message.BadMessagePartException;

/**
 * Abstract class for the messages that should be sent to POS. On implementing it one should
 * define its message ID and type and specifics of message fields, creator and marshaller.
 * 
 */
public abstract class SentMessage extends AbstractMessage {
	
	/**
	 * Timeout in which should receive response message of the type {@link #getAckMessageClass()}.
	 */
	private int ackReceiveTimeout;
  
	public abstract Class<? extends ReceivedMessage> getAckMessageClass();

	public SentMessage(Id id){
		super(id);
	}

	/**
	 * Writes the header and then the payload into one buffer. Subclasses overriding writePayload
	 * must keep getPayloadLength in step with it.
	 */
	public byte[] marshal() throws IOException, BadMessagePartException{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    writeHeader(baos);
	    writePayload(baos);

        return baos.toByteArray();
		
	}

	protected int getHeaderLength() {
		// Id, type and separator, for example "PUR" + "CG" + "." = 6.
		return (this.getId().toString().length() + this.getType().length() + 1);
	}
	
	protected int getPayloadLength() throws IOException, BadMessagePartException {
		return 0;
	}

	public void writeHeader(OutputStream os) throws IOException, BadMessagePartException {
		// The length field is two bytes, high byte first.
		int length = getHeaderLength() + getPayloadLength();
		os.write((length >> 8) & 0xFF); // first byte of message length
		os.write(length & 0xFF); // second byte of message length

		os.write(this.getId().toString().getBytes()); // ID of the message
		os.write(getType().getBytes()); // type of the message

		os.write(HEADER_SEPARATOR);
	}

	public void writePayload(OutputStream os) throws IOException, BadMessagePartException{
	}

	public abstract void writeToLog(EcrConnection ecrConnection);

	@Override
	public String toString(){
		String messageAsString;
		try {
			messageAsString = Utils.toHexString(marshal());
		} catch (IOException | BadMessagePartException e) {
			e.printStackTrace();
			messageAsString = this.getId() + this.getType() + ": ?";
		}
		return messageAsString;
	}

    public void setAckReceiveTimeout(int ackReceiveTimeout) {
        this.ackReceiveTimeout = ackReceiveTimeout;
    }

    /**
     * It is 0 unless set, and nothing here checks its value.
     */
    public int getAckReceiveTimeout() {
        return this.ackReceiveTimeout;
    }
}
