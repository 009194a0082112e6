/*
 * Horizontal row with a discard button followed by a save button.
 */
package com.alterel.common.settings.activity;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alterel.common.R;

public class SettingsControlLayout extends LinearLayout {

	private Button saveButton;
	private Button closeButton;

	public SettingsControlLayout(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		// One LayoutParams object with weight 1 is shared by the row and both buttons, so the two
		// buttons split the row's width equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.START;
		this.setLayoutParams(lp);

		// Added first, so the close button sits on the start side.
		closeButton = new Button(context);
		closeButton.setText(R.string.com_alterel_common_settings_discard);
		closeButton.setLayoutParams(lp);
		addView(closeButton);

		saveButton = new Button(context);
		saveButton.setText(R.string.com_alterel_common_settings_save);
		saveButton.setLayoutParams(lp);
		addView(saveButton);
	}

	public Button getCloseButton() {
		return closeButton;
	}

	public Button getSaveButton() {
		return saveButton;
	}
}
