/*
 * Serializable base for chat messages, holding a command code and the IMEI and UID strings.
 */
package belmeria.megachat.network.commands;

import java.io.Serializable;

public class ChatMessage implements Serializable {
	private static final long serialVersionUID = 5145560888887243506L;
	public int CMD;
	public String IMEI;
	public String UID;
}
