/*
 * Text parameter that accepts only IP-address text and asks for a phone-style keypad for input.
 */
package com.alterel.common.settings;

import android.text.InputType;
import android.util.Patterns;

import com.alterel.common.settings.field.ParameterTextUtil;

public class IpParameter extends TextParameter {
    public IpParameter(String defaultValue) {
        super(defaultValue);
        addValidator(new IValidator<String>(ParameterTextUtil.ipValidatorErrorText) {
            @Override
            public boolean isValid(String value) {
                // Uses find, so the text passes when an IP address appears anywhere in it.
                return Patterns.IP_ADDRESS.matcher(value).find();
            }
        });
        inputType = InputType.TYPE_CLASS_PHONE;
    }
}
