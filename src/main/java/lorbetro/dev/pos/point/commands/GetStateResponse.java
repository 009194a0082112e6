/*
 * Holds six fields of a received state reply and exposes fields 1 to 5 as strings. Fields arrive
 * by index through setParameter, and each getter or toString needs its fields set first.
 */
package lorbetro.dev.pos.point.commands;

import java.io.Serializable;

public class GetStateResponse extends Command implements Serializable {

	private static final long serialVersionUID = 3819930715947608183L;
	
	public byte[] packetNr;
    public byte[] df1;
    public byte[] df2;
    public byte[] df3;
    public byte[] df4;
    public byte[] df5;

    public GetStateResponse() {
    }

    /**
     * Indexes 0 to 5 fill packetNr and df1 to df5; other indexes are ignored.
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
                break;
            case 3:
                df3 = data;
                break;
            case 4:
                df4 = data;
                break;
            case 5:
                df5 = data;
                break;
        }
    }

    /**
     * Prints every field unconditionally, so all six must be set.
     */
    public String toString() {
        String str = "";

        str += "PCK = " + (new String(packetNr)) + "\n";
        str += "DF1 = " + (new String(df1)) + "\n";
        str += "DF2 = " + (new String(df2)) + "\n";
        str += "DF3 = " + (new String(df3)) + "\n";
        str += "DF4 = " + (new String(df4)) + "\n";
        str += "DF5 = " + (new String(df5)) + "\n";

        return str;
    }

    /**
     * Each getter decodes its field with the platform default charset, so non-ASCII bytes depend
     * on that setting.
     */
    public String getPosState() {
        return new String(df1);
    }

    public String getConnectionState() {
        return new String(df2);
    }

    public String getTerminalId() {
        return new String(df3);
    }

    public String getTerminalSoftVer() {
        return new String(df4);
    }

    public String getEcrProtocolVersion() {
        return new String(df5);
    }

}
