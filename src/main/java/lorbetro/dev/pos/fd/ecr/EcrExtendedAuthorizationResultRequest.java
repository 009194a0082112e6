package lorbetro.dev.pos.fd.ecr;

import java.io.UnsupportedEncodingException;

public class EcrExtendedAuthorizationResultRequest extends EcrResultCommandRequest
{


    public EcrExtendedAuthorizationResultRequest(String msgId, String msgType)
    {
        // Both values go to the parent; this class adds only accessors.
        super(msgId, msgType);
    }


    public String ReceiptLine1()
    {
        String str = "";
        try
        {
            // windows-1257 keeps characters outside ASCII intact on the receipt; the catch runs
            // only on a platform that lacks that charset.
            str = new String(this.params.get(1), "windows-1257");
        }
        catch (UnsupportedEncodingException e)
        {
            // The same bytes are decoded with the default charset, so the line is still returned,
            // possibly with wrong characters.
            str = new String(this.params.get(1));
        }
        return str;
    }

    public String ReceiptLine2()
    {
        String str = "";
        try
        {
            str = new String(this.params.get(2), "windows-1257");
        }
        catch (UnsupportedEncodingException e)
        {
            str = new String(this.params.get(2));
        }
        return str;
    }

    public String ReceiptLine3()
    {
        String str = "";
        try
        {
            str = new String(this.params.get(3), "windows-1257");
        }
        catch (UnsupportedEncodingException e)
        {
            str = new String(this.params.get(3));
        }
        return str;
    }

    public String ReceiptLine4()
    {
        String str = "";
        try
        {
            str = new String(this.params.get(4), "windows-1257");
        }
        catch (UnsupportedEncodingException e)
        {
            str = new String(this.params.get(4));
        }
        return str;
    }

    public String ReceiptLine5()
    {
        String str = "";
        try
        {
            str = new String(this.params.get(5), "windows-1257");
        }
        catch (UnsupportedEncodingException e)
        {
            str = new String(this.params.get(5));
        }
        return str;
    }

    public String TransactionDataSource()
    {
        // Fields 6 to 14 are decoded with the default charset only.
        return new String(this.params.get(6));
    }

    public String LongIssuerName()
    {
        return new String(this.params.get(7));
    }

    public String TransactionMode()
    {
        return new String(this.params.get(8));
    }

    public String CVMR()
    {
        return new String(this.params.get(9));
    }

    public String CID()
    {
        return new String(this.params.get(10));
    }

    public String SWVersion()
    {
        return new String(this.params.get(11));
    }

    public String SWBuildID()
    {
        return new String(this.params.get(12));
    }

    public String ExchangeOnly()
    {
        return new String(this.params.get(13));
    }

    public String CardholdersName()
    {
        return new String(this.params.get(14));
    }

    public String DeclineInformation1()
    {
        String str = "";
        try
        {
            // Decline texts use the same windows-1257 decoding and fallback as the receipt lines.
            str = new String(this.params.get(15), "windows-1257");
        }
        catch (UnsupportedEncodingException e)
        {
            str = new String(this.params.get(15));
        }
        return str;
    }

    public String DeclineInformation2()
    {
        String str = "";
        try
        {
            str = new String(this.params.get(16), "windows-1257");
        }
        catch (UnsupportedEncodingException e)
        {
            str = new String(this.params.get(16));
        }
        return str;
    }

    public String DCCSourceName()
    {
        // DCC fields 17 to 26 are returned as raw text, with no parsing of rates or amounts.
        return new String(this.params.get(17));
    }

    public String DCCSourceTime()
    {
        return new String(this.params.get(18));
    }

    public String DCCExchangeRate()
    {
        return new String(this.params.get(19));
    }

    public String DCCMarkupRate()
    {
        return new String(this.params.get(20));
    }

    public String DCCCurrency()
    {
        return new String(this.params.get(21));
    }

    public String DCCAmount()
    {
        return new String(this.params.get(22));
    }

    public String DCCConfirmationText1()
    {
        return new String(this.params.get(23));
    }

    public String DCCConfirmationText2()
    {
        return new String(this.params.get(24));
    }

    public String DCCConfirmationText3()
    {
        return new String(this.params.get(25));
    }

    public String DCCConfirmationText4()
    {
        return new String(this.params.get(26));
    }

    public String VKServices()
    {
        return new String(this.params.get(27));
    }

    public String Receiptline6()
    {
        // This is the last position read, 28; unlike ReceiptLine1 to ReceiptLine5 it uses the
        // default charset.
        return new String(this.params.get(28));
    }
}
