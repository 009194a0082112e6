/*
 * Boolean parameter whose text form is "1" for true and "0" for false.
 */
package com.alterel.common.settings;

public class FlagParameter extends Parameter<Boolean> {
    public FlagParameter(Boolean defaultValue) {
        super(defaultValue);
    }

    @Override
    public Boolean convert(String value) throws ValidationException {
        if (value.equals("1")) {
            return true;
        } else if (value.equals("0")) {
            return false;
        } else {
            // Any other text, including "true", is rejected here.
            throw new ValidationException("Must be 0 or 1");
        }
    }

    @Override
    public void setStringValue(String stringValue) {
        // A rejected string is only logged, so the current value stays as it was.
        try {
            setValue(convert(stringValue));
        } catch (ValidationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getStringValue() {
        return getValue() ? "1" : "0";
    }
}
