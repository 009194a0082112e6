/*
 * Signals that the source connection is waiting for a POS to connect; carries no other data.
 */
package lv.welronor.ecremv.lib.base.events.ecrConnection;

import lv.welronor.ecremv.lib.base.EcrConnection;

public class WaitingForPosConnectionEvent extends EcrConnectionEvent {

    public WaitingForPosConnectionEvent(EcrConnection source) {
        super(source);
    }
}
