/*
 * Models a list of amount transactions nested one level deep. The outer TransactionList holds an
 * optional PaymentTransactionList wrapper, and that wrapper owns the actual List of
 * AmountTransaction entries. Readers must check the wrapper for null before reaching the list. The
 * inner list, by contrast, is created lazily, so its getter never returns null. Entries are added
 * by changing the list the getter returns.
 */
package net.cysarex.napi.resource.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for TransactionList complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content
 * contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="TransactionList">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="paymentTransactionList" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element ref="{http://napi.cysarex.net/resource/wacresource}amountTransaction" maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class TransactionList implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Null until a wrapper is set, so an absent wrapper and a wrapper holding an empty list are
	 * two different states that callers must tell apart.
	 */
	protected TransactionList.PaymentTransactionList paymentTransactionList;

	/**
	 * Gets the value of the paymentTransactionList property.
	 *
	 * @return possible object is
	 * {@link TransactionList.PaymentTransactionList }
	 */
	public TransactionList.PaymentTransactionList getPaymentTransactionList() {
		return paymentTransactionList;
	}

	/**
	 * Sets the value of the paymentTransactionList property.
	 *
	 * @param value allowed object is
	 *              {@link TransactionList.PaymentTransactionList }
	 */
	public void setPaymentTransactionList(TransactionList.PaymentTransactionList value) {
		this.paymentTransactionList = value;
	}

	/**
	 * <p>Java class for the anonymous complex type of paymentTransactionList.
	 */
	public static class PaymentTransactionList implements Serializable {

		private static final long serialVersionUID = 1L;
		/**
		 * Left null until the getter first runs, so a fresh or deserialized wrapper with no
		 * entries carries no list object at all.
		 */
		protected List<AmountTransaction> amountTransaction;

		/**
		 * Gets the value of the amountTransaction property.
		 * <p/>
		 * The list is created on first use and returned live, not as a copy, so entries are
		 * added through it; there is no setter.
		 *
		 * @return never null
		 */
		public List<AmountTransaction> getAmountTransaction() {
			// Because the list is created only once, every later call returns this same ArrayList,
			// and items added through one caller's reference are seen by all callers.
			if (amountTransaction == null) {
				amountTransaction = new ArrayList<AmountTransaction>();
			}
			return this.amountTransaction;
		}

	}

}
