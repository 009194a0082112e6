/*
 * Totals request for one acquirer, with command code 29; its parameters are the acquirer id padded
 * to two digits.
 */
package lv.welronor.ecremv.lib.base.command.request;

import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class HostTotalsRequest extends AbstractCommandRequest {

    public static String COMMAND = "29";

    /**
     * Starts as an empty string rather than null, but Integer.valueOf("") still throws
     * NumberFormatException, so setAcquirer must be called before getParameters.
     */
    private String acquirerId = "";

    public HostTotalsRequest(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    public HostTotalsRequest setAcquirer(String acquirerId) {
        this.acquirerId = acquirerId;
        return this;
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public String getParameters() {
        // Same padding as the settlement request: "7" becomes "07", and "12" stays "12".
        return String.format("%02d", Integer.valueOf(acquirerId));
    }

}
