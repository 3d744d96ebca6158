/*
 * Turns text into JSONObject values and, through NetUtils.doConnect, fetches and parses server
 * responses, returning null on failure; results pass through static fields that all callers share.
 */
package com.valtavo.utils;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;

import java.net.URLDecoder;

import org.json.JSONObject;

public class JSON {
	private static final String TAG = "#JSON#";
	
	private static JSONObject retParse = null;
	private static JSONObject retConnect = null;
	private static byte[] bufConnect = null;
	
	/**
	 * A null input gives null, an empty string gives an empty object, and malformed text gives
	 * null after the exception is swallowed.
	 */
	public static JSONObject parse(String data) {
		if (data == null) {
			return null;
		}
		retParse = null;
		try {
			if (data.equals("")) {
				data = "{}";
			}
			retParse = new JSONObject(data);
		} catch (Exception e) {
			if (Compatibility.debuggable) {
				e.printStackTrace();
			}
		}
		return retParse;
	}
		
	public static JSONObject connect(String aurl) {
		return connect(aurl, null);
	}
	
	/**
	 * Bytes are decoded with the platform default charset; OutOfMemoryError is caught separately
	 * because it is not an Exception, and it resets the result to null.
	 */
	public static JSONObject connect(String aurl, String post) {
		CommonActivity.myLog(TAG, "URL:"+aurl+" POST:"+(post != null ? URLDecoder.decode(post) : null));
		CommonActivity.myLog("TOMAS", post);
		retConnect = null;
		bufConnect = null;
		try {
			bufConnect = NetUtils.doConnect(aurl, post);
			if (bufConnect!=null) {
				String data = new String(bufConnect);
				bufConnect = null;
				retConnect = parse(data);
				if (Compatibility.debuggable) {
					CommonActivity.myLog(TAG, retConnect.toString(4));
				}
			}
		} catch (Exception e) {
			if (Compatibility.debuggable) {
				e.printStackTrace();
			}
		} catch (OutOfMemoryError e) {
			if (Compatibility.debuggable) {
				e.printStackTrace();
			}
			retConnect = null;
			System.gc();
		}
		return retConnect;
	}
}
