/*
 * Plain order record whose fields are all strings that default to empty.
 */
package belmeria.utils;

public class FPOrder 
{
	public String id = "";
	public String from = "";
	public String to = "";
	public String estGain = "";
	public String district = "";
	public String time = "";
	public String notes = "";
	public String fromLat = "";
	public String fromLon = "";
	public String receivedTime = "";
	
	@Override
	public String toString()
	{
		// List text is the time, a dash, then the from string, for example "10:15 - X".
		return time + " - " + from;
	}
	
	/**
	 * Returns true only when receivedTime is set and Utils.getTimeDif reports more than 20. If
	 * parsing fails, difference stays 0, so the order counts as not timed out.
	 */
	public boolean isTimedOut(String systemTime)
	{
		if (! receivedTime.equals(""))
		{
			int difference = 0;
			try {				
				difference = Utils.getTimeDif(systemTime, receivedTime);
			} catch (NumberFormatException e) {				
				XLogger.getInstance().e("FPO", "Error calculating time diff", e, true);
			}
			if (difference > 20)
				return true;
		}
		
		return false;
	}

}
