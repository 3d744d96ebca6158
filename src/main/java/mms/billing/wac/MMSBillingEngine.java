/*
 * An Activity that runs one WAC in-app purchase for a calling activity and hands the outcome back
 * through setResult. onCreate reads the intent extras: item id, credentials asset name, reference
 * code, progress texts and the debug and spoof flags. It then calls InitWACBilling, which loads
 * the properties from assets. If no payment service is registered in the shared WacNapiContext, it
 * creates one and initializes it on an AsyncTask behind a progress dialog; otherwise it reuses the
 * registered one. Both paths end in onInitializationDone, which validates the catalog and item id
 * and calls reservePayment. The service answers through onActivityResult, where a reserve result
 * triggers capturePayment and a charge, list or error result ends the activity through
 * finishWithData.
 */
package mms.billing.wac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import net.cysarex.napi.android.AndroidWacPaymentService;
import net.cysarex.napi.android.WacNapiContext;
import net.cysarex.napi.api.NapiException;
import net.cysarex.napi.api.WacEndpoints;
import net.cysarex.napi.resource.jaxb.Item;
import net.cysarex.napi.resource.jaxb.ReservedTransaction;
import net.cysarex.napi.resource.jaxb.Transaction;
import net.cysarex.napi.resource.jaxb.TransactionList;

public class MMSBillingEngine extends Activity {

	// zero to three levels : err - warn - veb - dbg
	private static final String TAG = "MMS_BillingEngine";
	/**
	 * These values are the cases of the switch in dlog: 0 maps to Log.e, 1 to Log.w, 2 to Log.v
	 * and 3 to Log.d.
	 */
	private static final int DBG_LEVEL = 3;
	private static final int VRB_LEVEL = 2;
	private static final int WRN_LEVEL = 1;
	private static final int ERR_LEVEL = 0;
	/**
	 * Gates every dlog call and is passed to AndroidWacPaymentService.setDebug. When the intent
	 * carries any extras, a missing "debugMode" key turns it off, because getBoolean defaults to
	 * false.
	 */
	private boolean DEBUG = true; // To logcat and more
	/**
	 * The spoof flag and IP are read only when a new payment service is created in InitWACBilling;
	 * a reused service ignores them.
	 */
	private boolean bDbgSpoof = false;
	private String strDbgSpoofIP = null;

	// The payment Service Object
	private static AndroidWacPaymentService wacPService = null;

	// The Object holding the WAC/NAPI properties & credentials
	private Properties mProps = null;
	/**
	 * An empty value means unset; onCreate replaces it with DEFAULT_CREDENTIALS_RES_NAME before
	 * initialization.
	 */
	private String strCredentialsRes = "";
	private String strItemId = null;
	/**
	 * Returned as "operationCode" in every result bundle and passed to reservePayment. If the
	 * intent has no extras at all, this placeholder is what gets sent.
	 */
	private String strReferenceCode = "NOT_SET_YET";

	/**
	 * Product catalog fetched from the payment service; null or empty makes onInitializationDone
	 * finish with an error.
	 */
	List<Item> items = null;

	// Return Codes (result codes sent back to the caller)
	public static final int PAYMENT_OK = 10;
	public static final int RESERVE_PAYMENT_OK = 11;
	public static final int TX_CHECK_OK = 12;
	public static final int TX_LIST_OK = 13;
	/**
	 * finishWithData labels any code below 20 as "OK" and anything from 20 up as "ERROR", so new
	 * success codes must stay under 20 and new error codes at or above it.
	 */
	public static final int OPERATOR_ERR = 20;
	public static final int PAYMENT_ERR = 21;
	public static final int CANNOT_CONNECT_ERR = 22;
	public static final int BILLING_NOT_SUPPORTED = 23;
	public static final int TX_LIST_ERR = 24;
	public static final int CHARGE_PAYMENT_ERR = 25;
	public static final int RESERVE_PAYMENT_ERR = 26;
	public static final int NO_ITEMID_ERR = 27;
	public static final int WAC_INIT_ERR = 28;
	public static final int WAC_INIT_NO_ITEMS_ERR = 29;

	// Properties file constants
	private static final String WAC_APPID_KEY = "wac.appid";
	private static final String DEFAULT_CREDENTIALS_RES_NAME = "wac.properties";
	/**
	 * Used only when spoofing is requested and no "dbgSpoofIP" extra is given.
	 */
	private static final String DEFAULT_SPOOF_IP = "203.0.113.228";

