/*
 * Runs host totals and host settlement requests and exposes each reply as public fields plus a
 * per-currency cursor. HostTotals and TotalReconciliation each build a fresh function transaction
 * with the merchant id and receipt number on its start message, let a command fill the request,
 * and run it. They then either fill the fields from the result or clear them. Afterwards MoveNext
 * walks the currency totals one at a time, and IsEOF marks the last one.
 */
package lv.welronor.ecremv.lib.ecr3;

import java.util.ArrayList;
import java.util.Iterator;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.command.HostSettlementCommand;
import lv.welronor.ecremv.lib.base.command.HostTotalsCommand;
import lv.welronor.ecremv.lib.base.command.result.CurrencyTotal;
import lv.welronor.ecremv.lib.base.command.result.HostSettlementResult;
import lv.welronor.ecremv.lib.base.command.result.HostTotalsResult;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.received.BreakRequestMessage;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.transactions.FunctionTransaction;

public abstract class ECR3HostTotals extends AbstractECR3Exchange {

    /*
    PROPERTIES
     */
    public boolean IsEOF;
    public String ResponseCode;
    public String Data;
    public String BatchNo;
    public String TerminalID;
    public String MerchantID;
    public String CurrencyCode;
    public String DebitCounter;
    public String DebitTotals;
    public String CreditCounter;
    public String CreditTotals;

    /**
     * Every fill or clean resets this cursor, so a MoveNext afterwards reads only the latest
     * result; cleaning uses an empty iterator rather than null.
     */
    private Iterator<CurrencyTotal> currencyTotalIterator;

    public void HostTotals(final String receiptNumber, final String acquirer) throws ECR3TransactionException {
        // MerchantID is read here as an input, so callers set it before calling.
        final FunctionTransaction functionTransaction = makeTransaction();
        functionTransaction.getStartMessage()
                .setMerchantId(MerchantID)
                .setEcrReceiptNumber(receiptNumber);

        final HostTotalsCommand hostTotalsCommand = new HostTotalsCommand(functionTransaction);
        functionTransaction.getStartMessage().setMerchantId(MerchantID);
        hostTotalsCommand.getRequest().setAcquirer(acquirer);
        hostTotalsCommand.getRequest().fillStartMessage();

        runTransaction(functionTransaction);

        final ReceivedMessage receivedMessage = functionTransaction.getResultMessage();
        // Anything other than a ResultCommandMessage, including null, clears the fields.
        if (receivedMessage instanceof ResultCommandMessage) {
            final HostTotalsResult result = hostTotalsCommand.getResult();
            fillProperties((ResultCommandMessage) receivedMessage, result);
        } else {
            cleanProperties();
        }
    }

    protected void cleanProperties(){
        // MerchantID and the error fields are not cleared: MerchantID stays as the input for the
        // next request, and an error code and message stored just before the clean stay readable.
        currencyTotalIterator = new ArrayList<CurrencyTotal>().iterator();
        IsEOF = true;
        ResponseCode = null;
        Data = null;
        BatchNo = null;
        TerminalID = null;
        CurrencyCode = null;
        DebitCounter = null;
        DebitTotals = null;
        CreditCounter = null;
        CreditTotals = null;
    }

