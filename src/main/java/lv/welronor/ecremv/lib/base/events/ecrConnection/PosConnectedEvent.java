/*
 * Signals that a POS connected to the source connection; carries no other data.
 */
package lv.welronor.ecremv.lib.base.events.ecrConnection;

import lv.welronor.ecremv.lib.base.EcrConnection;

public class PosConnectedEvent extends EcrConnectionEvent {

    public PosConnectedEvent(EcrConnection source) {
        super(source);
    }
}
