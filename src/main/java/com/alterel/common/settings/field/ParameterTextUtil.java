/*
 * Shared validation message texts; the last two are format strings that take a lower and an upper
 * bound, e.g. "Must be [1, 100]".
 */
package com.alterel.common.settings.field;

public class ParameterTextUtil {

	public static String hexFieldErrorText = "Field can contain only hex digits";
	public static String ipValidatorErrorText = "Must be valid IP address";
	public static String lengthValidatorErrorText = "String length must be [%d, %d]";
	public static String numberValidatorErrorText = "Must be [%d, %d]";

}
