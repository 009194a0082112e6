/*
 * Hosts the settings screen and offers static helpers that read and write app preferences, mostly
 * in the default SharedPreferences. onCreate applies the stored orientation and theme before
 * inflating the layout, then puts PrefsFragment1 into the preferences container. The theme getters
 * map the stored color_list string ("1" black, "2" white) to style resources, and pick the STAX
 * night variants when the current company's taximeter type is "SOFT". Orientation is kept as a
 * numeric string in the default preferences, with a separate int copy in the "belmeria" file
 * through the methods ending in 1, and a firstrun flag marks whether a first run has finished.
 */
package belmeria.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import dalrotro.xtaxi.R;

import belmeria.utils.XLogger;

public class PrefsActivity extends AppCompatActivity 
{
	private static final String TAG = "PrefsActivity";
	
	/**
	 * Keys of the AVL address and port entries; PrefsFragment1 sets their summaries from the
	 * current company.
	 */
	public static final String PREFS_IP_ADDRESS = "settings_ip_address";
	public static final String PREFS_PORT = "settings_port";
	public static final String PREFS_ENABLE_DEBUG_MODE = "settings_enable_debug";
	private static final boolean PREFS_ENABLE_DEBUG_MODE_DEF = false;
	
	/**
	 * Each sound key has a private default that is returned while the key has never been stored;
	 * PrefsFragment1 disables the queue and megachat checkboxes while this one is unchecked.
	 */
	public static final String PREFS_ENABLE_SOUND = "settings_enable_sound";
	private static final boolean PREFS_ENABLE_SOUND_DEF = true;
	
	public static final String PREFS_ENABLE_QUEUE_SOUND = "settings_enable_queue_sound";
	private static final boolean PREFS_ENABLE_QUEUE_SOUND_DEF = true;
	
	public static final String PREFS_ENABLE_MEGACHAT_SOUND = "settings_enable_megachat_sound";
	private static final boolean PREFS_ENABLE_MEGACHAT_SOUND_DEF = true;
	
	/**
	 * color_list holds one of the THEME_ strings; any other stored value falls through to a
	 * fallback style in each theme getter.
	 */
	public static final String PREFS_COLOR_LIST = "color_list";
	public static final String THEME_BLACK = "1";
	public static final String THEME_WHITE = "2";
	/**
	 * Not final: setDefaultTheme replaces it at runtime, which changes the fallback seen by every
	 * later read in this process.
	 */
	private static String PREFS_COLOR_LIST_DEF = "2";
		
	/**
	 * Stored as text so getScreenOrientation can parse it; 0 and 1 match Android's landscape and
	 * portrait orientation constants passed to setRequestedOrientation.
	 */
	public static final String PREFS_ORIENTATION_LIST = "orientation_list";
	public static final String ORIENTATION_LANDSCAPE = "0";	
	public static final String ORIENTATION_PORTRAIT = "1";
	private static String PREFS_ORIENTATION_LIST_DEF = "0";
	
	//FPO timeout
	public static final int FPO_TIMEOUT = 20;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Orientation and theme are set before setContentView, because a theme applied after
        // inflation does not change views that already exist.
        this.setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        setTheme(getTheme(getApplicationContext()));
		setContentView(R.layout.activity_preferences);
		
