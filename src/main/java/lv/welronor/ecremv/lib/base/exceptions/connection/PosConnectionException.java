/*
 * Checked Throwable for POS connection failures. It records the PosConnection involved along with
 * a message and the underlying cause.
 */
package lv.welronor.ecremv.lib.base.exceptions.connection;

import lv.welronor.ecremv.lib.base.PosConnection;

public class PosConnectionException extends Throwable {

    private PosConnection connection;

    public PosConnectionException(PosConnection connection, String message, Throwable cause) {
        super(message, cause);
        this.connection = connection;
    }

    public PosConnection getConnection() {
        return connection;
    }
}
