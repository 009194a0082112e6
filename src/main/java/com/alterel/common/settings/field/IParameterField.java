/*
 * Contract every settings editor follows: validate reports whether input is acceptable, commit
 * writes it to the parameter and reports success, and setKeyboardManager hands over the shared
 * keyboard.
 */
package com.alterel.common.settings.field;

import com.alterel.common.settings.activity.KeyboardManager;

public interface IParameterField {
	public boolean validate();

	public boolean commit();

	public void setKeyboardManager(KeyboardManager keyboardManager);

	/**
	 * No-op field that always validates and commits successfully, used where a wrapped view is not
	 * an editor.
	 */
	public static final IParameterField Empty = new IParameterField() {
		@Override
		public void setKeyboardManager(KeyboardManager keyboardManager) {
		}

		@Override
		public boolean validate() {
			return true;
		}

		@Override
		public boolean commit() {
			return true;
		}
	};
}
