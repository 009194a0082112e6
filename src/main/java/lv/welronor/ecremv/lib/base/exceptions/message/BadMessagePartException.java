/*
 * Checked throwable whose detail message is the offending part string passed in.
 */
package lv.welronor.ecremv.lib.base.exceptions.message;

public class BadMessagePartException extends Throwable{

	public BadMessagePartException(String part){
		super(part);
	}
}
