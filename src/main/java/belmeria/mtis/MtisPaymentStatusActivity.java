/*
 * Runs one MTIS payment from start to final status, using the MtisPayment passed in the intent
 * extras under "$mp". It registers itself with MtisCommandHandler for callbacks and sends the
 * payment request on a background thread. An ANSWER of 0 starts a timer that sends check requests
 * until a final status arrives. Callbacks and timer ticks post messages to ReceiverHandler, so
 * views are changed only on the thread that owns it. A MSG_STATUS message is final: it shows the
 * text, reveals the OK button and runs shutDown, which unregisters, stops the timer and
 * disconnects.
 */
package belmeria.mtis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import dalrotro.xtaxi.R;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;

public class MtisPaymentStatusActivity extends Activity implements MtisInterface, View.OnClickListener{
	private static final String TAG = "MTIS_STATUS";
	
	private TextView txtStatus;
	private ProgressBar progBar;
	private Button btnOk;
	private MtisPayment mp;
	private MtisServerConnection mtisServerConnection;
	
	private ReceiverHandler handler = new ReceiverHandler();
	private final int MSG_STATUS = 1;
	private final int MSG_INFO = 2;
	
	private Timer timerPaymentCheck = null;
	private TimerTask timerPaymentCheckCallback = null;
	private final int PAYMENT_CHECK_DELAY = 10 * 1000;
	private final int PAYMENT_CHECK_INTERVAL = 10 * 1000;
	/**
	 * With the 10 s delay and interval, the sixth attempt comes about 60 s after polling starts.
	 */
	private final int TIMEOUT_ATTEMPTS = 6; // (check interval * attempts = timeout)
	/**
	 * Incremented on the timer thread and read in mtisPaymentCheckResponse; it is never reset.
	 */
	private int attemptCounter = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(Build.VERSION.SDK_INT != 26) this.setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
		
		setContentView(R.layout.mtis_status);
		
		this.setFinishOnTouchOutside(false);
		
		progBar = (ProgressBar) findViewById(R.id.progressBar1);
		txtStatus = (TextView) findViewById(R.id.txt_status);
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(this);
		
