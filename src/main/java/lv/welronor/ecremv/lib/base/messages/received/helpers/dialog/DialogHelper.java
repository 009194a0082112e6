/*
 * Turns a dialog template id and its display data into a typed layout object. A static map ties
 * each template code, "S01" to "S05", to a layout class, and getLayout builds that class through
 * its DialogDisplayData constructor. Callers receive Object and cast it by template id.
 */
package lv.welronor.ecremv.lib.base.messages.received.helpers.dialog;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import lv.welronor.ecremv.lib.base.messages.received.DialogRequestMessage;

public class DialogHelper {

	private String templateId;
	private DialogDisplayData displayData;

	static String DIALOG_TYPE_ENTER_SUM = "S01";
	static String DIALOG_TYPE_ENTER_STRING = "S02";
	static String DIALOG_TYPE_CHOOSE_FROM_TWO_OPTIONS = "S03";
	static String DIALOG_TYPE_ENTER_PERCENTS = "S04";
	static String DIALOG_TYPE_CHOOSE_FROM_OPTION_LIST = "S05";

	private static Map<String, Class<?>> LAYOUT_CLASSES = new HashMap<>();
	
	static {
		LAYOUT_CLASSES.put(DIALOG_TYPE_ENTER_SUM, EnterSumDialogLayout.class);
		LAYOUT_CLASSES.put(DIALOG_TYPE_ENTER_PERCENTS, EnterPercentsDialogLayout.class);
		LAYOUT_CLASSES.put(DIALOG_TYPE_ENTER_STRING, EnterStringDialogLayout.class);
		LAYOUT_CLASSES.put(DIALOG_TYPE_CHOOSE_FROM_TWO_OPTIONS, ChooseFromTwoOptionsDialogLayout.class);
		LAYOUT_CLASSES.put(DIALOG_TYPE_CHOOSE_FROM_OPTION_LIST, ChooseFromOptionListDialogLayout.class);
	}
	
	public DialogHelper(String templateId, String displayData) {
		this.templateId = templateId;
		this.displayData = new DialogDisplayData(displayData);
	}
	
	public DialogHelper(DialogRequestMessage message) {
		this.templateId = message.getDisplayTemplateId();
		// Reuses the display data object already decoded by the message.
		this.displayData = message.getDisplayData();
	}

	public Object getLayout() {
		Class<?> layoutClass = LAYOUT_CLASSES.get(templateId);
		Object layout = null;
		try {
			// Any exception thrown by the layout constructor arrives wrapped in
			// InvocationTargetException. Display data with too few lines, for example fewer than
			// seven for the two-option layout, therefore makes getLayout return null instead of
			// throwing.
			layout = layoutClass.getDeclaredConstructor(DialogDisplayData.class).newInstance(displayData);
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			// layout stays null if it cannot be created
		}
		return layout;
	}

	public DialogDisplayData getDecodedDisplayData() {
		return displayData;
	}
}
