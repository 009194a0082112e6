package com.alterel.common.settings.storage;

import com.alterel.common.settings.IParameter;

/**
 * All Parameter Storage implementations should implement this interface
 */
public interface IParameterStorage {
    /**
     * Adds a parameter to the list of paramaeters handled by the storage (with a particular name)
     *
     * @param parameter An object implementing the IParameter interface
     * @param name      The name to use when reading and writing the value to storage
     */
    void addParameter(IParameter parameter, String name);

    /**
     * Reads all values from storage
     */
    void loadAll();

    /**
     * Writes all values to storage
     *
     * @return true if the write was successful
     */
    boolean saveAll();
}
