/*
 * Android version of the base ECR3 command that adds log-file rolling and on-screen dialogs.
 * Before each transaction it moves the shared connection to the current month's log file. At
 * transaction start it fires an indication event through the connection's wrapper. Dialog events
 * go to a DialogHandler that is created on first use and dismissed when the transaction is done.
 */
package lv.welronor.ecremv.lib.android;

import android.content.Context;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.events.transaction.IndicationRequestEvent;
import lv.welronor.ecremv.lib.base.transactions.AbstractThreadedTransaction;
import lv.welronor.ecremv.lib.ecr3.ECR3DialogEvent;
import lv.welronor.ecremv.lib.ecr3.ECR3DialogEventArgs;

public class ECR3Command extends lv.welronor.ecremv.lib.ecr3.ECR3Command
{
    /**
     * Must be set before a transaction runs for log rolling to happen; the dialog handler captures
     * whatever value it holds at the first dialog event.
     */
    public ECR3Connection Connection;

    /**
     * Stays null until the first dialog event, so runTransactionDone has nothing to dismiss when
     * no dialog was shown.
     */
    DialogHandler dialogHandler;

    protected void runTransactionStart()
    {
        // Fired before the base start runs, so listeners see the indication ahead of anything the
        // base start does.
        EcrConnection.getForWrapper(getConnection()).fireEvent(new IndicationRequestEvent(this.currentEcrTransaction, "000", ""));
        super.runTransactionStart();
    }

    protected void runTransactionDone()
    {
        if(this.dialogHandler != null) this.dialogHandler.dismissDialog();
    }

    protected ECR3Connection getConnection() {
        return this.Connection;
    }
    protected lv.welronor.ecremv.lib.ecr3.ECR3DialogEvent getOnDialog() {
        return this.OnDialog;
    }
    protected String getErrorCode() {
        return this.ErrorCode;
    }
    protected void setErrorCode(String value) {
        this.ErrorCode = value;
    }
    protected String getErrorMessage() {
        return this.ErrorMessage;
    }
    protected void setErrorMessage(String value) {
        this.ErrorMessage = value;
    }
    protected String getReceiptMerchant() {
        return this.ReceiptMerchant;
    }
    protected void setReceiptMerchant(String value) {
        this.ReceiptMerchant = value;
    }
    protected String getReceiptCardHolder() {
        return this.ReceiptCardHolder;
    }
    protected void setReceiptCardHolder(String value) {
        this.ReceiptCardHolder = value;
    }
    protected void runTransaction(AbstractThreadedTransaction transaction) {
        if(getConnection() != null) {
            ECR3Connection connection = getConnection();
            // Selects the current month's log file, creating it and pruning older ones, before the
            // base transaction logs anything.
            connection.updateCurrentLogFile();
        }

        super.runTransaction(transaction);
    }

    public ECR3Command(final Context context)
    {
        this.defaultOnDialog = new ECR3DialogEvent() {
            public void OnDialog(Object sender, ECR3DialogEventArgs e) {
                // Built once, on first use, with the Connection held at that moment; assigning
                // Connection later does not reach an existing handler.
                if(dialogHandler == null) dialogHandler = new DialogHandler(Connection, context);
                dialogHandler.makeDefaultOnDialogHandler().OnDialog(sender, e);
            }
        };
    }
}
