/*
 * Outgoing message body, carried by ChatPing in its MSG field: the text, the receiver name,
 * whether the receiver is an operator, and a type code.
 */
package belmeria.megachat.network.commands;

import java.io.Serializable;

public class SendMessageTo implements Serializable{
	private static final long serialVersionUID = -8486719701590081362L;
	public boolean TO_OPERATOR;
	public String RECEIVER;
	public String TEXT;
	public int TYPE;		//(0 - general, 1 - private)
}
