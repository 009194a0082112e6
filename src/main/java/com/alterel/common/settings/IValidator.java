/*
 * Base for checks on a value, carrying the message reported when isValid returns false.
 */
package com.alterel.common.settings;

public abstract class IValidator<T> {
    private final String errorText;

    public IValidator(String errorText) {
        this.errorText = errorText;
    }

    public String getErrorText() {
        return errorText;
    }

    abstract public boolean isValid(T value);
}
