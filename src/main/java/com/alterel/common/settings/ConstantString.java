/*
 * Wraps a fixed string as an IParameter. Both getters return the constructor's value, while the
 * setters, the validation methods and observer registration do nothing, so the value never changes
 * and no observer is ever notified.
 */
package com.alterel.common.settings;

import java.util.Observer;

public class ConstantString implements IParameter<String> {
    private String parameter;

    public ConstantString(String parameter) {
        this.parameter = parameter;
    }

    @Override
    public void addObserver(Observer observer) {

    }

    @Override
    public String getValue() {
        return parameter;
    }

    @Override
    public void setValue(String value) {

    }

    @Override
    public void setStringValue(String stringValue) {

    }

    @Override
    public String getStringValue() {
        return parameter;
    }

    @Override
    public void validate(String value) throws ValidationException {

    }
    @Override
    public void validateString(String stringValue) throws ValidationException {

    }

    /**
     * Ignores the validator but returns itself, so chained calls still compile and run.
     */
    @Override
    public IParameter<String> addValidator(IValidator<String> validator) {
        return this;
    }
}
