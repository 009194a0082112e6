package belmeria.waze;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import belmeria.utils.XLogger;

public class WazeIntegrator {
	final private byte CODE_WAZE = 1;
	private static final String WAZE_PACKAGE = "com.waze";
	final private Activity activity;
	final private XLogger Log = XLogger.getInstance();
	
	public WazeIntegrator(Activity activity) {
		this.activity = activity;
	}
	
	public void launchWaze() {
		Log.d("WAZE", "launch waze");
		
		try {
			String url = "waze://";
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
			// Throws `ActivityNotFoundException` at once when no installed app handles the `waze`
			// scheme, which is what sends control to the store fallback below.
			activity.startActivityForResult(intent, CODE_WAZE);
		}	
		catch (ActivityNotFoundException ex)  
		{		
			   Log.w("XWAZE", "It seems that waze is not installed. Opening market...");
		   	   Intent intent2 = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + WAZE_PACKAGE));
		       // On a device with no market handler this only logs a warning.
		       openMarket(intent2);
		}    
	}

	public void centerMap(double lat, double lon, int zoomLevel) {
		Log.d("WAZE", String.format(Locale.US, "center to %f, %f, %d", lat, lon, zoomLevel));
		try {
			String url = String.format(Locale.US, "waze://?ll=%f,%f&z=%d", lat, lon, zoomLevel);
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
			activity.startActivityForResult(intent, CODE_WAZE);
		}	
		catch (ActivityNotFoundException ex)  
		{		
			   Log.w("XWAZE", "It seems that waze is not installed. Opening market...");
		   	   Intent intent2 = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + WAZE_PACKAGE));
		       openMarket(intent2);
		}   
	}
	
	public void navigateTo(double lat, double lon) {
		Log.d("WAZE", String.format(Locale.US, "navigate to %f, %f", lat, lon));
		try {
			String url = String.format(Locale.US, "waze://?ll=%f,%f&navigate=yes", lat, lon);
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
			activity.startActivityForResult(intent, CODE_WAZE);
		}	
		catch (ActivityNotFoundException ex)  
		{		
	   	   Intent intent2 = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + WAZE_PACKAGE));
	       openMarket(intent2);
		}  
	}
	
	public void navigateLocDest(double lat1, double lon1, double lat2, double lon2) {
		Log.d("WAZE", String.format(Locale.US, "navigate loc-dest from %f, %f to %f, %f", lat1, lon1, lat2, lon2));
		try {
			// Both `ll` parameters are written in call order, start pair first and destination
			// pair second.
			String url = String.format(Locale.US, "waze://?ll=%f,%f&ll=%f,%f&navigate=yes", lat1, lon1, lat2, lon2);
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
			activity.startActivityForResult(intent, CODE_WAZE);
		}	
		catch (ActivityNotFoundException ex)  
		{		
	   	   Intent intent2 = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + WAZE_PACKAGE));
	       openMarket(intent2);
		}  
	}
	
	public void updateDestination(double lat, double lon) { 
		Log.d("WAZE", String.format(Locale.US, "update dest to %f, %f", lat, lon));
		try {
			String url = String.format(Locale.US, "waze://?ll=%f,%f&navigate=yes", lat, lon);
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
			activity.startActivityForResult(intent, CODE_WAZE);
		}	
		catch (ActivityNotFoundException ex)  
		{		
	   	   Intent intent2 = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + WAZE_PACKAGE));
	       openMarket(intent2);
		}  
	}
	
	/**
	 * Second-level fallback: the store intent also goes through `startActivity`, and its own
	 * `ActivityNotFoundException` is caught here, so a missing store never escapes to the caller.
	 */
	private void openMarket(Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Log.w("XWAZE", "No app store found to open.");
		}
	}
	
	public void clearNavigation() {
	}
	
	public void finishWaze() {
		// Ask the listening receiver to close the navigation
		Intent intent = new Intent();
		intent.setAction("Sample_Close_Intent");
		// The broadcast goes out whether or not a receiver is registered for this action; if none
		// is, nothing happens and no error is raised.
		activity.sendBroadcast(intent);
	}
}
