/*
 * Holds the state shared by all transactions and routes their events to a listener: the
 * connection, an optional listener and the current response, which starts as an EmptyResponse and
 * is replaced as the exchange succeeds or fails. handleSentEvent forwards transaction events to
 * the listener by type and lets a listener abort with its own error response.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.events.transaction.AuthorizationResultEvent;
import lv.welronor.ecremv.lib.base.events.transaction.BreakRequestEvent;
import lv.welronor.ecremv.lib.base.events.transaction.DialogRequestEvent;
import lv.welronor.ecremv.lib.base.events.transaction.IndicationRequestEvent;
import lv.welronor.ecremv.lib.base.events.transaction.ReceivedMessageEvent;
import lv.welronor.ecremv.lib.base.events.transaction.ResultCommandEvent;
import lv.welronor.ecremv.lib.base.events.transaction.SystemErrorResponseEvent;
import lv.welronor.ecremv.lib.base.events.transaction.TransactionEvent;
import lv.welronor.ecremv.lib.base.exceptions.connection.PosConnectionException;
import lv.welronor.ecremv.lib.base.exceptions.flow.RequestTimeoutException;
import lv.welronor.ecremv.lib.base.exceptions.flow.ResponseTimeoutException;
import lv.welronor.ecremv.lib.base.exceptions.flow.SystemErrorResponseException;
import lv.welronor.ecremv.lib.base.exceptions.message.BadReceivedMessageException;
import lv.welronor.ecremv.lib.base.exceptions.message.BadSentMessageException;
import lv.welronor.ecremv.lib.base.messages.sent.DialogResultMessage;
import lv.welronor.ecremv.lib.base.receipt.Receipt;
import lv.welronor.ecremv.lib.base.responses.EmptyResponse;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.responses.SystemErrorResponse;

public abstract class AbstractTransaction {

    /**
     * Written by dialogResult in the threaded subclass and consumed by its polling loop, which
     * clears it before sending.
     */
    protected DialogResultMessage pendingDialogResultMessage;
    protected EcrConnection ecrConnection;
    
    protected EventListener eventListener;

    /**
     * Starts as an EmptyResponse, so an error code can be read even when the exchange fails before
     * any reply.
     */
    protected Response response;

    public AbstractTransaction(EcrConnection ecrConnection, EventListener eventListener) {
        this.ecrConnection = ecrConnection;
        this.eventListener = eventListener;
        this.response      = new EmptyResponse();
    }

    public EventListener getEventListener() {
        return this.eventListener;
    }

    public EcrConnection getEcrConnection() {
        return this.ecrConnection;
    }
    
    public Response getResponse() {
        return response;
    }
    
    public void setSystemErrorResponse(SystemErrorResponse response) {
        this.response = response;
    }

    /**
     * Line width and end line both come from the connection's settings.
     */
    public Receipt makeEmptyReceipt(){
        return new Receipt(this.getEcrConnection().getReceiptLineLength(), this.getEcrConnection().getReceiptEndLine().getEndLine());
    }

    /**
     * Does nothing without a listener. An event that is a ReceivedMessageEvent but none of the
     * five listed subtypes is dropped, and a SystemErrorResponseEvent is forwarded only through
     * the second branch.
     */
    public void handleSentEvent(TransactionEvent event) {
        if (this.eventListener != null) {

            if (event instanceof ReceivedMessageEvent) {
                // A listener may throw SystemErrorResponseException to replace this transaction's
                // response; it is then told of the error through onSystemErrorResponse instead of
                // the exception spreading.
                try {
                    if (event instanceof BreakRequestEvent) {
                        this.eventListener.onBreakRequest((BreakRequestEvent) event);
                    } else if (event instanceof AuthorizationResultEvent) {
                        this.eventListener.onAuthorizationResult((AuthorizationResultEvent) event);
                    } else if (event instanceof IndicationRequestEvent) {
                        this.eventListener.onIndicationRequest((IndicationRequestEvent) event);
                    } else if (event instanceof DialogRequestEvent) {
                        this.eventListener.onDialogRequest((DialogRequestEvent) event);
                    } else if (event instanceof ResultCommandEvent) {
                        this.eventListener.onResultCommand((ResultCommandEvent) event);
                    }
                } catch (SystemErrorResponseException serex) {
                    this.response = serex.getResponse();
                    SystemErrorResponseEvent serevent = new SystemErrorResponseEvent(this);
                    this.eventListener.onSystemErrorResponse(serevent);
                }
            } else if (event instanceof SystemErrorResponseEvent) {
                this.eventListener.onSystemErrorResponse((SystemErrorResponseEvent) event);
            }
        }
    }

    /**
     * Overrides may declare fewer exceptions; the threaded subclass declares none.
     */
    abstract public void execute() throws PosConnectionException, ResponseTimeoutException, RequestTimeoutException, BadSentMessageException, BadReceivedMessageException;


    /**
     * Every callback except onSystemErrorResponse may throw SystemErrorResponseException to
     * replace the transaction's response.
     */
    public interface EventListener extends java.util.EventListener {
        void onSystemErrorResponse(SystemErrorResponseEvent ev);

        void onAuthorizationResult(AuthorizationResultEvent ev) throws SystemErrorResponseException;
        void onIndicationRequest(IndicationRequestEvent ev) throws SystemErrorResponseException;
        void onDialogRequest(DialogRequestEvent ev) throws SystemErrorResponseException;
        void onResultCommand(ResultCommandEvent ev) throws SystemErrorResponseException;

        void onBreakRequest(BreakRequestEvent ev) throws SystemErrorResponseException;
    }
}
