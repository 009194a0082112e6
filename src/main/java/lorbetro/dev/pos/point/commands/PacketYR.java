/*
 * Holds the fields of a received packet by index and reads field 2 as a decimal number.
 */
package lorbetro.dev.pos.point.commands;

import java.util.ArrayList;

public class PacketYR extends Command {

    public ArrayList<byte[]> params = new ArrayList<byte[]>(2);

    public PacketYR() {
    }

    /**
     * Fields must be added in order from 0, because add(index, element) inserts rather than
     * replaces.
     */
    @Override
    public void setParameter(int dataField, byte[] data) {
        params.add(dataField, data);
    }

    public byte[] getDataField(int dataField) {
        return params.get(dataField);
    }

    /**
     * Decodes field 2 with the default charset and parses it, so "0250" gives 250; fewer than
     * three fields throws IndexOutOfBoundsException and non-digit text throws
     * NumberFormatException.
     */
    public int getMaxLength() {

        return Integer.parseInt(new String(params.get(2)));
    }

    public String toString() {
        StringBuffer strb = new StringBuffer();
        strb.append("PCK = ");
        strb.append(params.get(0));
        strb.append('\n');

        for (int i = 0; i < params.size(); i++) {
            if (params.get(i) != null) {
                strb.append("DT" + i + " = ");
                strb.append(new String(params.get(i)));
                strb.append('\n');
            }
        }
        return strb.toString();
    }
}
