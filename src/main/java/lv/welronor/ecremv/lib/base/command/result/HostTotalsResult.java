/*
 * Treats the whole answer data as a run of 35-character currency total blocks and counts the
 * command as successful when at least one block was parsed. The response holds just that flag with
 * an empty localized message.
 */
package lv.welronor.ecremv.lib.base.command.result;

import java.util.List;

import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.messages.sent.InitiateCommandMessage;
import lv.welronor.ecremv.lib.base.responses.LocalizedString;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.responses.SimpleCommandResponse;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class HostTotalsResult extends AbstractCommandResult {

    private List<CurrencyTotal> currencyTotals;

    public HostTotalsResult(InitiateCommandMessage initiateCommandMessage, ResultCommandMessage resultCommandMessage) {
        super(initiateCommandMessage, resultCommandMessage);
    }

    public HostTotalsResult(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    @Override
    void parse() {
        // No response code comes before the blocks here, unlike settlement data, where the totals
        // start at offset 16.
        currencyTotals = CurrencyTotal.parseStringToList(getResultCommandMessage().getData());
    }

    public List<CurrencyTotal> getCurrencyTotals() {
        return currencyTotals;
    }

    @Override
    public Response getResponse() {
        return new SimpleCommandResponse(isSuccess(), new LocalizedString(""));
    }

    @Override
    public boolean isSuccess() {
        return !currencyTotals.isEmpty();
    }

}
