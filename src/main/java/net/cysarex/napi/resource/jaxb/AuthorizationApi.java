package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for AuthorizationApi complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="AuthorizationApi">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}type" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}uris" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class AuthorizationApi implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Both elements are optional, so type and uris may each be null.
	 */
	protected String type;
	/**
	 * Serialized along with this object, so AuthorizationUris must stay serializable.
	 */
	protected AuthorizationUris uris;

	/**
	 * Gets the value of the type property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setType(String value) {
		this.type = value;
	}

	/**
	 * Gets the value of the uris property.
	 *
	 * @return possible object is
	 * {@link AuthorizationUris }
	 */
	public AuthorizationUris getUris() {
		return uris;
	}

	/**
	 * Sets the value of the uris property.
	 *
	 * @param value allowed object is
	 *              {@link AuthorizationUris }
	 */
	public void setUris(AuthorizationUris value) {
		// Stores the reference as given, including null.
		this.uris = value;
	}

}
