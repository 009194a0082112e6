/*
 * Stores a received packet's fields in a list indexed by field number, returns them by index, and
 * renders them as text with entry 0 shown as the packet id.
 */
package lorbetro.dev.pos.point.commands;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class Packet5 extends Command {

    public byte[] packetNr;

    public byte[] df1;
    public byte[] df2;
    public byte[] df3;
    public byte df4;
    public byte df5;
    public byte df6;
    public byte df7;
    public byte df8;
    public byte df9;
    public byte df10;
    public byte df11;
    public byte df12;
    public byte df13;
    public byte df14;
    public byte df15;
    public byte df16;
    public byte df17;
    public byte df18;
    public byte df19;
    public byte df20;
    public byte df21;
    public byte df22;
    public byte df23;
    public byte df24;
    public byte df25;
    public byte df26;
    public byte df27;
    public byte df28;
    public byte df29;
    public byte df30;
    public byte df31;
    public byte df32;
    public byte df33;
    public byte df34;
    public byte df35;
    public byte df36;
    public byte df37;
    public byte df38;
    public byte df39;
    public byte df40;
    public byte df41;
    public byte df42;
    public byte df43;
    public byte df44;
    public byte df45;
    public byte df46;
    public byte df47;
    public byte df48;
    public byte df49;
    public byte df50;
    public byte df51;
    public byte df52;
    public byte df53;

    /**
     * 60 is only the initial capacity; the list starts empty and grows as fields are added.
     */
    public ArrayList<byte[]> params = new ArrayList<byte[]>(60);

    public Packet5() {
    }

    /**
     * ArrayList.add inserts and shifts later entries, so each index must not exceed the current
     * size (filling 0, 1, 2… in order works); a larger index throws IndexOutOfBoundsException, and
     * repeating an index pushes the older entry up instead of replacing it.
     */
    @Override
    public void setParameter(int dataField, byte[] data) {
        params.add(dataField, data);
    }

    public byte[] getDataField(int dataField) {
        return params.get(dataField);
    }

    /**
     * Entry 0 is decoded with the platform default charset, later entries with windows-1257 and
     * labelled DF1, DF2…; null entries are skipped.
     */
    public String toString() {
        StringBuffer strb = new StringBuffer();
        strb.append("PCK = ");
        strb.append(new String(params.get(0)));
        strb.append('\n');

        for (int i = 1; i < params.size(); i++) {
            if (params.get(i) != null) {
                strb.append("DF" + i + " = ");
                strb.append(new String(params.get(i), Charset.forName("windows-1257")));
                strb.append('\n');
            }
        }
        return strb.toString();
    }
}
