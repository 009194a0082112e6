/*
 * Choice parameter over a fixed list of IStringEnum entries. getValue and setValue work with the
 * visible label, and getStringValue and setStringValue work with the stored code. Both setters
 * fall back to the default entry on unknown input and always notify observers, even when nothing
 * changed. Validators are never applied.
 */
package com.alterel.common.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

public class ListParameter extends Observable implements IParameter<String> {
    private List<IStringEnum> parameterList = new ArrayList<>();
    private IStringEnum parameter;
    private IStringEnum defaultParameter;


    public ListParameter(IStringEnum[] list, IStringEnum defaultParameter) {
        Collections.addAll(parameterList, list);
        this.defaultParameter = defaultParameter;
        parameter = defaultParameter;
    }

    /**
     * Labels come back in the order passed to the constructor, so an index from getIndex lines up
     * with this list.
     */
    public List<String> getList() {
        List<String> ret = new ArrayList<>();
        for (IStringEnum parameter : parameterList) {
            ret.add(parameter.getVisibleValue());
        }
        return ret;
    }

    @Override
    public void setValue(String value) {
        // The lookup goes through the current entry. With DebugEnum, for example, "4. Info" gives
        // INFO and "Info" falls back to the default.
        parameter = parameter.getByVisibleValue(value);
        if (parameter == null) parameter = defaultParameter;
        setChanged();
        notifyObservers();
    }

    @Override
    public String getValue() {
        return parameter.getVisibleValue();
    }

    /**
     * Returns -1 if the current entry is not in the list.
     */
    public int getIndex() {
        return parameterList.indexOf(parameter);
    }

    @Override
    public void setStringValue(String stringValue) {
        parameter = parameter.getByStoredValue(stringValue);
        if (parameter == null) parameter = defaultParameter;
        setChanged();
        notifyObservers();
    }

    @Override
    public String getStringValue() {
        return parameter.getStoredValue();
    }

    @Override
    public void validate(String value) throws ValidationException {
    }

    @Override
    public void validateString(String stringValue) throws ValidationException {
    }

    @Override
    public IParameter<String> addValidator(IValidator<String> validator) {
        return this;
    }
}
