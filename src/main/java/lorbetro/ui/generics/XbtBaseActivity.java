/*
 * Gives subclasses one success dialog and one error dialog at a time. Each show call dismisses the
 * previous dialog of its kind, builds a themed AlertDialog and enlarges its message text. isAlive
 * is set in onCreate and cleared in onDestroy, and every show call checks it first, so no dialog
 * is built after destruction. Only a success dialog posts the shared auto-dismiss runnable on
 * mBaseHandler. Every dismiss listener removes that runnable and, if requested, finishes the
 * activity.
 */
package lorbetro.ui.generics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import lorbetro.log.Log;
import lorbetro.xbt2.R;

/**
 * Base for activities that display success and error dialogs
 */
public class XbtBaseActivity extends AppCompatActivity
{
	/**
	 * False before onCreate and after onDestroy; both show methods return early while it is false.
	 */
	private boolean isAlive;
	private Dialog mSuccessDialog;
	private Dialog mErrorDialog;
	/**
	 * The no-argument Handler binds to the looper of the thread creating the activity, so the
	 * runnable runs on that thread.
	 */
	private Handler mBaseHandler = new Handler();

	/**
	 * The runnable is shared by both kinds. For example, a success dialog shown and then an error
	 * dialog within 5 s means the timer closes both.
	 */
	private Runnable mRunnableDialogAutoFinish = new Runnable()
	{
		@Override
		public void run()
		{
			if(mSuccessDialog != null && mSuccessDialog.isShowing())
			{
				mSuccessDialog.dismiss();
			}
			if(mErrorDialog != null && mErrorDialog.isShowing())
			{
				mErrorDialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("BASE", "onCreate()");
		isAlive = true;
	}

	protected void showSuccessDialog(String msg)
	{
		showSuccessDialog(msg, false);
	}

	protected void showSuccessDialog(final String msg, final boolean autoFinishActivity)
	{
		if(!isAlive)
		{
			Log.w("BASE", "activity is not alive, not showing dialog = " + msg);
			return;
		}

		// Dismissing the old dialog runs its own listener, which cancels the pending timer and
		// calls finish() if that dialog was created with autoFinishActivity true.
		if(mSuccessDialog != null && mSuccessDialog.isShowing())
		{
			mSuccessDialog.dismiss();
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SuccessDialogTheme);
		builder.setMessage(msg)
				.setTitle(android.R.string.dialog_alert_title)
				.setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_info))
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		})
			.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// The field is always set, so any dismissal cancels the 5 s timer, even one posted
				// for a newer dialog.
				if(mRunnableDialogAutoFinish != null)
				{
					mBaseHandler.removeCallbacks(mRunnableDialogAutoFinish);
				}
				if(autoFinishActivity)
				{
					finish();
				}
			}
		});

		mSuccessDialog = builder.create();
		// The message view is looked up after show(), when the dialog content has been created.
		mSuccessDialog.show();
		TextView msgView = mSuccessDialog.findViewById(android.R.id.message);
		msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_txt_desc));
		// Dismiss the dialog automatically after 5 seconds.
		mBaseHandler.postDelayed(mRunnableDialogAutoFinish, 5000);
	}

	public void showErrorDialog(String msg)
	{
		showErrorDialog(msg, false);
	}

	/**
	 * No timer is posted here, so the error dialog waits for the button or a success timer already
	 * pending.
	 */
	protected void showErrorDialog(final String msg, final boolean autoFinishActivity)
	{
		if(!isAlive)
		{
			Log.w("BASE", "activity is not alive, not showing dialog = " + msg);
			return;
		}

		if(mErrorDialog != null && mErrorDialog.isShowing())
		{
			mErrorDialog.dismiss();
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ErrorDialogTheme);
		builder.setMessage(msg)
				.setTitle(R.string.dialog_error_title)
				.setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert))
				.setMessage(msg)
				.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		})
				.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if(mRunnableDialogAutoFinish != null)
				{
					mBaseHandler.removeCallbacks(mRunnableDialogAutoFinish);
				}
				if(autoFinishActivity)
				{
					finish();
				}
			}
		});

		mErrorDialog = builder.create();
		mErrorDialog.show();
		TextView msgView = mErrorDialog.findViewById(android.R.id.message);
		msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_txt_desc));
	}

	@Override
	protected void onDestroy()
	{
		Log.d("BASE", "onDestroy()");
		// These dismissals fire the listeners, so a dialog opened with autoFinishActivity true
		// calls finish() during destruction.
		if(mSuccessDialog != null && mSuccessDialog.isShowing())
		{
			mSuccessDialog.dismiss();
		}
		if(mErrorDialog != null && mErrorDialog.isShowing())
		{
			mErrorDialog.dismiss();
		}

		// Cleared after the dismissals, so later show calls only log and return.
		isAlive = false;
		super.onDestroy();
	}
}
