/*
 * Marks a failure sending a message over a POS connection, keeping the connection, message and
 * cause.
 */
package lv.welronor.ecremv.lib.base.exceptions.connection;

import lv.welronor.ecremv.lib.base.PosConnection;

public class PosSendMessageException extends PosConnectionException {

    public PosSendMessageException(PosConnection connection, String message, Throwable cause) {
        super(connection, message, cause);
    }
}