	// Progress dialog
	private ProgressDialog pd = null;
	/**
	 * Title and message of the initialization dialog; they stay empty strings when the intent has
	 * no extras.
	 */
	private String strPdTitle = "";
	private String strPdMessage = "";

	private static final String DEFAULT_INIT_PROGRESS_TITLE =
			"Please wait";
	private static final String DEFAULT_INIT_PROGRESS_MESSAGE =
			"Initializing billing engine";

	/**
	 * Holds the latest failure text; onCreate forwards it as "failException" when InitWACBilling
	 * returns false.
	 */
	private String strLastError = "OK";

	/**
	 * wacPService is static, so this constructor clears it for every instance. That is why the
	 * reuse branch of InitWACBilling re-reads the service from WacNapiContext.
	 */
	public MMSBillingEngine() {
		DEBUG = true;
		wacPService = null;
		mProps = null;
		pd = null;
		strLastError = "OK";
	}

	// The method to return here
	private void finishWithData(int resultCode, Bundle data) {
		// For example, TX_CHECK_OK (12) yields "OK" and OPERATOR_ERR (20) yields "ERROR".
		if (resultCode < 20) {
			data.putString("retType", "OK");
		} else {
			data.putString("retType", "ERROR");
		}

		data.putString("billingProvider", "WAC");
		data.putString("operationCode", strReferenceCode);

		// The caller reads the result bundle from the returned intent under the "returnData" key.
		Intent retIntent = new Intent();
		retIntent.putExtra("returnData", data);
		setResult(resultCode, retIntent);
		finish();
	}

	public void setCredentialsResName(String credentialsResourceName) {
		strCredentialsRes = credentialsResourceName;
		dlog("Credentials file set to " + strCredentialsRes, WRN_LEVEL);
	}

	public void setDebug(boolean status) {
		DEBUG = status;
		dlog("Debug logging enabled", VRB_LEVEL);
	}

	private void setLastError(String strErr) {
		strLastError = strErr;
		dlog("LastError set to " + strLastError , VRB_LEVEL);
	}

	public String getLastError() {return strLastError; }

	/**
	 * Returns true once the async initialization has started or onInitializationDone has run.
	 * Returns false when the properties asset can't be opened, when any exception is thrown, or
	 * when the registered service turns out to be null.
	 */
	private boolean InitWACBilling(String credentialsResourceName) {

		// Properties are loaded only once per instance; later calls reuse the loaded set.
		if (mProps == null) {
			try {
				// Reads the named file from the app's assets. A missing asset throws IOException,
				// and onCreate then reports WAC_INIT_ERR.
				InputStream inputStream = getResources().getAssets()
						.open(credentialsResourceName);
				mProps = new Properties();
				mProps.load(inputStream);
				// The properties hold credentials, so only their count is logged
				dlog("The properties are now loaded: " + mProps.size() + " entries", VRB_LEVEL);
			} catch (IOException e) {
				dlog("Failed to open wac property file", ERR_LEVEL);
				dlog(e.getMessage(), ERR_LEVEL);
				return false;
			}
		}

		try {
			// Setting up the WAC PaymentService Object
			if (WacNapiContext.getInstance().getPaymentService() == null) {

				// Endpoints must be set on the context before the service object is created and
				// registered.
				WacNapiContext.getInstance().setEndPoints(
						new WacEndpoints(10111));

				AndroidWacPaymentService.setDebug(DEBUG);

				// Spoofing
				if (bDbgSpoof == true) {
					// Overrides the discovery source IP used for staging with the value from the
					// extras or the default.
					WacNapiContext.getInstance().getEndPoints()
							.setSpoofedDiscoverySourceIPForStaging(strDbgSpoofIP);
				}

				// Registering the payment service with the NAPI context
				wacPService = new AndroidWacPaymentService();
				// Registered before the background initialize runs, so any later instance takes
				// the reuse branch even while this initialization is still in flight.
				WacNapiContext.getInstance().setPaymentService(wacPService);

				 // Indeterminate and not cancelable; onPostExecute dismisses it.
				 pd = ProgressDialog.show(this, strPdTitle, strPdMessage, true,
				 false);

				// Retrieving the items catalog from WAC
				new InitializeWACTask().execute();
				// Now wait for the onInitializationDone callback

			} else {
				// In case initialize is called twice or more...
				dlog("Payment service object already initialized", VRB_LEVEL);
				wacPService = WacNapiContext.getInstance().getPaymentService();

				if (wacPService == null) {
					Bundle b = new Bundle();
					dlog("InitWACBilling ERROR - wacPService is null when already initialized",
							ERR_LEVEL);
					b.putString("failMessage", "WAC wacPService is null when initializing - no asynctask -");
					b.putString("failPoint", "InitWACBilling  - wacPService null check");
					b.putString("failException", "NONE - wacPService null check if clause");	

					finishWithData(WAC_INIT_ERR, b);
					return false;
				}

				if (items != null) {
					items.clear();
				}
				// In this branch listProductItems runs on the calling (main) thread, with no
				// progress dialog.
				items = wacPService.listProductItems();

				Integer tt = items.size();
				dlog("Retrieved " + tt.toString() + " items", VRB_LEVEL);
				if (DEBUG == true) {
					for (int i = 0; i < items.size(); i++) {
						dlog(buildItemDbgString(items.get(i)), VRB_LEVEL);
					}
				}

				// Calling manually here
				onInitializationDone();
			}

		} catch (Exception ex) {
			// Also catches exceptions thrown by listProductItems and by reservePayment inside
			// onInitializationDone on the reuse path.
			dlog("Failed to setup the WAC payment Service Object", ERR_LEVEL);
			setLastError("Failed to setup the WAC payment Service Object" + ex.getMessage());
			return false;
		}

		return true;

	}

