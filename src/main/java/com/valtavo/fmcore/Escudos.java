/*
 * Runs the shield-shop screen: it lists shield packs from the server catalog in receivedData and
 * offers three ways to pay for a chosen pack, which are Google in-app billing, a PayPal web
 * checkout and WAC operator billing. A row tap stores its index in rowSelected and opens the
 * payment-method panel; each payment listener then reads BILLING_CATALOG at that index. Google
 * results come back through EscudosPurchaseObserver, which is registered in onStart and
 * unregistered in onStop. WAC results come back through onActivityResult. Item ids for WAC are
 * matched to catalog rows later, by InitializeWACTask, after populateList has built
 * BILLING_CATALOG.
 */
package com.valtavo.fmcore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.billing.BillingService;
import com.valtavo.billing.Consts;
import com.valtavo.billing.PurchaseDatabase;
import com.valtavo.billing.PurchaseObserver;
import com.valtavo.billing.ResponseHandler;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Base64;
import com.valtavo.utils.Database;
import com.valtavo.utils.NetUtils;
import com.valtavo.utils.iPhoneDialog;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyVideoNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Tapjoy video notifier as well, because the offers row passes this activity to
 * initVideoAd; the three video callbacks only log.
 */
public class Escudos extends CommonActivity implements TapjoyVideoNotifier {
	private static final boolean DEBUG = false;
	LinearLayout lista = null;
	TextView tvEscudos = null;
	LinearLayout llMetodosDePago = null;
	ImageView botGoogleCheckout = null;
	ImageView botPayPalCheckout = null;
	ImageView botWacCheckout = null;
	/**
	 * Parallel arrays indexed by catalog row, the same index stored as the buy button's tag.
	 * ItemIdWac stays null until InitializeWACTask fills it.
	 */
	String[] idItems, precios, escudos, ItemIdWac = null;
	/**
	 * Row chosen by the last buy tap; it stays -1 until a catalog row is tapped. Every payment
	 * listener and the WAC result handler index the catalog with it.
	 */
	int rowSelected = -1;
	
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	/**
	 * Static, so a prefix set through setPaypalPrefix applies to every instance; it goes into the
	 * PayPal item name ahead of the user id.
	 */
	private static String PAYPAL_PREFIX = "";
	/**
	 * Static and rebuilt by every populateList call; one entry per catalog row, holding the SKU,
	 * shield count, price, purchase payload and the WAC item id once known.
	 */
	private static CatalogEntry[] BILLING_CATALOG = null;
	private EscudosPurchaseObserver mEscudosPurchaseObserver;
	Handler mHandler;
	private BillingService mBillingService;
	private PurchaseDatabase mPurchaseDatabase;
	private ProgressDialog pd;
	
	private static final String TAG = "WACSAMPLE";
	private static final int DIALOG_TRANSACTIONS_LIST_SUCCESS = 3;
	private static final int DIALOG_TRANSACTIONS_LIST_FAIL = 4;
	private static final int DIALOG_CHARGE_PAYMENT_FAIL = 6;
	private static final int DIALOG_TRANSACTIONS_CHECK_SUCCESS = 7;
	private static final String WAC_APPID_KEY = "wac.appid";
	
	/**
	 * WAC product items last listed by InitializeWACTask.onPostExecute.
	 */
	List<Item> items;
	/**
	 * Set from checkBillingSupported in onCreate and updated again by the observer's
	 * onBillingSupported; the row listener reads it to enable the Google button.
	 */
	boolean inAppBilling = false;
	boolean bBotGoogleCheckoutOn = false;
	boolean bBotWac = false;
	/**
	 * WAC settings loaded from the wac.properties asset; it stays null when the asset cannot be
	 * opened, and then WAC is never initialized.
	 */
	private Properties mProps = null;
    private AndroidWacPaymentService mService = null;
    /**
     * Mobile country and network codes parsed from the SIM operator string; both stay 0 when the
     * SIM reports no operator, and then validarOperador matches no case.
     */
    private int mcc;
	private int mnc;
	/**
	 * Currency code that validarOperador sets; the WAC success branch of onActivityResult sends it
	 * to the server.
	 */
	String countryCode = "";
	String moneda = "";

    
    /**
     * Per-operator upper limits on the shield count of a pack that validarOperador allows for WAC
     * billing.
     */
    private static final int escudos_philippines_smart_max = 61;//Comparar MCC=515
	private static final int escudos_es_movistar_max = 42;//MCC=214 MNC=07
	private static final int escudos_germany_o2_max = 210;
	private static final int escudos_koreaS_kt_max = 210;
	private static final int escudos_koreaS_lgu_max = 210;
	private static final int escudos_koreaS_skTElecom_max = 210;
	private static final int escudos_serbia_telenor_max = 42;
	private static final int escudos_germany_telekom_max = 100;
	private static final int escudos_bulgarian_tagbg_max = 42;
	private static final int escudos_usa_att_max = 100;
	
	//--------------------------------------------------------------
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// Prepare data
		if (Database.db.getVarSession("jugando", "").equals("0")) 
		{ // No jugando
			// The two layouts swap roles depending on whether the session is in play; the
			// "jugando" value must agree with actualizarTextosEscudos, which looks up header views
			// that only one of the layouts has.
			currentLayout = R.layout.escudos_conf;
			currentConfLayout = R.layout.escudos;
		} 
		else 
		{ // Jugando
			currentLayout = R.layout.escudos;
			currentConfLayout = R.layout.escudos_conf;
		}
    	
		// Must be set before super.onCreate, because the parent reads these fields while it builds
		// the screen.
		currentHelpPage = "portada&ancla=escudos";
    	currentConsejero = null;

    	// Call parent
        super.onCreate(savedInstanceState);
        
        // Tapjoy
		TapjoyConnect.requestTapjoyConnect(context, TAPJOY_API_ID,
				TAPJOY_API_KEY);
		// Ties Tapjoy offers to the session's user id, with "0" when the session has none.
		TapjoyConnect.getTapjoyConnectInstance().setUserID(
				Database.db.getVarSession("user_rm", "0"));
		
		// Flurry Agent
		if (!Compatibility.debuggable) 
		{
			FlurryAgent.onPageView();  
			FlurryAgent.logEvent("Activity: "+getLocalClassName(), true); 
		}
    	
        // Textos
    	actualizarTextosEscudos();
        
    	// Recuperar objetos
		lista = (LinearLayout) findViewById(R.id.lista);
        tvEscudos = (TextView)findViewById(R.id.esc_escudos);
        llMetodosDePago = (LinearLayout)findViewById(R.id.ll_metododepago);
        botGoogleCheckout = (ImageView)findViewById(R.id.metp_google);
        botPayPalCheckout = (ImageView)findViewById(R.id.metp_paypal);
        botWacCheckout = (ImageView)findViewById(R.id.metp_wac);
        
        // Ocultar elementos
        llMetodosDePago.setVisibility(View.GONE);

        // Handler para llamadas en separado
        mHandler = new Handler();

