/*
 * Base for requests that write their command code and parameter string into the transaction's
 * start message; subclasses supply both through getCommand and getParameters.
 */
package lv.welronor.ecremv.lib.base.command.request;

import lv.welronor.ecremv.lib.base.messages.sent.InitiateCommandMessage;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public abstract class AbstractCommandRequest {

    /**
     * Static and non-final, so each subclass declares its own COMMAND that hides this field rather
     * than overriding it; the subclass value is reached through getCommand.
     */
    public static String COMMAND = "00";
    private AbstractCommandTransaction transaction;

    public AbstractCommandRequest(AbstractCommandTransaction transaction) {
        this.transaction = transaction;
    }

    public void fillStartMessage() {
        // Writes into the start message owned by the transaction, so the transaction must already
        // hold one; getParameters runs here, so any request fields must be set before this call.
        InitiateCommandMessage startMessage = transaction.getStartMessage();

        startMessage.setNii("0003");
        startMessage.setCommand(getCommand());
        startMessage.setParameters(getParameters());
    }

    public abstract String getCommand();

    public abstract String getParameters();

}
