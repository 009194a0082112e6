/*
 * Host list command that ties HostListRequest to HostListResult, both built on the transaction
 * this command was created with.
 */
package lv.welronor.ecremv.lib.base.command;

import lv.welronor.ecremv.lib.base.command.request.HostListRequest;
import lv.welronor.ecremv.lib.base.command.result.HostListResult;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class HostListCommand extends AbstractCommand<HostListRequest, HostListResult> {

    public HostListCommand(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    @Override
    public HostListRequest getRequest() {
        // Nothing is cached: each call builds a new request, and getResult behaves the same way,
        // so values set on one returned object are not seen by the next call.
        return new HostListRequest(getTransaction());
    }

    @Override
    public HostListResult getResult() {
        return new HostListResult(getTransaction());
    }
}
