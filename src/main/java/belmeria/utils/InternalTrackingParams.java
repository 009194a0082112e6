package belmeria.utils;

/**
 * No constructor sets commandId here, so it stays 0 until a caller assigns one.
 */
public class InternalTrackingParams extends CommandParams {
	
	public double distance = 0;

}
