/*
 * Settlement request for one acquirer, with command code 28.
 */
package lv.welronor.ecremv.lib.base.command.request;

import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class HostSettlementRequest extends AbstractCommandRequest {

    public static String COMMAND = "28";

    private String acquirerId;

    public HostSettlementRequest(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    public HostSettlementRequest setAcquirer(String acquirerId) {
        this.acquirerId = acquirerId;
        return this;
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public String getParameters() {

        // The acquirer id is parsed as an int and zero-padded to two digits, so "3" becomes "03".
        // A null or non-numeric id throws NumberFormatException, and an id above 99 yields more
        // than two digits.
        return String.format("%02d", Integer.valueOf(acquirerId));
    }

}
