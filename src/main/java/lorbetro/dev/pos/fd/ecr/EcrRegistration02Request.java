/*
 * Holds an id, a type and data fields that are stored by index and read back or printed. It
 * produces no encoded bytes.
 */
package lorbetro.dev.pos.fd.ecr;

import java.util.ArrayList;

public class EcrRegistration02Request extends EcrMessage {

    public String msgId;
    public String msgType;
    private static final int FIELDMAX = 2;
    /**
     * FIELDMAX only sets the initial capacity. The list grows past two entries as fields are
     * added.
     */
    private ArrayList<byte[]> params = new ArrayList<byte[]>(FIELDMAX);

    public EcrRegistration02Request(String id, String type) {
        msgId = id;
        msgType = type;
    }

    @Override
    public void setParameter(int field, byte[] value) {
        // Inserts at the given index and shifts later entries up, so it does not replace a field.
        // An index greater than the current size throws IndexOutOfBoundsException.
        params.add(field, value);
    }

    public byte[] getDataField(int field) {
        return params.get(field);
    }

    @Override
    public String toString() {

        StringBuffer w = new StringBuffer();

        w.append("MSG = ");
        w.append(msgId);
        w.append('\n');

        w.append("TYPE = ");
        w.append(msgType);
        w.append('\n');
        // Skips null entries but still numbers fields from their list position, starting at DF1.
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i) != null) {
                w.append("DF" + (i + 1) + " = ");
                w.append(new String(params.get(i)));
                w.append('\n');
            }
        }

        return w.toString();

    }

    @Override
    public byte[] getBytes() {
        return null;
    }

}
