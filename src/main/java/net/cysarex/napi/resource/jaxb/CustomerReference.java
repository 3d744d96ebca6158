package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for CustomerReference complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="CustomerReference">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}acr" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class CustomerReference implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The only element, and it is optional, so acr may be null.
	 */
	protected String acr;

	/**
	 * Gets the value of the acr property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getAcr() {
		return acr;
	}

	/**
	 * Sets the value of the acr property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setAcr(String value) {
		// Stores the value as given, including null.
		this.acr = value;
	}

}
