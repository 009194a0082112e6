/*
 * Reply holding a list of ReceivedMessage entries; it does not extend ChatMessage, so it has no
 * CMD, IMEI or UID.
 */
package belmeria.megachat.network.commands;

import java.io.Serializable;
import java.util.ArrayList;

public class GetArchiveMessagesResponse implements Serializable{
	private static final long serialVersionUID = -3724823312930801583L;
	public ArrayList<ReceivedMessage> MSGS;
}
