/*
 * Records audio to a fixed WAV path on external storage with WavAudioRecorder, driven by start and
 * stop buttons of which only one is shown at a time. Start releases any earlier recorder, then
 * sets the output file, prepares and starts a fresh one. Stop stops and resets it and, unless the
 * back key caused the stop, hands over to processRecordedData, which shows a processing status and
 * a toast. Tapping a list entry finishes with RESULT_OK and the entry's text under EXTRA_ADDRESS,
 * while back finishes with RESULT_CANCELED.
 */
package belmeria.tilde;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dalrotro.xtaxi.R;

import lorbetro.log.Log;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;

public class TildeActivity extends Activity {
	private String TAG = TildeActivity.class.getSimpleName();

	/**
	 * Key of the string extra that carries the tapped list entry back to the caller.
	 */
	public static final String EXTRA_ADDRESS = "$address";

	/**
	 * Output path handed to the recorder on every start, built once when the class loads.
	 */
	private static final String mRcordFilePath= Environment.getExternalStorageDirectory()+"/testwave.wav";
	
	// developer's ASR credentials
	private final String APPID = CompanyInfo.getCompany().getTildeAppId();
	private final String APPSECRET = CompanyInfo.getCompany().getTildeAppSecret();
	
	/**
	 * Both paths start as the storage root and get their file names appended in onCreate.
	 */
	private String fileName = Environment.getExternalStorageDirectory().getAbsolutePath();
	private String fileTest = Environment.getExternalStorageDirectory().getAbsolutePath();
	private MediaRecorder mediaRecorder;
	private WavAudioRecorder mRecorder;    
    boolean mStartRecording = true;
    
	private Button btnStart;
	private Button btnStop;
	private TextView txtStatus;
	private ListView resultsList;
	private ArrayAdapter<String> hypothesisAdapter;

	private ProgressBar prog;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
		}
		setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));

		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.tilde_recognizer);
		// Taps outside the dialog do not dismiss it, so it closes through back or a list tap.
		setFinishOnTouchOutside(false);
		
		fileName += "/audiorecordtest.3gp";
		fileTest += "/test.wav";
        
		btnStart = (Button) findViewById(R.id.btn_start);
		btnStop = (Button) findViewById(R.id.btn_stop);
		resultsList = (ListView) findViewById(R.id.resultsList);
        
		hypothesisAdapter = new ArrayAdapter<>(this, R.layout.recognition_hypothesis);
		resultsList.setAdapter(hypothesisAdapter);
		resultsList.setOnItemClickListener(itemClickListener);
		txtStatus = (TextView) findViewById(R.id.txt_status);
		txtStatus.setText(getString(R.string.txt_speech_ready));
		prog = (ProgressBar) findViewById(R.id.prog);
	}
		
	private void shutDown() {
		// Passes true so recording stops without processing the captured audio.
		stopRecording(true);
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		shutDown();
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void click_btnStop(View v) {
		Log.d(TAG, "click stop");
		stopRecording(false);
	}

	public void click_btnStart(View v) {
		Log.d(TAG, "click start");
		startRecording();
	}

	
	/**
	 * True shows only the stop button, false only the start button.
	 */
	private void triggerButtons(boolean status) {
		if (status) {
			btnStart.setVisibility(View.GONE);
			btnStop.setVisibility(View.VISIBLE);
		}
		else {
			btnStart.setVisibility(View.VISIBLE);
			btnStop.setVisibility(View.GONE);
		}
	}
	
	private void startRecording() {
		Log.d(TAG, "startRecording()");

		// A recorder left from an earlier start is released before the next instance is fetched.
		if (mRecorder != null) {
			mRecorder.release();
		}
		mRecorder = WavAudioRecorder.getInstanse();
		// Output, prepare, start is the call order used here; stop and reset follow later in
		// stopRecording.
		mRecorder.setOutputFile(mRcordFilePath);
		mRecorder.prepare();
		mRecorder.start();
		
		triggerButtons(true);		
		prog.setVisibility(View.VISIBLE);
		txtStatus.setText(getString(R.string.txt_speech_ready));
	}

	private void stopRecording(boolean dontSave) {
		Log.d(TAG, "stopRecording()");
		// Buttons are reset even when no recorder exists, for example on back before any start.
		triggerButtons(false);
		
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.reset();
		}
		
		// dontSave is false only from the stop button, so back never triggers processing.
		if (!dontSave) {
			processRecordedData();
		}
	}
	
	private void processRecordedData() {
		Log.d(TAG, "processing...");
		txtStatus.setText(getString(R.string.txt_speech_processing));
		
		// not available yet
	
		final String msg = getString(R.string.msg_err_feature_unavailable);
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Listener to handle user's selections (str).
	 **/
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {			
			// The row's string is read back from the adapter by the tapped position.
			final String address = hypothesisAdapter.getItem(pos);
			Intent i = new Intent();
			i.putExtra(EXTRA_ADDRESS, address);
			
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	};
}
