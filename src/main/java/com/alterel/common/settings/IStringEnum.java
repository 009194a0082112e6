/*
 * Enum contract that pairs a stored code with a label shown to users.
 */
package com.alterel.common.settings;

public interface IStringEnum {
    String getStoredValue();

    String getVisibleValue();

    IStringEnum getByVisibleValue(String visibleValue);

    IStringEnum getByStoredValue(String storedValue);
}
