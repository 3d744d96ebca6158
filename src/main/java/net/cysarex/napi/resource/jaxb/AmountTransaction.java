package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for AmountTransaction complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="AmountTransaction">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}clientCorrelator" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}endUserId" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}paymentAmount" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}referenceCode" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}serverReferenceCode" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}resourceURL" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}transactionOperationStatus" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class AmountTransaction implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Every field maps to an element with minOccurs="0", so any of them may be null after parsing.
	 * Callers must null-check before use.
	 */
	protected String clientCorrelator;
	protected String endUserId;
	/**
	 * Java serialization of this transaction also serializes this nested object, so it fails with
	 * NotSerializableException unless PaymentAmount is serializable.
	 */
	protected PaymentAmount paymentAmount;
	protected String referenceCode;
	protected String serverReferenceCode;
	protected String resourceURL;
	/**
	 * Held as a plain String, with no check against a fixed set of status values here.
	 */
	protected String transactionOperationStatus;

	/**
	 * Gets the value of the clientCorrelator property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getClientCorrelator() {
		return clientCorrelator;
	}

	/**
	 * Sets the value of the clientCorrelator property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setClientCorrelator(String value) {
		// Like every setter in this class, it stores the argument as given, including null,
		// without validation.
		this.clientCorrelator = value;
	}

	/**
	 * Gets the value of the endUserId property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getEndUserId() {
		return endUserId;
	}

	/**
	 * Sets the value of the endUserId property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setEndUserId(String value) {
		this.endUserId = value;
	}

	/**
	 * Gets the value of the paymentAmount property.
	 *
	 * @return possible object is
	 * {@link PaymentAmount }
	 */
	public PaymentAmount getPaymentAmount() {
		return paymentAmount;
	}

	/**
	 * Sets the value of the paymentAmount property.
	 *
	 * @param value allowed object is
	 *              {@link PaymentAmount }
	 */
	public void setPaymentAmount(PaymentAmount value) {
		// Stores the reference, not a copy, so later changes to the PaymentAmount object show
		// through this transaction.
		this.paymentAmount = value;
	}

	/**
	 * Gets the value of the referenceCode property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getReferenceCode() {
		return referenceCode;
	}

	/**
	 * Sets the value of the referenceCode property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setReferenceCode(String value) {
		this.referenceCode = value;
	}

	/**
	 * Gets the value of the serverReferenceCode property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getServerReferenceCode() {
		return serverReferenceCode;
	}

	/**
	 * Sets the value of the serverReferenceCode property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setServerReferenceCode(String value) {
		this.serverReferenceCode = value;
	}

	/**
	 * Gets the value of the resourceURL property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getResourceURL() {
		return resourceURL;
	}

	/**
	 * Sets the value of the resourceURL property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setResourceURL(String value) {
		this.resourceURL = value;
	}

	/**
	 * Gets the value of the transactionOperationStatus property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getTransactionOperationStatus() {
		return transactionOperationStatus;
	}

	/**
	 * Sets the value of the transactionOperationStatus property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setTransactionOperationStatus(String value) {
		this.transactionOperationStatus = value;
	}

}
