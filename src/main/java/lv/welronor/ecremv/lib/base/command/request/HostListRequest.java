/*
 * Request for the host list, with command code A0 and a fixed parameter string.
 */
package lv.welronor.ecremv.lib.base.command.request;

import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class HostListRequest extends AbstractCommandRequest {

    public static String COMMAND = "A0";

    public HostListRequest(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public String getParameters() {

        // The class has no settable fields, so the parameters never vary.
        return "00";
    }
}
