/*
 * Splits string-entry display data into a header and up to two text lines, using the empty string
 * for any line that is absent.
 */
package lv.welronor.ecremv.lib.base.messages.received.helpers.dialog;

public class EnterStringDialogLayout {

	// Fields
	// Header text line
	private final String header;
	// First text line
	private final String line1;
	// Second text line
	private final String line2;

	public EnterStringDialogLayout(DialogDisplayData dialogDisplayData) {
		String[] lines = dialogDisplayData.getTextLinesArray();

		// Only the header is required; even empty text yields one empty element from split.
		header = lines[0];
		if (lines.length > 1) {
			line1 = lines[1];
		} else {
			line1 = "";
		}
		if (lines.length > 2) {
			line2 = lines[2];
		} else {
			line2 = "";
		}
	}

	public String getHeader() {
		return header;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}
}
