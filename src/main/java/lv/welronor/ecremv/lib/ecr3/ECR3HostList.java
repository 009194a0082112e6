/*
 * Lists the hosts the terminal reports. Open runs one host-list function transaction through the
 * inherited runTransaction and keeps an iterator over the result, and each MoveNext copies the
 * next host into the public fields. IsEOF tells whether another MoveNext will load a record.
 */
package lv.welronor.ecremv.lib.ecr3;

import java.util.Iterator;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.command.HostListCommand;
import lv.welronor.ecremv.lib.base.command.result.HostListResult;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.transactions.FunctionTransaction;

public abstract class ECR3HostList extends AbstractECR3Exchange {

    /*
    PROPERTIES
     */
    public String Data;
    public boolean IsEOF;
    public String DisplayName;
    public String HostID;
    public String Reserved;
    public String TerminalID;
    public String MerchantID;

    /**
     * Null after an Open whose result was not a ResultCommandMessage; MoveNext never touches it
     * then, because IsEOF is true.
     */
    private Iterator<HostListResult.Host> hostListHostIterator;

    public void Open() throws ECR3TransactionException {
        final EcrConnection ecrConnection = EcrConnection.getForWrapper(getConnection());
        final FunctionTransaction functionTransaction = ecrConnection.getNewFunctionTransaction(getDefaultTransactionEventListener());
        final HostListCommand hostListCommand = new HostListCommand(functionTransaction);
        hostListCommand.getRequest().fillStartMessage();

        runTransaction(functionTransaction);

        // pause before reading the result
        functionTransaction.pause(ecrConnection.getCommandA0Sleep());

        final HostListResult result = hostListCommand.getResult();
        final ReceivedMessage resultMessage = functionTransaction.getResultMessage();

        // Any other or null result message leaves no hosts, with IsEOF true and Data null, while
        // the per-host fields keep whatever an earlier MoveNext stored.
        if (resultMessage instanceof ResultCommandMessage) {
            hostListHostIterator = result.getHosts().iterator();
            Data = (((ResultCommandMessage) resultMessage).getData());
            IsEOF = !hostListHostIterator.hasNext();
        } else {
            hostListHostIterator = null;
            IsEOF = true;
            Data = null;
        }
    }

    public void MoveNext() {
        // IsEOF turns true when the record just loaded is the last one. With two hosts, Open sets
        // IsEOF false, the first MoveNext loads host one and leaves it false, and the second loads
        // host two and sets it true, so while (!IsEOF) MoveNext() reads both.
        if (!IsEOF) {
            HostListResult.Host host = hostListHostIterator.next();
            IsEOF = !hostListHostIterator.hasNext();

            DisplayName = host.getAcquirerName();
            HostID = host.getAcquirerId();
            Reserved = host.getReserved();
            TerminalID = host.getTerminalId();
            MerchantID = host.getMerchant();
        }
    }

    /**
     * The accessors below give the base class read and write access to the Connection, OnDialog,
     * error and receipt fields.
     */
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
