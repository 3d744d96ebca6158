package net.cysarex.napi.resource.jaxb;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * <p>Java class for Item complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="Item">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}item-id" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}description" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}price"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}currency" minOccurs="0"/>
 *         &lt;element ref="{http://napi.cysarex.net/resource/wacresource}billing-receipt" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Gson reads and writes this field under the JSON key "item-id", because a hyphen cannot
	 * appear in a Java name. Changing the annotation changes the wire format, while renaming the
	 * field does not.
	 */
	@SerializedName("item-id")
	protected String itemId;
	protected String description;
	/**
	 * Primitive double, matching the only required element. If the JSON has no price, it stays at
	 * 0.0 and cannot be told apart from a real zero.
	 */
	protected double price;
	protected String currency;
	/**
	 * Mapped to the JSON key "billing-receipt" for the same reason as item-id.
	 */
	@SerializedName("billing-receipt")
	protected String billingReceipt;

	/**
	 * Gets the value of the itemId property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * Sets the value of the itemId property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setItemId(String value) {
		this.itemId = value;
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

	/**
	 * Gets the value of the price property.
	 *
	 */
	public double getPrice() {
		// Never returns null; an unset price reads as 0.0.
		return price;
	}

	/**
	 * Sets the value of the price property.
	 *
	 */
	public void setPrice(double value) {
		this.price = value;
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
	 * Gets the value of the billingReceipt property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getBillingReceipt() {
		return billingReceipt;
	}

	/**
	 * Sets the value of the billingReceipt property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setBillingReceipt(String value) {
		this.billingReceipt = value;
	}

}