	/*
	 * The AsyncTask which initializes the WAC PaymentService
	 * calls onInitializationDone when ready
	 */
	private class InitializeWACTask extends AsyncTask<String, Void, Object> {

		/**
		 * Runs off the main thread. A key missing from the properties reaches initialize as null,
		 * since Properties.getProperty returns null. Returns the service on success and null on
		 * any exception; onPostExecute branches on that value.
		 */
		protected Object doInBackground(String... args) {
			dlog("Background thread for initialize starting", VRB_LEVEL);

			try {

				wacPService.initialize(
						mProps.getProperty("wac.appid"),
						mProps.getProperty("wac.credential"),
						mProps.getProperty("wac.secret"),
						mProps.getProperty("wac.devname"),
						mProps.getProperty("wac.redirectUriOAuth"));
			} catch (Exception e) {
				dlog("Exception caught in doInBackground method while initialize WAC Task", ERR_LEVEL);
				dlog(e.getMessage(), ERR_LEVEL);
				setLastError("Exception caught in doInBackground method while initialize WAC Task \n" + e.getMessage() );
				return null;
			}
			return wacPService;
		}

		/**
		 * Runs on the main thread after initialize; the dialog is dismissed before any result
		 * handling.
		 */
		protected void onPostExecute(Object result) {

			if (pd != null) {
				pd.dismiss();
			}

			if (result != null) {
				if (items != null) {
					items.clear();
				}
				items = wacPService.listProductItems();

				Integer tt = items.size();
				dlog("Retrieved " + tt.toString() + " items", VRB_LEVEL);
				if (DEBUG == true) {
					for (int i = 0; i < items.size(); i++) {
						dlog(buildItemDbgString(items.get(i)), VRB_LEVEL);
					}
				}
				onInitializationDone();
			} else {
				// Leaving items null makes onInitializationDone finish with WAC_INIT_ERR through
				// its items check.
				items = null;
				dlog("Payment service failed while Initializing", ERR_LEVEL);
				// Calling manually here
				onInitializationDone();
			}

		}
	}

