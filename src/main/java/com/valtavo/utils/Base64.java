/*
 * Web-safe Base64 on top of java.util.Base64's URL encoder and decoder.
 */
package com.valtavo.utils;

/**
 * Base64 with the URL- and file-safe alphabet ('-' and '_' for '+' and '/').
 */
public class Base64 {

	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
		// Without padding the trailing '=' are dropped: one zero byte gives "AA" instead of
		// "AA==".
		return (doPadding ? encoder : encoder.withoutPadding()).encodeToString(source);
	}

	/** Padding is optional. Throws IllegalArgumentException on text that is not web-safe Base64. */
	public static byte[] decodeWebSafe(String source) {
		return java.util.Base64.getUrlDecoder().decode(source);
	}
}
