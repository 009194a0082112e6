/*
 * Stores the fields of a received dialog message by position and prints them for logging. It is
 * Serializable and keeps its fields in an ArrayList of byte arrays. getBytes returns null.
 */
package lorbetro.dev.pos.fd.ecr;

import java.io.Serializable;
import java.util.ArrayList;

public class EcrDialogRequest extends EcrMessage implements Serializable
{
    /**
     * Fixed version id for Java serialization of this class.
     */
    private static final long serialVersionUID = 4752078537881506945L;

    public String msgType;
    public String msgId;
    private ArrayList<byte[]> params = new ArrayList<>(2);

    public EcrDialogRequest(String msgId, String msgType)
    {
        this.msgId = msgId;
        this.msgType = msgType;
    }


    @Override
    public void setParameter(int fd, byte[] e)
    {
        // Inserts at index fd, so fd must be between 0 and the current size; filling 0 and then 1
        // appends.
        params.add(fd, e);
    }

    public byte[] getDataField(int position)
    {
        return params.get(position);
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer()
                .append("MSG = ")
                .append(msgId)
                .append('\n')
                .append("TYPE = ")
                .append(msgType)
                .append('\n');


        for (int i = 0; i < params.size(); i++)
        {
            // Null slots are skipped, and labels are 1-based.
            if (params.get(i) == null) continue;

            sb.append("DF" + (i + 1) + " = ")
                    .append(new String(params.get(i)))
                    .append('\n');
        }

        return sb.toString();
    }

    @Override
    public byte[] getBytes()
    {
        return null;
    }

}
