/*
 * Serializable wrapper that pairs a message string with a packet number, which the constructor
 * always sets to 1.
 */
package belmeria.megachat.network.commands;

import java.io.Serializable;

public class ChatMessageShell implements Serializable{
	private static final long serialVersionUID = 7553619423596102873L;
	
	public int NUMBER_PACKET;
	public String MESSAGE;
	
	public ChatMessageShell(String msg){
		NUMBER_PACKET = 1;
		MESSAGE = msg;
	}

}
