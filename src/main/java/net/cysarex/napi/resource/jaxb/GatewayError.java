package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for GatewayError complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="GatewayError">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}error" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}errorDescription" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class GatewayError implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Both elements are optional, so either String may be null even when an error object is
	 * present.
	 */
	protected String error;
	protected String errorDescription;

	/**
	 * Gets the value of the error property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getError() {
		// Returned as received, with no mapping to known error values here.
		return error;
	}

	/**
	 * Sets the value of the error property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setError(String value) {
		this.error = value;
	}

	/**
	 * Gets the value of the errorDescription property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getErrorDescription() {
		return errorDescription;
	}

	/**
	 * Sets the value of the errorDescription property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setErrorDescription(String value) {
		this.errorDescription = value;
	}

}
