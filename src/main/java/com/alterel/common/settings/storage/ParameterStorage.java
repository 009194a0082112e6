package com.alterel.common.settings.storage;

import com.alterel.common.settings.IParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract implementation of {@link IParameterStorage}. Provides a way to store Parameters in a list.
 */
public abstract class ParameterStorage implements IParameterStorage {
    /**
     * Entries keep insertion order, which is the order saveAll writes them. Duplicates are allowed
     * because nothing checks the name.
     */
    protected List<NamedParameter> parameters = new ArrayList<>();
    protected String filename;

    /**
     * @param filename The storage location for all values. Eg. a filename or a key value.
     */
    public ParameterStorage(String filename) {
        this.filename = filename;
    }

    /**
     * Simple data structure to hold a name to value storage mapping.
     */
    protected static class NamedParameter {
        public String name;
        public IParameter parameter;

        public NamedParameter(IParameter parameter, String name) {
            this.name = name;
            this.parameter = parameter;
        }
    }

    @Override
    public final void addParameter(IParameter parameter, String name) {
        parameters.add(new NamedParameter(parameter, name));
    }
}
