/*
 * File receive command that pairs ReceiveFileFromPosRequest with ReceiveFileFromPosResult,
 * building each fresh on the transaction given at construction.
 */
package lv.welronor.ecremv.lib.base.command;

import lv.welronor.ecremv.lib.base.command.request.ReceiveFileFromPosRequest;
import lv.welronor.ecremv.lib.base.command.result.ReceiveFileFromPosResult;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class ReceiveFileFromPosCommand extends AbstractCommand<ReceiveFileFromPosRequest, ReceiveFileFromPosResult> {

    public ReceiveFileFromPosCommand(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    @Override
    public ReceiveFileFromPosRequest getRequest() {

        // Nothing is cached, so the file number and offset must be set on this returned request
        // itself before its parameters are read.
        return new ReceiveFileFromPosRequest(getTransaction());
    }

    @Override
    public ReceiveFileFromPosResult getResult() {

        return new ReceiveFileFromPosResult(getTransaction());
    }
}
