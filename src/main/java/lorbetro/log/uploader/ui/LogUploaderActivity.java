/*
 * Shows a one-shot upload screen that runs log collection on a background thread. It registers
 * itself as the listener of Zipper and FTPUploader, then uploads crash files, zips the log folder
 * together with the templates folder into a time-stamped archive, uploads it, deletes it and
 * optionally clears old logs. Worker-thread text reaches the views only as messages to the
 * Receiver handler. An error message from either helper swaps the progress area for the error text
 * and the retry and skip buttons. Success or skip unregisters the listeners and finishes with
 * RESULT_OK.
 */
package lorbetro.log.uploader.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.log.JLogger;
import lorbetro.log.Log;
import lorbetro.log.uploader.FTPUploader;
import lorbetro.log.uploader.Zipper;
import lorbetro.log.uploader.interfaces.FTPUploaderInterface;
import lorbetro.log.uploader.interfaces.ZipperInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.AppPaths;
import lorbetro.xbt2.R;

public class LogUploaderActivity extends XbtBaseActivity implements View.OnClickListener, FTPUploaderInterface, ZipperInterface {
	/**
	 * Intent extra keys read in onCreate.
	 */
	public static final String EXTRA_CLEAR_LOGS = "$xtaxi_clear_logs";
    public static final String EXTRA_CURLOG = "$xtaxi_cur_log";

    private final String TAG = LogUploaderActivity.class.getSimpleName();
    private String xtaxiCurrentLog = "";
    /**
     * Stays false when the intent has no extras, but becomes true when extras exist without this
     * key.
     */
    private boolean shouldClearLogs = false;
	private TextView txtState;
	private TextView txtError;
    private ProgressBar prog;
	private LinearLayout layoutProgress;
	private LinearLayout layoutError;
	private LinearLayout layoutControls;
	/**
	 * Built during construction on the main thread, so its messages are handled there and the
	 * worker thread never touches views directly.
	 */
	private Receiver receiver = new Receiver();
    final String rootPath = AppPaths.getAppDataDir();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(XBTConfig.screenOrientation);
		if (XBTConfig.switchToNightMode) {
			setTheme(R.style.XBT_NIGHT);
		} else {
			setTheme(R.style.XBT_DAY);
		}
		setContentView(R.layout.log_upload);
		setTitle(R.string.label_log_upload);
		setFinishOnTouchOutside(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
    	Bundle b = getIntent().getExtras();
    	if(b != null) {
    		xtaxiCurrentLog = b.getString(EXTRA_CURLOG, "");
    		shouldClearLogs = b.getBoolean(EXTRA_CLEAR_LOGS, true);
    	}

		txtState = (TextView) findViewById(R.id.txt_state);
		txtError = (TextView) findViewById(R.id.txt_error);
		layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
		layoutError = (LinearLayout) findViewById(R.id.layout_error);
		layoutError.setVisibility(View.GONE);
		layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
		layoutControls.setVisibility(View.GONE);
		prog = (ProgressBar) findViewById(R.id.progressBar1);
		((Button) findViewById(R.id.btn_try_again)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_skip)).setOnClickListener(this);
		// Both helpers keep their listener in a static field, so this activity receives their
		// callbacks until shutdown() clears them.
		Zipper.setZipperInterface(this);
		FTPUploader.setFTPUploaderInterface(this, getApplicationContext());

