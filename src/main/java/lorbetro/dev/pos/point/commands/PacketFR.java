/*
 * Keeps a received packet's fields in a serializable list indexed by field number and prints them
 * by passing each entry and the windows-1257 charset name to Utils.bytesToString.
 */
package lorbetro.dev.pos.point.commands;

import java.io.Serializable;
import java.util.ArrayList;

import lorbetro.utils.Utils;

public class PacketFR extends Command implements Serializable {

    private static final long serialVersionUID = -2317438923602398726L;
    /**
     * Starts empty; 2 is only the initial capacity, not a field count.
     */
    public ArrayList<byte[]> params = new ArrayList<byte[]>(2);

    public PacketFR() {
    }

    /**
     * add(index, element) shifts existing entries, so fields must be supplied in order from 0, and
     * re-adding an index does not overwrite it.
     */
    @Override
    public void setParameter(int dataField, byte[] data) {

        params.add(dataField, data);
    }

    public byte[] getDataField(int dataField) {
        return params.get(dataField);
    }

    /**
     * The loop includes index 0 under the label DT0 and skips null entries.
     */
    public String toString() {
        StringBuffer strb = new StringBuffer();
        strb.append("PCK = ");
        strb.append(params.get(0));
        strb.append('\n');

        for (int i = 0; i < params.size(); i++) {
            if (params.get(i) != null) {
                strb.append("DT" + i + " = ");
                strb.append(Utils.bytesToString(params.get(i), "windows-1257"));
                strb.append('\n');
            }
        }
        return strb.toString();
    }
}
