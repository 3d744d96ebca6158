package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for AuthorizationUris complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="AuthorizationUris">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}requestToken" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}authorize" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}accessToken" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class AuthorizationUris implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * All three elements are optional, so each String may be null.
	 */
	protected String requestToken;
	protected String authorize;
	protected String accessToken;

	/**
	 * Gets the value of the requestToken property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getRequestToken() {
		// Returns the stored String as received, without trimming or validation.
		return requestToken;
	}

	/**
	 * Sets the value of the requestToken property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setRequestToken(String value) {
		this.requestToken = value;
	}

	/**
	 * Gets the value of the authorize property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getAuthorize() {
		return authorize;
	}

	/**
	 * Sets the value of the authorize property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setAuthorize(String value) {
		this.authorize = value;
	}

	/**
	 * Gets the value of the accessToken property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Sets the value of the accessToken property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setAccessToken(String value) {
		// Like the other setters here, it accepts null and does no checking.
		this.accessToken = value;
	}

}
