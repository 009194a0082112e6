/*
 * Base type for command parameters. Each subclass sets commandId in its constructor to one of
 * these codes, so a consumer can tell which fields to read. Codes 1 to 8 are AVL commands and 9 to
 * 11 are internal ones.
 */
package belmeria.utils;

public class CommandParams {	
	
	public static final int AVL_COMMAND_GET_POSITION = 1;
    public static final int AVL_COMMAND_SYNC_CMD = 2;
    public static final int AVL_COMMAND_START_TRACKING = 3;
    public static final int AVL_COMMAND_STOP_TRACKING = 4;
    public static final int AVL_COMMAND_CHANGE_PASS = 5;
    public static final int AVL_COMMAND_SET_STATE = 6;
    public static final int AVL_COMMAND_TMSG = 7;
    public static final int AVL_COMMAND_QUEUE_STATES_COMMAND_PARAMS = 8; 
    public static final int INTERNAL_COMMAND_TRACKING = 9;
    public static final int INTERNAL_COMMAND_STATE_CHANGE = 10;
    public static final int INTERNAL_COMMAND_CHECK_CARD = 11;
    
	/**
	 * Stays 0, which matches no code here, unless a subclass or caller sets it.
	 */
	public int commandId;	
}
