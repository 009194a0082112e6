/*
 * Checked throwable with no fields; only its type conveys the failure.
 */
package lv.welronor.ecremv.lib.base.exceptions.flow;

public class ResponseTimeoutException extends Throwable{
}
