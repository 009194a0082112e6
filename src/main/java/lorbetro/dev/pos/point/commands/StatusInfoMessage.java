/*
 * Collects the parts of a status message by position through setParameter, and toString renders
 * them as labelled text lines.
 */
package lorbetro.dev.pos.point.commands;

public class StatusInfoMessage extends Command{
    public byte[] packetNr;
    public byte[] df1;
    public byte[] df2;
    public byte[] df3;
    
    public StatusInfoMessage(){
    }

    @Override
    public void setParameter(int index, byte[] parameter) {
        // Index 0 is the packet number and 1 and 2 are data fields. Other indices are ignored, so
        // df3 is set only by direct assignment.
        switch(index){
            case 0:
                packetNr = parameter;
                break;
            case 1:
                df1 = parameter;
                break;
            case 2:
                df2 = parameter;
                break;
        }
    }
    
    @Override
    public String toString(){
        // packetNr, df1 and df2 must be set first, because new String on a null array throws
        // NullPointerException. Bytes decode with the platform default charset.
        StringBuffer sb = new StringBuffer();
        sb.append("PCK = ");
        sb.append(new String(packetNr));
        sb.append('\n');
        
        
        sb.append("DF1 = ");
        sb.append(new String(df1));
        sb.append('\n');
        
        sb.append("DF2 = ");
        sb.append(new String(df2));
        sb.append('\n');
        
        if(df3 != null){
            sb.append("DF3 = ");
            sb.append(new String(df3));
            sb.append('\n');
        }
        
        
        return sb.toString();
    }
}
