/*
 * Runs one request-and-reply exchange with the POS on a connection that allows only one
 * transaction at a time. execute, called directly or on a new thread through start and run, waits
 * to claim the connection's in-progress flag, then runTransactionLoop sends the start message and
 * polls for replies in 250 ms steps. Indication and dialog requests are acknowledged, reported and
 * waited past; the first message of any other type ends the loop, is acknowledged, handed to the
 * subclass's updateResponse and announced as an event. dialogResult, called from another thread,
 * leaves a reply in pendingDialogResultMessage for the loop to send, and every failure becomes a
 * system error response.
 */
package lv.welronor.ecremv.lib.base.transactions;

import java.net.SocketTimeoutException;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.PosConnection;
import lv.welronor.ecremv.lib.base.events.ecrConnection.PosRegisteredEvent;
import lv.welronor.ecremv.lib.base.events.transaction.AuthorizationResultEvent;
import lv.welronor.ecremv.lib.base.events.transaction.BreakRequestEvent;
import lv.welronor.ecremv.lib.base.events.transaction.DialogRequestEvent;
import lv.welronor.ecremv.lib.base.events.transaction.IndicationRequestEvent;
import lv.welronor.ecremv.lib.base.events.transaction.ResultCommandEvent;
import lv.welronor.ecremv.lib.base.events.transaction.SystemErrorResponseEvent;
import lv.welronor.ecremv.lib.base.exceptions.connection.PosConnectionException;
import lv.welronor.ecremv.lib.base.exceptions.flow.RequestTimeoutException;
import lv.welronor.ecremv.lib.base.exceptions.flow.ResponseTimeoutException;
import lv.welronor.ecremv.lib.base.exceptions.message.BadSentMessageException;
import lv.welronor.ecremv.lib.base.exceptions.message.UnrecognizedMessageReceivedException;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;
import lv.welronor.ecremv.lib.base.messages.received.AuthorizationResultMessage;
import lv.welronor.ecremv.lib.base.messages.received.BreakRequestMessage;
import lv.welronor.ecremv.lib.base.messages.received.DialogRequestMessage;
import lv.welronor.ecremv.lib.base.messages.received.IndicationRequestMessage;
import lv.welronor.ecremv.lib.base.messages.received.RegisterPosMessage;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.messages.sent.AuthorizationResultAckMessage;
import lv.welronor.ecremv.lib.base.messages.sent.BreakRequestAckMessage;
import lv.welronor.ecremv.lib.base.messages.sent.DialogRequestAckMessage;
import lv.welronor.ecremv.lib.base.messages.sent.DialogResultMessage;
import lv.welronor.ecremv.lib.base.messages.sent.IndicationRequestAckMessage;
import lv.welronor.ecremv.lib.base.messages.sent.RegisterPosAckMessage;
import lv.welronor.ecremv.lib.base.messages.sent.ResultCommandAckMessage;
import lv.welronor.ecremv.lib.base.responses.SystemErrorResponse;

/**
 * T is the type of the start message; subclasses build it in createStartMessage and turn the final
 * reply into a response in updateResponse.
 */
abstract public class AbstractThreadedTransaction<T extends SentMessage> extends AbstractTransaction implements Runnable {

    public static String TAG = AbstractThreadedTransaction.class.getName();
    
    /**
     * Built lazily by getStartMessage and reused afterwards; execute sends whatever this field
     * holds at that moment.
     */
    private T startMessage;

    /**
     * Set to the message that ended the polling loop; stays null until an exchange gets that far.
     */
    private ReceivedMessage resultMessage;

    /**
     * Stamped on every acknowledgement and dialog result this transaction sends.
     */
    private AbstractMessage.Id messageId;

    public  AbstractThreadedTransaction(EcrConnection ecrConnection, EventListener eventListener, AbstractMessage.Id messageId) {
        super (ecrConnection, eventListener);
        this.messageId = messageId;
    }

    /**
     * Returns at once; the exchange, including any subclass override of execute, runs on the new
     * thread.
     */
    public void start() {
        new Thread(this).start();
    }

    public void run() {
        this.execute();
    }


