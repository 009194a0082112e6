/*
 * Assembles the display data string that DialogDisplayData takes apart: a two-digit min and max
 * length, one format character, a three-character currency, one decimal position character, then
 * the '\r'-separated text lines. Each field has a default, and a setter can replace it before
 * getDialogDisplayDataString is called.
 */
package lv.welronor.ecremv.lib.base.messages.received.helpers.dialog;

public class DialogDisplayDataBuilder {
	
	protected String minLength = "00";
	protected String maxLength = "00";
	protected boolean formatOnlyDigits;
	protected boolean formatHasAnySymbols;
	protected boolean formatAllowEmpty;
	protected boolean formatMaskedEntry;
	protected boolean formatExtended;
	protected String currencyAlfa = "EUR";
	protected String decimalPointPosition = "2";
	/**
	 * Lines are separated by '\r', matching the split in DialogDisplayData.getTextLinesArray.
	 */
	protected String textLines = "WAT1\rWAT2\rWAT3\rWAT4";

	public void setMinLength(String minLength) {
		this.minLength = minLength;
	}

	public void setMaxLength(String maxLength) {
		this.maxLength = maxLength;
	}

	public void setCurrencyAlfa(String currencyAlfa) {
		this.currencyAlfa = currencyAlfa;
	}
	
	public void setDecimalPointPosition(String decimalPointPosition) {
		this.decimalPointPosition = decimalPointPosition;
	}

	public void setTextLines(String textLines) {
		this.textLines = textLines;
	}
	
	public void setFormatOnlyDigits(boolean formatOnlyDigits) {
		this.formatOnlyDigits = formatOnlyDigits;
	}
	
	public void setFormatHasAnySymbols(boolean formatHasAnySymbols) {
		this.formatHasAnySymbols = formatHasAnySymbols;
	}
	
	public void setFormatAllowEmpty(boolean formatAllowEmpty) {
		this.formatAllowEmpty = formatAllowEmpty;
	}

	public void setFormatMaskedEntry(boolean formatMaskedEntry) {
		this.formatMaskedEntry = formatMaskedEntry;
	}

	public void setFormatExtended(boolean formatExtended) {
		this.formatExtended = formatExtended;
	}


	public String getDialogDisplayDataString() {
		String format = getFormat();
		
        // Lengths are parsed and zero-padded, so "5" becomes "05"; a non-numeric value throws
        // NumberFormatException. With the defaults and no flags set, the result begins "0000",
        // then the format character, "EUR" and "2".
        String dialogDisplayData = String.format("%02d", Integer.parseInt(minLength))
        		+ String.format("%02d", Integer.parseInt(maxLength))
        		+ format
        		+ currencyAlfa
        		+ decimalPointPosition
        		+ textLines;
        return dialogDisplayData;
	}
	
	public String getFormat() {
		// Starts from 0x20 and ORs in one bit per flag: 1 for any symbols, 2 for allow empty, 4
		// for masked, 8 for extended, the same bits the DialogDisplayData format methods test.
		// Allow empty plus masked gives 0x26.
		byte[] formatBitMask = { 0b00100000 };
        if (formatHasAnySymbols) {
        	formatBitMask[0] = (byte) (formatBitMask[0] | 0b00000001);
        }
        if (formatAllowEmpty) {
        	formatBitMask[0] = (byte) (formatBitMask[0] | 0b00000010);
        }
        if (formatMaskedEntry) {
        	formatBitMask[0] = (byte) (formatBitMask[0] | 0b00000100);
        }
        if (formatExtended) {
        	formatBitMask[0] = (byte) (formatBitMask[0] | 0b00001000);
        }
        String format = new String(formatBitMask);
		return format;
	}
}
