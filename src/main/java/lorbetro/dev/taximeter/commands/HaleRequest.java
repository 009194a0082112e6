/*
 * Abstract base for outgoing command frames: subclasses set these header fields in their
 * constructors and write them out in getBytes.
 */
package lorbetro.dev.taximeter.commands;

public abstract class HaleRequest
{
	protected byte esc;
	protected byte pra;
	protected byte onr;
	protected byte mnr[] = new byte[0];
	protected byte dlc[] = new byte[0];
	protected byte data[] = new byte[0];
	protected short expLength;
	
	public HaleRequest()
	{
		
	}
	
	public abstract byte[] getBytes();
}
