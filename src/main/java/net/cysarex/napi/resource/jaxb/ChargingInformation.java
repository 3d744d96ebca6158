package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for ChargingInformation complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="ChargingInformation">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}amount" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}code" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}currency" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}description" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ChargingInformation implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Boxed Double, so an absent amount is null rather than 0. Unboxing it into a primitive double
	 * throws NullPointerException.
	 */
	protected Double amount;
	/**
	 * code, currency and description are optional Strings with no format check here.
	 */
	protected String code;
	protected String currency;
	protected String description;

	/**
	 * Gets the value of the amount property.
	 *
	 * @return possible object is
	 * {@link Double }
	 */
	public Double getAmount() {
		// May return null; null-check before arithmetic or unboxing.
		return amount;
	}

	/**
	 * Sets the value of the amount property.
	 *
	 * @param value allowed object is
	 *              {@link Double }
	 */
	public void setAmount(Double value) {
		// Accepts null, which clears the amount.
		this.amount = value;
	}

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
	 * Gets the value of the currency property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * Sets the value of the currency property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setCurrency(String value) {
		this.currency = value;
	}

	/**
	 * Gets the value of the description property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setDescription(String value) {
		this.description = value;
	}

}
