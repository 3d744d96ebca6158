/*
 * Shares one process-wide holder for NAPI endpoints, an Android payment service and a content
 * delivery callback, so code that sets a field here and code that reads it later meet through
 * getInstance. Each field stays null until its setter runs.
 */
package net.cysarex.napi.android;

import net.cysarex.napi.api.ContentDeliveryCallback;
import net.cysarex.napi.api.WacEndpoints;

/**
 * Singleton context class with useful NAPI-related objects (endpoints, payment service and content delivery callback).
 */
public class WacNapiContext {
	private static WacNapiContext instance = null;
	private WacEndpoints endPoints = null; 
	private AndroidWacPaymentService service = null; 
	private ContentDeliveryCallback callback = null;

	private WacNapiContext() {
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; the setters and
	 * getters take no such lock.
	 */
	public static synchronized WacNapiContext getInstance() {
		if (instance == null) {
			instance = new WacNapiContext();
		}
		return instance;
	}
	
	public void setPaymentService(AndroidWacPaymentService service) {
		this.service = service;
	}

	public AndroidWacPaymentService getPaymentService() {
		return service;
	}

	public WacEndpoints getEndPoints() {
		return endPoints;
	}

	public void setEndPoints(WacEndpoints endPoints) {
		this.endPoints = endPoints;
	}

	public ContentDeliveryCallback getCallback() {
		return callback;
	}

	public void setCallback(ContentDeliveryCallback callback) {
		this.callback = callback;
	}
}
