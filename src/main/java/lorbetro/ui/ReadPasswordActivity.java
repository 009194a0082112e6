/*
 * Shows a dialog with one text field and an OK button, and returns the typed password to the
 * calling activity under EXTRA_PASSW. onCreate sets orientation and theme before inflating the
 * layout, then wires the button to onClick. onClick calls sendCommand: an empty entry shows a
 * short toast and leaves the screen open, while any other text sets RESULT_OK and finishes.
 * onBackPressed does not call super, so the back key does not close this screen.
 */
package lorbetro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class ReadPasswordActivity extends XbtBaseActivity implements View.OnClickListener
{
	private final String TAG = ReadPasswordActivity.class.getSimpleName();
	
	public static final String EXTRA_PASSW = "$passw";
	
	private EditText txtPassword;
	private Button btnOk;

	
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		Log.d (TAG, "onCreate()");
		
        super.onCreate (savedInstanceState);
        // Window features must be requested before setContentView, so this runs ahead of inflating
        // the layout.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        
        // On API level O the requested orientation is left as it is; every other version takes it
        // from XBTConfig.
        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O)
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
        setContentView (R.layout.read_password);
        setTitle (R.string.label_read_password);
        
    	this.txtPassword = (EditText)findViewById (R.id.txt_password);
    	this.btnOk = (Button)findViewById (R.id.btn_ok);
    	this.btnOk.setOnClickListener (this);    	
	}
	
	
	
	@Override
	public void onBackPressed ()
	{
		Log.d (TAG, "onBackPressed() - turned off");
	}
	
	
	
	private void sendCommand ()
	{
		String password = this.txtPassword.getText ().toString ();
		// Only the fact that a password arrived is logged, never its value.
		Log.d (TAG, "Password entered");
		
		// Only the exact empty string is rejected; a password made of spaces passes and is
		// returned unchanged.
		if (password.equals (""))
		{
			Log.d (TAG, "No password parameter!");
			Toast.makeText (getApplicationContext (), getString (R.string.msg_no_data), Toast.LENGTH_SHORT).show ();
		}
		else
		{
			Intent returnIntent = new Intent ();
			returnIntent.putExtra (EXTRA_PASSW, password);
			setResult (Activity.RESULT_OK, returnIntent);
			finish ();
		}
	}
	
	
	
	@Override
	public void onClick (View v)
	{
		if (v.getId () == R.id.btn_ok)
		{
			sendCommand ();
		}
	}
}
