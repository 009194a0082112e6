/*
 * Reads a settlement answer made of a two-character response code. When that code is "00", the
 * answer also holds a six-character batch number, an eight-character terminal id and the
 * per-currency totals that follow. The Response is derived from the response code through the
 * authorization code mapping.
 */
package lv.welronor.ecremv.lib.base.command.result;

import java.util.List;

import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.messages.sent.InitiateCommandMessage;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class HostSettlementResult extends AbstractCommandResult {
    private String responseCode;
    private String batchNo;
    private String terminalId;
    private List<CurrencyTotal> currencyTotals;

    public HostSettlementResult(InitiateCommandMessage initiateCommandMessage, ResultCommandMessage resultCommandMessage) {
        super(initiateCommandMessage, resultCommandMessage);
    }

    public HostSettlementResult(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    @Override
    void parse() {
        String data = getResultCommandMessage().getData();

        // This must be set before isSuccess() is called below, because isSuccess reads it.
        responseCode = data.substring(0, 2);

        if (isSuccess()) {
            batchNo = data.substring(2, 8);
            terminalId = data.substring(8, 16);

            // Everything after offset 16 is split into 35-character CurrencyTotal blocks; on
            // failure batchNo, terminalId and currencyTotals stay null.
            currencyTotals = CurrencyTotal.parseStringToList(data.substring(16));
        }
    }

    @Override
    public boolean isSuccess() {
        return responseCode.equals("00");
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public List<CurrencyTotal> getCurrencyTotals() {
        return currencyTotals;
    }

    @Override
    public Response getResponse() {
        return Response.getForAuthorizationResultResponseCode(getResponseCode());
    }
}
