/*
 * Constants shared by the billing classes: the debug switch and the enums for item kind, purchase
 * state and the store's response codes.
 */
package com.valtavo.billing;

public class Consts {
	/** true logs the billing conversation. */
	public static final boolean DEBUG = false;

	/** How the store keeps an item. An unmanaged one can be bought again and again. */
	public enum Managed {
		UNMANAGED
	}

	public enum PurchaseState {
		PURCHASED
	}

	/**
	 * The store's answers, in the order of the codes it sends (0 is RESULT_OK).
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** The answer for the store's code; RESULT_ERROR for a code it does not send. */
		public static ResponseCode valueOf(int code) {
			ResponseCode[] values = values();
			// Maps by position, so the constants must stay in the store's order: 1 gives
			// RESULT_USER_CANCELED, while -1 or 7 gives RESULT_ERROR.
			return code >= 0 && code < values.length ? values[code] : RESULT_ERROR;
		}
	}
}
