/*
 * Holds the fields of a received brake message and turns the code in field 0 into a text message.
 * setParameter stores the fields in order. getMessageByCode trims field 0 and maps codes 010 to
 * 01B to fixed texts, takes the text from field 1 for 01B, and falls back to "General error".
 * isFallbackRequired checks the same field for code 017. toString appends this message, so field 0
 * must be set before the object is logged.
 */
package lorbetro.dev.pos.fd.ecr;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class EcrBrakeRequest extends EcrMessage
{
    public String msgType;
    public String msgId;
    private ArrayList<byte[]> params = new ArrayList<>(2);

    public EcrBrakeRequest(String msgId, String msgType)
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

        // Calls getMessageByCode, which reads field 0 and throws if none was added.
        sb.append(String.format("BRAKE REQUEST [%s]: %s", msgId, getMessageByCode()));
        return sb.toString();
    }


    public String getMessageByCode()
    {
        String message;
        // Trimming lets padded codes match, e.g. " 017 " becomes "017".
        String code = new String(getDataField(0)).trim();
        if (code.equals("010"))
        {
            message = "Card error";
        }
        else if (code.equals("011"))
        {
            message = "Card not allowed";
        }
        else if (code.equals("012"))
        {
            message = "No supported application";
        }
        else if (code.equals("013"))
        {
            message = "Transaction blocked";
        }
        else if (code.equals("014"))
        {
            message = "Bad receipt number";
        }
        else if (code.equals("015"))
        {
            message = "Unknown error";
        }
        else if (code.equals("016"))
        {
            message = "Timeout";
        }
        else if (code.equals("017"))
        {
            message = "Fallback";
        }
        else if (code.equals("018"))
        {
            message = "Settlement is required";
        }
        else if (code.equals("019"))
        {
            message = "Transaction with such number already exists";
        }
        else if (code.equals("01A"))
        {
            message = "Card encryption error";
        }
        else if (code.equals("01B"))
        {
            // Field 1 supplies the text, decoded as windows-1257 instead of the default charset;
            // it must be present for this code.
            message = new String(getDataField(1), Charset.forName("windows-1257"));
        }
        else
        {
            // Any code not listed, including an empty one, maps here.
            message = "General error";
        }
        return message;
    }

    public boolean isFallbackRequired()
    {
        String code = new String(getDataField(0)).trim();
        // Uses the same trimmed comparison as getMessageByCode, so a true result always matches
        // the "Fallback" text.
        return code.equals("017");
    }

    @Override
    public byte[] getBytes()
    {
        return null;
    }
}