		Bundle b = getIntent().getExtras();
		// Without extras or a payment, only an error status is shown: nothing is sent and no
		// callback interface is registered.
		if(b == null) {
			setStatus("No data for MTIS payment");
			Log.e(TAG, "no data");
		}
		else {
			mp = (MtisPayment) b.getSerializable("$mp");
			if(mp == null) {
				setStatus("Wrong data for MTIS payment");
				Log.e(TAG, "wrong data");
			}
			else {
				// Registers before sending, so that the response to the request can reach this
				// activity.
				MtisCommandHandler.setMtisInterface(this);
				requestMtisPayment(mp);
			}
		}
	}
	
	private void startMtisPaymentChecker() {
		Log.i(TAG, "Starting MTIS payment checker...");
		
		// Built once and reused by every timer tick.
		final MtisPaymentCheck mpc = new MtisPaymentCheck();
		mpc.IMEI = CompanyInfo.getCompany().getIMEI();
		mpc.ORDER_ID = mp.ORDER_ID;
		mpc.COMPANY_ID = mp.COMPANY_ID;
		
		timerPaymentCheck = new Timer();
		timerPaymentCheckCallback = new TimerTask() {
			@Override
			public void run() {
				attemptCounter++;
				Log.i(TAG, "Check attempt " + attemptCounter);
				if(handler != null) {
					// Appends the attempts left, e.g. on the second tick 6 - 2 = 4.
					handler.obtainMessage(MSG_INFO, getString(R.string.msg_mtis_checking) + (TIMEOUT_ATTEMPTS-attemptCounter)).sendToTarget();
				}
				requestMtisPaymentCheck(mpc);
			}
		};
		// The first check runs after 10 s, then every 10 s on the Timer's own thread.
		timerPaymentCheck.schedule(timerPaymentCheckCallback, PAYMENT_CHECK_DELAY, PAYMENT_CHECK_INTERVAL);
		if(handler != null) {
			handler.obtainMessage(MSG_INFO, getString(R.string.msg_mtis_waiting)).sendToTarget();
		}
	}
	
	private void setStatus(String text) {
		txtStatus.setText(text);
		progBar.setVisibility(ProgressBar.GONE);
		btnOk.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		
		shutDown();
		super.onDestroy();
		finish();
	}

	@Override
    public void onBackPressed() {
		Log.w(TAG, "onBackPressed() - xaxa, disabled!");
    }

	private void shutDown() {
		Log.d(TAG, "shutdown()");
		
		MtisCommandHandler.removeMtisInterface();
		
		// Cancels the task and then the timer; purge drops cancelled tasks from the timer's queue.
		if(timerPaymentCheckCallback != null) {
			timerPaymentCheckCallback.cancel();
			timerPaymentCheckCallback = null;
		}
		if(timerPaymentCheck != null) {
			timerPaymentCheck.cancel();
			timerPaymentCheck.purge();
			timerPaymentCheck = null;
		}
		if(mtisServerConnection != null) {
			mtisServerConnection.disconnectFromServer();
			mtisServerConnection = null;
		}
		
		// The result is RESULT_CANCELED on every shutdown, whatever the payment outcome.
		setResult(RESULT_CANCELED);
	}
	
	private void requestMtisPayment(final MtisPayment mp) {
		Log.i(TAG, "Requesting MTIS payment...");
		
		// Created lazily and shared by both request kinds; a request after shutDown would open a
		// new connection.
		if(mtisServerConnection == null) {
			mtisServerConnection = new MtisServerConnection(CompanyInfo.getCompany().getMtisIpAddress(), CompanyInfo.getCompany().getMtisPort());
		}
		
		// Sends off the UI thread; a failed send ends the flow with "Cannot establish connection".
		Thread sender = new Thread("MTIS Sender") {
			public void run() {
				if( ! mtisServerConnection.sendData(MtisCommandHandler.makeMTIS_PAYMENT(mp))) serverError();
			}
		};
		sender.start();
	}
	
	private void requestMtisPaymentCheck(final MtisPaymentCheck mpc) {
		Log.i(TAG, "Requesting MTIS payment check...");

		if(mtisServerConnection == null) {
			mtisServerConnection = new MtisServerConnection(CompanyInfo.getCompany().getMtisIpAddress(), CompanyInfo.getCompany().getMtisPort());
		}
		
		Thread sender = new Thread("MTIS Sender") {
			public void run() {
				if( ! mtisServerConnection.sendData(MtisCommandHandler.checkMTIS_PAYMENT(mpc))) serverError();
			}
		};
		sender.start();
	}
	
	@Override
	public void mtisPaymentResponse(MtisPaymentResponse pr) {
		Log.i(TAG, "MTIS payment response received!");
		
		// Only an ANSWER of 0 starts polling; any other value is shown at once as the final
		// status.
		if(pr.ANSWER == 0) {
			startMtisPaymentChecker();
		}
		else {
			if(handler != null) {
				handler.obtainMessage(MSG_STATUS, pr.getStatusMessage()).sendToTarget();
			}
		}
	}
	
	@Override
	public void mtisPaymentCheckResponse(MtisPaymentCheckResponse pcr){
		Log.i(TAG, "MTIS payment check response received!");

		// A nonzero check answer is ignored until the last attempt. For example, ANSWER 3 at
		// attempt 4 returns and waits, while at attempt 6 it is shown as final. An ANSWER of 0 is
		// final at once.
		if(pcr.ANSWER != 0) {
			Log.w(TAG, "check status = " + pcr.ANSWER);
			if(attemptCounter < TIMEOUT_ATTEMPTS) {
				Log.w(TAG, "Attempt " + attemptCounter + " < " + TIMEOUT_ATTEMPTS + " , continue...");
				return;
			}
		}
		
		if(handler != null) {
			handler.obtainMessage(MSG_STATUS, pcr.getStatusMessage(this)).sendToTarget();
		}
	}

	@Override
	public void mtisPaymentUnknown(int answer){
		Log.i(TAG, "MTIS payment unknown received!");
		
		if(handler != null) {
			handler.obtainMessage(MSG_STATUS, "Unknown message type: " + answer).sendToTarget();
		}
	}
	
	@Override
	public void socketTimeout(){
		Log.e(TAG, "socket timeout!");
		if(handler != null) {
			handler.obtainMessage(MSG_STATUS, "Timeout").sendToTarget();
		}
	}
	
	private void serverError(){
		Log.e(TAG, "server error");
		if(handler != null) {
			handler.obtainMessage(MSG_STATUS, "Cannot establish connection").sendToTarget();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_ok) {
			// Stops everything before finishing; finish also leads to onDestroy, which runs
			// shutDown again.
			shutDown();
			finish();
		}
	}

	@SuppressLint("HandlerLeak")
	private class ReceiverHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
        	// MSG_INFO only changes the text and leaves the progress bar running, while MSG_STATUS
        	// ends the flow.
        	switch(msg.what){
        	case MSG_INFO:
         		txtStatus.setText(msg.obj.toString());
         		break;
        	case MSG_STATUS:
        		setStatus(msg.obj.toString());
        		// Runs after setStatus so that no further checks are sent.
        		shutDown();
        		break;
        	}
        }
	}
}
