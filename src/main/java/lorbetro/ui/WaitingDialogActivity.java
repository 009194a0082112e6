/*
 * Shows a dialog-styled waiting screen with a text message taken from the launching intent.
 * Orientation and day/night theme come from XBTConfig, and the screen appears over the lock
 * screen. Neither an outside touch nor Back closes it, so code must finish it.
 */
package lorbetro.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.xbt2.R;

public class WaitingDialogActivity extends Activity
{
	private final String TAG = WaitingDialogActivity.class.getSimpleName();
	/**
	 * Key of the intent extra whose string becomes the message; if it is absent, the layout's
	 * default text stays.
	 */
	public static final String EXTRA_INFO = "$info";
	
	private TextView txtInfo;

	
    /** Called when the activity is first created. */
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.d(TAG, "onCreate()");
    	super.onCreate(savedInstanceState);
        // The title must be removed before setContentView, because window features cannot be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Setting the orientation of the screen.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
			setRequestedOrientation(XBTConfig.screenOrientation);
        
		// Setting the theme of the current activity.
		if (XBTConfig.switchToNightMode)
			setTheme(R.style.XBT_DIALOG_NIGHT);
		else
			setTheme(R.style.XBT_DIALOG_DAY);
		
		// Initializing the activity's UI.
        setContentView(R.layout.dialog_wait);

		// Touches outside the dialog window do not finish the activity.
		setFinishOnTouchOutside(false);
		
        // Show this activity on top of keyguard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1)
        {
        	// API 27 and later use the activity method; older releases use the window flag in the
        	// else branch.
        	setShowWhenLocked(true);
        }
        else
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        String info = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	// getString returns null for a missing key, which is why the text is only set after
        	// the null check below.
        	info = extras.getString(EXTRA_INFO);
        }
        
        txtInfo = (TextView)findViewById(R.id.txt_info);
        if (info != null)
        	txtInfo.setText(info);
    }

    @Override
    protected void onDestroy()
    {
    	Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }
    
	@Override
	public void onBackPressed()
	{
		// Back is swallowed because super is not called, so the activity keeps running.
		Log.w(TAG, "onBackPressed() - turned off");
	}
}
