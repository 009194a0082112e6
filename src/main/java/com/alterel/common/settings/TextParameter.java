/*
 * String parameter whose text form is the value itself. convert returns its input, and
 * setStringValue goes straight through validation in setValue. It also carries an Android input
 * type for the editor, which subclasses may replace.
 */
package com.alterel.common.settings;

import android.text.InputType;

import com.alterel.common.settings.field.ParameterTextUtil;

public class TextParameter extends Parameter<String> {
    private boolean isAsciiHex = false;
    protected int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

    /**
     * Adds a length validator. The one-argument constructor adds none, so it accepts any string
     * unless validators are added later.
     */
    public TextParameter(int minLength, int maxLength, String defaultValue) {
        super(defaultValue);
        addValidator(new TextLengthValidator(minLength, maxLength));
    }

    public TextParameter(String defaultValue) {
        super(defaultValue);
    }

    public TextParameter setAsciiHex() {
        this.isAsciiHex = true;
        addValidator(new IValidator<String>(ParameterTextUtil.hexFieldErrorText) {
            @Override
            public boolean isValid(String value) {
                // Requires at least one hex digit, with an optional leading minus. For example,
                // "1aF" passes, while "" and "0x1A" fail.
                return value.matches("-?[0-9a-fA-F]+");
            }
        });
        return this;
    }

    public boolean isAsciiHex() {
        return isAsciiHex;
    }

    @Override
    public void setStringValue(String stringValue) {
        setValue(stringValue);
    }

    @Override
    public String getStringValue() {
        return getValue();
    }

    public int getInputType() {
        return inputType;
    }

    @Override
    public String convert(String value) throws ValidationException {
        return value;
    }

}
