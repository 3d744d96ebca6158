/*
 * Wraps one optional AmountTransaction in a serializable bean. Callers set it and read it back
 * through the getter, and null stands for an absent element.
 */
package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for Transaction complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="Transaction">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}amountTransaction" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class Transaction implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept by reference, so changes made to the returned AmountTransaction are seen by every
	 * holder of this Transaction. When it is non-null, AmountTransaction must itself be
	 * serializable for this object to serialize.
	 */
	protected AmountTransaction amountTransaction;

	/**
	 * Gets the value of the amountTransaction property.
	 *
	 * @return possible object is
	 * {@link AmountTransaction }
	 */
	public AmountTransaction getAmountTransaction() {
		return amountTransaction;
	}

	/**
	 * Sets the value of the amountTransaction property.
	 *
	 * @param value allowed object is
	 *              {@link AmountTransaction }
	 */
	public void setAmountTransaction(AmountTransaction value) {
		this.amountTransaction = value;
	}

}
