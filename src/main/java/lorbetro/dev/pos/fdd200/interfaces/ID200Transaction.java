/*
 * Declares two callbacks: one receives an ECR3Command result and the other an ECR3Transaction
 * result.
 */
package lorbetro.dev.pos.fdd200.interfaces;

import lv.welronor.ecremv.lib.android.ECR3Command;
import lv.welronor.ecremv.lib.android.ECR3Transaction;

public interface ID200Transaction {
    void commandResult(ECR3Command command);

    void transactionResult(ECR3Transaction transaction);
}
