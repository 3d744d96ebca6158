package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for InvalidRequestError complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="InvalidRequestError">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}requestError" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class InvalidRequestError implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The only element, and it is optional, so requestError may be null even when this wrapper is
	 * present.
	 */
	protected RequestError requestError;

	/**
	 * Gets the value of the requestError property.
	 *
	 * @return possible object is
	 * {@link RequestError }
	 */
	public RequestError getRequestError() {
		return requestError;
	}

	/**
	 * Sets the value of the requestError property.
	 *
	 * @param value allowed object is
	 *              {@link RequestError }
	 */
	public void setRequestError(RequestError value) {
		// Stores the reference as given, including null.
		this.requestError = value;
	}

}
