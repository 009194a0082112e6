/*
 * Ping request whose constructor tags CMD with PINGPONG. It can also carry a list of long values
 * in MSG_RECEIVED, a sender, an operator flag and an outgoing SendMessageTo.
 */
package belmeria.megachat.network.commands;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatPing extends ChatMessage implements Serializable{
	private static final long serialVersionUID = 1851431423334734839L;
	public ArrayList<Long> MSG_RECEIVED;
	public boolean FROM_OPERATOR;
	public String SENDER;
	public ChatPing(){
		this.CMD = ChatCommands.PINGPONG;
	}
	
	public SendMessageTo MSG;

}
