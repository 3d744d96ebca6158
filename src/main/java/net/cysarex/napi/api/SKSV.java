/*
 * Serializable pair of a string key and value in public, mutable fields; either may be null.
 */
package net.cysarex.napi.api;

import java.io.Serializable;

public class SKSV implements Serializable {
	
	private static final long serialVersionUID = -4183266375364707145L;
	public String key;
	public String value;
	
	public SKSV(String key, String value) {
		this.key = key;
		this.value = value;
	}

}
