/*
 * Dialog-mode spinner that lists a list parameter's strings and keeps its selection at the
 * parameter's index, both at construction and on every observer notification. commit stores the
 * selected item's text as the parameter value. Validation always passes and no keyboard is used.
 */
package com.alterel.common.settings.field;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.alterel.common.settings.ListParameter;
import com.alterel.common.settings.activity.KeyboardManager;

import java.util.Observable;
import java.util.Observer;

public class ListField extends Spinner implements IParameterField, Observer {

	private final ListParameter listParameter;

	public ListField(Context context, ListParameter listParameter) {
		super(context, Spinner.MODE_DIALOG);

		this.listParameter = listParameter;
		listParameter.addObserver(this);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, listParameter.getList());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
		// The selection is the parameter's index into the same list the adapter shows, so both
		// must keep the same order.
		setSelection(listParameter.getIndex());
	}

	@Override
	public boolean commit() {
		listParameter.setValue(getSelectedItem().toString());
		return true;
	}

	@Override
	public void update(Observable observable, Object data) {
		setSelection(listParameter.getIndex());
	}

	@Override
	public void setKeyboardManager(KeyboardManager keyboardManager) {
	}
	
	@Override
	public boolean validate() {
		return true;
	}
}
