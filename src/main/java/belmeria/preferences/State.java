/*
 * Holds a client's status id, per-message sequence, server iteration counter and car number with
 * its prefix, and maps between the status ids defined in StateTaxi and the sync server's status
 * codes. Setting a negative sequence stores zero, and correctIteration only ever moves the
 * iteration forward. Both mappers return -1 for an input they do not know.
 */
package belmeria.preferences;

public class State 
{
	//statuses
	private byte currentStateId = 3; //not ready
	
	//sequence for each individual message
	private short currentSeq = 0; 
	
	//iteration of client status on server
	private short iteration = 0;
	
	//car number
	private String currentCarNumber; 
	
	// car number prefix
	private String carNumberPrefix = "";

	public State()
	{
		currentCarNumber = "No Car"; 
	}
	
	public String getCurrentCarNumber() 
	{
		return currentCarNumber;
	}
	
	public void setCurrentCarNumber(String carNumber) 
	{
		this.currentCarNumber = carNumber;
	}
	
	public void setCarNumberPrefix(String carNumberPrefix)
	{
		this.carNumberPrefix = carNumberPrefix;
	}
	
	public String getCarNumberPrefix()
	{
		return this.carNumberPrefix;
	}
	
	public byte getCurrentState() 
	{
		return currentStateId;
	}
	
	public void setState(byte newState) 
	{
		currentStateId = newState;
	}
	
	//get current sequence
	public short getCurrentSeq() 
	{
		return currentSeq;
	}
	
	//set current sequence
	public void setCurrentSeq(short seq) 
	{
		// A short wraps to negative after 32767, so XConfiguration.getCurrentSequence passing
		// 32767 + 1 arrives here as -32768 and the sequence restarts at 0.
		if(seq < 0)
		{
			currentSeq = 0;
		}
		else
		{
			currentSeq = seq;
		}
	}
	
	public short getIteration() 
	{
		return iteration;
	}
	
	public void incrementIteration() 
	{
		iteration++;
	}
	
	public void correctIteration(short curIteration) 
	{
		// Keeps the larger of the local and server values; e.g. local 5 with server 8 gives 8,
		// while server 3 leaves 5.
		if(iteration < curIteration)
		{
			iteration = curIteration;
		}		
	}
	
	//maps a sync server status code to the business state
	public static byte getBusinessStateBySyncServer(byte cSyncStatus)
	{
		// Server codes are the even numbers 4 to 18; e.g. 8 gives
		// TAXI_STATUS_ACTIVE_ORDER_GOING_TO_PLACE (5), while 5 or 20 gives -1.
		switch(cSyncStatus)
		{
			case 4: 
			{
				return StateTaxi.TAXI_STATUS_READY_FOR_ORDER;
			}
			case 6: 
			{
				return StateTaxi.TAXI_STATUS_NEW_ORDER_REQUEST;
			}
			case 8: 
			{
				return StateTaxi.TAXI_STATUS_ACTIVE_ORDER_GOING_TO_PLACE;
			}
			case 10: 
			{
				return StateTaxi.TAXI_STATUS_ACTIVE_ORDER_WAIT_CLIENT;
			}
			case 12:
			{
				return StateTaxi.TAXI_STATUS_ACTIVE_ORDER_CALLBACK_DONE;
			}
			case 14:
			{
				return StateTaxi.TAXI_STATUS_ACTIVE_ORDER_WITH_CLIENT;
			}
			case 16:
			{
				return StateTaxi.TAXI_STATUS_ACTIVE_ORDER_CLIENT_DELIVERED;
			}
			case 18:
			{
				return StateTaxi.TAXI_STATUS_NOT_READY;
			}
			default:
				return -1;
		}		
	}
	
	//maps a business state to the sync server status code
	public static byte getSyncServerStateByBusinessState(byte taxiStateStatus)
	{
		// Exact inverse of getBusinessStateBySyncServer for all eight statuses, so a round trip
		// returns the input; any other id gives -1.
		switch(taxiStateStatus)
		{
			case StateTaxi.TAXI_STATUS_READY_FOR_ORDER:
			{
				return 4;
			}
			case StateTaxi.TAXI_STATUS_NOT_READY:
			{
				return 18;
			}
			case StateTaxi.TAXI_STATUS_NEW_ORDER_REQUEST:
			{
				return 6;
			}
			case StateTaxi.TAXI_STATUS_ACTIVE_ORDER_GOING_TO_PLACE:
			{
				return 8;
			}
			case StateTaxi.TAXI_STATUS_ACTIVE_ORDER_WAIT_CLIENT:
			{
				return 10;
			}
			case StateTaxi.TAXI_STATUS_ACTIVE_ORDER_WITH_CLIENT:
			{
				return 14;
			}
			case StateTaxi.TAXI_STATUS_ACTIVE_ORDER_CLIENT_DELIVERED:
			{
				return 16;
			}
			case StateTaxi.TAXI_STATUS_ACTIVE_ORDER_CALLBACK_DONE:
			{
				return 12;
			}
		}
		
		return -1;
	}
}
