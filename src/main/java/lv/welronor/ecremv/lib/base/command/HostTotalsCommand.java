/*
 * Host totals command that creates its request and its result once, on first access, and then
 * returns those same cached objects on each later call.
 */
package lv.welronor.ecremv.lib.base.command;

import lv.welronor.ecremv.lib.base.command.request.HostTotalsRequest;
import lv.welronor.ecremv.lib.base.command.result.HostTotalsResult;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class HostTotalsCommand extends AbstractCommand<HostTotalsRequest, HostTotalsResult> {

    public HostTotalsCommand(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    @Override
    public HostTotalsRequest getRequest() {

        // Caching lets a caller set the acquirer on the returned request and rely on getRequest
        // returning that configured object later.
        if (null == request) {
            request = new HostTotalsRequest(getTransaction());
        }

        return request;
    }

    @Override
    public HostTotalsResult getResult() {

        // The result is cached the same way, so every caller shares one HostTotalsResult for this
        // command.
        if (null == result) {
            result = new HostTotalsResult(getTransaction());
        }

        return result;
    }
}
