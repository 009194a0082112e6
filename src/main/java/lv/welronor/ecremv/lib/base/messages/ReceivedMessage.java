package lv.welronor.ecremv.lib.base.messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lv.welronor.ecremv.lib.base.EcrConnection;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A message sent from POS to ECR. This is abstract class. Concrete implemented
 * classes that do only POS related operations should inherit from this class.
 * 
 */
public abstract class ReceivedMessage extends AbstractMessage {

    /**
     * The class of the message the ECR must send back to acknowledge this one.
     */
    public abstract Class<? extends SentMessage> getAckMessageClass();

    /**
     * Fields are as follows:
     * Integer key represents the index(number within message) of the field
     * byte[] - value. We can easily parse it to other needed data type on demand.
     */
    protected HashMap<Integer, byte[]> messageDataParts = new HashMap<Integer, byte[]>();

    public ReceivedMessage(Id id){
        super(id);
    }

    /**
     * Reads rawMessage data preserving the exact number of all separators.
     * 
     * @param rawMessage
     */
    public void parseRawMessage(RawReceivedMessage rawMessage){
        byte[] rawMessageData = rawMessage.getMessageData();
        List<Byte> messagePartByteList = new ArrayList<Byte>();
        // Field parsing starts after the 6-byte header, so the header separator never counts as a
        // field.
        int currentByteIndex = rawMessage.getHeaderLength();
        int numberOfTheField = 0;
        // Stops at the exact array end. Data shorter than the header would make it index out of
        // bounds.
        while (currentByteIndex != rawMessageData.length) {
            if (rawMessageData[currentByteIndex] != AbstractMessage.FIELD_SEPARATOR) {
                messagePartByteList.add(rawMessageData[currentByteIndex]);
            }
            else {
                // An empty field stores no entry, but its index still advances. For example,
                // A<FS><FS>B gives field 0 = "A" and field 2 = "B", with no key 1.
                if (messagePartByteList.size() > 0) {
                    messageDataParts.put(numberOfTheField,
                            ArrayUtils.toPrimitive(messagePartByteList.toArray(new Byte[messagePartByteList.size()])));
                }
                messagePartByteList = new ArrayList<Byte>();
                numberOfTheField++;
            }
            currentByteIndex++;
        }
        // Flushes the last field, which has no trailing separator. A trailing separator leaves
        // nothing to flush.
        if (messagePartByteList.size() > 0) {
            messageDataParts.put(numberOfTheField,
                    ArrayUtils.toPrimitive(messagePartByteList.toArray(new Byte[messagePartByteList.size()])));
        }
    }

    public abstract void writeToLog(EcrConnection ecrConnection);
}
