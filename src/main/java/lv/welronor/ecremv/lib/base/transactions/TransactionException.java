/*
 * Wraps a failure together with the transaction it happened in. Because it extends Throwable
 * rather than Exception, catch blocks for Exception do not catch it.
 */
package lv.welronor.ecremv.lib.base.transactions;

public class TransactionException extends Throwable {

    private AbstractTransaction transaction;

    public TransactionException(AbstractTransaction transaction, Throwable e) {
        super(e);
        this.transaction = transaction;
    }

    public AbstractTransaction getTransaction() {
        return this.transaction;
    }
}
