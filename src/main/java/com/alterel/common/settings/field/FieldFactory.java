/*
 * Builds the editor view for a parameter by testing its runtime type in a fixed order and wrapping
 * the editor in a labelled row. The first matching test wins, so a parameter type that extends
 * another listed type gets the editor of whichever test comes first. Server parameters become a
 * titled block instead, whose three sub-parameters pass through this same method recursively.
 */
package com.alterel.common.settings.field;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.alterel.common.R;
import com.alterel.common.settings.FlagParameter;
import com.alterel.common.settings.IParameter;
import com.alterel.common.settings.ListParameter;
import com.alterel.common.settings.NumericParameter;
import com.alterel.common.settings.ServerParameter;
import com.alterel.common.settings.TextParameter;

public class FieldFactory {

	public static View createField(Context context, IParameter parameter,
			String parameterName) {
		if (parameter instanceof ListParameter) {
			ListParameter listParameter = (ListParameter) parameter;
			ListField listField = new ListField(context, listParameter);
			return new ParameterField(parameterName, listField);
		}
		if (parameter instanceof NumericParameter) {
			TextField textField = new TextField(context, parameter);
			// The number input class makes the system keyboard offer digits only.
			textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			return new ParameterField(parameterName, textField);
		}
		if (parameter instanceof ServerParameter) {
			ServerParameter serverParameter = (ServerParameter) parameter;
			ParameterBlockLayout pbl = new ParameterBlockLayout(context,
					parameterName);
			pbl.addParameter(serverParameter.getIp(),
					context.getString(R.string.com_alterel_common_settings_ip));
			pbl.addParameter(serverParameter.getPort(),
					context.getString(R.string.com_alterel_common_settings_port));
			pbl.addParameter(serverParameter.getTimeout(), context
					.getString(R.string.com_alterel_common_settings_timeout));
			return pbl;
		}
		if (parameter instanceof TextParameter) {
			TextField textField = new TextField(context, parameter);
			TextParameter textParameter = (TextParameter) parameter;
			// Text parameters supply their own input type.
			textField.setInputType(textParameter.getInputType());
			return new ParameterField(parameterName, textField);
		}
		if (parameter instanceof FlagParameter) {
			FlagField flagField = new FlagField(context,
					(FlagParameter) parameter);
			return new ParameterField(parameterName, flagField);
		}
		// Any other parameter type falls back to a plain text field with the default input type.
		return new ParameterField(parameterName, new TextField(context,
				parameter));
	}
}
