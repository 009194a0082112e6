/*
 * Accepts strings whose length lies within inclusive bounds. For example, with 1 and 8, "" fails,
 * "abc" passes and a nine-character string fails.
 */
package com.alterel.common.settings;

import com.alterel.common.settings.field.ParameterTextUtil;

public class TextLengthValidator extends IValidator<String> {
    private int minLength;
    private int maxLength;

    public TextLengthValidator(int minLength, int maxLength) {
        super(String.format(ParameterTextUtil.lengthValidatorErrorText, minLength, maxLength));
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public boolean isValid(String value) {
        int length = value.length();
        return (length >= minLength && length <= maxLength);
    }
}
