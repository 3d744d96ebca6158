package net.cysarex.napi.api;

/**
 * Callback implemented by the client for content delivery.
 */
public interface ContentDeliveryCallback {

	/**
	 * Method to be called for the content deliverance.
	 */
	public boolean deliverContent();

}
