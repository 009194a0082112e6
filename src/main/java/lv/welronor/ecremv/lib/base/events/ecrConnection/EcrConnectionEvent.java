/*
 * Base event for an ECR connection. The connection is kept as the EventObject source, with an
 * optional message and cause. The constructors chain so that each adds one field, and fields not
 * set stay null.
 */
package lv.welronor.ecremv.lib.base.events.ecrConnection;

import java.util.EventObject;

import lv.welronor.ecremv.lib.base.EcrConnection;

public class EcrConnectionEvent extends EventObject {

    private String message;
    private Throwable exception;

    public EcrConnectionEvent(EcrConnection source) {
        super(source);
    }

    public EcrConnectionEvent(EcrConnection source, String message) {
        this(source);
        this.message = message;
    }

    public EcrConnectionEvent(EcrConnection source, String message, Throwable exception) {
        this(source, message);
        this.exception = exception;
    }

    /**
     * This cast holds because every constructor here accepts only an EcrConnection as the source.
     */
    public EcrConnection getEcrConnection() {
        return (EcrConnection) getSource();
    }

    public String getMessage() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }
}
