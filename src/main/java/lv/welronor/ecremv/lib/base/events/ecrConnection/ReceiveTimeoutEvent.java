/*
 * Signals a receive timeout on the source connection; carries no message or exception.
 */
package lv.welronor.ecremv.lib.base.events.ecrConnection;

import lv.welronor.ecremv.lib.base.EcrConnection;

public class ReceiveTimeoutEvent extends EcrConnectionEvent {

    public ReceiveTimeoutEvent(EcrConnection source) {
        super(source);
    }
}
