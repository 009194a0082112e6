/*
 * Host settlement command that builds its request and its result on first use and keeps them in
 * the inherited fields, so repeated calls return the same objects.
 */
package lv.welronor.ecremv.lib.base.command;

import lv.welronor.ecremv.lib.base.command.request.HostSettlementRequest;
import lv.welronor.ecremv.lib.base.command.result.HostSettlementResult;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class HostSettlementCommand extends AbstractCommand<HostSettlementRequest, HostSettlementResult> {

    public HostSettlementCommand(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    @Override
    public HostSettlementRequest getRequest() {

        // Lazy creation keeps the acquirer that was set through setAcquirer on the returned
        // request; a later call returns that same object rather than a fresh one without it.
        if (null == request) {
            request = new HostSettlementRequest(getTransaction());
        }

        return request;
    }

    @Override
    public HostSettlementResult getResult() {

        // Same lazy pattern as getRequest, using the inherited result field.
        if (null == result) {
            result = new HostSettlementResult(getTransaction());
        }

        return result;
    }
}
