/*
 * Base for typed parameters. It holds the current value and a list of validators run in insertion
 * order, and it notifies observers after each accepted change. validateString first converts text
 * with the subclass's convert, then validates the result.
 */
package com.alterel.common.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public abstract class Parameter<T> extends Observable implements IParameter<T> {
    private List<IValidator<T>> validators = new ArrayList<>();

    private T parameter;

    public Parameter(T defaultValue) {
        this.parameter = defaultValue;
    }

    /**
     * Returns this, so validators can be chained onto a new parameter.
     */
    @Override
    public Parameter<T> addValidator(IValidator<T> v) {
        validators.add(v);
        return this;
    }

    @Override
    public void validate(T value) throws ValidationException {
        for (IValidator<T> validator : validators) {
            if (!validator.isValid(value)) {
                // Stops at the first failing validator, so only that validator's message is
                // reported.
                throw new ValidationException(validator.getErrorText());
            }
        }
    }

    @Override
    public void validateString(String stringValue) throws ValidationException {
        validate(convert(stringValue));
    }

    @Override
    public void setValue(T value) {
        // An invalid value is only logged, leaving both the stored value and the observers
        // untouched.
        try {
            validate(value);
            parameter = value;
            setChanged();
            notifyObservers();
        } catch (ValidationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public T getValue() {
        return parameter;
    }

    abstract T convert(String value) throws ValidationException;
}