    /**
     * Blocks the calling thread for the whole exchange.
     */
    public void execute() {

        // Retries every 200 ms until grabTransactionInProgress returns true; interruptions are
        // ignored, so the wait ends only when the flag is obtained. The flag is handed back in the
        // finally block of runTransactionLoop.
        while (!this.ecrConnection.grabTransactionInProgress()) {
            this.ecrConnection.log("Another transaction is in progress...");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        runTransactionLoop(this.startMessage);
    }
    
    /**
     * Failures never leave this method as exceptions: each checked failure type is caught below
     * and turned into a SystemErrorResponse with its own error code, and the in-progress flag is
     * released however the method ends.
     */
    protected void runTransactionLoop(T sentMessage){
        PosConnection posConnection       = ecrConnection.getPosConnection();
        ReceivedMessage currentMessage    = null;
        DialogRequestMessage dialogRequestMessage = null;
        // Window of silence allowed before a ResponseTimeoutException; it is reset after each
        // interim message.
        int currentResponseTimeout;
        // Milliseconds of silence since the last reset, advanced by 250 on each quiet poll.
        int currentWaitingTime            = 0;
        // While a dialog is open, after this much silence the loop sends a dialog result on its
        // own to keep it alive.
        int dialogKeepAliveTime           = 10000;

        try {

            try {
                // The request timeout governs only the wait for the acknowledgement of the start
                // message; a timeout here becomes RequestTimeoutException.
                posConnection.setReceiveTimeout(ecrConnection.getRequestTimeout());
                posConnection.sendToPosAndReceiveAck(sentMessage, sentMessage.getAckMessageClass());
            } catch (SocketTimeoutException stex) {
                throw new RequestTimeoutException();
            }

            // The first window comes from the overridable getResponseTimeout, so a subclass can
            // lengthen it per command.
            currentResponseTimeout = getResponseTimeout();

            // poll the POS in 250 ms steps until a final message arrives
            while (true) {

                try {
                    // The short receive timeout lets the loop notice a queued dialog result or a
                    // closed connection between polls.
                    posConnection.setReceiveTimeout(250);
                    currentMessage = posConnection.receiveMessageFromPos();
                    this.ecrConnection.log("RL ZZZ1");
                } catch (SocketTimeoutException stex) {

                    // A closed connection is reported as a PosConnectionException at once instead
                    // of waiting out the full timeout.
                    if(getEcrConnection().getStatus().equals(EcrConnection.ConnectionStatus.CLOSED)) throw new PosConnectionException(posConnection, "RL CONNECTION WAS CLOSED", stex);

                    // On each quiet poll the checks run in this order: send a queued dialog
                    // result, else send a keep-alive for an open dialog, else test the response
                    // timeout, else count another 250 ms.
                    if (pendingDialogResultMessage != null) {

                        this.ecrConnection.log("RL DIALOG RESULT");

                        DialogResultMessage dialogResultMessage = pendingDialogResultMessage;
                        // Cleared before sending so the same reply is never sent twice; a
                        // dialogResult call made after this point is kept for a later poll.
                        pendingDialogResultMessage = null;

                        try {
                            posConnection.setReceiveTimeout(ecrConnection.getRequestTimeout());
                            posConnection.sendToPosAndReceiveAck(dialogResultMessage, dialogResultMessage.getAckMessageClass());
                        } catch (SocketTimeoutException stex1) {
                            this.ecrConnection.log("RL DIALOG RESULT / REQUEST TIME-OUT");
                            throw new RequestTimeoutException();
                        }

                        // After the answer the dialog counts as closed and the wait restarts with
                        // the base timeout plus the bonus.
                        currentResponseTimeout = getEcrConnection().getResponseTimeout() + getEcrConnection().getResponseTimeoutBonus();
                        currentWaitingTime = 0;
                        dialogRequestMessage = null;
                    } else if (dialogRequestMessage != null && currentWaitingTime > dialogKeepAliveTime) {
                        this.ecrConnection.log("RL DIALOG KEEP-ALIVE, currentWaitingTime:" + currentWaitingTime + " > dialogKeepAliveTime:" + dialogKeepAliveTime);

                        currentWaitingTime = 0;
                        // The keep-alive reply carries only the display template id of the open
                        // dialog, with no enter code or entered data.
                        DialogResultMessage dialogResultMessage = new DialogResultMessage(this.getMessageId());
                        dialogResultMessage.setDisplayTextId(dialogRequestMessage.getDisplayTemplateId());

                        try {
                            posConnection.setReceiveTimeout(ecrConnection.getRequestTimeout());
                            posConnection.sendToPosAndReceiveAck(dialogResultMessage, dialogResultMessage.getAckMessageClass());
                        } catch (SocketTimeoutException stex1) {
                            this.ecrConnection.log("RL DIALOG KEEP-ALIVE / REQUEST TIME-OUT");
                            throw new RequestTimeoutException();
                        }
                    } else if (currentWaitingTime > currentResponseTimeout) {
                        this.ecrConnection.log("RL RESPONSE TIME-OUT, currentWaitingTime:" + currentWaitingTime + ", currentResponseTimeout:" + currentResponseTimeout);
                        throw new ResponseTimeoutException();
                    } else {
                        currentWaitingTime += 250;
                    }

                    continue;
                }

                // Interim messages: each is acknowledged and reported, its window is reset, and
                // the loop keeps waiting.
                if (currentMessage instanceof IndicationRequestMessage) {
                    this.ecrConnection.log("RL INDICATION REQUEST");

                    posConnection.sendToPos(new IndicationRequestAckMessage(this.getMessageId()));

                    this.ecrConnection.fireEvent(new IndicationRequestEvent(this, (IndicationRequestMessage) currentMessage));

                    // Text id 008 lengthens the next window by the authorisation timeout; every
                    // other indication adds the ordinary bonus instead.
                    if (((IndicationRequestMessage) currentMessage).getTextId().equals("008")){
                        currentResponseTimeout = getEcrConnection().getResponseTimeout() + getEcrConnection().getAuthorisationTimeout();
                    } else {
                        currentResponseTimeout = getEcrConnection().getResponseTimeout() + getEcrConnection().getResponseTimeoutBonus();
                    }

                    currentWaitingTime = 0;

                } else if (currentMessage instanceof DialogRequestMessage) {
                    this.ecrConnection.log("RL DIALOG REQUEST");

                    // Acknowledged before DialogRequestEvent is fired; the user's answer comes
                    // back later through dialogResult.
                    posConnection.sendToPos(new DialogRequestAckMessage(this.getMessageId()));

                    currentWaitingTime    = 0;
                    // Kept so that keep-alives can echo its display template id.
                    dialogRequestMessage  = (DialogRequestMessage) currentMessage;
                    currentResponseTimeout = getEcrConnection().getResponseTimeout() + getEcrConnection().getResponseTimeoutBonus();

                    this.ecrConnection.fireEvent(new DialogRequestEvent(this, (DialogRequestMessage) currentMessage));


                } else {
                    // Any other message type, including types not handled below, ends the loop and
                    // becomes the result message.
                    resultMessage = currentMessage;
                    break;
                }
            }

            // Each of the four final types is acknowledged, then updateResponse fills the
            // response, then the event fires, so listeners see the new response. A final message
            // of any other type gets no ack, no updateResponse and no event.
            if (currentMessage instanceof BreakRequestMessage) {
                this.ecrConnection.log("RL BREAK REQUEST");

                posConnection.sendToPos(new BreakRequestAckMessage(this.getMessageId()));
                updateResponse();

                this.ecrConnection.fireEvent(new BreakRequestEvent(this, (BreakRequestMessage) currentMessage));
            }  else if (currentMessage instanceof AuthorizationResultMessage) {
                this.ecrConnection.log("RL AUTHORIZATION RESULT");

                posConnection.sendToPos(new AuthorizationResultAckMessage(this.getMessageId()));
                updateResponse();

                this.ecrConnection.fireEvent(new AuthorizationResultEvent(this, (AuthorizationResultMessage) currentMessage));
            }  else if (currentMessage instanceof ResultCommandMessage) {
                this.ecrConnection.log("RL RESULT COMMAND");

                posConnection.sendToPos(new ResultCommandAckMessage(this.getMessageId()));
                updateResponse();

                this.ecrConnection.fireEvent(new ResultCommandEvent(this, (ResultCommandMessage) currentMessage));
            } else if (currentMessage instanceof RegisterPosMessage) {
                this.ecrConnection.log("RL REGISTER POS");

                posConnection.sendToPos(new RegisterPosAckMessage(this.getMessageId()));
                updateResponse();

                // This event takes the connection, not the transaction, as its source.
                this.ecrConnection.fireEvent(new PosRegisteredEvent(ecrConnection, (RegisterPosMessage) currentMessage));
            }

            // The finally block records the same code again, so error paths update it too.
            this.ecrConnection.setLastErrorCode(this.response.getEcrErrorCode());

        } catch (UnrecognizedMessageReceivedException um) {
            // Error codes by failure: E601 for an unrecognised message, E701 for a lost connection
            // or request timeout, E508 for a response timeout, E602 for a bad sent message.
            this.response = SystemErrorResponse.getForEcrErrorCode("E601");

            this.ecrConnection.fireEvent(new SystemErrorResponseEvent(this));
        } catch (PosConnectionException pcex) {
            this.response = SystemErrorResponse.getForEcrErrorCode("E701");

            this.ecrConnection.fireEvent(new SystemErrorResponseEvent(this));
        } catch (RequestTimeoutException rex1) {
            this.response = SystemErrorResponse.getForEcrErrorCode("E701");

            this.ecrConnection.fireEvent(new SystemErrorResponseEvent(this));
        } catch (ResponseTimeoutException rex2) {
            this.response = SystemErrorResponse.getForEcrErrorCode("E508");

            this.ecrConnection.fireEvent(new SystemErrorResponseEvent(this));
        } catch (BadSentMessageException um) {
            this.response = SystemErrorResponse.getForEcrErrorCode("E602");

            this.ecrConnection.fireEvent(new SystemErrorResponseEvent(this));
        } finally {
            // Releases the flag claimed in execute; without it every later transaction would spin
            // forever in that wait.
            this.ecrConnection.setTransactionInProgress(false);
            this.ecrConnection.setLastErrorCode(this.response.getEcrErrorCode());
        }
    }

    /**
     * Default response window; FunctionTransaction overrides it for some commands.
     */
    protected int getResponseTimeout() {
        return getEcrConnection().getResponseTimeout();
    }

    /**
     * Called on the loop thread after the final message is acknowledged and before its event; the
     * shown implementation sets this.response from the start and result messages.
     */
    abstract protected void updateResponse() throws PosConnectionException, BadSentMessageException, UnrecognizedMessageReceivedException, RequestTimeoutException;

    abstract protected T createStartMessage();

    /**
     * Only queues the reply, which the loop sends on its next quiet 250 ms poll; a second call
     * before that replaces the first.
     */
    public void dialogResult(String displayTextId, int enterCode, String enteredData) {
        DialogResultMessage dialogResultMessage = new DialogResultMessage(this.getMessageId());
        dialogResultMessage
                .setDisplayTextId(displayTextId)
                .setEnterCode(enterCode)
                .setEnteredData(enteredData);

        pendingDialogResultMessage = dialogResultMessage;
    }

    public AbstractMessage.Id getMessageId() {
        return this.messageId;
    }

    public T getStartMessage() {
        // Created on the first call and cached, so later calls return the same instance.
        if (this.startMessage == null) this.startMessage = createStartMessage();
        return this.startMessage;
    }

    public ReceivedMessage getResultMessage() {
        return this.resultMessage;
    }
    
    /**
     * Sleeps on the calling thread, ignores interruption, and logs at DETAILED level before and
     * after.
     */
    public void pause(int milliseconds){
        ecrConnection.log(EcrConnection.LogLevel.DETAILED, "Pausing for " + milliseconds + "ms...");
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // do nothing
        }
        ecrConnection.log(EcrConnection.LogLevel.DETAILED, "Resumed");
        ecrConnection.log(EcrConnection.LogLevel.DETAILED, "");
    }
    
}
