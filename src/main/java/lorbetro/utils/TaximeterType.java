/*
 * String constants naming two taximeter kinds, TAX85 and SOFT.
 */
package lorbetro.utils;

public class TaximeterType
{
	public static final String TAX85 = "TAX85";
	public static final String SOFT = "SOFT";
}
