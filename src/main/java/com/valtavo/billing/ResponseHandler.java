/*
 * Static switchboard between BillingService and one screen's observer: requests call its methods
 * as answers arrive, and it forwards each to the observer, which posts it to its handler. The
 * observer field is guarded by the class lock.
 */
package com.valtavo.billing;

import android.content.Context;

import com.valtavo.billing.BillingService.RequestPurchase;
import com.valtavo.billing.Consts.PurchaseState;
import com.valtavo.billing.Consts.ResponseCode;

/**
 * Hands the store's answers to the registered observer, on the observer's handler. An answer that
 * comes while none is registered is dropped (a paid purchase is still recorded).
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver = null;

	public static synchronized void register(PurchaseObserver observer) {
		// A new registration replaces the old observer.
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Only the observer registered now is cleared, so a screen leaving after another one
		// registered does not remove the newer one.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported);
		}
	}

	static synchronized void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	/** Records the purchase in the PurchaseDatabase, then tells the observer. */
	static void purchaseResponse(Context context, PurchaseState purchaseState, String productId, long purchaseTime, String developerPayload) {
		// The row is written whether or not an observer is registered, and before the lock is
		// taken.
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.insertPurchase(productId, purchaseState, purchaseTime, developerPayload);
		db.close();
		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				// Quantity is always 1.
				sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
			}
		}
	}
}
