package belmeria.utils;

public class FinanceType {
	/**
	 * These finance mode codes are plain mutable statics, not constants.
	 */
	public static int STANDARD = 1;
	public static int ADVANCED = 2;
}
