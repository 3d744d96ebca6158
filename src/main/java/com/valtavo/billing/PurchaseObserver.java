/*
 * Base class a screen extends to receive billing answers. ResponseHandler calls the
 * package-private post methods, and each wraps its callback in a Runnable posted to the handler
 * given at construction, so the abstract callbacks run on that handler's thread in the order they
 * were posted.
 */
package com.valtavo.billing;

import android.app.Activity;
import android.os.Handler;

import com.valtavo.billing.BillingService.RequestPurchase;
import com.valtavo.billing.BillingService.RestoreTransactions;
import com.valtavo.billing.Consts.PurchaseState;
import com.valtavo.billing.Consts.ResponseCode;

/**
 * What a screen does with the store's answers. Once registered with ResponseHandler, it gets each
 * answer on its handler, so the callbacks may touch the screen's views.
 */
public abstract class PurchaseObserver {
	/**
	 * Every callback runs on this handler's thread, whichever thread the answer arrived on.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	/** This client restores no transactions, so the store never answers this one. */
	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime, final String developerPayload) {
		// For a paid purchase this is posted after postRequestPurchaseResponse, so the screen sees
		// the response code before the state change.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}
}
