/*
 * Checked throwable carrying no data; only its type reports the failure.
 */
package lv.welronor.ecremv.lib.base.exceptions.message;

public class BadReceivedMessageException extends Throwable{

}
