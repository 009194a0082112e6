/*
 * Parameters for the AVL sync command: a list of Range entries, simple or complex, that starts
 * empty.
 */
package belmeria.utils;

import java.util.ArrayList;
import java.util.List;

public class SyncCmdCommandParams extends CommandParams {
	
	public List<Range> rangeList = null;
	
	public SyncCmdCommandParams()
	{						
		commandId = CommandParams.AVL_COMMAND_SYNC_CMD;
		rangeList = new ArrayList<>();
	}

}
