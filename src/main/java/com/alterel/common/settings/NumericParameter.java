/*
 * Long parameter kept within inclusive bounds by a NumberValidator. The default value is not
 * checked against those bounds.
 */
package com.alterel.common.settings;

public class NumericParameter extends Parameter<Long> {
    public NumericParameter(long lowBound, long highBound, long defaultValue){
        super(defaultValue);
        addValidator(new NumberValidator(lowBound, highBound));
    }

    @Override
    public Long convert(String value) throws ValidationException {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            // Turns a parse failure into a ValidationException, so validateString reports it the
            // same way as a range error.
            throw new ValidationException(e.getMessage());
        }
    }

    @Override
    public void setStringValue(String stringValue) {
        try {
            // Parses directly instead of calling convert. Both bad and out-of-range numbers end up
            // only logged, and the value stays as it was.
            setValue(Long.valueOf(stringValue));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getStringValue() {
        return getValue().toString();
    }
}
