/*
 * A chosen message target whose toString returns only its name.
 */
package belmeria.megachat.structures;

public class SelectedReceiver{
	public String name;
	public int messageType;
	public boolean toOperator;
	
	public String toString(){
		return name;
	}
}
