package net.cysarex.napi.api;

/**
 * Interface to notify the client for the authorisation url in order to get user validation.
 */
public interface IAuthorize {
	
	/**
	 * Receives the authorisation URL together with the request token and its secret.
	 */
	public String authorize(String authorizeUrl, String requestToken, String requestTokenSecret);

}