	/**
	 * Checks run in order: service present, catalog not null (WAC_INIT_ERR), catalog not empty
	 * (WAC_INIT_NO_ITEMS_ERR), then item id neither null nor empty (NO_ITEMID_ERR). For example, a
	 * catalog of 3 items with itemID "" finishes with NO_ITEMID_ERR. The id is not matched against
	 * the catalog; reservePayment receives it as given, and its outcome arrives later in
	 * onActivityResult.
	 */
	public void onInitializationDone() {

		// The returning bundle - Return Parameters

		Bundle b = new Bundle();

		if (wacPService == null) {
			dlog("onInitializationDone ERROR - wacPService is null", ERR_LEVEL);
			b.putString("failMessage", "WAC wacPService is null when firing the transaction");
			b.putString("failPoint", "onInitializationDone - wacPService check");
			b.putString("failException", "NONE - wacPService if clause");
	
			finishWithData(WAC_INIT_ERR, b);
			return;
	}

	if (items == null) {
		dlog("onInitializationDone ERROR - Items==null", ERR_LEVEL);
		b.putString("failMessage", "Items catalog is NULL");
		b.putString("failPoint", "onInitializationDone - items null check");
		b.putString("failException", "NONE - items null if clause");

		finishWithData(WAC_INIT_ERR, b);
		return;
	}

	if (items.size() < 1) {
		dlog("onInitializationDone ERROR - Items <=0", ERR_LEVEL);
		b.putString("failMessage", "No items retrieved for the passed appID");
		b.putString("failPoint", "onInitializationDone - items size check");
		b.putString("failException", "NONE - items size if clause");

		finishWithData(WAC_INIT_NO_ITEMS_ERR, b);
		return;
	}

	if (strItemId == null) {
		dlog("onInitializationDone ERROR - ItemID == null", ERR_LEVEL);
		b.putString("failMessage", "PurchaseItemID is null");
		b.putString("failPoint", "onInitializationDone - itemID null check");
		b.putString("failException", "NONE - itemID null if clause");

		finishWithData(NO_ITEMID_ERR, b);
        return;
	}

	// Covers an "itemID" extra that is present but empty, which passes the null check in onCreate.
	if (strItemId.isEmpty()) {
		dlog("onInitializationDone ERROR - ItemID is empty", ERR_LEVEL);
		b.putString("failMessage", "PurchaseItemID is empty");
		b.putString("failPoint", "onInitializationDone - itemID empty check");
		b.putString("failException", "NONE - itemID empty if clause");

		finishWithData(NO_ITEMID_ERR, b);
		return;
    }
	
	// The reference code identifies the ongoing payment transaction
	String refCode = strReferenceCode;
	
		// Everything is fine here, trigger the reserve payment option
		WacNapiContext.getInstance().getPaymentService()
		.reservePayment(this, mProps.getProperty(WAC_APPID_KEY),
				strItemId, refCode);

	}

