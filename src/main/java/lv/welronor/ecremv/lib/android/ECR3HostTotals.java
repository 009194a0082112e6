/*
 * Android version of the base ECR3 host totals that moves the connection's log file to the current
 * month before each run. Dialog events are shown through a DialogHandler created on first use. The
 * handler is dismissed when the transaction is done; if no dialog was shown, it stays null and
 * nothing is dismissed.
 */
package lv.welronor.ecremv.lib.android;

import android.content.Context;

import lv.welronor.ecremv.lib.base.transactions.AbstractThreadedTransaction;
import lv.welronor.ecremv.lib.ecr3.ECR3DialogEvent;
import lv.welronor.ecremv.lib.ecr3.ECR3DialogEventArgs;

public class ECR3HostTotals extends lv.welronor.ecremv.lib.ecr3.ECR3HostTotals
{
    /**
     * Read through getConnection both for log rolling and when the dialog handler is first built,
     * so it should be set before the transaction runs.
     */
    public ECR3Connection Connection;

    DialogHandler dialogHandler;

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
            // Switches to the current month's log file and prunes older ones before the base
            // transaction logs anything; this is skipped when no connection is set.
            connection.updateCurrentLogFile();
        }

        super.runTransaction(transaction);
    }

    public ECR3HostTotals(final Context context)
    {
        this.defaultOnDialog = new ECR3DialogEvent() {
            public void OnDialog(Object sender, ECR3DialogEventArgs e) {
                // Built once with the connection held at the first dialog; reassigning Connection
                // later does not reach it.
                if(dialogHandler == null) dialogHandler = new DialogHandler(getConnection(), context);
                dialogHandler.makeDefaultOnDialogHandler().OnDialog(sender, e);
            }
        };
    }
}
