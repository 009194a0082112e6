/*
 * Request with command code 51 whose parameters are a file number followed by an offset, both set
 * as strings through chainable setters.
 */
package lv.welronor.ecremv.lib.base.command.request;

import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;

public class ReceiveFileFromPosRequest extends AbstractCommandRequest {

    public static String COMMAND = "51";

    private String fileNumber;
    private String offset;

    public ReceiveFileFromPosRequest(AbstractCommandTransaction transaction) {
        super(transaction);
    }

    public ReceiveFileFromPosRequest setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
        return this;
    }

    public ReceiveFileFromPosRequest setOffset(String offset) {
        this.offset = offset;
        return this;
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public String getParameters() {
        // Plain concatenation with no padding or separator, so each part keeps the width the
        // caller passed; for example, "01" and "0000" give "010000". A part that was never set
        // appears as the text "null".
        return fileNumber + offset;
    }
}
