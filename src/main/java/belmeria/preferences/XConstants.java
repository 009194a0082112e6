/*
 * Shared constants: display colors as packed ARGB ints, preference key names for saving and
 * restoring state, a directory path fragment, and handler message ids that turn the map's location
 * and destination display on or off.
 */
package belmeria.preferences;

import android.graphics.Color;

public class XConstants 
{
			
	public static final int COLOR_GREEN = Color.rgb(0,80,0);
	public static final int COLOR_LIME = Color.GREEN;
	public static final int COLOR_RED = Color.RED;
	/**
	 * Color.rgb always sets alpha to fully opaque, so each of these colors packs to 0xFF in the
	 * top byte.
	 */
	public static final int COLOR_ORANGE = Color.rgb(255,165,00);
	public static final int COLOR_BLUE = Color.rgb(0,0,255);
	
	//pref names for saving/restoring settings
	public static final String XSETTINGS = "XSETTINGS";
	public static final String XSETTINGS_SEQUENCE = "XSETTINGS_SEQUENCE";
	public static final String XSETTINGS_ITERATION = "XSETTINGS_ITERATION";
	public static final String XSETTINGS_CAR_NUMBER = "XSETTINGS_CAR_NUMBER";
	public static final String XSETTINGS_BALLANCE = "XSETTINGS_BALLANCE";
	public static final String XSETTINGS_STATE = "XSETTINGS_STATE";
	public static final String XSETTINGS_CLEAN_EXIT = "XSETTINGS_CLEAN_EXIT";
	
	public final static String TEMP_DIRS = "/Android/resources/";
	
	//handler messages
	public static final int MSG_MAP_SHOW_LOCATION = 14;
	public static final int MSG_MAP_SHOW_DESTINATION = 15;
	
	public static final int MSG_MAP_DISABLE_SHOW_LOCATION = 16;
	public static final int MSG_MAP_DISABLE_SHOW_DESTINATION = 17;
}
