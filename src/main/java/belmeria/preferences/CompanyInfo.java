/*
 * Static holders for app-wide settings: the app version strings, the authentication endpoint and
 * its ports, a debug flag, and the current company, which setCompany stores and getCompany
 * returns.
 */
package belmeria.preferences;

import belmeria.companies.XCompany;

public class CompanyInfo 
{
	public static String SOFT_VERSION = "";
	public static String FORCED_VERSION = "";
	public static final String AUTH_IP = "auth.example";
	public static final String URL_AUTH_REQUEST = "https://" + AUTH_IP + "/standart";
	public static final int AUTH_PORT = 11110;
	public static final int AUTH_PORT_ALT = 80;
	public static boolean IS_DEBUGGABLE = false;
	
	/**
	 * Null until setCompany runs; the theme getters in PrefsActivity check for null before reading
	 * from it.
	 */
	private static XCompany curCompany = null;

	
	public static XCompany getCompany()
	{
		return curCompany;
	}
	
	public static void setCompany(XCompany curCompany)
	{
		CompanyInfo.curCompany = curCompany;
	}
}
