/*
 * Base for a command that pairs a request type with a result type; each instance holds one
 * transaction, which subclasses hand to the request and result objects they build in getRequest
 * and getResult.
 */
package lv.welronor.ecremv.lib.base.command;

import lv.welronor.ecremv.lib.base.command.request.AbstractCommandRequest;
import lv.welronor.ecremv.lib.base.command.result.AbstractCommandResult;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public abstract class AbstractCommand<T1 extends AbstractCommandRequest, T2 extends AbstractCommandResult> {

    /**
     * Some subclasses cache their built request and result in these two fields; others leave them
     * null and build a new object on every call.
     */
    protected T1 request;
    protected T2 result;
    private AbstractCommandTransaction transaction;

    public AbstractCommand(AbstractCommandTransaction transaction) {
        this.transaction = transaction;
    }

    protected AbstractCommandTransaction getTransaction() {
        return this.transaction;
    }

    public abstract T1 getRequest();

    public abstract T2 getResult();
}
