/*
 * String validator base with a shared Empty instance that accepts every value and has no error
 * text.
 */
package com.alterel.common.settings;

public abstract class TextValidator extends IValidator<String> {
    public TextValidator(String errorText) {
        super(errorText);
    }

    public static final TextValidator Empty = new TextValidator(null) {
        @Override
        public boolean isValid(String value) {
            return true;
        }
    };

    abstract public boolean isValid(String value);
}