    public void TotalReconciliation(final String receiptNumber, final String acquirer) throws ECR3TransactionException {
        final FunctionTransaction functionTransaction = makeTransaction();
        functionTransaction.getStartMessage()
                .setMerchantId(MerchantID)
                .setEcrReceiptNumber(receiptNumber);

        final HostSettlementCommand hostSettlementCommand = new HostSettlementCommand(functionTransaction);
        hostSettlementCommand.getRequest()
                .setAcquirer(acquirer)
                .fillStartMessage();

        runTransaction(functionTransaction);

        final ReceivedMessage message = functionTransaction.getResultMessage();
        if (message instanceof ResultCommandMessage) {
            HostSettlementResult hostSettlementResult = hostSettlementCommand.getResult();
            // A result that is not a success still carries a response code, but the error code and
            // text come from the transaction's response, localized to the connection's UI
            // language.
            if (hostSettlementResult.isSuccess()) {
                fillProperties((ResultCommandMessage) message, hostSettlementResult);
            } else {
                ResponseCode = hostSettlementResult.getResponseCode();

                final Response response = functionTransaction.getResponse();
                setErrorCode(response.getEcrErrorCode());
                setErrorMessage(response.getMessage().getLocalizedString(getConnection().getUiLanguage()));

                cleanProperties();
            }
        } else if (message instanceof BreakRequestMessage) {
            // For a break request, the response is built from the break message itself rather than
            // from the transaction.
            final Response response = Response.getForMessage((BreakRequestMessage) message);
            setErrorCode(response.getEcrErrorCode());
            setErrorMessage(response.getMessage().getLocalizedString(getConnection().getUiLanguage()));

            cleanProperties();
        } else {
            // Other or null messages only clear the fields; ErrorCode and ErrorMessage are not set
            // here.
            cleanProperties();
        }
    }

    protected void fillProperties(final ResultCommandMessage resultCommandMessage, final HostSettlementResult result) {
        // Settlement results also fill ResponseCode, BatchNo and TerminalID; the currency code and
        // counters are left for MoveNext.
        currencyTotalIterator = result.getCurrencyTotals().iterator();
        IsEOF = !currencyTotalIterator.hasNext();
        Data = resultCommandMessage.getData();
        ResponseCode = result.getResponseCode();
        BatchNo = result.getBatchNo();
        TerminalID = result.getTerminalId();
    }

    protected void fillProperties(final ResultCommandMessage resultCommandMessage, final HostTotalsResult result){
        // A totals result sets only the cursor, IsEOF and Data; ResponseCode, BatchNo and
        // TerminalID keep their previous values.
        currencyTotalIterator = result.getCurrencyTotals().iterator();
        IsEOF = !currencyTotalIterator.hasNext();
        Data = resultCommandMessage.getData();
    }

    protected FunctionTransaction makeTransaction() {
        // Each call looks up the EcrConnection registered for this exchange's connection and gets
        // a new transaction with the default listener, so no transaction is reused between
        // requests.
        EcrConnection ecrConnection = EcrConnection.getForWrapper(getConnection());
        return ecrConnection.getNewFunctionTransaction(getDefaultTransactionEventListener());
    }

    public void MoveNext() {
        // With totals for three currencies, the first two MoveNext calls leave IsEOF false and the
        // third sets it true, after which further calls change nothing.
        if (!IsEOF) {
            final CurrencyTotal currencyTotal = currencyTotalIterator.next();
            IsEOF = !currencyTotalIterator.hasNext();

            CurrencyCode = currencyTotal.getCurrencyCode();
            DebitCounter = currencyTotal.getDebitTransactionsCounter();
            DebitTotals = currencyTotal.getTotalAmountOfDebitTransactions();
            CreditCounter = currencyTotal.getCreditTransactionsCounter();
            CreditTotals = currencyTotal.getTotalAmountOfCreditTransactions();
        }
    }

    @Override
    protected ECR3Connection getConnection() {
        return Connection;
    }

    @Override
    protected ECR3DialogEvent getOnDialog() {
        return OnDialog;
    }

    @Override
    protected String getErrorCode() {
        return ErrorCode;
    }

    @Override
    protected void setErrorCode(final String errorCode) {
        this.ErrorCode = errorCode;
    }

    @Override
    protected String getErrorMessage() {
        return ErrorMessage;
    }

    @Override
    protected void setErrorMessage(final String errorMessage) {
        this.ErrorMessage = errorMessage;
    }

    @Override
    protected String getReceiptMerchant() {
        return ReceiptMerchant;
    }

    @Override
    protected void setReceiptMerchant(final String receiptMerchant) {
        this.ReceiptMerchant = receiptMerchant;
    }

    @Override
    protected String getReceiptCardHolder() {
        return ReceiptCardHolder;
    }

    @Override
    protected void setReceiptCardHolder(final String receiptCardHolder) {
        this.ReceiptCardHolder = receiptCardHolder;
    }
}
