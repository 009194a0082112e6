/*
 * Titled group of editors: a heading text above an inner vertical layout that holds each child
 * editor, indented from the start edge. addParameter builds children through FieldFactory, and
 * validate, commit and setKeyboardManager fan out to them, so the block acts as one field to its
 * parent.
 */
package com.alterel.common.settings.field;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterel.common.settings.IParameter;
import com.alterel.common.settings.activity.KeyboardManager;

import java.util.ArrayList;
import java.util.List;

public class ParameterBlockLayout extends LinearLayout implements IParameterField {
	protected List<IParameterField> parameterFields = new ArrayList<IParameterField>();
	private LinearLayout fieldsLayout;

	public ParameterBlockLayout(Context context, String blockName) {
		super(context);

		this.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams rootLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rootLP.weight = 1;
		rootLP.gravity = Gravity.START;
		this.setLayoutParams(rootLP);

		TextView blockNameTV = new TextView(context);
		blockNameTV.setTextSize(20);
		blockNameTV.setText(blockName);
		blockNameTV.setLayoutParams(rootLP);
		addView(blockNameTV);

		fieldsLayout = new LinearLayout(context);
		fieldsLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.START;
		// A 50 pixel start margin indents the children beneath the title.
		lp.setMargins(50, 0, 0, 0);
		fieldsLayout.setLayoutParams(lp);
		addView(fieldsLayout);
	}

	public void addParameter(IParameter parameter, String parameterName) {
		View view = FieldFactory.createField(getContext(), parameter, parameterName);
		fieldsLayout.addView(view);
		if (view instanceof IParameterField) {
			parameterFields.add((IParameterField) view);
		}
	}

	@Override
	public boolean validate() {
		boolean res = true;
		for (IParameterField field : parameterFields) {
			// The && short-circuits: after the first failing child, later children are not
			// validated, so they show no error until the first one is fixed.
			res = res && field.validate();
		}
		return res;
	}
	
	@Override
	public boolean commit() {
		// Every child must pass before any is committed; each child's own commit result is
		// ignored.
		boolean res = validate();
		if (res) {
			for (IParameterField field : parameterFields) {
				field.commit();
			}
		}
		return res;
	}

	@Override
	public void setKeyboardManager(KeyboardManager keyboardManager) {
		// Only children added so far receive the manager, so this must be called after the last
		// addParameter.
		for (IParameterField field : parameterFields) {
			field.setKeyboardManager(keyboardManager);
		}
	}
}
