/*
 * Performs the register handshake with the POS. It sends a REG message and waits for its
 * acknowledgement, then waits for the POS's own register message, stores it and acknowledges it.
 * The two waits use the request and response timeouts, and socket timeouts become
 * RequestTimeoutException or ResponseTimeoutException so callers can tell which step stalled. The
 * connection's transaction-in-progress flag is cleared when execute ends, whether it returns or
 * throws.
 */
package lv.welronor.ecremv.lib.base.transactions;

import java.net.SocketTimeoutException;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.PosConnection;
import lv.welronor.ecremv.lib.base.exceptions.connection.PosConnectionException;
import lv.welronor.ecremv.lib.base.exceptions.flow.RequestTimeoutException;
import lv.welronor.ecremv.lib.base.exceptions.flow.ResponseTimeoutException;
import lv.welronor.ecremv.lib.base.exceptions.message.BadReceivedMessageException;
import lv.welronor.ecremv.lib.base.exceptions.message.BadSentMessageException;
import lv.welronor.ecremv.lib.base.exceptions.message.UnrecognizedMessageReceivedException;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.received.RegisterEcrAckMessage;
import lv.welronor.ecremv.lib.base.messages.received.RegisterPosMessage;
import lv.welronor.ecremv.lib.base.messages.sent.RegisterEcrMessage;
import lv.welronor.ecremv.lib.base.messages.sent.RegisterPosAckMessage;

public class RegisterTransaction extends AbstractTransaction {
    /**
     * Stays null until an execute has received the POS register message. A later run that fails
     * before that point keeps the earlier value.
     */
    private RegisterPosMessage registerPosMessage;

    public RegisterTransaction(EcrConnection ecrConnection)
    {
        super(ecrConnection, null);
    }

    public void execute() throws PosConnectionException, ResponseTimeoutException, RequestTimeoutException, BadSentMessageException, BadReceivedMessageException
    {
        PosConnection posConnection = this.ecrConnection.getPosConnection();
        try {
            try {
                // The receive timeout is set before each step because the two steps wait under
                // different limits.
                posConnection.setReceiveTimeout(ecrConnection.getRequestTimeout());
                posConnection.sendToPosAndReceiveAck(new RegisterEcrMessage(AbstractMessage.Id.REG), RegisterEcrAckMessage.class);
            } catch (SocketTimeoutException e) {
                throw new RequestTimeoutException();
            }

            try {
                posConnection.setReceiveTimeout(ecrConnection.getResponseTimeout());
                registerPosMessage = posConnection.receiveSpecificMessageFromPos(RegisterPosMessage.class);
            } catch (SocketTimeoutException e) {
                throw new ResponseTimeoutException();
            }
            posConnection.sendToPos(new RegisterPosAckMessage(AbstractMessage.Id.REG));
        } catch (UnrecognizedMessageReceivedException e) {
            // An unexpected message type at any step is reported to the caller as a bad received
            // message.
            throw new BadReceivedMessageException();
        } finally {
            // Runs on every exit, so a caller that took the transaction lock before calling
            // execute finds it released afterwards.
            ecrConnection.setTransactionInProgress(false);
        }
    }

    public RegisterPosMessage getRegisterPosMessage() {
        return registerPosMessage;
    }
}
