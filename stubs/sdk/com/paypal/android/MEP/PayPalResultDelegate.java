// Stand-in for the PayPal MEP SDK's com.paypal.android.MEP.PayPalResultDelegate. The app starts no
// PayPal MEP payment, so nothing calls it and nothing is ever paid through it.
package com.paypal.android.MEP;

public interface PayPalResultDelegate {

	void onPaymentSucceeded(String payKey, String paymentStatus);

	void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage);

	void onPaymentCanceled(String paymentStatus);
}
