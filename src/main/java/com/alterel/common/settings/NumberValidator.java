/*
 * Accepts a Long within inclusive bounds, and its error text is formatted with both bounds. For
 * example, with 0 and 65535, both 0 and 65535 pass and 65536 fails.
 */
package com.alterel.common.settings;

import com.alterel.common.settings.field.ParameterTextUtil;

public class NumberValidator extends IValidator<Long> {
    private final long lowBound;
    private final long highBound;

    public NumberValidator(long lowBound, long highBound) {
        super(String.format(ParameterTextUtil.numberValidatorErrorText, lowBound, highBound));
        this.lowBound = lowBound;
        this.highBound = highBound;
    }
    @Override
    public boolean isValid(Long value) {
        return (value >= lowBound && value <= highBound);
    }
}
