/*
 * Archive request whose constructor tags CMD with GET_ARCHIVE; it adds a SENDER string and a
 * FROM_OPERATOR flag.
 */
package belmeria.megachat.network.commands;

import java.io.Serializable;

public class GetArchivedMessages extends ChatMessage implements Serializable{
	private static final long serialVersionUID = 6020844223245318980L;
	public boolean FROM_OPERATOR;
	public String SENDER;
	
	public GetArchivedMessages(){
		this.CMD = ChatCommands.GET_ARCHIVE;
	}
	
}
