/*
 * Holds relative directory fragments for app data such as maps, logos, icons, tracks, logs and
 * generated files, plus one settable base data directory. Callers such as AuthUtils and Serializer
 * join getAppDataDir() with one of these fragments to build full paths.
 */
package lorbetro.utils;

import android.os.Environment;
import android.text.TextUtils;

public class AppPaths
{
	public final static String APP_DIR = "xmain/";
	public final static String APP_XMAP_KISHONTI = APP_DIR+"kishonti/";

	public final static String APP_LOGO_DIR = APP_DIR+"logo/";
	public final static String APP_ICON_DIR = APP_DIR+"ic/";

	public final static String APP_MAP_DIR = "/xmain/map/";
	public final static String APP_TEMP_DIR = "temp/";
	public final static String APP_TAX_TEMPLATE_DIR = "templates/";

	public static final String APP_TRACK_DIR = "/lorbetro/track/";
	public static final String APP_LOG_DIR = "/lorbetro/log";
	public static final String APP_LOG_DIR_XBT = "/lorbetro/log/lorbetro/";
	public static final String APP_LOG_DIR_XTAXI = "/lorbetro/log/belmeria/";
	
	public static final String APP_CRASH_DIR = "/lorbetro/log/crash/";
	
    public static final String APP_GEN_DIR = "/lorbetro/gen/";
    public static final String APP_XBT = "/lorbetro/";
    
    private static String APP_DATA_DIR = "";
    
    public static void setAppDataDir(String path){APP_DATA_DIR = path;}
    
    public static String getAppDataDir()
    {
    	// An empty base, which is the default until setAppDataDir is called, falls back to the
    	// external storage root plus /lorbetro/. Otherwise a slash is appended to the path that
    	// was set.
    	return TextUtils.isEmpty(APP_DATA_DIR) ? (Environment.getExternalStorageDirectory().getAbsolutePath()+"/lorbetro/") : APP_DATA_DIR+"/";
    }

}
