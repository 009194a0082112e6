/*
 * Decoded reply from the taximeter, shared by the command-specific response subclasses. Their
 * constructors fill the header fields from the raw bytes. When the reply is a normal answer,
 * exception is false and err holds the FERC code. When it is an exception reply, exception is true
 * and err holds the ERC code. toString, isErrorResponse, getErrorMessage, getFercErc and
 * getErrorDescripion read exception to decide which code table applies. Subclasses override
 * getCommandName to label error messages.
 */
package lorbetro.dev.taximeter.commands;

import android.text.TextUtils;

import java.io.Serializable;

import lorbetro.utils.Utils;

public class HaleResponse implements Serializable
{
	private static final long serialVersionUID = 7782391503147800540L;
	
	// Common fields
	public byte esc;
	public byte pra;
	public byte onr;
	public byte mnr[] = new byte[0];
	public byte dlc[] = new byte[0];
	
	// FERC
	public byte err[] = new byte[0];
	
	// Referent data
	public byte data[] = new byte[0];
	
	// Exception (ERC)
	public boolean exception = false;
	public HaleResponse()
	{
		
	}
	
	/**
	 * Builds a multi-line dump of the header, the error code labelled FERC or ERC, and a
	 * description line only when getErrorDescripion returns a non-empty string. The data line is
	 * left out when data is empty.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("ESC = " + Utils.binToPrintable(new byte[] { esc }));
		sb.append("\nPRA = " + Utils.binToPrintable(new byte[] { pra }));
		sb.append("\nONR = " + Utils.binToPrintable(new byte[] { onr }));
		sb.append("\nMNR = " + Utils.binToPrintable(mnr));
		sb.append("\nDLC = " + Utils.binToPrintable(dlc));
		if (!exception)
			sb.append("\nFERC = " + Utils.binToPrintable(err));
		else 
			sb.append("\nERC = " + Utils.binToPrintable(err));
		
		String desc = getErrorDescripion();
		if (!TextUtils.isEmpty(desc))
			sb.append("\n" + desc);
		
		if (data.length != 0)
			sb.append("\nDATA = [" + data.length + "] " + Utils.binToPrintable(data));
		return sb.toString();
	}
	
	/**
	 * An exception reply always counts as an error. A normal reply is an error unless both FERC
	 * bytes are zero. Like getErrorDescripion, this expects err to hold at least two bytes, which
	 * the subclass constructors set for both reply kinds.
	 */
	public boolean isErrorResponse()
	{
		if (!exception)
			if (err[0] == 0x00 && err[1] == 0x00)
				return false;
			else return true;
		return true;
	}
	
	public String getErrorMessage()
	{
		if (!exception)
			return getCommandName() + "\nFERC: " + Utils.binToPrintable(err);
		return getCommandName() + "\nERC: " + Utils.binToPrintable(err);
	}
	
	public String getFercErc()
	{
		String s;
		if (!exception)
			s = "FERC: " + Utils.binToPrintable(err);
		else s = "ERC: " + Utils.binToPrintable(err);
		return s;
	}
	
	/**
	 * Maps the two error bytes to text through separate FERC and ERC tables. A FERC of 0x00 0x00
	 * gives an empty string, so toString then adds no description line. Any code not listed in
	 * either table gives "Unknown error".
	 */
	public String getErrorDescripion()
	{
		if (!exception)
		{
			if (err[0] == 0x00 && err[1] == 0x00)
				return "";
			else if (err[0] == 0x00 && err[1] == 0x01)
				return "Fehlerhafte Daten CRC";
			else if (err[0] == 0x00 && err[1] == 0x02)
				return "Fehlerhafte Nutzdaten";
			else if (err[0] == 0x00 && err[1] == 0x03)
				return "Fehler beim Speichern (EEPROM-Fehler)";
			else if (err[0] == 0x00 && err[1] == 0x04)
				return "Daten zur Zeit nicht verf\u00fcgbar";
			else if (err[0] == 0x00 && err[1] == 0x05)
				return "Funktion ist zur Zeit am TM nicht erlaubt";
			else if (err[0] == 0x00 && err[1] == 0x06)
				return "HALECan Stream-Msg Funktion ist nicht aktiviert";
			else if (err[0] == 0x00 && err[1] == 0x07)
				return "Funktion ist wegen RTC-Errors zur Zeit nicht erlaubt";
			else if (err[0] == 0x00 && err[1] == 0x08)
				return "Funktion ist wegen SEI-Box-Errors zur Zeit nicht erlaubt";
			else if (err[0] == 0x00 && err[1] == 0x09)
				return "The roof sign was already in the desired condition";
			else
				return "Unknown error";
		}
		else 
		{
			if (err[0] == 0x00 && err[1] == 0x01)
				return "Unbekannte Pr\u00e4ambel";
			else if (err[0] == 0x00 && err[1] == 0x02)
				return "Unbekannte Objektnummer";
			else if (err[0] == 0x00 && err[1] == 0x03)
				return "Unbekannte Methodennummer";
			else if (err[0] == 0x00 && err[1] == 0x04)
				return "Fehlerhafter DLC";
			return "Unknown error";
		}
	}
	
	/**
	 * Placeholder label used by getErrorMessage; subclasses return their own command name.
	 */
	public String getCommandName()
	{
		return "xxx";
	}
}
