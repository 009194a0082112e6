/*
 * Result of a taximeter command at the transport level: a type, a numeric result code and optional
 * payload. It maps the result to either fixed English text or localized string resources.
 */
package lorbetro.dev.taximeter.commands;

import android.content.Context;

import java.io.Serializable;

import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class TaxCmdAnswer implements Serializable
{
	private static final long serialVersionUID = 6985746596609614924L;

	public byte type;
	public byte result;
	/**
	 * May be null; toString omits the data line in that case.
	 */
	public byte data[];
	
	public TaxCmdAnswer()
	{
		
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("TYPE = " + type);
		sb.append("\nRES = " + result + " (" + getMessageByCode() + ")");
		if (data != null)
			sb.append("\nDATA = " + Utils.binToPrintable(data));
		return sb.toString();
	}
	
	/**
	 * English text for codes 0 to 12. Any other value, including negative bytes, gives "Unknown
	 * code". toString uses this variant.
	 */
	public String getMessageByCode()
	{
		switch (result)
		{
			case 0: return "OK";
			case 1: return "Can't find taximeter";
			case 2: return "Channel open timeout";
			case 3: return "Channel could not be opened";
			case 4: return "Cannot send message";
			case 5: return "Cannot flush message";
			case 6: return "Incorrect data field";
			case 7: return "Channel lost";
			case 8: return "Read timeout";
			case 9: return "Incorrect command";
			case 10: return "Incorrect buffer";
			case 11: return "Channel busy";
			case 12: return "Cannot get receipt";
		}
		return "Unknown code";
	}


	/**
	 * Localized counterpart of the method above. Unknown codes are prefixed with their number; for
	 * example, 13 yields "13 - " followed by the TAX_XX text.
	 */
	public String getMessageByCode(Context ctx)
	{
		switch (result)
		{
			case 0: return ctx.getString(R.string.TAX_00);
			case 1: return ctx.getString(R.string.TAX_01);
			case 2: return ctx.getString(R.string.TAX_02);
			case 3: return ctx.getString(R.string.TAX_03);
			case 4: return ctx.getString(R.string.TAX_04);
			case 5: return ctx.getString(R.string.TAX_05);
			case 6: return ctx.getString(R.string.TAX_06);
			case 7: return ctx.getString(R.string.TAX_07);
			case 8: return ctx.getString(R.string.TAX_08);
			case 9: return ctx.getString(R.string.TAX_09);
			case 10: return ctx.getString(R.string.TAX_10);
            case 11: return ctx.getString(R.string.TAX_11);
            case 12:
                return ctx.getString(R.string.TAX_12);
			default:
				return result +  " - " + ctx.getString(R.string.TAX_XX);
		}
	}
}
