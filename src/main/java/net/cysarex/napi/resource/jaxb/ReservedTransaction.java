/*
 * Holds one optional access token as a serializable bean. The setter stores the string as given
 * and the getter returns it unchanged, so both read and write the same single field with no checks
 * in between.
 */
package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for ReservedTransaction complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="ReservedTransaction">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}accessToken" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ReservedTransaction implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until setAccessToken is called, which matches the element's minOccurs of zero;
	 * null and empty strings are kept exactly as given.
	 */
	protected String accessToken;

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
		this.accessToken = value;
	}

}
