/*
 * Displays device and application details (IMEI, network operator, UID, Bluetooth controller MAC,
 * version and company name) once the phone-state permission is granted. updateInformation fills
 * the form; when READ_PHONE_STATE is missing it hands off to requestPermissions, which asks for
 * every missing permission, sometimes with an explaining snackbar. onRequestPermissionsResult
 * reruns updateInformation when all requested permissions were granted. Otherwise it closes the
 * screen and shows a dialog naming the denied permissions.
 */
package belmeria.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import dalrotro.xtaxi.R;

import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

// Informing activity.

public class Info extends XbtBaseActivity {
	final private static String TAG = "INFO";
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
	 * recognise this activity's own request.
	 */
	final private int REQUEST_PERMISSIONS = 10000;
	private Snackbar mSnackbar;
	
	private XLogger logger = XLogger.getInstance();

	@Override
    public void onCreate(Bundle instance) {
		super.onCreate(instance);

		setRequestedOrientation(PrefsActivity.getScreenOrientation(this.getApplicationContext()));
		setTheme(PrefsActivity.getTheme(this.getApplicationContext()));
        
		setContentView(R.layout.info);
        XLogger.getInstance().d(TAG, "Starting INFO", true);

        updateInformation();
	}

	/**
	 * Manually update information on screen.
	 */
	private void updateInformation() {
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		PackageInfo packageInfo = null;
		// Starts as "0.0.0". A NameNotFoundException replaces it with the error string, and a
		// found package replaces it with its versionName.
		String version = "0.0.0";
		String sysImei = "";
		
		// Get the package information and the application version.
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} 
		catch (PackageManager.NameNotFoundException e1) {
			version = getString(R.string.msg_err_cannot_get_version);
			e1.printStackTrace();
		}
		
		if (packageInfo != null) {
			version = packageInfo.versionName;
		}
		
		// Check for permission to get Phone Status
		if (ContextCompat.checkSelfPermission(Info.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions();
			return;
		}
		
		// Properly select version of API to get IMEI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			sysImei = CompanyInfo.getCompany().getIMEI();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	sysImei =  tm.getImei();
		}
		else {
			sysImei =  tm.getDeviceId();
		}
		
		String netOperator = tm.getNetworkOperatorName();
		String company = CompanyInfo.getCompany().getName();

