/*
 * Reply with a server date string, VER_ADR, a long KEY and a list of ReceivedMessage entries; it
 * has no constructor setting CMD, so CMD stays 0 unless assigned.
 */
package belmeria.megachat.network.commands;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatPong extends ChatMessage implements Serializable{
	private static final long serialVersionUID = 1121120093522323296L;
	public String SERVER_DATE;
	public int VER_ADR;
	public long KEY;
	public ArrayList<ReceivedMessage> MSGS;
}
