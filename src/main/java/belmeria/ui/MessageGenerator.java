/*
 * Static helpers that show a message to the user from any Context: a plain alert with the info
 * title, an alert whose body is an inflated info layout under a caller-given title, or a toast.
 * Both dialogs have a single neutral OK button with no listener, so pressing it only dismisses the
 * dialog.
 */
package belmeria.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dalrotro.xtaxi.R;

public class MessageGenerator {

	public static void showInfoMessage(Context context, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getString(R.string.info_text_title));
		dialog.setMessage(message);
		// A null listener means the button just dismisses the dialog.
		dialog.setNeutralButton(context.getString(lorbetro.xbt2.R.string.button_ok), null);
		dialog.show();
    }
	
	public static void showInfoMessage(Context context, String message, String title) {
		LayoutInflater layoutInflater = 
			        (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    // Inflated with no parent because the dialog supplies the container through
			    // setView.
			    View currDialogView = layoutInflater.inflate(R.layout.info_dialog_layout, null);
			    TextView textView = (TextView)currDialogView.findViewById(R.id.info_dialog_text);
			    textView.setText(message);
			    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			    dialog.setView(currDialogView);
			    dialog.setTitle(title);
			    dialog.setNeutralButton(context.getString(lorbetro.xbt2.R.string.button_ok), null);
			    dialog.show();
	}
	
	/**
	 * duration goes straight to Toast, so it should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public static void showNotificationMessage(Context context, String message, int duration) {
		Toast.makeText(context, message, duration).show();
	}
}
