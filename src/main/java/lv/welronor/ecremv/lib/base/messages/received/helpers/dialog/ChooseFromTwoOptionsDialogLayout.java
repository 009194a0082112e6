package lv.welronor.ecremv.lib.base.messages.received.helpers.dialog;

/**
 * Layout for template S03. It reads exactly seven '\r'-separated lines: header, four text lines,
 * then two button labels.
 */
public class ChooseFromTwoOptionsDialogLayout {

	// Fields
	// Text for title
	private final String header;
	// First text line
	private final String line1;
	// Second text line
	private final String line2;
	// Third text line
	private final String line3;
	// Fourth text line
	private final String line4;
	// Text (button label) for first selection
	private final String button1Label;
	// Text (button label) for second selection
	private final String button2Label;

	public ChooseFromTwoOptionsDialogLayout(DialogDisplayData dialogDisplayData) {
		// Fewer than seven lines throws ArrayIndexOutOfBoundsException. split also drops trailing
		// empty lines, so empty labels at the end shorten the array.
		String[] lines = dialogDisplayData.getTextLinesArray();

		header = lines[0];
		line1 = lines[1];
		line2 = lines[2];
		line3 = lines[3];
		line4 = lines[4];
		button1Label = lines[5];
		button2Label = lines[6];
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

	public String getButton1Label() {
		return button1Label;
	}

	public String getButton2Label() {
		return button2Label;
	}
}
