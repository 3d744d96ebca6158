/*
 * A serializable bean for the PaymentAmount schema type: two optional elements held as nullable
 * fields with plain getters and setters that check nothing.
 */
package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for PaymentAmount complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="PaymentAmount">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}chargingInformation" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}totalAmountCharged" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class PaymentAmount implements Serializable {

	/**
	 * Java serialization compares this number; a stream written with another value fails to read
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * null when the element was absent, since it is optional.
	 */
	protected ChargingInformation chargingInformation;
	/**
	 * Boxed Double, so an absent total is null rather than 0. Unboxing it into a primitive double
	 * throws NullPointerException.
	 */
	protected Double totalAmountCharged;

	/**
	 * Gets the value of the chargingInformation property.
	 *
	 * @return possible object is
	 * {@link ChargingInformation }
	 */
	public ChargingInformation getChargingInformation() {
		return chargingInformation;
	}

	/**
	 * Sets the value of the chargingInformation property.
	 *
	 * @param value allowed object is
	 *              {@link ChargingInformation }
	 */
	public void setChargingInformation(ChargingInformation value) {
		this.chargingInformation = value;
	}

	/**
	 * Gets the value of the totalAmountCharged property.
	 *
	 * @return possible object is
	 * {@link Double }
	 */
	public Double getTotalAmountCharged() {
		return totalAmountCharged;
	}

	/**
	 * Sets the value of the totalAmountCharged property.
	 *
	 * @param value allowed object is
	 *              {@link Double }
	 */
	public void setTotalAmountCharged(Double value) {
		// null clears the total.
		this.totalAmountCharged = value;
	}

}
