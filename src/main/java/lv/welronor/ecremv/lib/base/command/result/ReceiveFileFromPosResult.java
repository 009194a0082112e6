/*
 * Reads a file sent from the terminal: the first four characters give the file length as a decimal
 * number, and the rest of the data is the file contents, kept only when that length is non-zero.
 */
package lv.welronor.ecremv.lib.base.command.result;

import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.responses.SimpleCommandResponse;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class ReceiveFileFromPosResult extends AbstractCommandResult {

    private int fileLength;
    private String fileData;

    public ReceiveFileFromPosResult(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    @Override
    public boolean isSuccess() {
        return fileLength != 0;
    }

    @Override
    void parse() {
        String data = getResultCommandMessage().getData();

        // For example, a prefix of 0125 gives 125, while 0000 means failure and leaves fileData
        // null.
        fileLength = Integer.parseInt(data.substring(0, 4));

        if (isSuccess()) {
            fileData = data.substring(4);
        }

    }

    public int getFileLength() {
        return fileLength;
    }

    public String getFileData() {
        return fileData;
    }

    @Override
    public Response getResponse() {
        return new SimpleCommandResponse(isSuccess());
    }
}
