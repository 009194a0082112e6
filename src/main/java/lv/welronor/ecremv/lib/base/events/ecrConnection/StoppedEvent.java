/*
 * Signals that the source connection stopped; carries no message or exception.
 */
package lv.welronor.ecremv.lib.base.events.ecrConnection;

import lv.welronor.ecremv.lib.base.EcrConnection;

public class StoppedEvent extends EcrConnectionEvent {

    public StoppedEvent(EcrConnection source) {
        super(source);
    }
}
