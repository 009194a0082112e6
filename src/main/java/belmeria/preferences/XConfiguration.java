package belmeria.preferences;

import java.util.Date;

/**
 * Lazily created singleton holding sync counters and the current State.
 */
public final class XConfiguration 
{
	private int syncInterval;
	private State state;
	
	//current sync index
	public byte syncIndex;
	public boolean wasZeroSync;
	
	//last sent sync index 
	public int lastSentSyncIndex;
	
	//last received sync index
	public int lastReceivedSyncIndex;
	
	//last send time
	public Date lastSendTime;
	
	//last received time
	public Date lastReceiveTime;
	
	//count sent sync messages
	public int sentSyncCount;
	
	//count received sync messages
	public int receivedSyncCount;
	
	private static XConfiguration thisPointer = null;
	
	private XConfiguration() 
	{
		this.syncInterval = 10000;
		
		// Needs the company already set; for a non-taxi company the state is null, so
		// getCurrentSequence would throw.
		state = CompanyInfo.getCompany().isTaxiCompany() ? new StateTaxi() : null;
		
		syncIndex = 0;
		wasZeroSync = false;
		
		lastSentSyncIndex = 0;
		lastReceivedSyncIndex = 0;
		
		lastSendTime = new Date();
		lastReceiveTime = new Date();
		
		sentSyncCount = 0;
		receivedSyncCount = 0;
	}
	
	/**
	 * Not synchronized, so concurrent first calls could create two instances.
	 */
	public static XConfiguration getInstance()
	{
		if(thisPointer == null)
			thisPointer = new XConfiguration();
		
		return thisPointer;
	}
	
	public int getSyncInterval() 
	{
		return syncInterval;
	}
	

	public State getState() 
	{
		return state;
	}
	

	/**
	 * Returns the current sequence and then advances it; after 32767 the short wraps negative,
	 * which setCurrentSeq resets to 0.
	 */
	public short getCurrentSequence()
	{
		short curSeq = state.getCurrentSeq();
		state.setCurrentSeq((short)(curSeq + 1));
		
		return curSeq;
	}
}
