/*
 * Checked exception carrying the message of a failed conversion or validator check.
 */
package com.alterel.common.settings;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }

}