    	// The SIM operator is read before the WAC setup because validarOperador later relies on
    	// mcc and mnc.
    	TelephonyManager tel = (TelephonyManager) this
    	.getSystemService(Context.TELEPHONY_SERVICE);
    	countryCode = tel.getSimCountryIso();
    	        
    	// The operator string is the country code (three digits) followed by the network code. For
    	// example, "21407" gives mcc 214 and mnc 7.
    	String networkOperator = tel.getSimOperator();
    	if ((networkOperator != null) && (networkOperator.length() != 0)) {
    	mcc = Integer.parseInt(networkOperator.substring(0, 3));
    	mnc = Integer.parseInt(networkOperator.substring(3));
    	myLog("lucia", "mcc: " + mcc);
    	myLog("lucia", "mnc: " + mnc);
    	myLog("lucia", "countryCode: " + countryCode);
    	myLog("lucia", "SimOperator: " + networkOperator);
    	}

        // Listener de botones
        botPayPalCheckout.setOnClickListener(oclPayPalCheckout);
        
        // Create the Google BillingService
		mEscudosPurchaseObserver = new EscudosPurchaseObserver(handler);
		// The billing service needs the context set before checkBillingSupported binds to it. The
		// observer is registered here and again in onStart, so responses are caught from the first
		// screen onward.
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		// Closed in onDestroy together with unbinding the billing service.
		mPurchaseDatabase = new PurchaseDatabase(this);
		ResponseHandler.register(mEscudosPurchaseObserver);
		// The flag found here is only a first value; onBillingSupported may change it when the
		// asynchronous answer arrives.
		if (mBillingService.checkBillingSupported()) {
			inAppBilling = true;
			myLog("TOMAS", "inApp : true");
		} else {
			inAppBilling = false;
			myLog("TOMAS", "inApp : false");
		}
 		
        // Presentar datos iniciales
		actualizarDatos(receivedData);
        
