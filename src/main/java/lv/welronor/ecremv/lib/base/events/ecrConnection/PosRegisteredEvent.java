/*
 * Connection event that carries a RegisterPosMessage along with its source connection. The base
 * event's message and exception are left null.
 */
package lv.welronor.ecremv.lib.base.events.ecrConnection;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.messages.received.RegisterPosMessage;

public class PosRegisteredEvent extends EcrConnectionEvent {

    private RegisterPosMessage registerPosMessage;

    public PosRegisteredEvent(EcrConnection source, RegisterPosMessage registerPosMessage) {
        super(source);
        this.registerPosMessage = registerPosMessage;
    }

    public RegisterPosMessage getRegisterPosMessage() {
        return registerPosMessage;
    }
}
