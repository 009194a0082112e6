/*
 * Holds the three fields of a received packet, set by index, and prints them as text.
 */
package lorbetro.dev.pos.point.commands;

public class SendDataRequest extends Command {

    public byte[] packetNr;
    public byte[] df1;
    public byte[] df2;

    public SendDataRequest() {
    }

    /**
     * Indexes 0 to 2 fill packetNr, df1 and df2; anything else is dropped.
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
        }
    }

	/**
	 * All three fields must be set, since each is decoded with the platform default charset.
	 */
	@Override
	public String toString() {
		
		StringBuilder strb = new StringBuilder();
		
		strb.append("PCK = ").append(new String(packetNr)).append('\n');
		strb.append("DF1 = ").append(new String(df1)).append('\n');
		strb.append("DF2 = ").append(new String(df2)).append('\n');
		
		return strb.toString();
	}
}
