/*
 * Text editor bound to a parameter through its string form: it shows getStringValue, checks with
 * validateString and writes back with setStringValue. Validation runs when focus leaves, on the
 * Next or Done editor action and on back, and a failure shows the exception message as the field's
 * error. As an observer it reloads the text whenever the parameter notifies, which replaces any
 * uncommitted input.
 */
package com.alterel.common.settings.field;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alterel.common.settings.IParameter;
import com.alterel.common.settings.TextParameter;
import com.alterel.common.settings.ValidationException;
import com.alterel.common.settings.activity.KeyboardManager;

import java.util.Observable;
import java.util.Observer;

public class TextField extends EditText implements View.OnFocusChangeListener, TextView.OnEditorActionListener, IParameterField, Observer {

	private IParameter parameter;
	private boolean isAsciiHex = false;

	public TextField(Context context, IParameter parameter) {
		super(context);
		this.parameter = parameter;
		parameter.addObserver(this);

		setText(parameter.getStringValue());
		this.setGravity(Gravity.END);
		setOnFocusChangeListener(this);
		setOnEditorActionListener(this);
		if (parameter instanceof TextParameter) {
			TextParameter textParameter = (TextParameter) parameter;
			// Read once here; hex fields switch to the shared hex keyboard when setKeyboardManager
			// runs.
			isAsciiHex = textParameter.isAsciiHex();
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Invalid text consumes the back press so it is not passed on; otherwise the event
			// goes through normal dispatch.
			if (!validate()) {
				handled = true;
			}
		}

		if (!handled) {
			handled = super.dispatchKeyEvent(event);
		}

		return handled;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			validate();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
			if (!validate()) {
				// Returning true swallows the action, so focus does not move while the text is
				// invalid.
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean validate() {
		try {
			parameter.validateString(getText().toString());
		} catch (ValidationException e) {
			setError(e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public boolean commit() {
		boolean res = validate();
		if (res) {
			parameter.setStringValue(getText().toString());
		}
		return res;
	}

	@Override
	public void setKeyboardManager(KeyboardManager keyboardManager) {
		if (isAsciiHex) {
			// The manager's hex keyboard must already be set, or this call fails.
			keyboardManager.getHexKeyboard().registerEditText(this);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		setText(parameter.getStringValue());
	}
}
