/*
 * Checked throwable that holds a SystemErrorResponse and hands it back unchanged through
 * getResponse; no detail message or cause is set.
 */
package lv.welronor.ecremv.lib.base.exceptions.flow;

import lv.welronor.ecremv.lib.base.responses.SystemErrorResponse;

/**
 * Carries the {@link SystemErrorResponse} that caused it.
 *
 */
public class SystemErrorResponseException extends Throwable{
	
	private SystemErrorResponse response;
	
	public SystemErrorResponseException(SystemErrorResponse response){
		this.response = response;
	}
	
	public SystemErrorResponse getResponse(){
		return response;
	}
}
