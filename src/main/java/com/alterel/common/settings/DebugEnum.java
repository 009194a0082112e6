/*
 * Debug levels, each with a stored code from "0" to "6" and a visible label. Lookups scan values()
 * in declaration order and return null when nothing matches, so callers must handle a missing
 * level.
 */
package com.alterel.common.settings;

public enum DebugEnum implements IStringEnum {
    NONE("0", "0. None"),
    FATAL("1", "1. Fatal"),
    ERROR("2", "2. Error"),
    WARNING("3", "3. Warning"),
    INFO("4", "4. Info"),
    DEBUG("5", "5. Debug"),
    TRACE("6", "6. Trace");

    private String visibleValue;
    private String storedValue;

    DebugEnum(String storedValue, String visibleValue) {
        this.storedValue = storedValue;
        this.visibleValue = visibleValue;
    }

    @Override
    public String getStoredValue() {
        return storedValue;
    }

    @Override
    public String getVisibleValue() {
        return visibleValue;
    }

    /**
     * Instance method, so code holding only an IStringEnum, such as ListParameter, can map a label
     * back to a constant. The receiver's own level plays no part in the result.
     */
    @Override
    public IStringEnum getByVisibleValue(String visibleValue) {
        for (DebugEnum debugEnum : values()) {
            if (debugEnum.getVisibleValue().equals(visibleValue)) {
                return debugEnum;
            }
        }
        return null;
    }

    @Override
    public IStringEnum getByStoredValue(String storedValue) {
        for (DebugEnum debugEnum : values()) {
            if (debugEnum.getStoredValue().equals(storedValue)) {
                return debugEnum;
            }
        }
        return null;
    }

    /**
     * Static form of getByStoredValue: for example "3" gives WARNING and "7" gives null.
     */
    public static DebugEnum getByValue(String storedValue) {
        for (DebugEnum debugEnum : values()) {
            if (debugEnum.getStoredValue().equals(storedValue)) {
                return debugEnum;
            }
        }
        return null;
    }
}
