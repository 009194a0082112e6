package lv.welronor.ecremv.lib.base.messages.received.helpers.dialog;

/**
 * Layout for template S05. Only the header is required; the list holds up to five options, and
 * missing ones become empty strings, which hide their buttons.
 */
public class ChooseFromOptionListDialogLayout {

	// Fields
	// Header text line
	private final String header;
	// First option
	private final String line1;
	// Second option
	private final String line2;
	// Third option
	private final String line3;
	// Fourth option
	private final String line4;
	// Fifth option
	private final String line5;

	public ChooseFromOptionListDialogLayout(DialogDisplayData dialogDisplayData) {
		String[] lines = dialogDisplayData.getTextLinesArray();

		// The array must hold at least the header line, or this throws.
		header = lines[0];
		line1 = lineOrEmpty(lines, 1);
		line2 = lineOrEmpty(lines, 2);
		line3 = lineOrEmpty(lines, 3);
		line4 = lineOrEmpty(lines, 4);
		line5 = lineOrEmpty(lines, 5);
	}

	private static String lineOrEmpty(String[] lines, int index) {
		// Index 0 is the header, so option n is lines[n].
		if (lines.length > index) {
			return lines[index];
		} else {
			return "";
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

	public String getLine3() {
		return line3;
	}

	public String getLine4() {
		return line4;
	}

	public String getLine5() {
		return line5;
	}
}
