/*
 * Sends each billing request to the store over a bound service and routes the answer to
 * ResponseHandler. A BillingRequest subclass is made per call: run binds on first use, then sends
 * at once or queues itself until onServiceConnected drains the queue. send builds the request
 * Bundle, passes it through sendBillingRequest and turns RESPONSE_CODE into a ResponseCode for the
 * subclass's answer. setContext must come before any request, and the bound, connected, binder and
 * queue fields are shared by every request of the instance.
 */
package com.valtavo.billing;

import java.util.LinkedList;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.valtavo.billing.Consts.PurchaseState;
import com.valtavo.billing.Consts.ResponseCode;

/**
 * Talks to the store's billing service (Market in-app billing, API version 1): it binds to the
 * service and sends each request, a Bundle, through the service's binder; the RESPONSE_CODE of the
 * reply is the answer, and a purchase answered RESULT_OK is paid. The answers reach the observer
 * registered with ResponseHandler.
 * Where no store can be bound, or it gives no binder, billing is not supported and a purchase
 * answers RESULT_SERVICE_UNAVAILABLE: not paid.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";
	private static final String STORE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";
	/** The interface of the store's binder: its first call takes a Bundle and returns one. */
	private static final String STORE_INTERFACE = "com.android.vending.billing.IMarketBillingService";

	/**
	 * Must be set before the first request: run binds with it, send reads its package name, and a
	 * paid purchase opens PurchaseDatabase with it.
	 */
	private Context mContext;
	private boolean mBound = false;
	/**
	 * Set by onServiceConnected and cleared only by unbind; while it is false, run queues requests
	 * instead of sending them.
	 */
	private boolean mConnected = false;
	private IBinder mStore = null;
	/** Requests made before the store connected. */
	private final LinkedList<BillingRequest> mPending = new LinkedList<BillingRequest>();

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * false when no store can be bound. The answer goes to onBillingSupported.
	 */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().run();
	}

	/**
	 * false when no store can be bound. The answer goes to onRequestPurchaseResponse and, when the
	 * purchase is paid, to onPurchaseStateChange as well.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).run();
	}

	/**
	 * Resets the state so the next request binds again; requests still queued stay in mPending and
	 * go out on the next connection.
	 */
	public void unbind() {
		if (mBound) {
			mContext.unbindService(this);
		}
		mBound = false;
		mConnected = false;
		mStore = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mConnected = true;
		mStore = service;
		// Queued requests go out in the order they were made, each answered before the next is
		// sent.
		while (!mPending.isEmpty()) {
			mPending.removeFirst().send();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// mConnected stays true, so until the store connects again new requests are sent at once
		// and, finding no binder, answer RESULT_SERVICE_UNAVAILABLE.
		mStore = null;
	}

	abstract class BillingRequest {
		private final String mName;

		BillingRequest(String name) {
			mName = name;
		}

		/** Sends the request now, or once the store connects; false when no store can be bound. */
		boolean run() {
			if (!mBound) {
				try {
					// setPackage limits the intent to the store's package; a SecurityException
					// counts as a failed bind.
					mBound = mContext.bindService(new Intent(STORE_ACTION).setPackage(STORE_PACKAGE), BillingService.this, Context.BIND_AUTO_CREATE);
				} catch (SecurityException e) {
					mBound = false;
				}
				if (!mBound) {
					// The observer still hears the failure, though the caller also gets false.
					answer(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
					return false;
				}
			}
			if (mConnected) {
				send();
			} else {
				mPending.add(this);
			}
			return true;
		}

		void send() {
			// Stays the answer when there is no binder or the call throws RemoteException.
			ResponseCode code = ResponseCode.RESULT_SERVICE_UNAVAILABLE;
			if (mStore != null) {
				Bundle request = new Bundle();
				request.putString("BILLING_REQUEST", mName);
				request.putInt("API_VERSION", 1);
				request.putString("PACKAGE_NAME", mContext.getPackageName());
				addParams(request);
				try {
					Bundle reply = sendBillingRequest(request);
					// A missing reply is RESULT_ERROR, and so is a missing RESPONSE_CODE, since -1
					// maps to RESULT_ERROR; a reply of 0 is RESULT_OK.
					code = reply == null ? ResponseCode.RESULT_ERROR : ResponseCode.valueOf(reply.getInt("RESPONSE_CODE", -1));
				} catch (RemoteException e) {
					Log.w(TAG, "store not reachable: " + e);
				}
			}
			if (Consts.DEBUG) {
				Log.d(TAG, mName + ": " + code);
			}
			answer(code);
		}

		void addParams(Bundle request) {
		}

		abstract void answer(ResponseCode code);
	}

	/** The store's binder call, sendBillingRequest(Bundle): Bundle. */
	private Bundle sendBillingRequest(Bundle request) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// Writes what an AIDL proxy would: the interface token, 1 for a non-null Bundle, then
			// the Bundle; the reply holds an exception header, which readException rethrows, then
			// a flag and the reply Bundle.
			data.writeInterfaceToken(STORE_INTERFACE);
			data.writeInt(1);
			request.writeToParcel(data, 0);
			mStore.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			reply.readException();
			return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super("CHECK_BILLING_SUPPORTED");
		}

		@Override
		void answer(ResponseCode code) {
			ResponseHandler.checkBillingSupportedResponse(code == ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void addParams(Bundle request) {
			request.putString("ITEM_ID", mProductId);
			request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
		}

		@Override
		void answer(ResponseCode code) {
			ResponseHandler.responseCodeReceived(this, code);
			if (code == ResponseCode.RESULT_OK) {
				ResponseHandler.purchaseResponse(mContext, PurchaseState.PURCHASED, mProductId, System.currentTimeMillis(), mDeveloperPayload);
			}
		}
	}

	/**
	 * The request that onRestoreTransactionsResponse answers. This client never sends it.
	 */
	public class RestoreTransactions {
	}
}
