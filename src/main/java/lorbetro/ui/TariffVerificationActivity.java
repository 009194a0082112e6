/*
 * Checks that the tariff loaded in the taximeter matches the one the server expects, and loads the
 * server's tariff when it does not. onCreate registers this activity as the TcpCommandHandler card
 * listener and, only when TAX_TYPE is TAX85, as the TaximeterParser listener, then asks
 * TaximeterController for the taximeter data. taximeterDataResponse sends the reported ACTUAL_CRC
 * to the server. tariffVerification finishes when ANSWER is 0, writes the new tariff when it is 1,
 * and otherwise offers a retry. After a successful write, futureTariffResponse stores the tariff
 * data and reads the taximeter again, so the cycle repeats until the server reports equal tariffs
 * or the user cancels.
 */
package lorbetro.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.dev.taximeter.commands.HaleResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterDataResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.commands.WriteDiscountResponse;
import lorbetro.dev.taximeter.commands.WriteDriverNumberResponse;
import lorbetro.dev.taximeter.commands.WriteExtraResponse;
import lorbetro.dev.taximeter.commands.WriteFixedPriceResponse;
import lorbetro.dev.taximeter.commands.WriteFutureTariffResponse;
import lorbetro.dev.taximeter.commands.WriteTariffNumResponse;
import lorbetro.dev.taximeter.commands.WriteTaximeterFunctionResponse;
import lorbetro.dev.taximeter.commands.WriteTipsResponse;
import lorbetro.dev.taximeter.interfaces.TaximeterInterface;
import lorbetro.dev.taximeter.structures.Kenndaten;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.CardUnifiedResponse;
import lorbetro.network.commands.GetLoyaltyInfoResponse;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.network.commands.TariffVerificationRequest;
import lorbetro.network.commands.TariffVerificationResponse;
import lorbetro.network.commands.VoucherResponse;
import lorbetro.network.interfaces.LCardInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class TariffVerificationActivity extends XbtBaseActivity implements View.OnClickListener, LCardInterface, TaximeterInterface
{
	private final String TAG = TariffVerificationActivity.class.getSimpleName();
	
	private LinearLayout layoutProgress, layoutError, layoutControls;
	private TextView txtState, txtError;
	
	/**
	 * Holds the last taximeter data read; its status is only logged, and its ACTUAL_CRC is sent to
	 * the server.
	 */
	private Kenndaten kenndaten;
	
	/**
	 * True while a verification request is pending; serverError ignores errors that arrive while
	 * it is false.
	 */
	private boolean isWaitingCcsReply = false;
	
	/**
	 * Holds the last verification reply so that futureTariffResponse can store its TARIFF_DATA
	 * once the write succeeds; it is null until the first reply.
	 */
	private TariffVerificationResponse tvrResponse;
	
	/**
	 * enableRetry, displayInfoMessage and tariffVerification send their view changes through this
	 * handler, so the changes run on the thread that created the activity.
	 */
	private ReceiverHandler handler = new ReceiverHandler ();


	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		Log.d (TAG, "onCreate()");
		
        super.onCreate (savedInstanceState);
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        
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
        setContentView (R.layout.verify_tariff);
    	setTitle (R.string.label_verify_tariff);
        setFinishOnTouchOutside (false);
        
		layoutProgress = (LinearLayout)findViewById (R.id.layout_progress);    		
		layoutError = (LinearLayout)findViewById (R.id.layout_error);
		layoutError.setVisibility (View.GONE);
		layoutControls = (LinearLayout)findViewById (R.id.layout_controls);
		layoutControls.setVisibility (View.GONE);
    		
		txtState = (TextView)findViewById (R.id.txt_state);
		txtError = (TextView)findViewById (R.id.txt_error);
		
		Button btnRetry = (Button)findViewById (R.id.btn_retry);
		btnRetry.setOnClickListener (this);
		Button btnCancel = (Button)findViewById (R.id.btn_cancel);
		btnCancel.setOnClickListener (this);
		
        // Listeners are registered before the first read, so its reply can reach
        // taximeterDataResponse.
        TcpCommandHandler.setLCardInterface (this);
        if (XBTConfig.TAX_TYPE.equals ("TAX85")) TaximeterParser.setTaximeterInterface (this);
		
        txtState.setText (R.string.msg_obtain_kenndaten);
        TaximeterController.readTaximeterData ();
	}
	
	
	
	/**
	 * This method enables RETRY button
	 * @param errorMsg - message that explains why it is needed to retry action
	 */
	private void enableRetry (String errorMsg)
	 {
		if (handler != null)
		{
			handler.obtainMessage (handler.MSG_ENABLE_RETRY, errorMsg).sendToTarget ();
		}
	 }
 	
	
 	/**
 	 * This method displays dialog info about status
 	 * @param message - the message to show in dialog
 	 */
 	private void displayInfoMessage (String message)
 	{
 		if (handler != null)
 		{
 			handler.obtainMessage (handler.MSG_INFO_SUCCESS, message).sendToTarget ();
 		}
 	}

 	
 	
 	/**
 	 * Sends the CRC with the device identifiers from XBTConfig; the reply arrives in
 	 * tariffVerification, or a failure arrives in serverError.
 	 */
 	private void requestTariffVerification (String ACTUAL_CRC)
 	{
		Log.d (TAG, "requesting tariff verification");
		TariffVerificationRequest request = new TariffVerificationRequest ();
		request.IMEI = XBTConfig.IMEI;
		request.UID = XBTConfig.UID;
		request.ACTUAL_CRC = ACTUAL_CRC;
		TcpCommandHandler.VERIFY_TARIFF (request);
		
		isWaitingCcsReply = true;
 	}
 	
 	
	/**
	 * Uses the same TAX85 check as onCreate when removing the taximeter listener.
	 */
	private void shutDown ()
	{
		TcpCommandHandler.removeLCardInterface ();
		if (XBTConfig.TAX_TYPE.equals ("TAX85")) TaximeterParser.removeTaximeterInterface ();
	}
	
	
	private void simpleExit ()
	{
		shutDown ();
		setResult (RESULT_CANCELED);
		finish ();
	}
	
	
	/**
	 * Does not call super, so the back key leaves the dialog open.
	 */
	@Override
	public void onBackPressed ()
	{
		Log.d (TAG, "onBackPressed()");
	}
	
	
	@Override
	protected void onDestroy ()
	{
		Log.d (TAG, "onDestroy()");
		super.onDestroy ();
		finish ();
	}
	
	
	@Override
	public void onClick (View v)
	{
		int id = v.getId ();
		if (id == R.id.btn_retry)
		{
			Log.d (TAG, "[onClick] - TRY AGAIN");
			
			layoutControls.setVisibility (View.GONE);
			layoutError.setVisibility (View.GONE);
			layoutProgress.setVisibility (View.VISIBLE);
			
			txtState.setText (R.string.msg_obtain_kenndaten);
			// Retry restarts from the taximeter read rather than from the server request, so a
			// freshly read CRC is sent.
			TaximeterController.readTaximeterData ();
		}
		else if (id == R.id.btn_cancel)
		{
			Log.d (TAG, "[onClick] - CANCEL");
			// Cancel unregisters both listeners but sets no result, so the caller receives the
			// default RESULT_CANCELED.
			shutDown ();
			finish ();
		}
	}	
	
	
	@Override
	public void taximeterDataResponse (ReadTaximeterDataResponse response)
	{
		Log.i (TAG, "Taximeter data response");
		// An error reply shows the retry controls and stops the flow here.
		if (isErrorResponse (response)) return;
		
		kenndaten = response.kenndaten;
		final byte TAX_STATUS = kenndaten.getTaximeterStatus ();
		Log.d (TAG, "TAX STATUS = " + (int)TAX_STATUS);
		final String ACTUAL_CRC = kenndaten.ACTUAL_CRC;
		Log.d (TAG, "TAX ACTUAL_CRC = " + ACTUAL_CRC);
		
		// Keeps the obtaining-data text on screen while the server request is pending.
		displayInfoMessage (getString (R.string.msg_obtain_kenndaten));
		requestTariffVerification (ACTUAL_CRC);
		
	}
	
	@Override
	public void commandError (TaxCmdAnswer response)
	{
		Log.e (TAG, "Taximeter command error");
		// Any taximeter command error offers a retry, with a message chosen from the answer's
		// code.
		enableRetry (response.getMessageByCode (this));
	}
	
	
	/**
	 * Returns true after showing the retry controls with the response's own error message, so
	 * callers only need to return.
	 */
	private boolean isErrorResponse (HaleResponse response)
	{
		if (response.isErrorResponse ())
		{
			enableRetry (response.getErrorMessage ());
			return true;
		}
		return false;
	}
	
	
	@Override
	public void serverError()
	{
		Log.e (TAG, "Server error");
		
		// Clearing the flag means that only the first error for a request shows the retry
		// controls.
		if (!isWaitingCcsReply) return;
		
		isWaitingCcsReply = false;
		enableRetry (getString (R.string.txt_server_error));
	}	
	
	
	@Override
	public void tariffVerification (TariffVerificationResponse response)
	{
		Log.i (TAG, "Tariff verification response received");
		// Cleared first, so a later serverError for this request is ignored.
		isWaitingCcsReply = false;
		
		if (handler != null)
		{
			// The status text is shown for every answer, before the branch below decides what
			// happens next.
			handler.obtainMessage (handler.MSG_INFO_SUCCESS, response.getStatus (this)).sendToTarget ();
		}
		
		tvrResponse = response;
		
		// ANSWER 0 ends the check without setting a result; 1 writes response.TARIFF as the future
		// tariff and waits for futureTariffResponse; any other value shows the status as an error
		// with Retry.
		if (response.ANSWER == 0)
		{
			Log.d (TAG, "Equal tariffs, exitting...");
			shutDown ();
			finish ();
		}
		else if (response.ANSWER == 1)
		{
			Log.d (TAG, "Tariff changed! Writing tariff to taximeter...");
			TaximeterController.writeFutureTariff (response.TARIFF);
		}
		else
		{
			enableRetry (response.getStatus (this));
		}
	}
	
	
	private class ReceiverHandler extends Handler
	{
		public final byte MSG_INFO_SUCCESS = 1;
		public final byte MSG_ENABLE_RETRY = 2;

		@Override
		public void handleMessage (Message msg)
		{
			switch (msg.what)
			{
				case MSG_INFO_SUCCESS:
					txtState.setText (msg.obj.toString ());
					break;
				
				// Same layout switch as in onClick, in reverse: progress hidden, error text and
				// buttons shown.
				case MSG_ENABLE_RETRY:
					txtError.setText (msg.obj.toString ());
					layoutProgress.setVisibility (View.GONE);
					layoutError.setVisibility (View.VISIBLE);
					layoutControls.setVisibility (View.VISIBLE);
					break;
			}
		}
	}
	
	
	@Override
	public void futureTariffResponse (WriteFutureTariffResponse response)
	{
		Log.i (TAG, "Future tariff response");
		if (isErrorResponse (response)) return;
		
		// The new tariff data is copied into the shift info only after the taximeter confirms the
		// write; the following read sends the new CRC to the server, which should now answer 0.
		XBTConfig.driverShiftInfo.tariffs = tvrResponse.TARIFF_DATA;
		TaximeterController.readTaximeterData ();
	}

	
	/**
	 * The remaining callbacks of both listener interfaces are not used by this screen and do
	 * nothing.
	 */
	@Override
	public void taximeterStatus (byte tStatus, byte previousStatus)
	{
	}

	@Override
	public void driverNumber (WriteDriverNumberResponse response)
	{
	}

	@Override
	public void functionResponse (WriteTaximeterFunctionResponse response)
	{
	}


	@Override
	public void loyaltyCardResponse (LCardValidationResponse response)
	{
	}


	@Override
	public void loyaltyInfoResponse (GetLoyaltyInfoResponse response)
	{
	}


	@Override
	public void voucherResponse (VoucherResponse response)
	{
	}


	@Override
	public void cardUnifiedResponse (CardUnifiedResponse response)
	{
	}


	@Override
	public void tripDiscount (WriteDiscountResponse response)
	{
	}


	@Override
	public void tripTips (WriteTipsResponse response)
	{
	}


	@Override
	public void tripExtras (WriteExtraResponse response)
	{
	}


	@Override
	public void fixedPriceResponse (WriteFixedPriceResponse response)
	{
	}


	@Override
	public void taximeterParameter (ReadTaximeterParameterResponse response)
	{
	}


	@Override
	public void startTariffNumResponse (WriteTariffNumResponse response)
	{
	}


	@Override
	public void tripInfo (ReadTripInfoResponse response)
	{
	}
}
