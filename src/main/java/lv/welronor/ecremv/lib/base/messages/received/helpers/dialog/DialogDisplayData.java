package lv.welronor.ecremv.lib.base.messages.received.helpers.dialog;

/**
 * Fixed-position layout: chars 0-1 hold min length, 2-3 max length, 4 the format byte, 5-7
 * currency, 8 the decimal point position, and from 9 on the text lines. For example "0010!EUR2Hi"
 * gives min "00", max "10", format "!", currency "EUR", decimal "2" and lines "Hi".
 */
public class DialogDisplayData {

	private String displayDataString;

	public DialogDisplayData(String displayDataString) {
		this.displayDataString = displayDataString;
	}

	// Min length of entered data, two digits
	public String getMinLength() {
		if (displayDataString == null) {
			return null;
		}
		return displayDataString.substring(0, 2);
	}
	
	// Max length of entered data, two digits
	public String getMaxLength() {
		if (displayDataString == null) {
			return null;
		}
		return displayDataString.substring(2, 4);
	}

	// Format, use format* methods
	public String getFormat() {
		if (displayDataString == null) {
			return null;
		}
		return displayDataString.substring(4, 5);
	}

	// Value currency as ASCII string
	public String getCurrencyAlfa() {
		if (displayDataString == null) {
			return null;
		}
		return displayDataString.substring(5, 8);
	}

	// Position of decimal point in ASCII
	public String getDecimalPointPosition() {
		if (displayDataString == null) {
			return null;
		}
		return displayDataString.substring(8, 9);
	}

	// Text lines separated by '\r'
	public String getTextLines() {
		// Unlike the getters above, this has no null check, so a null string throws here.
		return displayDataString.substring(9, displayDataString.length());
	}

	public String[] getTextLinesArray() {
		return getTextLines().split("\r");
	}

	public boolean formatOnlyDigits() {
		return !formatHasAnySymbols();
	}

	/**
	 * Bit 1 of the format byte. The format* methods throw when the string is null or shorter than
	 * 5 characters.
	 */
	public boolean formatHasAnySymbols() {
		return (getFormat().getBytes()[0] & 1) > 0;
	}

	public boolean formatAllowEmpty() {
		return (getFormat().getBytes()[0] & 2) > 0;
	}

	public boolean formatMaskedEntry() {
		return (getFormat().getBytes()[0] & 4) > 0;
	}

	public boolean formatExtended() {
		return (getFormat().getBytes()[0] & 8) > 0;
	}

	public String getDisplayDataString() {
		return displayDataString;
	}
}