		// replace swaps out any fragment already in the container, so a recreated activity still
		// shows a single PrefsFragment1.
		this.getSupportFragmentManager().beginTransaction().replace(R.id.preferences, new PrefsFragment1()).commit();
	}

	public static boolean getEnableSound(Context context) 
	{
		// Returns true when the key has never been written, since the default is true.
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);				
        return defaultPrefs.getBoolean(PrefsActivity.PREFS_ENABLE_SOUND, PrefsActivity.PREFS_ENABLE_SOUND_DEF);
	}
	
	public static boolean getEnableQueueSound(Context context) 
	{
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);				
        return defaultPrefs.getBoolean(PrefsActivity.PREFS_ENABLE_QUEUE_SOUND, PrefsActivity.PREFS_ENABLE_QUEUE_SOUND_DEF);
	}
	
	public static boolean getEnableMegachatSound(Context context) 
	{
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);				
        return defaultPrefs.getBoolean(PrefsActivity.PREFS_ENABLE_MEGACHAT_SOUND, PrefsActivity.PREFS_ENABLE_MEGACHAT_SOUND_DEF);
	}
	
	public static String getColor(Context context)
	{
		// Returns the raw stored string, "2" (white) unless setDefaultTheme has changed the
		// default.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PrefsActivity.PREFS_COLOR_LIST, PrefsActivity.PREFS_COLOR_LIST_DEF);
	}
	
	/**
	 * Takes a style of the theme getters (XXXTaxiActivity keeps getThemeNoActionBar's): a day
	 * style is saved as the white theme, any other as black; commit writes synchronously.
	 */
	public static void restoreTheme(Context context, int theme)
	{
		String sTheme =  (theme == R.style.XTAXI_DAY || theme == R.style.XTAXI_DAY_NoActionBar) ? THEME_WHITE : THEME_BLACK;

		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);				
		Editor editor = defaultPrefs.edit();
    	editor.putString(PrefsActivity.PREFS_COLOR_LIST, sTheme);
    	editor.commit();
	}
		
	/**
	 * Sets the default theme and stores it in the preferences.
	 * @param context
	 * @param defTheme - THEME_WHITE or THEME_BLACK
	 */
	public static void setDefaultTheme(Context context, String defTheme)
	{
		// Also overwrites any color the user already picked, since the key is written
		// unconditionally; commit blocks until the write is done.
		PREFS_COLOR_LIST_DEF = defTheme;
		
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);				
		Editor editor = defaultPrefs.edit();
    	editor.putString(PrefsActivity.PREFS_COLOR_LIST, defTheme);
    	editor.commit();
	}
	
	public static int getTheme(Context context)
	{
		// Trace: stored "1" with a SOFT taximeter company gives XTAXI_NIGHT_STAX, "1" with no
		// company gives XTAXI_NIGHT, "2" gives XTAXI_DAY, and any other value gives XTAXI_NIGHT.
		String sTheme = PreferenceManager.getDefaultSharedPreferences(context).getString(PrefsActivity.PREFS_COLOR_LIST, PrefsActivity.PREFS_COLOR_LIST_DEF);
		// The company null check comes first so these getters work before setCompany has run.
		if(sTheme.equals(THEME_BLACK))
			return (CompanyInfo.getCompany() != null && CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) ? R.style.XTAXI_NIGHT_STAX : R.style.XTAXI_NIGHT;
		else if(sTheme.equals(THEME_WHITE))
			return R.style.XTAXI_DAY;
		
		return R.style.XTAXI_NIGHT;
	}
	
	public static int getThemeNoActionBar(Context context)
	{
		// Same mapping as getTheme but to the NoActionBar styles; restoreTheme also recognizes the
		// day NoActionBar style as white.
		String sTheme = PreferenceManager.getDefaultSharedPreferences(context).getString(PrefsActivity.PREFS_COLOR_LIST, PrefsActivity.PREFS_COLOR_LIST_DEF);
		if(sTheme.equals(THEME_BLACK))
			return (CompanyInfo.getCompany() != null && CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) ? R.style.XTAXI_NIGHT_STAX_NoActionBar : R.style.XTAXI_NIGHT_NoActionBar;
		else if(sTheme.equals(THEME_WHITE))
			return R.style.XTAXI_DAY_NoActionBar;
		
		return R.style.XTAXI_NIGHT_NoActionBar;
	}

	public static int getDialogTheme(Context context)
	{
		// Same three-way choice as getTheme, returning dialog styles.
		String sTheme = PreferenceManager.getDefaultSharedPreferences(context).getString(PrefsActivity.PREFS_COLOR_LIST, PrefsActivity.PREFS_COLOR_LIST_DEF);
		if(sTheme.equals(THEME_BLACK))
			return (CompanyInfo.getCompany() != null && CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) ? R.style.XTAXI_DIALOG_NIGHT_STAX : R.style.XTAXI_DIALOG_NIGHT;
		else if(sTheme.equals(THEME_WHITE))
			return R.style.XTAXI_DIALOG_DAY;

		return R.style.XTAXI_DIALOG_NIGHT;
	}

	public static int getDialogInvertedTheme(Context context)
	{
		// Inverts the mapping: stored black gives the day dialog, white gives a night dialog (STAX
		// for a SOFT taximeter), and an unknown value gives day, the opposite of the other
		// getters' fallback.
		String sTheme = PreferenceManager.getDefaultSharedPreferences(context).getString(PrefsActivity.PREFS_COLOR_LIST, PrefsActivity.PREFS_COLOR_LIST_DEF);
		if(sTheme.equals(THEME_BLACK))
			return R.style.XTAXI_DIALOG_DAY;
		else if(sTheme.equals(THEME_WHITE))
			return (CompanyInfo.getCompany() != null && CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) ? R.style.XTAXI_DIALOG_NIGHT_STAX : R.style.XTAXI_DIALOG_NIGHT;

		return R.style.XTAXI_DIALOG_DAY;
	}

	/**
	 * Writes to the separate "belmeria" preferences file, not the default preferences that
	 * getScreenOrientation reads.
	 */
	public static void saveCurrentScreenOrientation1(Context context, int orientation)
	{
			// Mode 0 is Context.MODE_PRIVATE.
			SharedPreferences settings = context.getSharedPreferences("belmeria", 0);

	    	// We need an Editor object to make preference changes.
	    	Editor editor = settings.edit();
	    	editor.putInt("orientation", orientation);

	    	// apply updates the in-memory copy at once and writes to disk in the background.
	    	editor.apply();
	}
	
	/**
	 * Takes the string form, such as ORIENTATION_PORTRAIT, so getScreenOrientation can parse it
	 * back to an int.
	 */
	public static void saveCurrentScreenOrientation(Context context, String orientation)
	{
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);				
		Editor editor = defaultPrefs.edit();
    	editor.putString(PrefsActivity.PREFS_ORIENTATION_LIST, orientation);
		editor.apply();
	}
	
	public static int getScreenOrientation1(Context context)
	{
			SharedPreferences settings = context.getSharedPreferences("belmeria", 0);
			
			// A missing key only causes a log line; the read still goes on and returns 0.
			if(!settings.contains("orientation"))
			XLogger.getInstance().e(TAG, "Settings does not contains orientation field!");
			
			return settings.getInt("orientation", 0);
	}
	
	public static int getScreenOrientation(Context context)
	{
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String orientString = defaultPrefs.getString(PrefsActivity.PREFS_ORIENTATION_LIST, PrefsActivity.PREFS_ORIENTATION_LIST_DEF);
                
        // The stored value must be a numeric string, e.g. "1" gives 1; a non-numeric value makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(orientString);
	}
	
	public static void restoreScreenOrientation(Context context, String orientation)
	{
		// Delegates to saveCurrentScreenOrientation with no other effect.
		saveCurrentScreenOrientation(context, orientation);
	}
	
	public static void setAppFirstRun(Context context)
	{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	Editor editor = prefs.edit();
	    	// Stores false to mark the first run as over; no method in this class sets it back to
	    	// true.
	    	editor.putBoolean("firstrun", false);
	    	editor.apply();
	}
	
	public static boolean isAppFirstRun(Context context)
	{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// A missing key logs a warning and reads as true, so a fresh install counts as a first
			// run until setAppFirstRun is called.
			if(!prefs.contains("firstrun"))
			XLogger.getInstance().w(TAG, "Settings does not contains firstrun field!");
			
			return prefs.getBoolean("firstrun", true);
	}
}
