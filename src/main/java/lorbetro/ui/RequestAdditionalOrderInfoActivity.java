/*
 * Asks the server, through TcpCommandHandler, for additional information about one order and
 * returns it to the calling activity. onCreate reads the order id, registers this activity as the
 * handler's order-info listener and sends the request at once. The reply arrives in
 * additionalOrderInfo, which unregisters the listener and finishes with RESULT_OK, carrying the
 * info and a fixed price. A socket timeout or connection problem while the request is pending
 * finishes with RESULT_CANCELED instead. Back is ignored and touches outside the dialog do not
 * close it.
 */
package lorbetro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.AdjustCoordsResponse;
import lorbetro.network.commands.GetAdditionalOrderInfoRequest;
import lorbetro.network.commands.WaypointResponse;
import lorbetro.network.interfaces.OrderInfoInterface;
import lorbetro.network.structures.AdditionalOrderInfo;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

public class RequestAdditionalOrderInfoActivity extends XbtBaseActivity implements OrderInfoInterface
{
	private final String TAG = RequestAdditionalOrderInfoActivity.class.getSimpleName();
	
	/**
	 * Extra keys shared with the caller: the order id comes in, and the info and fix price go out.
	 */
	public static final String EXTRA_ORDER_ID = "$oderid";
	public static final String EXTRA_ORDER_INFO = "$oderinfo";
	public static final String EXTRA_FIX_PRICE = "$fixprice";
	
	private long orderId;
	private TextView txtState;
	
	/**
	 * Set when the request is sent and cleared by the first timeout or connection problem, so only
	 * that first error calls simpleExit.
	 */
	private boolean isWaitingCcsReply = false;
	

	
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
        setContentView (R.layout.request_order_info);
        setFinishOnTouchOutside (false);
    	setTitle (R.string.label_order_info);
        
        txtState = (TextView)findViewById (R.id.txt_state);
        
        Bundle params = getIntent ().getExtras ();
        // The caller must pass extras; a missing order id reads as 0.
        orderId = params.getLong (EXTRA_ORDER_ID);
        
        // The listener is registered before the request goes out, so the reply can reach this
        // activity even if it arrives right away.
        TcpCommandHandler.setOrderInfoInterface (this);
        txtState.setText (R.string.txt_request_order_info);
        requestOrderInfo ();
	}
	

	
	private void requestOrderInfo ()
	{
		GetAdditionalOrderInfoRequest request = new GetAdditionalOrderInfoRequest ();
		request.ORDER_ID = orderId;
		request.IMEI = XBTConfig.IMEI;
		request.UID = XBTConfig.UID;
		TcpCommandHandler.GET_ADD_ORDER_DATA (request);
		
		isWaitingCcsReply = true;
	}
	

	
	/**
	 * Both exit paths, simpleExit and returnResult, call this before finishing so that the handler
	 * stops calling back into this activity.
	 */
	private void shutDown ()
	{
		TcpCommandHandler.removeOrderInfoInterface ();
	}
	

	private void simpleExit ()
	{
		shutDown ();
		setResult (RESULT_CANCELED);
		finish ();
	}
	

	private void returnResult (AdditionalOrderInfo order, Double fixPrice)
	{
		// Null values are only logged; they are still put into the result as they are.
		if (order == null) Log.w (TAG, "AdditionalOrderInfo == null");
		if (fixPrice == null) Log.w (TAG, "FixPrice == null");
		
		shutDown ();
		Intent returnIntent = new Intent ();
		returnIntent.putExtra (EXTRA_ORDER_INFO, order);
		returnIntent.putExtra (EXTRA_FIX_PRICE, fixPrice);
		setResult (RESULT_OK, returnIntent);
		finish ();
	}
	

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
	public void additionalOrderInfo (AdditionalOrderInfo orderInfo, Double fixPrice)
	{
		Log.d (TAG, "received add order info");
		returnResult (orderInfo, fixPrice);
	}
	

	/**
	 * The other order-info callbacks are not used by this screen and do nothing.
	 */
	@Override
	public void coordsAdjustment (AdjustCoordsResponse response)
	{
	}
	

	@Override
	public void waypointInfo (WaypointResponse response)
	{
	}
	

	@Override
	public void socketTimeout ()
	{
		Log.e (TAG, "socket timeout");
		
		if (!isWaitingCcsReply) return;
		
		isWaitingCcsReply = false;
		simpleExit ();
	}
	

	@Override
	public void connectionProblem ()
	{
		Log.e (TAG, "connection problem");
		
		if (!isWaitingCcsReply) return;
		
		isWaitingCcsReply = false;
		simpleExit ();
	}
}
