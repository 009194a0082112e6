/*
 * Builds the INI command's response from the result message that the base command transaction
 * received. A break request is converted by Response.getForMessage, while a result command is
 * judged only by its first data part. Any other message type leaves the response as it was.
 */
package lv.welronor.ecremv.lib.base.transactions;

import java.util.HashMap;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.received.BreakRequestMessage;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.responses.LocalizedString;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.responses.SimpleCommandResponse;

public class InitializationTransaction extends AbstractCommandTransaction {

    public InitializationTransaction(EcrConnection ecrConnection, EventListener eventListener)
    {
        super(ecrConnection, eventListener, AbstractMessage.Id.INI);
    }

    @Override
    protected void updateResponse() {
        ReceivedMessage message = getResultMessage();
        if (message instanceof BreakRequestMessage) {
            this.response = Response.getForMessage((BreakRequestMessage)message);
        } else if (message instanceof ResultCommandMessage) {
            HashMap<Integer, byte []> parts = ((ResultCommandMessage)message).getMessageDataParts();
            // Part 0 holds the error code as text, and only the exact string "00" counts as
            // success. For example, "05" gives an unsuccessful response with an empty localized
            // text.
            String errorCode = new String(parts.get(0));
            boolean success = errorCode.equals("00");
            this.response = new SimpleCommandResponse(success, new LocalizedString(""));
        }
    }

}
