/*
 * Connection event for a failure, carrying the description as its message and the throwable that
 * caused it.
 */
package lv.welronor.ecremv.lib.base.events.ecrConnection;

import lv.welronor.ecremv.lib.base.EcrConnection;

public class FailedEvent extends EcrConnectionEvent {

    public FailedEvent(EcrConnection source, String description, Throwable e) {
        super(source, description, e);
    }
}
