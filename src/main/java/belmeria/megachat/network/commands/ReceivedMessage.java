/*
 * One delivered message record: key, date string, type code, sender and receiver with their
 * operator flags, and text. The date is kept as an unparsed string here.
 */
package belmeria.megachat.network.commands;

import java.io.Serializable;

public class ReceivedMessage implements Serializable{
	private static final long serialVersionUID = 3204723917741311041L;
	public long KEY;
	public String DATE;
	public int TYPE; //0 - general, 1 - private
	public boolean FROM_OPERATOR; 
	public boolean TO_OPERATOR;
	public String RECEIVER;
	public String SENDER;
	public String TEXT;
}
