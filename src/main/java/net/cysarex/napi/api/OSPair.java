package net.cysarex.napi.api;

/**
 * Helper class to setup Objects and Strings
 * 
 */
public class OSPair {
	/**
	 * Both fields are public and unchecked, so either may be null.
	 */
	public Object o;
	public String s;
	
	public OSPair(Object o, String s) {
		this.o = o;
		this.s = s;
	}	
}
