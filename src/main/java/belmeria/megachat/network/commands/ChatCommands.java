/*
 * Integer codes that message constructors store in CMD to mark the request kind.
 */
package belmeria.megachat.network.commands;

public class ChatCommands {
	public final static int PINGPONG = 2;
	public final static int GET_ADDRESSEES = 3;
	public final static int GET_ARCHIVE = 4;
}
