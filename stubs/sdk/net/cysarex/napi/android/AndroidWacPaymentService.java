// Stand-in for the WAC payment client's net.cysarex.napi.android.AndroidWacPaymentService
// (operator billing). Billing is never available: initialize fails, no item is offered, and a
// reserve or a charge ends with the failed-payment result (2002) delivered to the activity's
// onActivityResult. The process*Results methods answer only what a test itself put into the
// result Intent under EXTRA_RESULT; otherwise null.
package net.cysarex.napi.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import net.cysarex.napi.api.NapiException;
import net.cysarex.napi.resource.jaxb.Item;
import net.cysarex.napi.resource.jaxb.ReservedTransaction;
import net.cysarex.napi.resource.jaxb.Transaction;
import net.cysarex.napi.resource.jaxb.TransactionList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AndroidWacPaymentService {

	/** Result Intent extra holding the Transaction, TransactionList or ReservedTransaction. */
	public static final String EXTRA_RESULT = "cysarex.net.payment.result";

	private static final int RESULT_PAYMENT_BAD = 2002;
	private static final String EXTRA_FAIL_MESSAGE = "cysarex.net.payment.result.fail.message";
	private static final String NOT_AVAILABLE = "WAC billing is not available";

	public static void setDebug(boolean debug) {
	}

	public boolean checkBillingAvailability(String appId, String credential, String secret, String devName) {
		return false;
	}

	public void initialize(String appId, String credential, String secret, String devName, String redirectUriOAuth) throws NapiException {
		throw new NapiException(NOT_AVAILABLE);
	}

	public List<Item> listProductItems() {
		return new ArrayList<Item>();
	}

	public void reservePayment(Activity activity, String appId, String itemId, String refCode) {
		deliverFailure(activity);
	}

	public void capturePayment(Activity activity, ReservedTransaction reserve) throws NapiException {
		deliverFailure(activity);
	}

	public Transaction processChargePaymentTransactionResults(Intent data) {
		return (Transaction) result(data);
	}

	public TransactionList processTransactionListResults(Intent data) {
		return (TransactionList) result(data);
	}

	public Transaction processTransactionCheckResults(Intent data) {
		return (Transaction) result(data);
	}

	public ReservedTransaction processReservePaymentResults(Intent data) {
		return (ReservedTransaction) result(data);
	}

	private static Object result(Intent data) {
		return data == null ? null : data.getSerializableExtra(EXTRA_RESULT);
	}

	/** Hands the failed result to onActivityResult later on the main thread, as an activity result arrives. */
	private static void deliverFailure(final Activity activity) {
		final Intent data = new Intent();
		data.putExtra(EXTRA_FAIL_MESSAGE, NOT_AVAILABLE);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(activity, 0, RESULT_PAYMENT_BAD, data);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}
}