	/*
	 * The first method to be called upon Activity creation It searches for
	 * Extras first, If no extras found the debug stays true. If the
	 * Credentials ResourceName is not set, it uses "wac.properties"
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mmsbillinglayout);

		// Do needed initialization - Get the executing parameters

		try {
			// All extras are read inside this try. An exception only records the last error, and
			// startup continues with whatever fields were already set.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				// A missing item id ends the activity at once with NO_ITEMID_ERR; initialization
				// never starts.
				strItemId = extras.getString("itemID");

				if (strItemId == null) {
					Bundle b = new Bundle();

					b.putString("failMessage", "No ItemID passed");
					b.putString("failPoint", "onCreate");
					b.putString("failException", "NONE - Retrieving data from the extras");

					finishWithData(NO_ITEMID_ERR, b);
					return;

				}


				strCredentialsRes = extras.getString("credentialsRes");
				if (strCredentialsRes == null) {
					strCredentialsRes = DEFAULT_CREDENTIALS_RES_NAME;
				}

				strReferenceCode = extras.getString("operationCode");
				if (strReferenceCode == null) {
					// A random UUID string is 36 characters with four hyphens. Taking the first 32
					// characters keeps the hyphens and drops the last four hex digits.
					strReferenceCode = UUID.randomUUID().toString()
							.substring(0, 32);
				}

				strPdTitle = extras.getString("progressTitle");
				if (strPdTitle == null) {
					strPdTitle = DEFAULT_INIT_PROGRESS_TITLE;
				}

				strPdMessage = extras.getString("progressMessage");
				if (strPdMessage == null) {
					strPdMessage = DEFAULT_INIT_PROGRESS_MESSAGE;
				}

				DEBUG = extras.getBoolean("debugMode");
				// Missing boolean keys read as false, so spoofing stays off unless "dbgSpoof" is
				// explicitly true.
				bDbgSpoof = extras.getBoolean("dbgSpoof");
				strDbgSpoofIP = extras.getString("dbgSpoofIP");

				if ( (strDbgSpoofIP == null) && (bDbgSpoof==true)) {
					strDbgSpoofIP = DEFAULT_SPOOF_IP;
				}

				if (DEBUG == true) {
					 dlog("Extras retrieved", DBG_LEVEL);
					 dlog("ItemId : " + strItemId, DBG_LEVEL);
					 dlog("CredentialsRes : " + strCredentialsRes, DBG_LEVEL);
					 dlog("opCode : " + strReferenceCode, DBG_LEVEL);
					 dlog("ProgressTitle : " + strPdTitle, DBG_LEVEL);
					 dlog("ProgressMessage : " + strPdMessage, DBG_LEVEL);
					 dlog("DebugMode : " + String.valueOf(DEBUG), DBG_LEVEL);
					 dlog("Spoofing : " + String.valueOf(bDbgSpoof), DBG_LEVEL);
					 dlog("Spoof IP : " + strDbgSpoofIP, DBG_LEVEL);
				}
			}
		} catch (Exception ex) {
			setLastError("Exception caught in onCreate\n" + ex.getMessage());
		}

		// Covers the case where the intent had no extras, leaving the initial empty string.
		if (strCredentialsRes.length() < 1) {
			strCredentialsRes = DEFAULT_CREDENTIALS_RES_NAME;
		}

		// Initialize the Billing engine with the Credentials Resource file name
		if (!InitWACBilling(strCredentialsRes)) {
			dlog("InitWACBilling Failed during onCreate", ERR_LEVEL);
// Error handling - Return to the payment activity
			Bundle b = new Bundle();
			b.putString("failMessage", "WAC payment api initialization failure");
			b.putString("failPoint", "onCreate - InitWACBilling call");
			// Carries whatever setLastError recorded most recently.
			b.putString("failException", getLastError());
	
			finishWithData(WAC_INIT_ERR, b);

		}

	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	/*
	 * This function is called when the system is about to destroy the activity
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		dlog("onActivityResult called", VRB_LEVEL);
		String strTxId = "NA";
		Bundle b = new Bundle();

		// The cases are the payment service's result codes. Any other code falls to default and
		// leaves the activity open without a result.
		switch (resultCode) {
		case 2001: // RESULT_PAYMENT_OK
			Log.d(TAG, "onActivityResult called + RESULT_PAYMENT_OK");
			// Converts the returned intent into a charged Transaction; currency, amount, end-user
			// id and reference code are copied into the result bundle.
			Transaction transaction = wacPService.processChargePaymentTransactionResults(data);

			b.putString("successMessage", "PaymentOK");

			String strCurrency = transaction.getAmountTransaction()
					.getPaymentAmount().getChargingInformation().getCurrency();
			double totalAmount = transaction.getAmountTransaction()
					.getPaymentAmount().getTotalAmountCharged();
			String strEndUserId = transaction.getAmountTransaction()
					.getEndUserId();
			strTxId = transaction.getAmountTransaction()
					.getReferenceCode();
			b.putString("currency", strCurrency);
			b.putDouble("amount", totalAmount);
			b.putString("wacEndUserId", strEndUserId);
			b.putString("wacTxId", strTxId);

			finishWithData(PAYMENT_OK, b);
			

			break;
		case 2002: // RESULT_PAYMENT_BAD
			dlog("onActivityResult called + RESULT_PAYMENT_BAD", VRB_LEVEL);

					
			b.putString("failMessage", "Payment error!");
			b.putString("failPoint",
					"WacNapiPayment.RESULT_PAYMENT_BAD");
			b.putString("failException", "NONE - case clause");

			finishWithData(PAYMENT_ERR, b);
			break;
		case 2006: // RESULT_OPERATOR_BAD
			dlog("onActivityResult called + RESULT_OPERATOR_BAD", VRB_LEVEL);

			b.putString("failMessage", "Operator error!");
			b.putString("failPoint",
					"WacNapiPayment.RESULT_OPERATOR_BAD:");
			b.putString("failException", "NONE - case clause");

			finishWithData(OPERATOR_ERR, b);
			break;
		case 2004: // RESULT_TRANSACTION_LIST_BAD
			dlog("onActivityResult called + RESULT_TRANSACTION_LIST_BAD", VRB_LEVEL);

			b.putString("failMessage", "Tx List error!");
			b.putString("failPoint",
					"WacNapiPayment.RESULT_TRANSACTION_LIST_BAD");
			b.putString("failException", "NONE - case clause");

			finishWithData(TX_LIST_ERR, b);
			break;
		case 2003: // RESULT_TRANSACTION_LIST_OK
			TransactionList list = wacPService
					.processTransactionListResults(data);
			// Only the number of amount transactions in the list is returned, under "tSize".
			int tSize = list.getPaymentTransactionList().getAmountTransaction()
					.size();
			
			dlog("TxList size " + tSize, VRB_LEVEL);
			
			b.putInt("tSize", tSize);
			b.putString("successMessage", "TxListOK");
			
			finishWithData(TX_LIST_OK, b);

			break;
		case 2007: // RESULT_CHECK_TRANSACTION_OK
			dlog("onActivityResult called + RESULT_CHECK_TRANSACTION_OK",
					VRB_LEVEL);

			try {
				Transaction checkTransaction = wacPService
						.processTransactionCheckResults(data);
				// A successful check only logs and leaves the activity open. A null transaction, a
				// missing server reference or any exception finishes with CHARGE_PAYMENT_ERR.
				if (checkTransaction != null
						&& checkTransaction.getAmountTransaction()
								.getServerReferenceCode() != null) {
					String logData = checkTransaction.getAmountTransaction()
							.getServerReferenceCode();
					dlog("Check Transaction Success!!! " + logData, VRB_LEVEL);
				} else {

					b.putString("failMessage", "Invalid transaction!");
					b.putString(
							"failPoint",
							"onActivityResult-case WacNapiPayment.RESULT_CHECK_TRANSACTION_OK");
					b.putString("failException", "NONE - if clause");

					finishWithData(CHARGE_PAYMENT_ERR, b);

				}
			} catch (Exception e) {
				e.printStackTrace();
				b.putString("failMessage", "Invalid transaction!");
				b.putString("failPoint",
						"onActivityResult-case WacNapiPayment.RESULT_CHECK_TRANSACTION_OK");
				b.putString("failException", e.getMessage());

				finishWithData(CHARGE_PAYMENT_ERR, b);

			}
			break;
		case 2008: // RESULT_RESERVE_PAYMENT_OK
			dlog("onActivityResult called + RESULT_RESERVE_PAYMENT_OK", VRB_LEVEL);
			// capture the purchased item
			ReservedTransaction reserve = wacPService
					.processReservePaymentResults(data);
			// we now have a reserve and can send the capturePayment request.
			dlog("got reserve with token " + (reserve.getAccessToken() != null ? "(set)" : "null"), VRB_LEVEL);
			try {
				// Starts the capture; the charge outcome returns through onActivityResult again,
				// so the activity stays open here.
				wacPService.capturePayment(this, reserve);
			} catch (NapiException e) {
				e.printStackTrace();
				b.putString("failMessage", "Capture payment failed!");
				b.putString(
						"failPoint",
						"onActivityResult-case WacNapiPayment.RESULT_RESERVE_PAYMENT_OK");
				b.putString("failException", e.getMessage());

				finishWithData(CHARGE_PAYMENT_ERR, b);
				// Exits the switch so the "request sent" logs below are skipped after a failed
				// capture.
				break;

			}
			dlog("Capture payment request sent", VRB_LEVEL);
			
			dlog("Waiting for the actual charge message", VRB_LEVEL);
			
			
			break;

		default:
			break;
		}

	}


	// The logging method
	private void dlog(String message, int level) {

		// Nothing is logged while DEBUG is false, whatever the level. An unknown level falls back
		// to verbose. The Log.d call in onActivityResult bypasses this gate.
		if (DEBUG == true) {
			switch (level) {
			case 0:
				Log.e(TAG, message);
				break;
			case 1:
				Log.w(TAG, message);
				break;
			case 2:
				Log.v(TAG, message);
				break;
			case 3:
				Log.d(TAG, message);
				break;
			default:
				Log.v(TAG, message);
				break;
			}

		}

	}

	
	/**
	 * Called only when DEBUG is true, once per catalog item, and joins the fields with " ; "
	 * separators.
	 */
	private String buildItemDbgString(Item item) {
		String itemText = "";
		itemText += "Item ID : " + item.getItemId();
		itemText += " ; Item Description : " + item.getDescription();
		itemText += " ; Item Price : " + item.getPrice();
		itemText += " ; Item Currency : " + item.getCurrency();
		
		return itemText;
	}
	

}
