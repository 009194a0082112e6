/*
 * Check box bound to a flag parameter: it mirrors the parameter's value into the checked state
 * when notified, and commit writes the checked state back. It needs no keyboard and always
 * validates.
 */
package com.alterel.common.settings.field;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;

import com.alterel.common.settings.FlagParameter;
import com.alterel.common.settings.activity.KeyboardManager;

import java.util.Observable;
import java.util.Observer;

public class FlagField extends CheckBox implements IParameterField, Observer {

	private FlagParameter parameter;

	public FlagField(Context context, FlagParameter parameter) {
		super(context);
		this.parameter = parameter;
		// Registered as an observer, so later changes to the parameter refresh the box.
		parameter.addObserver(this);
		this.setGravity(Gravity.END);
	}

	@Override
	public boolean commit() {
		parameter.setValue(isChecked());
		return true;
	}

	@Override
	public void update(Observable observable, Object data) {
		setChecked(parameter.getValue().booleanValue());
	}

	@Override
	public void setKeyboardManager(KeyboardManager keyboardManager) {
	}
	
	@Override
	public boolean validate() {
		return true;
	}
}
