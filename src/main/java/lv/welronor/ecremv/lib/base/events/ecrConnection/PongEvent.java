/*
 * Signals a pong on its source connection and carries no message or exception.
 */
package lv.welronor.ecremv.lib.base.events.ecrConnection;

import lv.welronor.ecremv.lib.base.EcrConnection;

public class PongEvent extends EcrConnectionEvent {

    public PongEvent(EcrConnection source) {
        super(source);
    }
}
