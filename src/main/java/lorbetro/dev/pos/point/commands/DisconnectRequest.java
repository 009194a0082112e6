/*
 * Command type that keeps no data fields: setParameter discards whatever it is given.
 */
package lorbetro.dev.pos.point.commands;

public class DisconnectRequest extends Command {
    public byte[] packetNr;
    public DisconnectRequest() {
    }

    @Override
    public void setParameter(int dataField, byte[] data) {

    }
}
