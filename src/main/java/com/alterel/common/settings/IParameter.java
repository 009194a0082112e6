/*
 * Common contract for settings: a typed value, a text form for storage, validation of both forms,
 * and observers that are told of changes.
 */
package com.alterel.common.settings;

import java.util.Observer;

public interface IParameter<T> {
    void addObserver(Observer observer);

    T getValue();

    void setValue(T value);

    void setStringValue(String value);

    String getStringValue();

    void validate(T value) throws ValidationException;
    void validateString(String stringValue) throws ValidationException;

    IParameter<T> addValidator(IValidator<T> validator);
}
