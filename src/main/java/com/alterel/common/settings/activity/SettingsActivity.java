/*
 * Base screen that lays out parameter editors in a scrolling vertical layout and shares one hex
 * keyboard among them. onCreate builds the layout, the keyboard and the control buttons.
 * Subclasses then call addParameter, which needs mainLayout and the keyboard manager to be set
 * already.
 */
package com.alterel.common.settings.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.alterel.common.R;
import com.alterel.common.settings.IParameter;
import com.alterel.common.settings.field.FieldFactory;
import com.alterel.common.settings.field.IParameterField;
import com.alterel.common.settings.storage.IParameterStorage;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {

	private HexKeyboard hexKeyboard;

	protected LinearLayout mainLayout;
	protected SettingsControlLayout controlLayout;
	protected IParameterStorage parameterStorage;
	protected KeyboardManager keyboardManager = new KeyboardManager();
	protected List<IParameterField> parameterFields = new ArrayList<IParameterField>();

	public SettingsActivity(IParameterStorage parameterStorage) {
		super();
		this.parameterStorage = parameterStorage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scrolled_vertical_view);

		// The keyboard is created and given to the manager before any field is added, because
		// TextField.setKeyboardManager reads it straight away.
		hexKeyboard = new HexKeyboard(this, R.id.keyboard_view, R.xml.hexkbd);
		keyboardManager.setHexKeyboard(hexKeyboard);
		
		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		controlLayout = new SettingsControlLayout(this);
		// The close button ends the activity without committing any field.
		controlLayout.getCloseButton().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	protected void addParameter(IParameter parameter, String name, String key) {
		parameterStorage.addParameter(parameter, key);
		View view = FieldFactory.createField(this, parameter, name);
		if (view != null) {
			mainLayout.addView(view);
			if (view instanceof IParameterField) {
				IParameterField field = (IParameterField) view;
				parameterFields.add(field);
				// The manager is passed only after the field is built, so hex text fields,
				// including those nested in a block, can register with the keyboard.
				field.setKeyboardManager(keyboardManager);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first dismisses a visible custom keyboard and closes the screen only on a second
		// press.
		if (hexKeyboard.isCustomKeyboardVisible()) {
			hexKeyboard.hideCustomKeyboard();
		} else {
			finish();
		}
	}
}
