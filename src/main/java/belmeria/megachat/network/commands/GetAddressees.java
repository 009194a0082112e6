/*
 * Request for the addressee lists; the constructor tags CMD with GET_ADDRESSEES, and the class
 * adds no fields of its own.
 */
package belmeria.megachat.network.commands;

import java.io.Serializable;

public class GetAddressees extends ChatMessage implements Serializable{
	private static final long serialVersionUID = 1361536550499510625L;

	public GetAddressees(){
		this.CMD = ChatCommands.GET_ADDRESSEES;
	}
}
