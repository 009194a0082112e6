/*
 * Holds the three fields of a received packet and turns the third into a key/value map, from which
 * the getters read an address string, a port and three timeouts. Parsing runs as soon as field 2
 * arrives through setParameter, so the getters need that field first; until then params stays
 * null.
 */
package lorbetro.dev.pos.point.commands;

import java.util.HashMap;

public class ConnectionRequest extends Command {

    public byte[] packetNr;
    public byte[] df1;
    public byte[] df2;

    public HashMap<String, String> params;

    public ConnectionRequest() {
    }

    /**
     * Index 2 also triggers parsing, so a later call with index 2 rebuilds params from the new
     * data; other indexes outside 0 to 2 are ignored.
     */
    @Override
    public void setParameter(int dataField, byte[] data) {
        switch (dataField) {
            case 0:
                packetNr = data;
                break;
            case 1:
                df1 = data;
                break;
            case 2:
                df2 = data;
                parseParameters();
                break;
        }
    }

    private void parseParameters() {

        params = new HashMap<String, String>();
        String paramsWords = new String(df2);
        String[] words = paramsWords.split(";");

        int index = -1;
        for (int i = 0; i < words.length; ++i) {

            index = words[i].indexOf("=");
            if (index != -1) {
                params.put(words[i].substring(0, index), words[i].substring(index + 1));
            }
        }
    }

    public String getIp() {
        return (params.get("IP"));
    }

    /**
     * A missing key or non-numeric value makes parseInt throw, which is swallowed, so -1 comes
     * back; the three timeout getters follow the same rule with keys CT, ST and RT.
     */
    public int getPort() {

        int value = -1;

        try {
            value = Integer.parseInt(params.get("PO"));
        } catch (Exception e) {
        }

        return value;

    }

    public int getConnectTimeout() {

        int value = -1;

        try {
            value = Integer.parseInt(params.get("CT"));
        } catch (Exception e) {
        }

        return value;
    }

    public int getSendTimeout() {

        int value = -1;

        try {
            value = Integer.parseInt(params.get("ST"));
        } catch (Exception e) {
        }

        return value;
    }

    public int getReceiveTimeout() {

        int value = -1;

        try {
            value = Integer.parseInt(params.get("RT"));
        } catch (Exception e) {
        }

        return value;
    }

    public String toString() {
        String str = "";

        str += "PCK = " + (new String(packetNr)) + "\n";
        str += "DF1 = " + (new String(df1)) + "\n";
        str += "DF2 = " + (new String(df2)) + "\n";

        return str;
    }
}
