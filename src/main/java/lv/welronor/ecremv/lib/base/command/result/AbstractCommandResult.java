/*
 * Base for command results: it keeps the message that started a command and the message that
 * answered it, then at once calls the subclass's parse() to pull fields out of the answer.
 * Subclasses then report success and build a Response from what parse() stored.
 */
package lv.welronor.ecremv.lib.base.command.result;

import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.messages.sent.InitiateCommandMessage;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public abstract class AbstractCommandResult {
    private ReceivedMessage resultCommandMessage;
    private InitiateCommandMessage initiateCommandMessage;

    public AbstractCommandResult(InitiateCommandMessage initiateCommandMessage, ResultCommandMessage resultCommandMessage) {
        this.initiateCommandMessage = initiateCommandMessage;
        this.resultCommandMessage = resultCommandMessage;
        // parse() runs inside this constructor, before any subclass field initializers, so fields
        // that parse() sets must not have initializers or those would overwrite the parsed values.
        parse();
    }

    public AbstractCommandResult(InitiateCommandMessage initiateCommandMessage, ReceivedMessage resultCommandMessage) {
        this.initiateCommandMessage = initiateCommandMessage;
        this.resultCommandMessage = resultCommandMessage;
        parse();
    }

    public AbstractCommandResult(AbstractCommandTransaction transaction) {
        this(transaction.getStartMessage(), transaction.getResultMessage());
    }


    protected ResultCommandMessage getResultCommandMessage() {
        // Yields null when the stored message is null or any other ReceivedMessage type.
        return resultCommandMessage instanceof ResultCommandMessage ? (ResultCommandMessage) resultCommandMessage : null;
    }

    protected InitiateCommandMessage getInitiateCommandMessage() {
        return initiateCommandMessage;
    }


    abstract void parse();

    public abstract boolean isSuccess();

    public abstract Response getResponse();

}
