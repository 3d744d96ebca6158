package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;

/**
 * <p>Java class for Apis complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="Apis">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}uri" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}authorization" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}query" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}payment" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class Apis implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * All four elements are optional, so uri and each nested API object may be null.
	 */
	protected String uri;
	/**
	 * Nested objects are serialized along with this one, so each type must be serializable for
	 * Java serialization to succeed.
	 */
	protected AuthorizationApi authorization;
	protected QueryApi query;
	protected PaymentApi payment;

	/**
	 * Gets the value of the uri property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Sets the value of the uri property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setUri(String value) {
		this.uri = value;
	}

	/**
	 * Gets the value of the authorization property.
	 *
	 * @return possible object is
	 * {@link AuthorizationApi }
	 */
	public AuthorizationApi getAuthorization() {
		// Returns the stored reference, so changes made through it affect this Apis object.
		return authorization;
	}

	/**
	 * Sets the value of the authorization property.
	 *
	 * @param value allowed object is
	 *              {@link AuthorizationApi }
	 */
	public void setAuthorization(AuthorizationApi value) {
		this.authorization = value;
	}

	/**
	 * Gets the value of the query property.
	 *
	 * @return possible object is
	 * {@link QueryApi }
	 */
	public QueryApi getQuery() {
		return query;
	}

	/**
	 * Sets the value of the query property.
	 *
	 * @param value allowed object is
	 *              {@link QueryApi }
	 */
	public void setQuery(QueryApi value) {
		this.query = value;
	}

	/**
	 * Gets the value of the payment property.
	 *
	 * @return possible object is
	 * {@link PaymentApi }
	 */
	public PaymentApi getPayment() {
		return payment;
	}

	/**
	 * Sets the value of the payment property.
	 *
	 * @param value allowed object is
	 *              {@link PaymentApi }
	 */
	public void setPayment(PaymentApi value) {
		// Stores the argument as given, including null.
		this.payment = value;
	}

}
