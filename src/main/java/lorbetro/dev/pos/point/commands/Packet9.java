/*
 * Stores a received packet's fields in a list by index and prints them decoded as windows-1257.
 */
package lorbetro.dev.pos.point.commands;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class Packet9 extends Command {

    public ArrayList<byte[]> params = new ArrayList<byte[]>(2);

    public Packet9() {
    }

    /**
     * Uses add(index, element), so fields must be given in order from 0; an index beyond the
     * current size throws IndexOutOfBoundsException.
     */
    @Override
    public void setParameter(int dataField, byte[] data) {
        params.add(dataField, data);
    }
    
    public byte[] getDataField(int dataField) {
        return params.get(dataField);
    }
    
    /**
     * The loop starts at 0, so the first entry is also listed as DT0; null entries are skipped.
     */
    public String toString() {
        StringBuffer strb = new StringBuffer();
        strb.append("PCK = ");
        strb.append(params.get(0));
        strb.append('\n');

        for (int i = 0; i < params.size(); i++) {
            if (params.get(i) != null) {
                strb.append("DT" + i + " = ");
                strb.append(new String(params.get(i), Charset.forName("windows-1257")));
                strb.append('\n');
            }
        }
        return strb.toString();
    }
}
