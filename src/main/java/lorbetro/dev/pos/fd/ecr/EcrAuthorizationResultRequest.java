/*
 * Holds the data fields of a received authorization result message, indexed from 0, and offers
 * typed accessors over them. setParameter fills the fields in order. Several accessors cut
 * fixed-width slices out of one packed field (fields 6, 8, 10 and 11) and return an empty string
 * when the field is too short for their slice. Bytes are decoded with the platform default
 * charset. getBytes returns null, so the type is used only for reading.
 */
package lorbetro.dev.pos.fd.ecr;

import java.util.ArrayList;

public class EcrAuthorizationResultRequest extends EcrMessage
{
    public String msgType;
    public String msgId;
    /**
     * Initial capacity only; the list is empty until fields are added and grows as needed.
     */
    private ArrayList<byte[]> params = new ArrayList<>(28);

    public EcrAuthorizationResultRequest(String msgId, String msgType)
    {
        this.msgId = msgId;
        this.msgType = msgType;
    }


    @Override
    public void setParameter(int fd, byte[] e)
    {
        // Inserts at index fd, so fd must be between 0 and the current size. Adding 0, 1, 2 in
        // order appends, while an index already in use shifts the later fields up by one.
        params.add(fd, e);
    }

    public void updateDataField(int fd, byte[] e)
    {
        // An index not yet filled is ignored silently instead of throwing.
        if ((params.size() > fd))
        {
            params.set(fd, e);
        }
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
            // Null slots are skipped; labels are 1-based, so index 0 prints as DF1.
            if (params.get(i) == null) continue;

            sb.append("DF" + (i + 1) + " = ")
                    .append(new String(params.get(i)))
                    .append('\n');
        }

        return sb.toString();
    }


    public String ResponseCode()
    {
        return new String(params.get(0));
    }

    public String EcrNumber()
    {
        return new String(params.get(1));
    }

    public String EcrReceiptNumber()
    {
        return new String(params.get(2));
    }

    public String TransactionAmount()
    {
        return new String(params.get(3));
    }

    public String TransactionAmount2()
    {
        return new String(params.get(4));
    }

    public String PAN()
    {
        return new String(params.get(5));
    }

    public String ExpDate()
    {
        // An empty field yields "" for both the expiry and track-1 accessors; a non-empty field
        // must hold at least 4 bytes.
        if (new String(params.get(6)).equals(""))
        {
            return "";
        }
        // The first four bytes are the expiry; e.g. field "1225XYZ" gives "1225" here and "XYZ"
        // from Track1Data.
        return new String(params.get(6), 0, 4);
    }

    public String Track1Data()
    {
        if (new String(params.get(6)).equals(""))
        {
            return "";
        }
        return new String(params.get(6)).substring(4);
    }

    public String Track2Data()
    {
        return new String(params.get(7));
    }

    public String InvoiceNumber()
    {
        // Field 8 is packed: bytes 0-5 invoice, 6-11 authorization id, 12-15 date, 16-19 time, 20
        // onward issuer name. Each accessor returns "" if the field ends before its slice.
        if (params.get(8).length >= 6)
        {
            return new String(params.get(8), 0, 6);
        }
        return "";
    }

    public String AuthorizationId()
    {
        if (params.get(8).length >= 12)
        {
            return new String(params.get(8), 6, 6);
        }
        return "";
    }

    public String Date()
    {
        if (params.get(8).length >= 16)
        {
            return new String(params.get(8), 12, 4);
        }
        return "";
    }

    public String Time()
    {
        if (params.get(8).length >= 20)
        {
            return new String(params.get(8), 16, 4);
        }
        return "";
    }

    public String IssuerName()
    {
        if (params.get(8).length > 20)
        {
            return new String(params.get(8)).substring(20);
        }
        return "";
    }

    public String MerchantNumber()
    {
        return new String(params.get(9));
    }

    public String ProcessingCode()
    {
        // Field 10 is packed: bytes 0-5 processing code, 6-8 entry mode, 9-10 condition mode,
        // 11-14 capture reference.
        if (params.get(10).length >= 6)
        {
            return new String(params.get(10), 0, 6);
        }
        return "";
    }

    public String PosEntryMode()
    {
        if (params.get(10).length >= 9)
        {
            return new String(params.get(10), 6, 3);
        }
        return "";
    }

    public String PosConditionMode()
    {
        if (params.get(10).length >= 11)
        {
            return new String(params.get(10), 9, 2);
        }
        return "";
    }

    public String CaptureReference()
    {
        if (params.get(10).length >= 15)
        {
            return new String(params.get(10), 11, 4);
        }
        return "";
    }

    public String VisualResponseCode()
    {
        // Field 11 is packed: bytes 0-1 visual response code, byte 2 verification character, bytes
        // 3-14 RRN.
        if (params.get(11).length >= 2)
        {
            return new String(params.get(11), 0, 2);
        }
        return "";
    }

    public String CardholderVerificationCharacter()
    {
        if (params.get(11).length >= 3)
        {
            return new String(params.get(11), 2, 1);
        }
        return "";
    }

    public String RRN()
    {
        if (params.get(11).length >= 15)
        {
            return new String(params.get(11), 3, 12);
        }
        return "";
    }

    public String AplicationId()
    {
        return new String(params.get(12));
    }

    public String TC()
    {
        return new String(params.get(13));
    }

    public String TVR()
    {
        return new String(params.get(14));
    }

    public String TerminalId()
    {
        return new String(params.get(15));
    }

    public String BatchNo()
    {
        return new String(params.get(16));
    }

    public String ApplicationLabel()
    {
        return new String(params.get(17));
    }

    public String VisualHostResponse()
    {
        return new String(params.get(18));
    }

    public String Approve()
    {
        return new String(params.get(19));
    }

    public byte[] Flags()
    {
        // Returns the stored array itself, not a copy.
        return params.get(20);
    }

    public boolean hasExtendedAuthorizationResult()
    {
        // bit 0x40 of the second flags byte
        if ((((params.get(20)[1] & 0x40) >> 6) == 1))
        {
            return true;   //Extended Authorization Result
        }
        return false;
    }

    public String CurrencyCode()
    {
        return new String(params.get(21));
    }

    public String CardDataEnc()
    {
        return new String(params.get(22));
    }

    public String PDSCount()
    {
        return new String(params.get(23));
    }

    public String PINBlock()
    {
        return new String(params.get(24));
    }

    public String MAC()
    {
        return new String(params.get(25));
    }

    public String TSI()
    {
        return new String(params.get(26));
    }

    public String PANHash()
    {
        return new String(params.get(27));
    }

    public String TransactionID()
    {
        // Indexes 28 and 29 exist only when more than 28 fields were added.
        return new String(params.get(28));
    }

    public String DateTime()
    {
        return new String(params.get(29));
    }

    @Override
    public byte[] getBytes()
    {
        return null;
    }


}