		// Set the existing values in form.
		((TextView) findViewById(R.id.info_text_imei)).setText(sysImei);
		((TextView) findViewById(R.id.info_text_netop)).setText(netOperator);
		((TextView) findViewById(R.id.info_text_uid)).setText(String.valueOf(CompanyInfo.getCompany().getUID()));
		((TextView) findViewById(R.id.info_text_btmac)).setText(CompanyInfo.getCompany().getBluetoothCtrlMac());
		((TextView) findViewById(R.id.info_text_version)).setText(version);
		((TextView) findViewById(R.id.info_text_company)).setText(company);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
        XLogger.getInstance().d(TAG, "Destroying INFO", true);
		super.onDestroy();
		finish();
	}
	
	/**
	 * Request for the missing phone state, storage and location permissions.
	 */
    private void requestPermissions() {
    	logger.d(TAG, "checking permissions");
    	String[] permissions = null;
    	
    	// ACCESS_BACKGROUND_LOCATION exists only from API level Q, so it is asked for only there.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)  {
    		permissions = new String[] {
    			Manifest.permission.READ_PHONE_STATE, 
    			Manifest.permission.WRITE_EXTERNAL_STORAGE, 
    			Manifest.permission.ACCESS_FINE_LOCATION,
    			Manifest.permission.ACCESS_COARSE_LOCATION,
    			Manifest.permission.ACCESS_BACKGROUND_LOCATION
    		};
    	}
    	else {
    		permissions = new String[] {
   				Manifest.permission.READ_PHONE_STATE, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE, 
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
			};
    	}
    	
    	// Only permissions that are not yet granted are collected and requested.
    	List<String> permissionsToGrant = new ArrayList<String>();
    	
    	for (String p: permissions) {    		
		    int pm = ContextCompat.checkSelfPermission(this, p);
		    if (pm != PackageManager.PERMISSION_GRANTED) {
		    	logger.w(TAG, p + " is not granted!");
			    permissionsToGrant.add(p);
		    }
    	}

    	// If any permission is missing, let user to know which are.
    	if (permissionsToGrant.size() > 0) {
    		// Once explainNeeded is true it stays true, so it ends up true if the system suggests
    		// a rationale for any missing permission.
    		boolean explainNeeded = false;
	    	for (String p: permissionsToGrant) {
	    		if (explainNeeded || ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
	    			explainNeeded = true;
	    		}
	    	}

    		if (explainNeeded) {
    			logger.d(TAG, "explanation required...");
    			
    			if (mSnackbar != null && mSnackbar.isShown()) {
    				mSnackbar.dismiss();
    			}
    			
		    	// The snackbar stays until it is dismissed, and tapping its action repeats the
		    	// same permission request.
		    	mSnackbar = Snackbar.make(
		    			findViewById(R.id.layout_auth_container), 
		    			getString(R.string.msg_grant_permission_phone_state), 
		    			Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.title_enable_permission), new View.OnClickListener() {
		    						@Override
		    						public void onClick(View view) {
		    					    	ActivityCompat.requestPermissions(
		    									Info.this, 
		    									permissionsToGrant.toArray(new String[permissionsToGrant.size()]), 
		    									REQUEST_PERMISSIONS
		    									);
		    						}
		    					});

		    	mSnackbar.show();
    		}
    		
    		logger.d(TAG, "requesting...");
	    	// The request is made right away, whether or not the snackbar is shown.
	    	ActivityCompat.requestPermissions(
	    			this, 
	    			permissionsToGrant.toArray(new String[permissionsToGrant.size()]), 
	    			REQUEST_PERMISSIONS
	    			);
	    	return;
    	}
    	
		// Reached only when no permission is missing. updateInformation calls this method only
		// when READ_PHONE_STATE is missing, so the two methods do not call each other in a loop.
		updateInformation();
    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		// Check to true, if all requested permissions were granted
	    if (requestCode == REQUEST_PERMISSIONS) {
	        // An empty result array leaves granted false.
	        boolean granted = grantResults.length > 0;
	        
	        String ungrantedPermissions = "";
	        
	    	// For permissions [READ_PHONE_STATE, ACCESS_FINE_LOCATION] with results [GRANTED,
	    	// DENIED], granted ends false and ungrantedPermissions is
	    	// "android.permission.ACCESS_FINE_LOCATION\n".
	    	for (int i = 0; i < permissions.length; ++i) {
		    	granted = granted && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
		    	ungrantedPermissions += grantResults[i] == PackageManager.PERMISSION_GRANTED ? "" :  permissions[i] + "\n";
	    	}
	    			    	
	    	// If all permission were granted, then proceed
	    	if (granted) {
	    		Log.d(TAG, String.format("Permission %s granted!", permissions[0]));
				updateInformation();
	    	}
	    	else {
	    		Log.e(TAG, String.format("Permission %s NOT granted! Exit.", permissions.length > 0 ? permissions[0] : ""));
	    		
	    		// The explanation snackbar is removed before the screen closes.
	    		if (mSnackbar != null) {
	    			mSnackbar.dismiss();
	    		}

    			finish();

    			// The dialog lists the denied permissions one per line. Its only button cancels
    			// the dialog and finishes the activity, and neither Back nor a touch outside
    			// dismisses it.
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setMessage("").setTitle(getString(android.R.string.dialog_alert_title))
    			.setMessage(getString(R.string.msg_please_grant_permissions, ungrantedPermissions))
    			.setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert))
    			.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   dialog.cancel();
    		        	   Info.this.finish();
    		           }
    			});

    			Dialog dialog = builder.create();
    			dialog.setCancelable(false);
    			dialog.setCanceledOnTouchOutside(false);
    			dialog.show();
    		}
	    }
	}
}
