/*
 * Extends State with the taxi status ids and the mutable data of the current order: the order and
 * taximeter objects, FPO check and card fields, money, distance and queue position, held in public
 * fields that other code sets directly. Predicates classify the current status, two clear methods
 * reset the order or card fields, and getStringStateForId turns a status id into a localized
 * label.
 */
package belmeria.preferences;

import android.content.Context;

import dalrotro.xtaxi.R;

import belmeria.utils.QueuePosition;
import belmeria.utils.SimpleOrder;
import belmeria.utils.TaximeterInfo;

public class StateTaxi extends State
{
	/**
	 * The ids are not contiguous (there is no 8); State's mappers convert them to the server's
	 * codes and back.
	 */
	public static final byte TAXI_STATUS_READY_FOR_ORDER = 2;
	public static final byte TAXI_STATUS_NOT_READY = 3;
	public static final byte TAXI_STATUS_NEW_ORDER_REQUEST = 4;
	public static final byte TAXI_STATUS_ACTIVE_ORDER_GOING_TO_PLACE = 5;
	public static final byte TAXI_STATUS_ACTIVE_ORDER_WAIT_CLIENT = 6;
	public static final byte TAXI_STATUS_ACTIVE_ORDER_WITH_CLIENT = 7;
	public static final byte TAXI_STATUS_ACTIVE_ORDER_CLIENT_DELIVERED = 9;
	public static final byte TAXI_STATUS_ACTIVE_ORDER_CALLBACK_DONE = 10;

	//the control ID
	public String btCtrlId = ""; 
	
	//receipt number
	public int receiptNumber = -1; 
	
	/**
	 * Null when there is no order; isActiveRideShareOrder checks for null before it reads
	 * sharedOrderId.
	 */
	public SimpleOrder sOrder = null;
	public TaximeterInfo taxInfo = null;
	
	//order number FPO
	public int fpoOrder = 0;
	
	public String cardNumber = ""; //current fpo check card number
	
	public double moneySumm = 0;
	public double distanceKm = 0;	
	public int arriveTime = 0;
	public String checkNumber = ""; //fpo check number
	public int orderBalance; //fpo balance on check
	
	//user info from fpo cards
	public boolean withCard; //is order paid by card
	/**
	 * clearCardInfo resets these to 0 and empty strings but leaves currentCheckCard, withCard and
	 * cardNumber as they are.
	 */
	public int currentCheckCardStatus;
	public String currentCheckCardClientName;
	public String currentCheckCardTypeName;
	public String currentCheckCardNotes;
	public String currentCheckCardWorkTime;
	public String currentCheckCard;
		
	public QueuePosition qPosition;
	
	public StateTaxi() 
	{
		super();
		btCtrlId = "";
	}
	

	public boolean isActiveOrder()
	{
		// Any status other than not ready and ready counts as active, including a new order
		// request and unknown ids; e.g. 4 gives true, 2 gives false.
		return getCurrentState() != StateTaxi.TAXI_STATUS_NOT_READY && getCurrentState() != StateTaxi.TAXI_STATUS_READY_FOR_ORDER;
	}

	public boolean isTaximeterOn()
	{
		// True only for with client (7) and client delivered (9).
		return getCurrentState() == StateTaxi.TAXI_STATUS_ACTIVE_ORDER_WITH_CLIENT || getCurrentState() == StateTaxi.TAXI_STATUS_ACTIVE_ORDER_CLIENT_DELIVERED;
	}
	
	public boolean isActiveRideShareOrder()
	{
		return sOrder != null && sOrder.sharedOrderId != 0;
	}
	
	public void clearStrings()
	{
		// Resets the order, taximeter info, FPO order number and control id; money, distance,
		// receipt and card fields keep their values.
		sOrder = null;
		taxInfo = null;
		fpoOrder = 0;
		btCtrlId = "";
	}

	public void clearCardInfo()
	{
		currentCheckCardStatus = 0;
		currentCheckCardClientName = "";
		currentCheckCardTypeName = "";
		currentCheckCardNotes = "";
		currentCheckCardWorkTime = "";
	}
	
	public static String getStringStateForId(byte stateId, Context context) 
	{
		// An id outside the eight statuses gives an empty string rather than an exception.
		switch (stateId)
		{
			case StateTaxi.TAXI_STATUS_NOT_READY:
			{
				return context.getString(R.string.text_state_not_ready);
			}
			case StateTaxi.TAXI_STATUS_READY_FOR_ORDER:
			{
				return context.getString(R.string.text_state_ready);
			}
			case StateTaxi.TAXI_STATUS_NEW_ORDER_REQUEST:
			{
				return context.getString(R.string.text_state_new_order);
			}
			case StateTaxi.TAXI_STATUS_ACTIVE_ORDER_GOING_TO_PLACE:
			{
				return context.getString(R.string.text_state_going_to_place);
			}
			case StateTaxi.TAXI_STATUS_ACTIVE_ORDER_WAIT_CLIENT:
			{
				return context.getString(R.string.text_state_waiting_client);
			}
			case StateTaxi.TAXI_STATUS_ACTIVE_ORDER_WITH_CLIENT:
			{
				return context.getString(R.string.text_state_with_client);
			}
			case StateTaxi.TAXI_STATUS_ACTIVE_ORDER_CLIENT_DELIVERED:
			{
				return context.getString(R.string.text_state_client_delivered);
			}
			case StateTaxi.TAXI_STATUS_ACTIVE_ORDER_CALLBACK_DONE:
			{
				return context.getString(R.string.text_state_callback_done);
			}
		}
		
		return "";
	}
}
