package lv.welronor.ecremv.lib.base.messages.received.helpers.dialog;

/**
 * Layout for template S01. It needs at least four lines, the fourth being the default value; fewer
 * throws.
 */
public class EnterSumDialogLayout {

	// Fields
	// Text for sum entry prompt
	private final String header;
	// First text line
	private final String line1;
	// Second text line
	private final String line2;
	// Default value text line
	private final String defaultValue;

	public EnterSumDialogLayout(DialogDisplayData dialogDisplayData) {
		String[] lines = dialogDisplayData.getTextLinesArray();

		header = lines[0];
		line1 = lines[1];
		line2 = lines[2];
		defaultValue = lines.length > 3 ? lines[3] : "";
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

	public String getDefaultValue() {
		return defaultValue;
	}
}
