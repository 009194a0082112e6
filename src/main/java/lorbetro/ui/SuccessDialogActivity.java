/*
 * Shows the text passed in EXTRA_INFO in a dialog-styled window, also above the lock screen, and
 * closes itself after TIMEOUT. onCreate posts finishRunnable with that delay on a Handler, and
 * onDestroy removes the callback so it does not run after an earlier close.
 */
package lorbetro.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.xbt2.R;

@Deprecated
public class SuccessDialogActivity extends Activity
{
	private final Handler handler = new Handler(); 
	private TextView txtInfo;
	
	private static final long TIMEOUT = 3000L; // 3 seconds
	
	public static final String EXTRA_INFO = "$info";
	
	
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		
		///  if Android Oreo then DO NOT set screen orientation
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
        {        
			setRequestedOrientation (XBTConfig.screenOrientation);
        }
		
        if (XBTConfig.switchToNightMode)
        {
        	setTheme (R.style.XBT_DIALOG_NIGHT);
        }
        else
        {
        	setTheme (R.style.XBT_DIALOG_DAY);
        }
		setContentView (R.layout.dialog_success);
		setFinishOnTouchOutside (false);
		
		// setShowWhenLocked is available from API 27 (O_MR1); older versions set the equivalent
		// window flag instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
		{			
			setShowWhenLocked (true);
		}
		else
		{			
			getWindow ().addFlags (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		final Bundle params = getIntent ().getExtras ();
		// With no extras, or no EXTRA_INFO value, info stays empty or becomes null and the text
		// view keeps its layout text.
		String info = "";
		if (params != null)
		{
			info = params.getString (EXTRA_INFO);
		}

        txtInfo = (TextView)findViewById (R.id.txt_info);
        if (info != null)
        {
        	txtInfo.setText (info);
        }
		
		handler.postDelayed (finishRunnable, TIMEOUT);
	}
	
	
	@Override
	protected void onDestroy ()
	{
		handler.removeCallbacks (finishRunnable);
		super.onDestroy ();
	}

	
	
	private Runnable finishRunnable = new Runnable ()
	{
		@Override
		public void run ()
		{
			finish ();
		}
	};
}
