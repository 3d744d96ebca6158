package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for GatewayResponse complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="GatewayResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}code" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}response" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class GatewayResponse implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Held as a String, so comparisons must be string comparisons, not numeric ones.
	 */
	protected String code;
	/**
	 * Optional nested object. It may be null and is serialized along with this one.
	 */
	protected Response response;

	/**
	 * Gets the value of the code property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Sets the value of the code property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setCode(String value) {
		this.code = value;
	}

	/**
	 * Gets the value of the response property.
	 *
	 * @return possible object is
	 * {@link Response }
	 */
	public Response getResponse() {
		return response;
	}

	/**
	 * Sets the value of the response property.
	 *
	 * @param value allowed object is
	 *              {@link Response }
	 */
	public void setResponse(Response value) {
		this.response = value;
	}

}
