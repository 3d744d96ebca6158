/*
 * Checked exception carrying only a message; getMessage returns the constructor's text unchanged.
 */
package net.cysarex.napi.api;

public class NapiException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public NapiException(String msg) {
		super(msg);
	}
	
	@Override
	public String getMessage() {
		return super.getMessage();
	}

}