		startZipUpload();
	}

	private void startZipUpload() {
		// Crash upload and zipping run in this order on a new thread, keeping file and network
		// work off the main thread.
		Thread t = new Thread("ZIPPER-UPLOADER") {
			@Override
			public void run() {
				uploadCrashes();
				zipLogs();
			}
		};
		t.start();
	}

	/**
	 * Callable from any thread; the handler shows the text and reveals the retry and skip
	 * controls.
	 */
	private void enableRetry(String msg) {
		Log.d(TAG, "enable retry = "+msg);
		if (receiver != null) {
			receiver.obtainMessage(receiver.MSG_ENABLE_RETRY, msg).sendToTarget();
		}
	}

	private void displayState(String msg) {
		if (receiver != null) {
			receiver.obtainMessage(receiver.MSG_STATE, msg).sendToTarget();
		}
	}

	/**
	 * Clears both helpers' static listeners so later callbacks no longer reach this finished
	 * activity.
	 */
	private void shutdown() {
		Log.d(TAG, "shutdown");
		Zipper.removeZipperInterface();
		FTPUploader.removeFTPUploaderInterface();
	}

	/**
	 * Back is ignored, so the screen closes only through success or the skip button.
	 */
	@Override
	public void onBackPressed() {
		Log.w(TAG, "onBackPressed() - disabled");
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}

    private void uploadCrashes() {
        Log.d(TAG, "upload crashes");
        displayState("uploading crashes");
        final String filesPath = AppPaths.getAppDataDir() + "/lorbetro/log/crash/";
        FTPUploader.uploadCrashes(filesPath);
    }

	/**
	 * Runs on the worker thread. A failed zip or upload deletes the partial archive and returns
	 * without finishing, which leaves the screen open. Progress grows by 30 after zipping, 50
	 * after uploading and 20 at the end, 100 in all from a start of 0.
	 */
	private void zipLogs() {
        Log.d(TAG, "zip logs");
        displayState(getResources().getString(R.string.msg_ftp_zipping));
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd.HHmmss", Locale.getDefault());
		// The name is the configured IMEI, a dash and the local time as
		// year.month.day.hourminutesecond, so runs at least one second apart get distinct names.
		String zipFileName = String.format("%s-%s.zip", XBTConfig.IMEI, df.format(date));
		String zipFilePath = AppPaths.getAppDataDir() + "temp/" + zipFileName;
        File temp = new File(AppPaths.getAppDataDir() + "temp/");
        // mkdirs returns false when the folder already exists, so its result is only logged.
        Log.d(TAG, "make dirs = " + temp.mkdirs());
		File logRoot = new File(rootPath + "/lorbetro/");
        String[] logFiles = logRoot.list();
        Log.d(TAG, "log dir = " + Arrays.toString(logFiles));
        // Collects the app's lorbetro folder and the templates folder into the same archive.
        if (!Zipper.zip(logRoot, new File(AppPaths.getAppDataDir() + "templates/"), zipFilePath)) {
            Log.d(TAG, "zip shit happend, delete temp zip");
            deleteRecursive(new File(zipFilePath));
            return;
        }
        prog.incrementProgressBy(30);

        displayState(getResources().getString(R.string.msg_ftp_zipped));
        Log.d(TAG, "start upload");
		displayState(getResources().getString(R.string.msg_ftp_uploading));
        if (!FTPUploader.uploadFile(zipFilePath, XBTConfig.IMEI)) {
            Log.d(TAG, "shit happened, delete temp zip");
            deleteRecursive(new File(zipFilePath));
            return;
        }
        Log.d(TAG, "finish upload");
		displayState(getResources().getString(R.string.msg_ftp_uploaded));
        prog.incrementProgressBy(50);

		Log.d(TAG, "cleanup");
		displayState(getResources().getString(R.string.msg_ftp_cleanup));
        File zipFile = new File(zipFilePath);
        Log.d(TAG, String.format("Deleting %s", zipFile.getName()));
        // A failed delete is only reported; the flow continues to log cleanup.
        if (zipFile.delete()) {
            Log.d(TAG, "zip deleted");
			displayState(getResources().getString(R.string.msg_ftp_zip_deleted));

        } else {
            Log.e(TAG, "zip cannot be deleted");
			displayState(getResources().getString(R.string.msg_ftp_err_zip_deleted));

        }
        if (shouldClearLogs) {
            Log.d(TAG, "deleting old logs...");
			displayState(getResources().getString(R.string.msg_ftp_remove_old_logs));

            // Files whose names contain a protected log name survive, and any folder still holding
            // them cannot be removed.
            deleteRecursive(new File(rootPath + "/lorbetro/log"));
        }

		Log.d(TAG, "finish");
		displayState(getResources().getString(R.string.msg_ftp_success));
        prog.incrementProgressBy(20);

		// close ourself
		shutdown();
		setResult(Activity.RESULT_OK);
		finish();
	}

    /**
     * Children are deleted before their parent because File.delete removes only empty directories.
     * An entry is kept when its name contains the current JLogger file name or the passed current
     * log name, and a failed delete is only logged.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        if (fileOrDirectory.getName().contains(JLogger.getCurrentLogFile()) ||
                fileOrDirectory.getName().contains(xtaxiCurrentLog)) {
            Log.w(TAG, "not deleting " + fileOrDirectory.getName());
        } else {
            if (fileOrDirectory.delete()) {
                Log.d(TAG, String.format("File %s deleted successfully", fileOrDirectory.getName()));
            } else {
                Log.e(TAG, String.format("Error deleting %s, exists = %b", fileOrDirectory.getName(), fileOrDirectory.exists()));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_try_again:
				Log.d(TAG, "[onClick] - TRY AGAIN");
				// Resets the views and progress and starts a fresh worker thread; the listeners
				// registered in onCreate stay in place.
				layoutControls.setVisibility(View.GONE);
				layoutError.setVisibility(View.GONE);
				layoutProgress.setVisibility(View.VISIBLE);
				prog.setProgress(0);
				startZipUpload();
                break;
            case R.id.btn_skip:
				Log.d(TAG, "[onClick] - SKIP");
				shutdown();
				setResult(Activity.RESULT_OK);
				finish();
                break;
        }
    }

    @Override
    public void notification(String msg) {
        displayState(msg);
    }

    @Override
    public void notification(int p) {

    }

    @Override
    public void error(String msg) {
        enableRetry(msg);
    }

    @Override
    public void error(int err) {

    }

	/**
	 * Applies worker-thread updates to the views on the main thread.
	 */
	private class Receiver extends Handler {
		public final byte MSG_STATE = 1;
		public final byte MSG_ENABLE_RETRY = 100;


		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_STATE:
					// obj carries the string passed to displayState or enableRetry.
					txtState.setText(msg.obj.toString());
					break;
				case MSG_ENABLE_RETRY:
					txtError.setText(msg.obj.toString());
					layoutProgress.setVisibility(View.GONE);
					layoutError.setVisibility(View.VISIBLE);
					layoutControls.setVisibility(View.VISIBLE);
					break;
			}
		}

	}
}
