/*
 * Holds an id, a type and data fields stored by index, with accessors that return the fields as
 * raw bytes or strings. It does not encode itself to bytes.
 */
package lorbetro.dev.pos.fd.ecr;

import java.util.ArrayList;

public class EcrResultCommandRequest extends EcrMessage {

    public String msgId;
    public String msgType;
    private static final int FIELDMAX = 2;
    /**
     * Protected, so subclasses can read or extend the field list directly.
     */
    protected ArrayList<byte[]> params = new ArrayList<byte[]>(FIELDMAX);

    public EcrResultCommandRequest(String id, String type) {
        msgId = id;
        msgType = type;
    }

    @Override
    public void setParameter(int field, byte[] value) {
        // Inserts rather than replaces, shifting later fields up. An index greater than the
        // current size throws IndexOutOfBoundsException.
        params.add(field, value);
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
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i) != null) {
                w.append("DF" + (i + 1) + " = ");
                w.append(new String(params.get(i)));
                w.append('\n');
            }
        }

        return w.toString();

    }

    /**
     * Returns the entry at index 0. An empty list throws IndexOutOfBoundsException.
     */
    public byte[] Data() {
        return params.get(0);
    }

    public String getDataField(int field) {
        // Decodes the field with the platform default charset. A missing index throws, and a null
        // entry causes NullPointerException.
        return new String(params.get(field));
    }

    @Override
    public byte[] getBytes() {
        return null;
    }

}