        // Lista de ofertas	
        populateList();
        
        
        // Configuración WAC
    	if(Database.db.getVarSession("config_wac_abierto", "")
			.equals("1")) {
        // WAC is set up only when the session enables it. populateList has already run by this
        // point, so BILLING_CATALOG exists when InitializeWACTask matches items to it.
        if (mProps == null) {
        	try {
				// If open throws, mProps stays null and initializeWac is skipped. A failure in
				// load leaves a non-null, partly filled Properties.
				InputStream inputStream = getResources().getAssets().open("wac.properties");
				mProps = new Properties();
				mProps.load(inputStream);
			} catch (IOException e) {
				Log.e(TAG, "error al cargar fichero propiedades");
				System.err.println("Failed to open wac property file");
				e.printStackTrace();
			}
			
        	// Create the WAC BillingService, only with its credentials
    		if (mProps != null)
    			initializeWac();
        	
        }
    	} else {
			myLog(TAG, "WAC CERRADO");
		}
       

    }
       
    /**
     * Starts a Flurry session only in non-debuggable builds, mirroring the end of the session in
     * onStop.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Iniciar flurry
    	if (!Compatibility.debuggable) {
    		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
    		FlurryAgent.setContinueSessionMillis(30000);
    		FlurryAgent.setCaptureUncaughtExceptions(true);
    		try {
				FlurryAgent.onStartSession(this, CommonActivity.FLURRY_API_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	myLog("lucia", "ENTRA EN EL ON-start DE ESCUDOS!!");
    	
		// Registered again on every start because onStop unregisters it; without this, purchase
		// responses arriving after a restart would have no listener.
		ResponseHandler.register(mEscudosPurchaseObserver);
		
		// Hay que cambiar de versión, por lo que volvemos a la pantalla de login.
		if (Database.db.getVarSession("version_obsoleta", "1").equals("1")) {
			// The session value defaults to "1", so a session without it is also sent back to
			// Login; CLEAR_TOP removes the activities above Login.
			Intent i = new Intent(context, Login.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Login.firstTime = true;
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myStartActivity(i);

			Compatibility.Activity_overridePendingTransition(me, R.anim.slide_in_left, R.anim.slide_out_right);
		}
    }
    
    /**
     * The observer is unregistered after super.onStop, so it stays registered until this screen is
     * no longer visible.
     */
    @Override
    protected void onStop() {
    	if (!Compatibility.debuggable) 
		{
			FlurryAgent.endTimedEvent("Activity: "+getLocalClassName());
			FlurryAgent.onEndSession(this);
		}
    	
    	// Call parent
    	super.onStop();
		ResponseHandler.unregister(mEscudosPurchaseObserver);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
		// Both of these were created in onCreate, so they are released exactly once here.
		mPurchaseDatabase.close();
		mBillingService.unbind();
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	//--------------------------------------------------------------------------
	/* Métodos propios */
	//--------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		// A back press is consumed only while the payment panel is visible; it closes the panel
		// instead of leaving the screen.
		boolean consumido = false;
		
		// Diferentes actuaciones segun el codigo de tecla
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			if(llMetodosDePago.getVisibility() == View.VISIBLE) {
				closeMetodosDePago();
				consumido = true;
			} 
			break;
		}
		}

		// Any key not consumed here falls through to the parent's handling.
		return consumido || super.onKeyDown(keyCode, ev);
	}
	
	
	/**
	 * Plays a zoom-out on the panel's first child and hides the panel only when the animation
	 * ends; hiding it first would cut the animation off.
	 */
	private void closeMetodosDePago()
    {
    	// A new animation object is loaded on each call, so the listener belongs to this closing
    	// only.
    	final Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_out_center);
    	anim.setAnimationListener(new Animation.AnimationListener()
    	{
			@Override	public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				llMetodosDePago.setVisibility(View.GONE);
			}
    	});
    	llMetodosDePago.getChildAt(0).startAnimation(anim);
    }
    
    /**
     * The panel must be visible before the zoom-in starts, otherwise the animation would run on a
     * hidden view.
     */
    private void openMetodosDePago()
    {
    	llMetodosDePago.setVisibility(View.VISIBLE);
    	myStartAnimation(llMetodosDePago.getChildAt(0), R.anim.zoom_in_center);
    }
	
	@Override
    protected void actualizarDatos(JSONObject data) {
        // jugando defaults to true and is read from the session only when data is non-null. So a
        // call with null data, as from the purchase observer, always takes the home-button branch.
        boolean jugando = true;
        
    	tvEscudos.setText(""+Database.db.getVarSession("escudos", ""));
		
        // Cabecera
		if(data != null) {
			// The session object is read but not used further in this method.
			JSONObject session = data.optJSONObject("session");
			
	        if(Database.db.getVarSession("jugando", "").equals("0")) {
	        	jugando = false;
	        } else {
	        	jugando = true;
	        }
		}
		
        // When the session is not in play, the header "plus" buttons are disabled and greyed
        // instead of showing the home button.
        if(jugando) {
        	myLog("TOMAS", "Escudos.java: Debería mostrarse botón Home");
	        findViewById(R.id.pie_boton_home).setVisibility(View.VISIBLE);
        } else {
        	myLog("TOMAS", "Escudos.java: NO debería mostrarse botón Home");
	        findViewById(R.id.hd_boton_plusbudget).setEnabled(false);
	        findViewById(R.id.hd_boton_plusshields).setEnabled(false);
	        ((TextView)findViewById(R.id.hd_boton_plusbudget)).setTextColor(Color.GRAY);
	        ((TextView)findViewById(R.id.hd_boton_plusshields)).setTextColor(Color.GRAY);
        }
        
        // The parent is called last, so its own refresh runs after the shield count and buttons
        // are set here.
        super.actualizarDatos(data);
    }
    
    @Override
    protected void actualizarCabecera(JSONObject data) {
		// Lets the parent refresh its header values (including cab_escudos) before this copy of
		// the shield count is shown.
		super.actualizarCabecera(data);

		// Actualizar elementos
		if (tvEscudos != null) {tvEscudos.setText(""+cab_escudos);}
		myLog("TOMAS", "Escudos.java: actualizarCabecera(). Disponible: "+formatearDinero(Database.db.getVarSessionInt("disponible", 0)));
	}
    
    //--------------------------------------------------------------------------
    public static void setPaypalPrefix(String code) {
    	// Stored statically, so it is used by every later PayPal checkout until it is set again.
    	PAYPAL_PREFIX = code;
    }
    
    /**
     * Rebuilds the list from the "datos_catalogo" array in receivedData: one fixed Tapjoy offers
     * row first, then one row per catalog entry. The parallel arrays and BILLING_CATALOG are
     * filled at the same time.
     */
    void populateList() {
    	myLog(TAG, "populateList");
    	
    	// Without received data there is nothing to sell, so the activity finishes.
    	if (receivedData == null) {
			if( Compatibility.debuggable ) {
				Log.e(TAG, "**** Escudos.java: receivedData == null !!!");
			}
			
			myFinish();
		} else {
			// optJSONArray returns null when the key is missing; only the offers row is then
			// shown.
			JSONArray datos_catalogo = receivedData.optJSONArray("datos_catalogo");
			
			// Limpiar la zona de la lista que tenga elementos
			lista.removeAllViews();
			
			LayoutInflater inflate = LayoutInflater.from(context);
	        View v;
	        
	        // Añadir opción de ofertas (Tapjoy)
	        v = inflate.inflate(R.layout.item_escudos, lista, false);
	        // The offers row has no shield count and uses the reward title as its price text.
	        actualizarTextosEscudosItemEscudos(v);
	        ((TextView)v.findViewById(R.id.iesc_escudos)).setText("");
	        ((TextView)v.findViewById(R.id.iesc_precio)).setText(Database.db.getTextoDB("recompensa", "tit_propia2"));
	        // Tapping the offers row opens the Tapjoy offer wall rather than the payment panel.
	        TextView boton = (TextView)v.findViewById(R.id.iesc_bot_buy);
	        boton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// This activity is passed as the video notifier, so the video callbacks at the
					// end of the class receive the events.
					TapjoyConnect.getTapjoyConnectInstance().initVideoAd(Escudos.this);
					TapjoyConnect.getTapjoyConnectInstance().showOffers();
				}
			});
	        // Tag -1 marks the offers row; it never reaches the catalog listener, which would
	        // index BILLING_CATALOG with it.
	        boton.setTag(-1);
	        lista.addView(v);
	        
			// Recorrer cada entrada de catalogo
	        if(datos_catalogo != null) {
				// All arrays are sized to the catalog length, so a row's tag, the array indexes
				// and the BILLING_CATALOG index all agree.
				int lonCatalogo = datos_catalogo.length();
				
				
				idItems = new String [lonCatalogo];
				escudos = new String [lonCatalogo];
				precios = new String [lonCatalogo];
				// A fresh catalog replaces the static one on every call, dropping any WAC item ids
				// stored on the old entries.
				BILLING_CATALOG = new CatalogEntry[lonCatalogo];
				
				int catInd = 0;
				try {
					 // optString gives "" for a missing field, so a product without a SKU gets an
					 // empty sku; the row listener then keeps the Google button off for it.
					 for(catInd = 0; catInd < lonCatalogo; catInd++) {
						 JSONObject catalogo = datos_catalogo.getJSONObject(catInd);
		
						 // Recuperar valores
						 idItems[catInd] = catalogo.optString("product");
						 escudos[catInd] = catalogo.optString("escudos");
						 precios[catInd] = catalogo.optString("precio");
						
						// Insertar item
						v = inflate.inflate(R.layout.item_escudos, lista, false);
						actualizarTextosEscudosItemEscudos(v);
						((TextView)v.findViewById(R.id.iesc_escudos)).setText(escudos[catInd]);
						((TextView)v.findViewById(R.id.iesc_precio)).setText(precios[catInd]+"€");
						boton = (TextView)v.findViewById(R.id.iesc_bot_buy);
						boton.setOnClickListener(ocl);

						// The row index is stored as the tag; the shared listener ocl reads it
						// back into rowSelected.
						boton.setTag(catInd);
						lista.addView(v);
						
						// WAC ids are attached here only when an earlier WAC lookup already filled
						// ItemIdWac; otherwise InitializeWACTask sets them later through
						// setItemIdWac.
						if(ItemIdWac != null){
							BILLING_CATALOG[catInd] = new CatalogEntry(idItems[catInd], escudos[catInd], precios[catInd], Consts.Managed.UNMANAGED, ItemIdWac[catInd], "");
						} else {
							BILLING_CATALOG[catInd] = new CatalogEntry(idItems[catInd], escudos[catInd], precios[catInd], Consts.Managed.UNMANAGED);
						}
					 }
				} catch (JSONException e1) {
					// A malformed entry stops the loop, leaving the rows and catalog entries built
					// so far and null slots after them.
					return;
				}
			}	
		}
    }
    
    /**
     * Decides whether WAC billing applies to a pack of the given size on the current SIM operator,
     * and sets moneda as a side effect.
     */
    public boolean validarOperador(int Escudos){
    	boolean opVal = false;

		myLog("lucia", "CountryCode: " + countryCode + " mcc: " + mcc + "  mnc: " + mnc + "  Escudos: " + Escudos);


    	// Example: mcc 214 with mnc 7 and 42 shields returns true with "EUR". With 100 shields it
    	// returns false, but moneda is still set to "EUR". An mcc not listed returns false and
    	// leaves moneda unchanged.
    	switch(mcc){
    	case 515:   		
    		if(Escudos <= escudos_philippines_smart_max && (mnc == 3))
    			opVal = true;
    		moneda = "PHP";
    		break;
    	// For most countries moneda is set even when the operator or the size check fails.
    	case 214:
    		if(Escudos <= escudos_es_movistar_max && mnc == 7)
    			opVal = true;
    		moneda = "EUR";
    		break;
    	// Four network codes are accepted; each stays within the 210-shield limit.
    	case 450:
    		if(Escudos <= escudos_koreaS_kt_max && (mnc == 2 || mnc == 4 || mnc == 5 || mnc == 6 ))
    			opVal = true;
    		moneda = "KRW";
    		break;
    	// Only network 01 with at most 42 shields passes.
    	case 220:
    		if(mnc == 01 && Escudos <= escudos_serbia_telenor_max && mnc == 01)
    			opVal = true;
    		moneda = "RSD";
    		break;
    	// Networks 01 and 07 pass with at most 100 shields.
    	case 262:
    		if(Escudos <= escudos_germany_telekom_max && (mnc == 01 || mnc == 07))
    			opVal = true;
    		moneda = "EUR";
    		break;
    	// Here moneda is set only when the check passes.
    	case 310:
    		// Five network codes are accepted, each with at most 100 shields.
    		if(Escudos <= escudos_usa_att_max && (mnc == 90 || mnc == 380 || mnc == 410 || mnc == 560 || mnc == 680)) {
    			opVal = true;
    			moneda = "USD";
    		}
    		break;
    		
    	
    	}
    	
    	return opVal;
    }
	
	// Seleccion de un paquete de escudos
	View.OnClickListener ocl = new View.OnClickListener() {
		// Runs for each catalog row: it chooses which payment buttons are live for that row and
		// then opens the panel.
		@Override
		public void onClick(View view) {
			// The tag set in populateList is the catalog index that all later payment steps use.
			rowSelected = (Integer)view.getTag();

			// Google billing needs three things: support reported by the billing service, the
			// session flag set to 1, and a non-empty SKU for the row.
			if (inAppBilling && Database.db.getVarSessionInt(
					"CONFIG_ANDROID_INAPPBILLING", 0) == 1 && !BILLING_CATALOG[rowSelected].sku.equals("")) {
				// The flag stays in step with the button's listener; oclGoogleCheckout checks it
				// again before buying.
				bBotGoogleCheckoutOn = true;
				
				// Activar boton
 				botGoogleCheckout.setOnClickListener(oclGoogleCheckout);

 				// Quitar el tinte del boton
 				iPhoneDialog.tintView(botGoogleCheckout, Color.argb(0, 0, 0, 0));

				// Mostrar el OK sobre el boton
 				((ImageView)findViewById(R.id.metp_google_on)).setVisibility(View.VISIBLE);
			} else {
				// The listener is removed and the button is darkened with alpha 240 black, so the
				// button cannot buy anything.
				bBotGoogleCheckoutOn = false;
				
				// Desactivar boton
 				botGoogleCheckout.setOnClickListener(null);

 				// Oscurecer el boton
 				iPhoneDialog.tintView(botGoogleCheckout, Color.argb(240, 0, 0, 0));
 				
				// Ocultar el OK sobre el boton
 				((ImageView)findViewById(R.id.metp_google_on)).setVisibility(View.GONE);
			}
			
			// Rows without a WAC item id hide the WAC option completely.
			if(BILLING_CATALOG[rowSelected].itemIdWac == null){
				myLog("itemWAC=NULL");
				((RelativeLayout)findViewById(R.id.metp_rl_wac)).setVisibility(View.GONE);
				
 				botWacCheckout.setOnClickListener(null);
			} else {
				// The shield count is parsed from the catalog string, so a non-numeric count
				// throws here. The check also sets moneda, which the WAC result handler sends
				// later.
				if(validarOperador(Integer.parseInt(BILLING_CATALOG[rowSelected].escudos))){
					((RelativeLayout)findViewById(R.id.metp_rl_wac)).setVisibility(View.VISIBLE);
					// Activar boton de WAC
	 				botWacCheckout.setOnClickListener(oclWacCheckout);
				}else {
					myLog("operador no valido");
					((RelativeLayout)findViewById(R.id.metp_rl_wac)).setVisibility(View.GONE);
	 				botWacCheckout.setOnClickListener(null);
				}
			}
			// The panel opens only after every button has been set for the selected row.
			openMetodosDePago();
		}
	};
	
	// Pago con Google Checkout
	View.OnClickListener oclGoogleCheckout = new View.OnClickListener() {
		// Starts a Google in-app purchase for the selected row, or explains the other methods when
		// Google is off for that row.
		@Override
		public void onClick(View v) {
			if(!bBotGoogleCheckoutOn) {
				// Le mostramos un mensaje explicativo
				showDialog(Database.db.getTextoDB("pasarela", "mas_metodos"));
			} else {
				try{
					// The order id is the current time in milliseconds; put overwrites the earlier
					// oid in this entry's shared payload on every tap.
					BILLING_CATALOG[rowSelected].payload.put("oid", System.currentTimeMillis());
					myLog("TOMAS", "Escudos.java: Hemos añadido oid al payload en Checkout");
				}catch(JSONException e){
					myLog("TOMAS", "Escudos.java: No hemos podido añadir oid al payload en Checkout");
				}
				// The payload goes out as web-safe Base64 of its JSON, for example
				// {"esc":"50","pvp":"4.99","oid":...}. The observer decodes it back to credit
				// shields and notify the server.
				myLog("TOMAS", "Escudos.java: Payload enviado: " + Base64.encodeWebSafe(BILLING_CATALOG[rowSelected].payload.toString().getBytes(), false));
				try {
					// Failures to send the request are only printed; the panel closes either way.
					mBillingService.requestPurchase(BILLING_CATALOG[rowSelected].sku, Base64.encodeWebSafe(BILLING_CATALOG[rowSelected].payload.toString().getBytes(), false));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The outcome arrives later through EscudosPurchaseObserver.
				closeMetodosDePago();
			}
		}
	};
	
	// Pago con PayPal
	View.OnClickListener oclPayPalCheckout = new View.OnClickListener() {
		// Shows an explanation first; the browser opens only when the user accepts.
		@Override
		public void onClick(View v) {
			// Le mostramos un mensaje explicativo
			iPhoneDialog dlg = new iPhoneDialog(Escudos.this);
			dlg.setTitle(Database.db.getTextoDB("pasarela", "txt_paypal"));
			dlg.setMessage(Database.db.getTextoDB("pasarela", "info_paypal"));
			dlg.setCancelable(false);
			dlg.setButton(AlertDialog.BUTTON3, Database.db.getTextoDB("comun", "btn_aceptar"), new DialogInterface.OnClickListener() {
				@Override
                public void onClick(DialogInterface dialog, int which) {
					// The item name joins the localized buy text, the shield count, the app name
					// and a code made of PAYPAL_PREFIX and the session's user id.
					String texto = ""+Database.db.getTextoDB("pasarela", "txt_comprar")+ " "+ escudos[rowSelected]+ " "+Database.db.getTextoDB("comun", "escudos")+ " "+ "\""+getString(R.string.app_name)+"\""+ " cod:"+PAYPAL_PREFIX+Database.db.getVarSession("user_rm");
					// The three placeholders are filled in order below: $$$ gets the URL-encoded
					// item name, ### the row index and @@@ the catalog price string.
					String url = "https://www.paypal.com/cgi-bin/webscr" +
					"?cmd=_xclick&business=payments@merchant.example&lc=ES&item_name=$$$&item_number=###&amount=@@@&currency_code=EUR&button_subtype=services&no_note=1&bn=GameStudio";
					url = url.replace("$$$", URLEncoder.encode(texto));
					url = url.replace("###", ""+rowSelected);
					url = url.replace("@@@", precios[rowSelected]);
					// The notify address is built from gameURL, so the server is told about the
					// payment apart from the app.
					url += "&notify_url="+gameURL+"paypal/ipn.php";
					
					myLog("lucia", url);
					myLog("lucia","url paypal ->&notify_url="+gameURL+"paypal/ipn.php");
					// The payment itself happens in the browser; this screen gets no result back.
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(launchBrowser);
				}
			});
			dlg.setButton(AlertDialog.BUTTON1, Database.db.getTextoDB("comun", "btn_cancelar"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
            });
			dlg.show();
			
			// The panel is closed as soon as the dialog appears, before the user answers it.
			closeMetodosDePago();
		}
	};
	
	
	// Pago con WAC
	View.OnClickListener oclWacCheckout = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		        // A UUID string is 36 characters with hyphens; keeping the first 32 drops the last
		        // four hex digits and keeps the hyphens.
		        String refCode = UUID.randomUUID().toString().substring(0, 32);
		        myLog("lucia","1refCode: "+refCode);
		        
		        // Reserving the payment hands control to the WAC service; the result comes back to
		        // onActivityResult as code 2008, and a capture there leads to code 2001.
		        WacNapiContext.getInstance().getPaymentService()
                    .reservePayment(Escudos.this, mProps.getProperty(WAC_APPID_KEY), BILLING_CATALOG[Escudos.this.rowSelected].itemIdWac, refCode);
		}
	};
	
	//--------------------------------------------------------------------------
	// Resultados de WAC.
	//--------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The branch is chosen by resultCode alone, using the WAC service's result values;
		// requestCode is ignored.
		Log.d(TAG, "onActivityResult called");
		// One bundle is shared by whichever branch posts a failure dialog.
		final Bundle b = new Bundle();
		
		switch (resultCode) {
		// On success the transaction is read from the intent, and the server is told the shield
		// count, the charge code as oid, the charged amount and the moneda set earlier by
		// validarOperador.
		case 2001: { // Pago correcto
			Log.d(TAG, "onActivityResult called + RESULT_PAYMENT_OK");
			iPhoneDialog dlg = new iPhoneDialog(this);
			dlg.setTitle("WAC");
			dlg.setMessage(Database.db.getTextoDB("escudos", "wac_pago_completado"));
			dlg.setCancelable(false);
			dlg.setButton(AlertDialog.BUTTON3, Database.db.getTextoDB("comun", "btn_aceptar"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			dlg.show();
			
			// rowSelected must still point at the row that was paid for, since the server request
			// reads the shield count from that catalog entry.
			Transaction transaction = mService.processChargePaymentTransactionResults(data);
			
			// Notificar el pago al servidor
			new CommonActivity.ConnectToServerAsyncTask().execute(new CommonActivity.Connect_Holder[] {
					new CommonActivity.Connect_Holder("pagos_wac_android.php",
							"escudos=" + BILLING_CATALOG[rowSelected].escudos
							+ "&oid=" + transaction.getAmountTransaction().getPaymentAmount().getChargingInformation().getCode()
							+ "&pvp=" + transaction.getAmountTransaction().getPaymentAmount().getChargingInformation().getAmount().toString()
							+ "&moneda=" + moneda, 0, null, new Runnable() {
						@Override
						public void run() {}
					}) });
			
			// The panel is closed only on success; the failure branches leave it open.
			closeMetodosDePago();
			break;
		}
		// Shows a localized failure notice, and processError then queues a second dialog with the
		// service's own message.
		case 2002: { // Pago fallido
			Log.d(TAG, "onActivityResult called + RESULT_PAYMENT_BAD");
			iPhoneDialog dlg = new iPhoneDialog(this);
			dlg.setTitle("WAC");
			dlg.setMessage(Database.db.getTextoDB("escudos", "wac_no_completado"));
			dlg.setButton(AlertDialog.BUTTON1, Database.db.getTextoDB("comun", "btn_aceptar"), null);
			dlg.show();
			processError(data);
			break;
		}
		// The list size is passed through the bundle to the dialog shown for this id.
		case 2003: { // Lista de transacciones correcta
			myLog(TAG, "RESULT_TRANSACTION_LIST_OK");
			// The size comes from the transaction list in the processed result.
			int tSize = mService.processTransactionListResults(data).getPaymentTransactionList().getAmountTransaction().size();
			Log.d(TAG, "TxList size " + tSize);
			b.putInt("tSize", tSize);
			// Posted through mHandler, so the dialog shows after onActivityResult returns.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showDialog(DIALOG_TRANSACTIONS_LIST_SUCCESS, b);
				}
			});
			break;
		}
		// Same pattern as the payment failure: a fixed notice, then the detailed message through
		// processError.
		case 2004: { // Lista de transacciones fallida
			Log.d(TAG, "onActivityResult called + RESULT_TRANSACTION_LIST_BAD");
			iPhoneDialog dlg = new iPhoneDialog(this);
			dlg.setTitle("WAC");
			dlg.setMessage("RESULT_TRANSACTION_LIST_BAD");
			dlg.setButton(AlertDialog.BUTTON1, Database.db.getTextoDB("comun", "btn_aceptar"), null);
			dlg.show();
			processError(data);
			break;
		}
		// The WAC service rejected the operator even though validarOperador allowed it.
		case 2006: { // Operador no valido
			Log.d(TAG, "onActivityResult called + RESULT_OPERATOR_BAD");
			iPhoneDialog dlg = new iPhoneDialog(this);
			dlg.setTitle("WAC");
			dlg.setMessage(Database.db.getTextoDB("escudos", "wac_operador_invalido"));
			dlg.setButton(AlertDialog.BUTTON1, Database.db.getTextoDB("comun", "btn_aceptar"), null);
			dlg.show();
			processError(data);
			break;
		}
		// A check counts as valid only when the transaction exists and has a server reference
		// code.
		case 2007: { // Comprobacion de transaccion
			Log.d(TAG, "onActivityResult called + RESULT_CHECK_TRANSACTION_OK");
			try {
				Transaction checkTransaction = mService.processTransactionCheckResults(data);
				// Both null checks must pass before the success dialog; otherwise the fail dialog
				// is queued.
				if (checkTransaction != null && checkTransaction.getAmountTransaction().getServerReferenceCode() != null) {
					showDialog(DIALOG_TRANSACTIONS_CHECK_SUCCESS);
					// This break leaves the switch directly, so the failure steps below are
					// skipped.
					break;
				}
				// The fail text is stored in the bundle; onPrepareDialog puts it on the dialog.
				b.putString("failMessage", "Invalid transaction!");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showDialog(DIALOG_CHARGE_PAYMENT_FAIL, b);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				b.putString("failMessage", "Invaid transaction!");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showDialog(DIALOG_CHARGE_PAYMENT_FAIL, b);
					}
				});
			}
			break;
		}
		// A successful reservation is captured at once; the capture result comes back later as
		// code 2001.
		case 2008: { // Reserva de pago correcta
			Log.d(TAG, "onActivityResult called + RESULT_RESERVE_PAYMENT_OK");
			// The reservation's access token is only logged here.
			ReservedTransaction reserve = mService.processReservePaymentResults(data);
			Log.d(TAG, "got reserve with token " + reserve.getAccessToken());
			try {
				// A NapiException from the capture shows the fail dialog through the handler.
				mService.capturePayment(this, reserve);
			} catch (NapiException e1) {
				e1.printStackTrace();
				b.putString("failMessage", "Capture payment failed!");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showDialog(DIALOG_CHARGE_PAYMENT_FAIL, b);
					}
				});
			}
			// Logged even when the capture threw.
			Log.d(TAG, "Capture payment request sent");
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Takes the service's failure message from the intent extra, or a generic message when the
	 * intent or the extra is missing, and shows it in the shared fail dialog.
	 */
	private void processError(Intent data) {
		final Bundle b = new Bundle();
		// data may be null when the service returned no intent.
		if (data != null && data.hasExtra("cysarex.net.payment.result.fail.message")) {
			String errorMessage = data.getStringExtra("cysarex.net.payment.result.fail.message");
			b.putString("failMessage", errorMessage);
		} else {
			b.putString("failMessage", "Unable to communicate with WAC servers, please try again later.");
		}
		// Posted through mHandler so the managed dialog is shown after the current callback has
		// returned.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showDialog(DIALOG_CHARGE_PAYMENT_FAIL, b);
			}
		});
	}

	/**
	 * Builds only the WAC fail dialog; all other ids go to the parent.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The message is left unset here because onPrepareDialog supplies it for each showing.
		if (id != DIALOG_CHARGE_PAYMENT_FAIL) {
			return super.onCreateDialog(id);
		}
		// The only button is an accept button with no listener.
		iPhoneDialog dlg = new iPhoneDialog(this);
		dlg.setTitle("WAC");
		dlg.setButton(AlertDialog.BUTTON1, Database.db.getTextoDB("comun", "btn_aceptar"), null);
		return dlg;
	}

	/**
	 * A managed dialog is built once per id and then reused, so each showing takes the message of
	 * its own bundle here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// Only the fail dialog takes its text from the bundle; the other ids are prepared by the
		// parent alone.
		if (id == DIALOG_CHARGE_PAYMENT_FAIL) {
			((iPhoneDialog) dialog).setMessage(args.getString("failMessage"));
		}
	}
    
    //--------------------------------------------------------------------------
	// Clases //.
	//--------------------------------------------------------------------------
	// Catalog record key fields

	private static class CatalogEntry {
		/**
		 * Google billing SKU; an empty string turns the Google option off for this row.
		 */
		public String sku;			// Identificador de item
		/**
		 * Shield count and price are kept as the catalog's strings, and both go into the payload.
		 */
		public String escudos;
		public String precio;
		/**
		 * Name and item id used for WAC; itemIdWac stays null until a WAC item matches this entry.
		 */
		public String nameWac;
		public String itemIdWac;
		public Consts.Managed managed;		// Tipo de item
		public int refCode;
		/**
		 * Sent as the Google developer payload; oid is added at purchase time.
		 */
		public JSONObject payload;	// {"oid":"XX","pvp":"YY","esc":"WW"}
		/**
		 * Builds an entry with a payload holding only the esc and pvp strings; the WAC fields stay
		 * null.
		 */
		public CatalogEntry(String sku, String escudos, String precio, Consts.Managed managed) {
			this.sku = sku;
			this.escudos = escudos;
			this.precio = precio;
			this.managed = managed;
			
			try {
				// Parsing "{}" only makes an empty object; the two puts then add the shield count
				// and the price.
				this.payload = new JSONObject("{}");
				this.payload.put("esc", ""+escudos);
				this.payload.put("pvp", ""+precio);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Same as the four-argument form but also sets the WAC item id and name.
		 */
		public CatalogEntry(String sku, String escudos, String precio, Consts.Managed managed, String itemId, String name) {
			this.sku = sku;
			this.escudos = escudos;
			this.precio = precio;
			this.managed = managed;
			this.itemIdWac = itemId;
			this.nameWac = name;
			
			try {
				this.payload = new JSONObject("{}");
				this.payload.put("esc", ""+escudos);
				this.payload.put("pvp", ""+precio);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Takes a ready JSON payload string; if it cannot be parsed, payload stays null and the
		 * Google listener would fail when adding oid.
		 */
		public CatalogEntry(String sku, String escudos, String precio, Consts.Managed managed, String payload) {
			this.sku = sku;
			this.escudos = escudos;
			this.precio = precio;
			this.managed = managed;
			
			try {
				// The caller's JSON is used as given, so esc and pvp are present only if the
				// string has them.
				this.payload = new JSONObject(payload);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * InitializeWACTask uses the setter to attach the matched WAC item id.
		 */
		public String getItemIdWac() {
			return itemIdWac;
		}

		public void setItemIdWac(String itemIdWac) {
			this.itemIdWac = itemIdWac;
		}
	}	
	
	//--------------------------------------------------------------------------
	private class EscudosPurchaseObserver extends PurchaseObserver {
		/**
		 * The handler is passed to the parent observer along with the activity.
		 */
		public EscudosPurchaseObserver(Handler handler) {
			super(Escudos.this, handler);
		}
		
		/**
		 * Called when support for in-app billing is determined.
		 * 
		 * @param supported true if in-app billing is supported.
		 */
		@Override
		public void onBillingSupported(boolean supported) {
			// Updates the flag that the row listener reads when it decides whether the Google
			// button is live.
			if (Consts.DEBUG) {
				Log.i(TAG, "supported: " + supported);
			}
			
			if (supported) {
				myLog("Billing supported");
				inAppBilling = true;
			} else {
				myLog("Billing unsupported");
				inAppBilling = false;
			}
			
		}

		/**
		 * Called when a purchase state changes.
		 * 
		 * If the purchase state is PURCHASED, the shields in the payload
		 * are added to the session.
		 * 
		 * @param purchaseState purchaseState of the product.
		 * @param itemId Android Market item identifier.
		 * @param quantity the quantity of this item purchased.
		 * @param purchaseTime the time the product was purchased, in
		 * milliseconds since the epoch (Jan. 1, 1970).
		 * @param developerPayload any developer information passed
		 * in at the time of purchase.
		 */
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			// Only a PURCHASED state changes the session; other states are just logged.
			myLog("Escudos.java: Entramos en onPurchaseStateChange");
			if (Consts.DEBUG) {
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
						+ purchaseState);
			}

			// A missing payload is logged with the state alone.
			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
			}
			myLog(purchaseState + " " + itemId + " " + quantity + " " + purchaseTime + " " + developerPayload);
			
			
			// Credits shields once per PURCHASED notice, using the esc value carried in the
			// payload.
			if (purchaseState == Consts.PurchaseState.PURCHASED) 
			{
				JSONObject json = null;
				// Decode or parse errors are swallowed, leaving json null, which leads to the
				// error dialog.
				if (developerPayload != null) {
					try {
						// The payload was made with Base64.encodeWebSafe in oclGoogleCheckout, so
						// it is decoded the same way here.
						json = new JSONObject(new String(Base64.decodeWebSafe(developerPayload)));
					} catch (Exception e) {
					}
				}

				if(json != null) {
					int obtenidos = 0;
					
					if(json == null) {
						obtenidos = 0;
					} else {
						obtenidos = json.optInt("esc", 0);
					}
					
					// Adds to the stored count, or to cab_escudos when the session has none. For
					// example, 10 stored plus esc 50 saves "60".
					Database.db.setVarSession("escudos", ""+(Database.db.getVarSessionInt("escudos", cab_escudos)+obtenidos));
					// Both refreshes pass null, so they redraw from the session value just saved.
					actualizarCabecera(null);
					actualizarDatos(null);
					
					// The success text has $$$ replaced by the number of shields credited.
					showDialog(Database.db.getTextoDB("pasarela", "compra_checkout_ok").replace("$$$", ""+obtenidos));
				} else {
					// Tiene que venir siempre, es un error
					showDialog(Database.db.getTextoDB("pasarela", "compra_checkout_error"));
				}
			}
		}

		/**
		 * Called when a MARKET_PURCHASE_REQUEST intent is responded to.
		 * 
		 * @param request the PurchaseRequest object used in the request.
		 * @param responseCode the response status code.
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			// Handles only the answer to sending the request; shields are credited when the
			// purchase state changes to PURCHASED.
			if (Consts.DEBUG) {
				Log.d(TAG, request.mProductId + ": " + responseCode);
			}
			
			myLog("TOMAS", "Escudos.java: responseCode="+responseCode);
				
			// On RESULT_OK the order data is read back from the request's payload and sent to the
			// server.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				try {
					JSONObject json = null;
					String oid = ""; String pvp = ""; String esc = "";
					
					try {
						// If decoding fails, oid, pvp and esc stay empty strings and the server is
						// still notified.
						json = new JSONObject(new String(Base64.decodeWebSafe(request.mDeveloperPayload)));
						
						oid = json.optString("oid");
						pvp = json.optString("pvp");
						esc = json.optString("esc");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Final copies are needed because the values are used inside the anonymous
					// Runnable.
					final String foid = oid;
					final String fpvp = pvp;
					final String fesc = esc;
					
					// Notificar la compra al servidor
					(new Thread(new Runnable() {	
						@Override
						public void run() {
							// The network call runs on its own thread, keeping it off the UI
							// thread; misesion is a small JSON object holding the session's user
							// id.
							NetUtils.doConnect("pagos_envio_android.php",
									  "oid="+foid+
									  "&pvp="+fpvp+
									  "&escudos="+fesc+
									  "&misesion="+"{\"user_rm\":\""+Database.db.getVarSession("user_rm")+"\"}");
						}
					})).start();
					
					if (Consts.DEBUG) {
						Log.i(TAG, "purchase was successfully sent to server");
					}
					// Logged right after the thread starts, without waiting for the server's
					// reply.
					logProductActivity(request.mProductId, "sending purchase request");
				} catch (Exception e) {
					e.printStackTrace();
					
					if (Consts.DEBUG) {
						Log.i(TAG, "error procesing purchaseResponse");
					}

					// Reached only if building or starting the notification throws.
					showDialog(Database.db.getTextoDB("error", "compra_error"));
				}
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				if (Consts.DEBUG) {
					Log.i(TAG, "user canceled purchase");
				}
				
				// A user cancel and any other failure show the same localized canceled message.
				logProductActivity(request.mProductId, "dismissed purchase dialog");
				showDialog(Database.db.getTextoDB("pasarela", "compra_checkout_canceled"));
			} else {
				if (Consts.DEBUG) {
					Log.i(TAG, "purchase failed");
				}
				
				logProductActivity(request.mProductId, 
						"request purchase returned " + responseCode);
				
				// Covers every response code other than RESULT_OK and RESULT_USER_CANCELED.
				showDialog(Database.db.getTextoDB("pasarela", "compra_checkout_canceled"));
			}
		}
		
		/**
		 * Called when a RESTORE_TRANSACTIONS intent is responded to.
		 * 
		 * @param request the RestoreTransactions object used in the request.
		 * @param responseCode the response status code.
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			// Only a successful restore writes the flag; an error is just logged in debug builds.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				if (Consts.DEBUG) {
					Log.d(TAG, "completed RestoreTransactions request");
				}
				
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				// The flag goes into this activity's private preferences, keyed "db_initialized".
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("db_initialized", true);
				edit.commit();
			} else {
				if (Consts.DEBUG) {
					Log.d(TAG, "RestoreTransactions error: " + responseCode);
				}
			}
		}
	}
	
	/**
	 * Prefixes product events so they can be told apart in the log.
	 */
	private void logProductActivity(String product, String activity) {
		myLog( "logProduct: " + product + " # " + activity);
	}
	
	//--------------------------------------------------------------------------
	// UI.
	//--------------------------------------------------------------------------
	private void actualizarTextosEscudos()
    {
    	((TextView)findViewById(R.id.escudos_comun_tienes)).setText(Database.db.getTextoDB("comun", "tienes"));
    	((TextView)findViewById(R.id.escudos_escudos_compra_mas)).setText(Database.db.getTextoDB("escudos", "compra_mas"));
    	((TextView)findViewById(R.id.escudos_comun_escudos)).setText(Database.db.getTextoDB("comun", "escudos"));
        // The header views named in each branch exist only in the layout chosen for that play
        // state in onCreate.
        if(Database.db.getVarSession("jugando", "").equals("0")) {
	        ((TextView)findViewById(R.id.cab_bot_logout)).setText(Database.db.getTextoDB("mi_cuenta", "cerrar_ses"));
	        ((TextView)findViewById(R.id.hd_boton_plusbudget)).setText(Database.db.getTextoDB("comun", "mas"));
	        ((TextView)findViewById(R.id.hd_boton_plusshields)).setText(Database.db.getTextoDB("comun", "mas"));
        } else {
        	((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
            ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
            ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
            ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
            ((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
            ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
        }
        ((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
        ((TextView)findViewById(R.id.inc_dlg_selecciona_metodo_pago_pasarela_sel_metodo)).setText(Database.db.getTextoDB("pasarela", "sel_metodo"));
    }
    
    /**
     * Sets the localized labels inside one inflated row; populateList calls it for every row it
     * adds.
     */
    private void actualizarTextosEscudosItemEscudos(View vista) {
    	((TextView)vista.findViewById(R.id.item_escudos_comun_escudos)).setText(Database.db.getTextoDB("comun", "escudos"));
    	((TextView)vista.findViewById(R.id.iesc_bot_buy)).setText(Database.db.getTextoDB("comun", "comprar"));
    }

	/**
	 * Tapjoy video events only log.
	 */
	@Override
	public void videoReady() {
		myLog("EASY_APP", "VIDEO READY");
		
	}

	/**
	 * The Tapjoy status code is logged as received.
	 */
	@Override
	public void videoError(int statusCode) {
		myLog("EASY_APP", "VIDEO ERROR: "+statusCode);
		
	}

	/**
	 * Logs only; no reward is credited here.
	 */
	@Override
	public void videoComplete() {
		myLog("EASY_APP", "VIDEO COMPLETE");
		
	}
	
	// Resume the activity
		@Override
		protected void onResume() {
			// Every resume asks index_android.php for fresh data, then the Runnable redraws the
			// header from receivedData.
			super.onResume();

			// Actualizar cabecera
			new CommonActivity.ConnectToServerAsyncTask().execute(new CommonActivity.Connect_Holder[] {
					new CommonActivity.Connect_Holder("index_android.php", null, 256, null, new Runnable() {
						// The callback refreshes the header only; the shop list is not rebuilt.
						@Override
						public void run() {
							// Runs after the server reply has been stored in receivedData.
							actualizarCabecera(receivedData);
						}
					}) });
		}
	

		/**
		 * Shows a progress dialog, gets or creates the shared WAC payment service, and starts
		 * InitializeWACTask, whose onPostExecute dismisses the dialog. Needs mProps loaded
		 * beforehand.
		 */
		public void initializeWac() {
			 // Initialize the service.
	        pd = ProgressDialog.show(this, "Working..", "Loading available Items...", true,
	                    false);
	        // If WacNapiContext doesn't have PaymentService instance, create one.
	        if (WacNapiContext.getInstance().getPaymentService() == null) {
	            // A new service is created only when the shared context has none; otherwise the
	            // existing one is reused, and then the credential check below is skipped.
	            WacNapiContext.getInstance().setEndPoints(new WacEndpoints(10111));
	            AndroidWacPaymentService.setDebug(false);
	            mService = new AndroidWacPaymentService();
	            // Once stored in the context, later calls and other screens reuse this service.
	            WacNapiContext.getInstance().setPaymentService(mService);
	            
	            // Solo las claves: las propiedades contienen credenciales
	            Log.v("lucia", "Props: "+mProps.keySet().toString());
	            
	            // check credentials
		        boolean check = mService.checkBillingAvailability(mProps.getProperty(WAC_APPID_KEY), 
		                mProps.getProperty("wac.credential"), mProps.getProperty("wac.secret"), mProps.getProperty("wac.devname"));
		        
		        // The credential check turns the WAC row and its button on or off before any item
		        // is matched.
		        if(!check){
		        	myLog(TAG, "error en las credenciales WAC");
		        	((RelativeLayout) findViewById(R.id.metp_rl_wac)).setVisibility(View.GONE);
    				botWacCheckout.setOnClickListener(null);
		        }else {
		        	myLog(TAG, "credenciales WAC OK");
		        	((RelativeLayout) findViewById(R.id.metp_rl_wac)).setVisibility(View.VISIBLE);
		        	botWacCheckout.setOnClickListener(oclWacCheckout);
		        }
	            
	        } else {
	            // Otherwise, get it from WacNapiContext.
	            mService = WacNapiContext.getInstance().getPaymentService();
	        }

	        // Runs asynchronously; ItemIdWac is filled only when the task finishes, so the check
	        // just below can still see the earlier value.
	        new InitializeWACTask().execute();
	       
	        
	        // Only the property keys are logged, because the values hold the WAC credentials.
	        myLog(TAG, mProps.keySet().toString());
	        
	        // Indexing [0] assumes a non-empty array once it exists.
	        if(ItemIdWac != null)
	        	myLog("lucia",  ItemIdWac[0].toString());
	        else myLog("lucia",  "itemIdWac is NULL");
		}
		
		/**
		 * Repeats the credential check with the loaded properties and sets the WAC row's
		 * visibility to match. Unlike initializeWac, it leaves the button listener as it is.
		 */
		public boolean verificarCredenciales() {
			boolean check = mService.checkBillingAvailability(mProps.getProperty(WAC_APPID_KEY), 
	                mProps.getProperty("wac.credential"), mProps.getProperty("wac.secret"), mProps.getProperty("wac.devname"));
			
			if(!check){
				myLog(TAG, "error en las credenciales WAC");
			} else {
				myLog(TAG, "credenciales WAC OK");
			}
			
			// Visibility follows the check result.
			if(check) {
				((RelativeLayout) findViewById(R.id.metp_rl_wac)).setVisibility(View.VISIBLE);
			} else {
				((RelativeLayout) findViewById(R.id.metp_rl_wac)).setVisibility(View.GONE);
			}
			// Callers get the same result that decided the visibility.
			return check;
		}
		
		
		/**
		 * Initializes the WAC service off the UI thread, then on the UI thread lists WAC items and
		 * ties each one to the catalog entry with the same shield count.
		 */
		private class InitializeWACTask extends AsyncTask<String, Void, Object> {
	        
	        @Override
	        protected Object doInBackground(String ... args) {
	            Log.d(TAG, "Background thread for initialize starting");
	            // Any exception from initialize shows its message in the WAC fail dialog.
	            try {
	                
	                // The OAuth redirect URI is passed along with the credentials.
	                mService.initialize(mProps.getProperty(WAC_APPID_KEY),
	                        mProps.getProperty("wac.credential"), mProps.getProperty("wac.secret"), 
	                        mProps.getProperty("wac.devname"), mProps.getProperty("wac.redirectUriOAuth"));
	                
	            } catch (Exception e) {
	                e.printStackTrace();
	                final Bundle b = new Bundle();
	                b.putString("failMessage", e.getMessage());
	                // doInBackground runs off the UI thread, so the dialog is posted to mHandler.
	                mHandler.post(new Runnable() {
	                    public void run() {
	                        showDialog(DIALOG_CHARGE_PAYMENT_FAIL, b);
	                    }
	                });
	                // A null result tells onPostExecute to skip the item lookup.
	                return null;
	            }
	            // The service is returned only as a non-null success signal.
	            return mService;
	        }
	        
	        @Override
	        protected void onPostExecute(final Object result) {
	            // Dismissed in both outcomes, so the loading dialog never stays open.
	            if (pd != null)
	                pd.dismiss();
	            if (result != null) {
	                
	                // Product items are listed only after a successful initialize.
	                items = mService.listProductItems();
	                
	                // Sized from BILLING_CATALOG, so populateList must have built it first;
	                // entries that no WAC item matches stay null.
	                ItemIdWac = new String[BILLING_CATALOG.length];
	                
	                // Asociar cada item de WAC con su entrada del catalogo
	                for (Item item: items){
		                // The first word of a WAC item's description must equal a catalog shield
		                // count. For example, "50 shields" matches the entry whose escudos is
		                // "50".
		                String[] wacDesc = item.getDescription().split(" ");
	
		    			// Searches from the last entry down; when two entries have the same shield
		    			// count, the later one wins.
		    			for (int i = BILLING_CATALOG.length - 1; i >= 0; i--)
		                {
		    				
		                	if(wacDesc[0].equals(BILLING_CATALOG[i].escudos))
		                	{
		    					myLog("lucia", "itemID: " + BILLING_CATALOG[i].escudos + " " + wacDesc[0]);
		    					BILLING_CATALOG[i].setItemIdWac(item.getItemId());
		    					ItemIdWac[i] = item.getItemId();
		                		// Setting i to -1 ends the inner loop after the first match, so
		                		// each WAC item fills at most one entry.
		                		i = -1;
		                	}
		    			}
		                
	                	}
	
		            } else {
	    	            Log.d(TAG, "Service setup failure!!!");
	    	        }
	        }
	    }


	 
}
