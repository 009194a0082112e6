/*
 * Labelled row that puts the parameter name beside its editor view and forwards validate, commit
 * and setKeyboardManager to that editor. If the editor does not implement the field contract, the
 * Empty field is used instead, so the row always validates and commits successfully.
 */
package com.alterel.common.settings.field;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterel.common.settings.activity.KeyboardManager;

public class ParameterField extends LinearLayout implements IParameterField {

	private IParameterField parameterField = IParameterField.Empty;

	public ParameterField(String parameterName, View parameterField) {
		// The row takes its context from the editor view it wraps.
		super(parameterField.getContext());
		if (parameterField instanceof IParameterField) {
			this.parameterField = (IParameterField) parameterField;
		}

		this.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.END;
		this.setLayoutParams(lp);

		TextView label = new TextView(getContext());
		// The label and the editor both get weight 1, so each takes about half the row's width.
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		label.setTextSize(15);
		label.setText(parameterName);
		label.setLayoutParams(lp);
		addView(label);

		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.END;
		parameterField.setLayoutParams(lp);
		addView(parameterField);
	}

	@Override
	public boolean validate() {
		return parameterField.validate();
	}
	
	@Override
	public boolean commit() {
		return parameterField.commit();
	}

	@Override
	public void setKeyboardManager(KeyboardManager keyboardManager) {
		parameterField.setKeyboardManager(keyboardManager);
	}
}
