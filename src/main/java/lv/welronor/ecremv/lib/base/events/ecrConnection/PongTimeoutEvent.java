/*
 * Signals a pong timeout on its source connection, with no message or exception.
 */
package lv.welronor.ecremv.lib.base.events.ecrConnection;

import lv.welronor.ecremv.lib.base.EcrConnection;

public class PongTimeoutEvent extends EcrConnectionEvent {

    public PongTimeoutEvent(EcrConnection source) {
        super(source);
    }
}
