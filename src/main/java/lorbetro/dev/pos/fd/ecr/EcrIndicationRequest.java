/*
 * Holds the fields of a received indication message and turns the code in field 0 into a display
 * text. getMessageByCode trims the code, maps 001 to 009 to fixed texts, takes the text from field
 * 1 for 006, and otherwise returns "Unknown message". toString appends that text after the fields.
 */
package lorbetro.dev.pos.fd.ecr;

import java.util.ArrayList;

public class EcrIndicationRequest extends EcrMessage
{
    public String msgType;
    public String msgId;
    private ArrayList<byte[]> params = new ArrayList<>(2);

    public EcrIndicationRequest(String msgId, String msgType)
    {
        this.msgId = msgId;
        this.msgType = msgType;
    }


    @Override
    public void setParameter(int fd, byte[] e)
    {
        // Inserts at index fd, so fd must be between 0 and the current size.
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
            if (params.get(i) == null) continue;

            sb.append("DF" + (i + 1) + " = ")
                    .append(new String(params.get(i)))
                    .append('\n');
        }

        // Needs field 0, since getMessageByCode reads it.
        sb.append(String.format("INDICATION REQUEST [%s]: %s", msgId, getMessageByCode()));

        return sb.toString();
    }


    public String getMessageByCode()
    {
        String message;
        // Example: "004 " trims to "004" and yields "PIN request".
        String code = new String(getDataField(0)).trim();
        if (code.equals("001"))
        {
            message = "Insert chip card";
        }
        else if (code.equals("002"))
        {
            message = "Chip card error, insert card again";
        }
        else if (code.equals("003"))
        {
            message = "Insert/Swipe card";
        }
        else if (code.equals("004"))
        {
            message = "PIN request";
        }
        else if (code.equals("005"))
        {
            message = "Application selection";
        }
        else if (code.equals("006"))
        {
            // Decoded with the default charset, unlike the windows-1257 text for brake code 01B.
            message = new String(getDataField(1));
        }
        else if (code.equals("007"))
        {
            message = "Balance on Pinpad";
        }
        else if (code.equals("008"))
        {
            message = "Connecting to server";
        }
        else if (code.equals("009"))
        {
            message = "Remove card";
        }
        else
        {
            // Any other code, including an empty one, ends up here.
            message = "Unknown message";
        }
        return message;
    }

    @Override
    public byte[] getBytes()
    {
        return null;
    }


}
