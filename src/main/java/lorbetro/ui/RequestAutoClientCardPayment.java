/*
 * Collects a payment for an order by launching LoyaltyCardValidationActivity with a card number
 * and an amount, then passes that activity's LCardValidationResponse back to its own caller.
 * onCreate reads the product number, price and retry flag from the extras and starts the request
 * at once. onActivityResult hands a RESULT_OK reply to processAutoPaymentResponse and turns any
 * other result into a retry prompt. The prompt is shown through ReceiverHandler, which swaps the
 * progress layout for the error text and the Retry/Cancel buttons. Retry restores the progress
 * view and relaunches the same request; Cancel finishes with RESULT_CANCELED.
 */
package lorbetro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.xbt2.R;

public class RequestAutoClientCardPayment extends Activity implements View.OnClickListener
{
	private final String TAG = RequestAutoClientCardPayment.class.getSimpleName();
	
	/**
	 * Created together with the activity, so its messages run on the activity's thread and may
	 * update views.
	 */
	private ReceiverHandler handler = new ReceiverHandler ();
	private LinearLayout layoutProgress, layoutError, layoutControls;
	private TextView txtState, txtError;
	
	private static final int CODE_AUTO_PAYMENT = 1;
	
	public static final String EXTRA_ORDER_ID = "$oderid";
	public static final String EXTRA_PRODUCT_NR = "$productnr";	
	public static final String EXTRA_PRICE = "$price";
	public static final String EXTRA_DISTANCE = "$distance";
	public static final String EXTRA_RETRY_ENABLED = "$retryenabled";
	
	private String productNr;
	private double price, distance;
	/**
	 * onCreate overwrites this from EXTRA_RETRY_ENABLED, which also defaults to true when absent.
	 */
	private boolean isRetryEnabled = true;
	
	private long orderId;
	
	
	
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
        setContentView (R.layout.auto_client_card);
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
		
		// take debit amount and debit card number as parameters
		final Bundle params = this.getIntent ().getExtras ();
		// The product number is sent on as the card number and returned as "$track"; a missing
		// extra becomes an empty string, and a missing price reads as 0.0.
		this.productNr = params.getString (EXTRA_PRODUCT_NR, "");
		this.price = params.getDouble (EXTRA_PRICE);
		this.isRetryEnabled = params.getBoolean (EXTRA_RETRY_ENABLED, true);
		
        txtState.setText (R.string.msg_request_auto_client_payment);
        
        requestAutoPayment (productNr, price);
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
 	 * This method creates intent and passes debit amount + debit card number as parameters to LoyaltyCardValidationActivity
 	 * @param debitCardNR - debit card number
 	 * @param debitAmount - debit amount
 	 */
 	private void requestAutoPayment (String debitCardNR, double debitAmount)
 	{
 		final Intent intent = new Intent (this, LoyaltyCardValidationActivity.class);
 		final Bundle bundle = new Bundle ();
 		
 		bundle.putString ("$card", debitCardNR);
 		bundle.putDouble ("$SUM", debitAmount);
 		// The checksum flag is true for any non-zero amount: a price of 0.0 gives false, and 12.5
 		// gives true.
 		bundle.putBoolean ("$checksum", debitAmount != 0d);
 		intent.putExtras (bundle);
 		
 		// The result comes back in onActivityResult under CODE_AUTO_PAYMENT.
 		startActivityForResult (intent, CODE_AUTO_PAYMENT);
 	}
 	
 	
 	
 	private void processAutoPaymentResponse (LCardValidationResponse response)
 	{
		// A null response with retries enabled shows the server error and keeps the dialog open;
		// with retries disabled, the null is still returned to the caller with RESULT_OK.
		if (response == null && isRetryEnabled)
		{
			enableRetry (getString (R.string.txt_server_error));
			return;
		}

		Intent returnIntent = new Intent ();
		// "$response" may be null here, but only when isRetryEnabled is false.
		returnIntent.putExtra ("$response", response);
		returnIntent.putExtra ("$track", productNr);
		setResult (RESULT_OK, returnIntent);
		finish();
 	 }

 	
 	/**
	 * This method handles activity result after auto payment request
	 * @param requestCode - intent code
	 * @param resultCode - intent result
	 * @param data - intent data (LCardValidationResponse object)
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case (CODE_AUTO_PAYMENT):
				// Only RESULT_OK carries data; any other result code offers a retry, whatever
				// isRetryEnabled says.
				if (resultCode == RESULT_OK)
				{
					LCardValidationResponse response = (LCardValidationResponse)data.getSerializableExtra ("$response");
					processAutoPaymentResponse (response);
				}
				else
				{
					enableRetry (getString (R.string.msg_auto_payment_canceled));
				}
				break;
				
			default:
				break;
		}
	}
 	
 	
	private class ReceiverHandler extends Handler
	{
		/**
		 * The codes are compared against msg.what; obj must be non-null because handleMessage
		 * calls toString on it.
		 */
		public final byte MSG_INFO_SUCCESS = 1;
		public final byte MSG_ENABLE_RETRY = 2;

		@Override
		public void handleMessage (Message msg)
		{
			switch (msg.what)
			{
				case MSG_INFO_SUCCESS:
					// Replaces only the status text; the layouts keep their visibility.
					txtState.setText (msg.obj.toString ());
					break;
				
				case MSG_ENABLE_RETRY:
					// Hides the progress layout and shows the error text together with the Retry
					// and Cancel buttons.
					txtError.setText (msg.obj.toString ());
					layoutProgress.setVisibility (View.GONE);
					layoutError.setVisibility (View.VISIBLE);
					layoutControls.setVisibility (View.VISIBLE);
					break;
			}
		}
	}
	
	
	@Override
	public void onClick (View v)
	{
		int id = v.getId ();
		if (id == R.id.btn_retry)
		{
			Log.d (TAG, "[onClick] - TRY AGAIN");
			
			// Reverses the MSG_ENABLE_RETRY layout change before relaunching the validation
			// activity.
			layoutControls.setVisibility (View.GONE);
			layoutError.setVisibility (View.GONE);
			layoutProgress.setVisibility (View.VISIBLE);
			
			txtState.setText (R.string.msg_request_auto_client_payment);
			requestAutoPayment (productNr, price);
		}
		else if (id == R.id.btn_cancel)
		{
			Log.d (TAG, "[onClick] - CANCEL");
			// Cancel returns no data Intent.
			setResult (RESULT_CANCELED);
			finish ();
		}
	}
}
