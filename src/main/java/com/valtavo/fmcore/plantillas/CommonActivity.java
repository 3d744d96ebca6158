/*
 * Base activity shared by the app's screens; it sets up the full-screen window, a partial wake
 * lock, the header counters and the common header and footer buttons, then inflates currentLayout.
 * Server calls run through ConnectToServerAsyncTask, driven by a Connect_Holder that carries the
 * URL, post body, mode and flags. Each response updates the session store through Database,
 * refreshes the header with actualizarCabecera, and is either kept in receivedData or handed to
 * the next activity through the static lastReceivedData. The header values, the application
 * context, the DownloadCache thread and the most recent instances are static, so every screen
 * reads and changes the same state. A once-per-second ExpTimerTask redraws the energy countdown,
 * and bitmaps given to views by the setImageCache variants are collected in bmList and recycled in
 * onDestroy.
 */
package com.valtavo.fmcore.plantillas;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.Ayuda;
import com.valtavo.fmcore.ConfAdvBuscar;
import com.valtavo.fmcore.ConfBuscar;
import com.valtavo.fmcore.ConfLista;
import com.valtavo.fmcore.ConfMenu;
import com.valtavo.fmcore.Consejero;
import com.valtavo.fmcore.Escudos;
import com.valtavo.fmcore.Fichajes;
import com.valtavo.fmcore.Login;
import com.valtavo.fmcore.MainMenu;
import com.valtavo.fmcore.R;
import com.valtavo.fmcore.Tienda;
import com.valtavo.utils.Database;
import com.valtavo.utils.DownloadCache;
import com.valtavo.utils.FileUtils;
import com.valtavo.utils.JSON;
import com.valtavo.utils.iPhoneDialog;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Abstract base class. By the time onCreate calls setContentView, currentLayout must hold a real
 * layout id. Most views looked up afterwards are optional, and the code checks them for null
 * before use.
 */
public abstract class CommonActivity extends Activity {

	/**
	 * Log tag used by the one-argument myLog and by the "missing image" messages in the
	 * setImageCache variants.
	 */
	protected static final String TAG = "#APP_FMRM#";

	/**
	 * Acquired in onCreate and onStart and released in onStop and onDestroy. onDestroy also sets
	 * it to null, so no lifecycle method may touch it after that point.
	 */
	protected PowerManager.WakeLock mWakeLock;
	
	/**
	 * Request code for the help and adviser screens. onActivityResult does not check it; any
	 * canceled result refreshes the header.
	 */
	protected static final int REQUEST_SIMPLE_DIALOG = 2001;
	
	/**
	 * Intent extra names that double as keys in the instance-state bundle, so a recreated activity
	 * restores the same two flags.
	 */
	public static final String PARAM_SHOWSERVERDIALOG = "showServerDialog";
	public static final String PARAM_FROM_CONF = "fromConf";
	
	/**
	 * Keys into the bundle written by onSaveInstanceState and read back by onCreate. Each key must
	 * stay identical on both sides.
	 */
	private static final String SAVE_SCALE = "scaleDensity";
	private static final String SAVE_LAYOUT = "currentLayout";
	private static final String SAVE_CONSEJERO = "currentConsejero";
	private static final String SAVE_HELP = "helpPage";
	private static final String SAVE_RECEIVED = "receivedData";
	private static final String SAVE_HDR_PRESUP = "cab_presupuesto";
	private static final String SAVE_HDR_EXP = "cab_experiencia";
	private static final String SAVE_HDR_EXPMAX = "cab_experienciaMax";
	private static final String SAVE_HDR_EXPPCT = "cab_exp_porcentaje";
	private static final String SAVE_HDR_ESCUDOS = "cab_escudos";
	private static final String SAVE_HDR_SOCIOS = "cab_socios";
	private static final String SAVE_HDR_ENERGIA = "cab_energia";
	private static final String SAVE_HDR_ENERMAX = "cab_energiaMax";
	private static final String SAVE_HDR_LEVEL = "cab_level";
	private static final String SAVE_HDR_UPDATETIME = "cab_updateTime";
	private static final String SAVE_HDR_COUNTDOWN_ENER = "cab_countdown_energia";
	private static final String SAVE_HDR_COUNTDOWN_ENER_FAKE = "cab_countdown_energia_fake";
	
	/**
	 * Time spans counted in seconds: MINUTE is 60, HOUR is 3600, DAY is 86400 and WEEK is 604800.
	 */
	protected static final long MINUTE = 60;
	protected static final long HOUR = MINUTE * 60;
	protected static final long DAY = HOUR * 24;
	protected static final long WEEK = DAY * 7;

	/**
	 * Query template for the payment page. The markers $$$, ### and @@@ stand in the item_name,
	 * item_number and amount slots, and this class never replaces them.
	 */
	public static final String paypalQuery = "?cmd=_xclick&business=payments@store.example&lc=ES&item_name=$$$&item_number=###&amount=@@@&currency_code=EUR&button_subtype=services&no_note=1&bn=ExampleStudio";
	public static final String paypalSandboxURL = "https://www.sandbox.paypal.com/cgi-bin/webscr";
	public static final String paypalURL = "https://www.paypal.com/cgi-bin/webscr";
	
	/**
	 * Process-wide service handles and keys, empty or null until assigned. facebook must be
	 * non-null before logout, publishFacebook or a Facebook result code reaches it. ADMOB_API_KEY
	 * is passed as is to the banner built in onCreate.
	 */
	public static Facebook facebook = null;
	public static String gameURL = "";
	public static String FB_APP_KEY = "";
	public static String ADMOB_API_KEY = "";
	public static String FLURRY_API_KEY = "";
	public static DownloadCache dcache = null;
	public static String TAPJOY_API_KEY = "";
	public static String TAPJOY_API_ID = "";

	/**
	 * Result code that sends onActivityResult on to facebook.authorizeCallback.
	 */
	public static final int Facebook_Activity_ResultCode = -87130097;
	
	/**
	 * Display density, with -1 meaning not read yet. onCreate reads it once per process and saved
	 * state may overwrite it. It converts the fixed widths 82 (experience bar) and 85 (button
	 * text) into pixels.
	 */
	protected static float scale = -1;

	/**
	 * Application context, kept statically so static helpers and anonymous listeners can use it
	 * after the activity that set it has gone.
	 */
	public static Context context = null;
	/**
	 * Most recently created instance. The static ocl_mas* listeners call into it, whichever
	 * activity owns the clicked view.
	 */
	private static CommonActivity currentActivityInstance = null;
	/**
	 * Most recently resumed instance. onDestroy compares against it to decide whether to stop the
	 * shared download cache.
	 */
	private static CommonActivity resumedInstance = null;
	protected static Class<?> currentClass = null;
	protected CommonActivity me = null;
	/**
	 * Layout id passed to setContentView. When fromConf is set, onCreate replaces it with
	 * currentConfLayout.
	 */
	protected int currentLayout = 0;
	protected int currentConfLayout = 0;
	/**
	 * Lines handed to the Consejero screen. Null or empty hides the footer adviser button.
	 */
	protected String[] currentConsejero = null;
	/**
	 * Address opened in Ayuda. Null hides the footer info button and leaves it without a listener.
	 */
	protected String currentHelpPage = null;
	/**
	 * Last response stored for this screen by a MODE_NORMAL request. lastReceivedData is the
	 * static hand-off to the activity started by a MODE_ACTIVITY request; that activity's onCreate
	 * consumes it once.
	 */
	protected JSONObject receivedData = null;
	protected static JSONObject lastReceivedData = null;
	/**
	 * True while a request is in flight. onKeyDown then ignores back and reports every key as
	 * handled.
	 */
	protected boolean connecting = false;
	protected boolean showServerDialog = false;
	protected boolean fromConf = false;

	private MyAdManager myAd;

	/**
	 * Column indices into each equipImages row. Column 0 holds the team id and the others hold
	 * drawable ids.
	 */
	public static final int EQUIP_INDEX = 0;
	public static final int EQUIP_ICON16 = 1;
	public static final int EQUIP_ICON42BN = 2;
	public static final int EQUIP_LOGOFR1 = 3;
	public static final int EQUIP_LOGOFR2 = 4;
	
	/**
	 * Flat list of pairs: each even index holds a team id as text and the following odd index
	 * holds its display name.
	 */
	public static final String[] equipName = { "1", "Real Madrid",
												"2",  "FC Barcelona",
												"22", "AC Milan",
												"27", "Chelsea",
												"28", "Liverpool",
												"49", "Benfica"};
	/**
	 * One row per team: the numeric id first, then four drawable ids in EQUIP_ICON16 to
	 * EQUIP_LOGOFR2 order.
	 */
	public static final int[][] equipImages = { { 1, R.drawable.rmlogo16, R.drawable.rmlogo42byn, R.drawable.rmlogoframe01, R.drawable.rmlogoframe02 }, 
												{2, R.drawable.fcblogo16, R.drawable.fcblogo42byn, R.drawable.fcblogoframe01, R.drawable.fcblogoframe02},
												{22, R.drawable.acmlogo16, R.drawable.acmlogo42byn, R.drawable.acmlogoframe01, R.drawable.acmlogoframe02},
												{27, R.drawable.acmlogo16, R.drawable.acmlogo42byn, R.drawable.acmlogoframe01, R.drawable.acmlogoframe02},
												{28, R.drawable.acmlogo16, R.drawable.acmlogo42byn, R.drawable.acmlogoframe01, R.drawable.acmlogoframe02},
												{49, R.drawable.acmlogo16, R.drawable.acmlogo42byn, R.drawable.acmlogoframe01, R.drawable.acmlogoframe02},
												};
	
	/**
	 * Linear scan that returns the column IMAGE_CONST of the first row whose id matches. An
	 * unknown id yields 0. For example, getEquipImage(22, EQUIP_ICON16) reads row three, column 1.
	 * IMAGE_CONST must lie between 0 and 4 or the array access throws.
	 */
	public static int getEquipImage(int equip, int IMAGE_CONST) {
		int imagen = 0;
		for (int i=0; i < equipImages.length; i++) {
			if (equipImages[i][EQUIP_INDEX] == equip) {
				imagen = equipImages[i][IMAGE_CONST];
				break;
			}
		}
		return imagen;
	}
	
	/**
	 * Runs on the Timer thread once a second and posts all work to handler, so the views change
	 * only on the main thread. Example: with 125 seconds left it shows "  02:05". When the count
	 * reaches 0 it adds one energy point and restarts at cab_updateTime*60 seconds; a
	 * cab_updateTime of 1.5 gives 90.
	 */
	protected class ExpTimerTask extends TimerTask {
		@Override
		public void run() {
			me.handler.post(new Runnable() {
				@Override
				public void run() {
					// Only tvEnergiaTxt is checked, so any layout that has it must also have
					// tvEnergia.
					if (tvEnergiaTxt != null) {
						tvEnergiaTxt.setText(cab_countdown_energia_fake);
						String cad = "";
						// A positive server countdown overrides the local count on every tick.
						// Both are decremented together below, so they stay equal until the server
						// value reaches 0.
						if (cab_countdown_energia > 0) {
							tiempoAct = cab_countdown_energia;
						}
						// decrementando holds the result from the previous tick. The first tick
						// after the task starts, with the field still false, therefore shows the
						// full-energy label before counting down.
						if (decrementando) {
							int m = (int) (tiempoAct / 60);
							int s = (int) (tiempoAct % 60);
							cad += "  " + (m < 10 ? "0" : "") + m;
							cad += ":" + (s < 10 ? "0" : "") + s;
							tvEnergiaTxt.setText(cad);
							// An expired countdown adds one point locally. The else branch below
							// then restarts the countdown for the next point.
							if (tiempoAct <= 0) {
								cab_energia++;
							}
							tvEnergia.setText("" + cab_energia);
							if (tiempoAct > 0) {
								tiempoAct--;
								cab_countdown_energia--;
							}
							else {
								// Restarts at the full interval: minutes per point times 60 gives
								// seconds, because the task runs once per second.
								tiempoAct = (int) (cab_updateTime * 60);
							}
						}
						else {
							tvEnergiaTxt.setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
							tvEnergia.setText("" + cab_energiaMax);
							tiempoAct = (int) (cab_updateTime * 60);
						}
						// Counting continues only while energy is below the maximum, so the timer
						// stops adding points at the cap.
						decrementando = cab_energia < cab_energiaMax;							
					}
				}
			});
		}
	}

	/**
	 * Header values are static and shared by all activities. actualizarCabecera writes them,
	 * onSaveInstanceState saves them and onCreate restores them.
	 */
	protected static int cab_presupuesto = 0;
	protected static int cab_experiencia = 0;
	/**
	 * Default of 65 keeps the experience-bar division in actualizarCabecera away from zero before
	 * any data arrives.
	 */
	protected static int cab_experienciaMax = 65;
	protected static float cab_exp_porcentaje = 0;
	protected static int cab_escudos = 0;
	protected static int cab_socios = 0;
	protected static int cab_energia = 0;
	protected static int cab_energiaMax = 0;
	protected static int cab_level = 0;
	/**
	 * Minutes needed to regain one energy point; actualizarCabecera and ExpTimerTask multiply it
	 * by 60 to get seconds.
	 */
	protected static double cab_updateTime = 1;
	/**
	 * Seconds left, as sent by the server or kept in the session. 0 means no server countdown, and
	 * the local tiempoAct is used instead.
	 */
	protected static int cab_countdown_energia = 0;
	protected static String cab_countdown_energia_fake = "00:00";
	protected ImageView ivExp = null;
	protected TextView tvDinero = null;
	protected TextView tvExp = null;
	protected TextView tvEscudos = null;
	protected TextView tvSocios = null;
	protected TextView tvEnergia = null;
	protected TextView tvEnergiaMax = null;
	protected TextView tvEnergiaTxt = null;
	protected TextView tvLevel = null;
	protected LinearLayout llContent = null;
	protected LinearLayout llTransicion = null;
	protected LinearLayout llPlusX = null;
	protected LinearLayout llPlusXpublish = null;
	/**
	 * Seconds left on the displayed countdown, plus whether energy is below its maximum. Only
	 * ExpTimerTask and actualizarCabecera touch them.
	 */
	int tiempoAct = 0;
	boolean decrementando = false;

	/**
	 * Created in onResume only when null and cancelled and cleared in onStop, so at most one timer
	 * ticks per instance.
	 */
	private Timer expTimer = null;
	private ExpTimerTask expTimerTask = null;

	protected LinearLayout admobParent = null;
	protected AdView admob = null;

	/**
	 * Posted once when the connection-error dialog is acknowledged, then cleared. A successful
	 * response also clears it.
	 */
	protected Runnable runAfterError = null;
	
	/**
	 * Id of the managed connection-error dialog, which showDialog(int) builds through
	 * onCreateDialog.
	 */
	protected final int DLG_ERROR_CONEXION = 1000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A partial wake lock keeps the CPU running while the screen is alive. onStop releases it
		// and onStart takes it again.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock FantasyManager");
		mWakeLock.acquire();
		// Window features must be requested before setContentView, which is why these calls come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// Static references are reset on every creation, so the static listeners and helpers work
		// with the newest screen.
		context = getApplicationContext();
		me = this;
		currentClass = this.getClass();
		currentActivityInstance = this;
		if (scale < 0) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			scale = metrics.density;
		}
		Database.initialize(context);
		// The shared cache thread is started if it does not exist yet or an earlier onDestroy
		// stopped it.
		if (dcache == null || !dcache.isAlive()) {
			dcache = new DownloadCache(context, 0);
			dcache.start();
		}
	    // Saved state wins over intent extras and also overwrites the shared header statics with
	    // the values saved when this instance was torn down.
	    if (savedInstanceState != null) {
	    	receivedData = JSON.parse(savedInstanceState.getString(SAVE_RECEIVED));
	    	currentLayout = savedInstanceState.getInt(SAVE_LAYOUT);
	    	currentConsejero = savedInstanceState.getStringArray(SAVE_CONSEJERO);
	    	currentHelpPage = savedInstanceState.getString(SAVE_HELP);
	    	scale = savedInstanceState.getFloat(SAVE_SCALE);
	    	showServerDialog = savedInstanceState.getBoolean(PARAM_SHOWSERVERDIALOG);
	    	fromConf = savedInstanceState.getBoolean(PARAM_FROM_CONF);
	    	cab_presupuesto = savedInstanceState.getInt(SAVE_HDR_PRESUP);
	    	cab_experiencia	= savedInstanceState.getInt(SAVE_HDR_EXP);
	    	cab_experienciaMax = savedInstanceState.getInt(SAVE_HDR_EXPMAX);
	    	cab_escudos = savedInstanceState.getInt(SAVE_HDR_ESCUDOS);
	    	cab_socios = savedInstanceState.getInt(SAVE_HDR_SOCIOS);
	    	cab_energia = savedInstanceState.getInt(SAVE_HDR_ENERGIA);
	    	cab_energiaMax = savedInstanceState.getInt(SAVE_HDR_ENERMAX);
	    	cab_level = savedInstanceState.getInt(SAVE_HDR_LEVEL);
	    	cab_updateTime = savedInstanceState.getDouble(SAVE_HDR_UPDATETIME);
	    	cab_countdown_energia = savedInstanceState.getInt(SAVE_HDR_COUNTDOWN_ENER);
	    	cab_countdown_energia_fake = savedInstanceState.getString(SAVE_HDR_COUNTDOWN_ENER_FAKE);
	    }
	    else {
	    	Bundle extras = getIntent().getExtras();
	    	if (extras != null) {
		    	showServerDialog = extras.getBoolean(PARAM_SHOWSERVERDIALOG, false);
		    	fromConf = extras.getBoolean(PARAM_FROM_CONF, false);
	    	}
	    }
		// Coming from configuration swaps in the configuration layout and drops the adviser text,
		// so the footer adviser button is hidden below.
		if (fromConf) {
			currentConsejero = null;
			currentLayout = currentConfLayout;
		}
		
		// The memory figures only reach the log when Compatibility.debuggable is set, because
		// myLog checks that flag.
		System.gc();
		myLog("MEMLOG", "---");
		myLog("MEMLOG","DESPUÉS DE LIBERAR MEMORIA");
		myLog("MEMLOG","Memoria disponible: " + Runtime.getRuntime().totalMemory());
        myLog("MEMLOG", "Memoria libre después de liberar: " + Runtime.getRuntime().freeMemory());
        myLog("MEMLOG", "CA Native Heap Size: " + Debug.getNativeHeapSize());
        myLog("MEMLOG", "CA Native Heap Allocated Size: " + Debug.getNativeHeapAllocatedSize());
        myLog("MEMLOG", "CA Native Heap Free Size: " + Debug.getNativeHeapFreeSize());
        myLog("MEMLOG", "---");
        
		// A currentLayout of 0 is not a layout resource, so setContentView fails unless a real id
		// was set before this line.
		setContentView(currentLayout);
		
		System.gc();
		myLog("MEMLOG", "---");
		myLog("MEMLOG","DESPUÉS DE LIBERAR MEMORIA");
		myLog("MEMLOG","Memoria disponible: " + Runtime.getRuntime().totalMemory());
        myLog("MEMLOG", "Memoria libre después de liberar: " + Runtime.getRuntime().freeMemory());
        myLog("MEMLOG", "CA Native Heap Size: " + Debug.getNativeHeapSize());
        myLog("MEMLOG", "CA Native Heap Allocated Size: " + Debug.getNativeHeapAllocatedSize());
        myLog("MEMLOG", "CA Native Heap Free Size: " + Debug.getNativeHeapFreeSize());
        myLog("MEMLOG", "---");		

		// A banner is built only when the layout has a container for it, and only once per
		// instance.
		admobParent = (LinearLayout) findViewById(R.id.adViewParent);
		if (admobParent != null && admob == null) {
			myLog("DEVLOG",ADMOB_API_KEY);
		    admob = new AdView(this, AdSize.BANNER, ADMOB_API_KEY);
		    admobParent.addView(admob);
			request = new AdRequest();
			admob.loadAd(request);
		}
		
		// Each lookup may return null when the current layout lacks that view. Later code checks
		// most of them before use.
		llTransicion = (LinearLayout) findViewById(R.id.all_transicion);
		llPlusX = (LinearLayout) findViewById(R.id.plusx);
		llPlusXpublish = (LinearLayout) findViewById(R.id.nfic_layout);
		tvDinero = (TextView) findViewById(R.id.mm_tv_dinero);
		ivExp = (ImageView) findViewById(R.id.mm_iv_experiencia);
		tvExp = (TextView) findViewById(R.id.mm_tv_experiencia);
		tvEscudos = (TextView) findViewById(R.id.mm_tv_escudos);
		tvSocios = (TextView) findViewById(R.id.mm_tv_socios);
		tvEnergia = (TextView) findViewById(R.id.mm_tv_energia);
		tvEnergiaMax = (TextView) findViewById(R.id.mm_tv_energia_max);
		tvEnergiaTxt = (TextView) findViewById(R.id.mm_tv_energia_text);
		tvLevel = (TextView) findViewById(R.id.mm_tv_level);
		llContent = (LinearLayout) findViewById(R.id.content);
		// The plus panel starts hidden; showPlusXDialog makes it visible.
		if (llPlusX != null) {
			llPlusX.setVisibility(View.GONE);
		}

		// Logout is visible only for a Facebook session (login_fb of 1). INVISIBLE keeps its space
		// in the header.
		if (findViewById(R.id.cab_bot_logout) != null) {
			findViewById(R.id.cab_bot_logout).setVisibility(Database.db.getVarSessionInt("login_fb", 0) == 1 ? View.VISIBLE : View.INVISIBLE);
		}
		if (findViewById(R.id.cab_bot_logout) != null) {
			findViewById(R.id.cab_bot_logout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchLogOut();
				}
			});
		}
		if (findViewById(R.id.pie_boton_atras) != null) {
			findViewById(R.id.pie_boton_atras).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myFinish();
				}
			});
		}
		if (findViewById(R.id.pie_boton_home) != null) {
			findViewById(R.id.pie_boton_home).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBackHome();
				}
			});
		}
		// The button is disabled when clicked so a second tap cannot open two help screens;
		// onResume enables it again.
		if (findViewById(R.id.pie_boton_info) != null) {
			if (currentHelpPage == null) {
				findViewById(R.id.pie_boton_info).setVisibility(View.GONE);
			}
			if (findViewById(R.id.pie_boton_info) != null && currentHelpPage != null) {
				findViewById(R.id.pie_boton_info).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setEnabled(false);
						Intent intent = new Intent(me, Ayuda.class);
						intent.putExtra("url", currentHelpPage);
						startActivityForResult(intent, REQUEST_SIMPLE_DIALOG);
					}
				});
			}
		}
		// The adviser button gets its listener even while hidden, so showing it later needs no
		// extra wiring.
		if (findViewById(R.id.pie_boton_mou) != null) {
			if (currentConsejero == null || currentConsejero.length == 0) {
				findViewById(R.id.pie_boton_mou).setVisibility(View.GONE);
			}
			if (findViewById(R.id.pie_boton_mou) != null) {
				findViewById(R.id.pie_boton_mou).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchMou();
					}
				});
			}
		}
		
		// The store and shields screens do not get header links that would open themselves again.
		if (!currentClass.equals(Tienda.class)) {
			if (findViewById(R.id.cab_bot_budget) != null) {
				findViewById(R.id.cab_bot_budget).setOnClickListener(ocl_masDinero);
			}
			if (findViewById(R.id.cab_bot_partners) != null) {
				findViewById(R.id.cab_bot_partners).setOnClickListener(ocl_masSocios);
			}
			if (findViewById(R.id.cab_bot_energy) != null) {
				findViewById(R.id.cab_bot_energy).setOnClickListener(ocl_masEnergia);
			}
		}
		if (!currentClass.equals(Escudos.class)) {
			if (findViewById(R.id.cab_bot_shields) != null) {
				findViewById(R.id.cab_bot_shields).setOnClickListener(ocl_masEscudos);
			}
		}
		// The static hand-off from the previous request is consumed exactly once and replaces
		// anything restored from saved state.
		if (lastReceivedData != null) {
			receivedData = lastReceivedData;
			lastReceivedData = null;
		}
		// "msg" takes precedence over "error_txt" when both are present, and an empty text shows
		// nothing. Clearing the flag keeps onSaveInstanceState from saving true, so a recreated
		// screen does not show the message again.
		if (showServerDialog) {
			String errTxt = null;
			if (receivedData != null) {
				if (!receivedData.isNull("error_txt")) {
					errTxt = receivedData.optString("error_txt");
				}
				if (!receivedData.isNull("msg")) {
					errTxt = receivedData.optString("msg");
				}
				if (errTxt != null && !errTxt.equals("")) {
					showDialog(errTxt);
				}
			}
			showServerDialog = false;
		}

		// With null the header is filled from the session store rather than from a response.
		actualizarCabecera(null);
		
		System.gc();
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
		// Item id 101101 is what onMenuItemSelected checks for.
		MenuItem item = menu.add(Menu.NONE, 101101, Menu.NONE, Database.db.getTextoDB("comun", "salir"));
		item.setIcon(R.drawable.menuexit);
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	if (item.getItemId() == 101101) {
			// CLEAR_TOP finishes the screens above Login, and the exitgame extra is left for Login
			// to act on.
			Intent lanzar = new Intent(context, Login.class);
			lanzar.putExtra("exitgame", true);
			lanzar.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myStartActivity(lanzar);
			return true;
    	}
    	return super.onMenuItemSelected(featureId, item);
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Takes the lock again after onStop released it; the isHeld check avoids a second acquire.
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	@Override
	protected void onResume() {
		// The header is refreshed only when the stored response includes a session object.
		if (receivedData != null && !receivedData.isNull("session")) {
			actualizarCabecera(null);
		}
		// Fixed-rate scheduling with no delay draws the countdown at once and then every 1000 ms.
		if (expTimer == null) {
			expTimer = new Timer();
			expTimerTask = new ExpTimerTask();
			expTimer.scheduleAtFixedRate(expTimerTask, 0, 1000);
		}
		// dcache is shared and static. onDestroy of the last resumed activity stops it, so it is
		// restarted here if needed.
		resumedInstance = this;
		if (dcache == null || !dcache.isAlive()) {
			dcache = new DownloadCache(context, 0);
			dcache.start();
		}
		// Re-enables the footer buttons that launchMou and the info listener disable when clicked.
		if (findViewById(R.id.pie_boton_info) != null) findViewById(R.id.pie_boton_info).setEnabled(true);
		if (findViewById(R.id.pie_boton_mou) != null) findViewById(R.id.pie_boton_mou).setEnabled(true);

		if (!(me instanceof Login)) {
			// A session value config_android_abierto of 0 sends every screen except Login back to
			// Login, through a request to index_android.php with the backward animation.
			if (Database.db.getVarSessionInt("config_android_abierto", 1) == 0) {
				Intent vuelta = new Intent(context, Login.class);
				vuelta.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myStartActivity(vuelta, "index_android.php", CommonActivity.Connect_Holder.FLAG_ANIMATIONBACK);
			}
		}
		
		// The session language wins, falling back to the device language. setLanguage stores the
		// result in the session, so later resumes find it there.
		String lang = Database.db.getVarSession("idioma", null);
		if (lang == null) {
			lang = getCurrentLang();
		}
		if (lang != null) {
			setLanguage(lang);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Hides the loading overlay so it does not remain over the screen when the user returns.
		closeTransicion();
		super.onPause();
	}

	@Override
	protected void onStop() {
		closeTransicion();
		if (expTimer != null) {
			// The task, the timer and its queue are all cancelled. The field is set to null so
			// onResume can start a fresh timer.
			expTimerTask.cancel();
			expTimer.cancel();
			expTimer.purge();
			expTimer = null;
		}
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Any wake lock still held by this activity instance is released here.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		mWakeLock = null;
		// The cache stops only when no screen has resumed since, or when this screen was the last
		// to resume.
		if (dcache != null && (resumedInstance == null || resumedInstance == this)) {
			myLog("MEMLOG", "LA CACHÉ SE QUEDA ABIERTA");
			if (dcache.isAlive()) {
				myLog("MEMLOG", "LA CACHÉ ESTABA EN MARCHA");
			}
			// This stops the cache shared by all activities, unless another activity has resumed
			// since. The next onCreate, onResume or the factor-based setImageCache starts a new one.
			dcache.stopThread();
			dcache = null;
		}
		if (resumedInstance == this) {
			resumedInstance = null;
		}
		
		// Recycles every bitmap collected by the setImageCache variants. bmList can hold null
		// entries, which are skipped.
		for (int i = 0; i < bmList.size(); i++) {
			if (bmList.get(i) != null) {
				bmList.get(i).recycle();
				myLog("MEMLOG","BITMAP RECYCLE");
			}
		}
		bmList.clear();
		
		myLog("MEMLOG", "---");
		myLog("MEMLOG","ANTES DE LIBERAR MEMORIA");
		myLog("MEMLOG","Memoria disponible: " + Runtime.getRuntime().totalMemory());
        myLog("MEMLOG", "Memoria libre antes de liberar: " + Runtime.getRuntime().freeMemory());
        myLog("MEMLOG", "Native Heap Size: " + Debug.getNativeHeapSize());
        myLog("MEMLOG", "Native Heap Allocated Size: " + Debug.getNativeHeapAllocatedSize());
        myLog("MEMLOG", "Native Heap Free Size: " + Debug.getNativeHeapFreeSize());
        myLog("MEMLOG", "---");
        
		if (myAd != null) {
			myAd.onDestroy();
			Log.v("DEVLOG","myAd is algo");
		} else {
			Log.v("DEVLOG","myAd is NULL");
		}
		// Removes the banner's children and drops the references to the banner, its container and
		// the ad request.
		if (admob != null && admobParent != null) {
			admob.removeAllViews();
			admob.destroyDrawingCache();
			admobParent.destroyDrawingCache();
			admobParent.removeAllViews();
			admob = null;
			admobParent = null;
			request = null;
		}
		// Walks the view tree from R.id.raiz with LiberarMemoriaAT to detach background callbacks
		// and empty the groups.
		if (findViewById(R.id.raiz) != null) {
			LiberarMemoriaAT limemoria = new LiberarMemoriaAT();
			limemoria.execute((View) findViewById(R.id.raiz));
			myLog("MEMLOG","Liberamos memoria");
		}
		else {
			myLog("MEMLOG","No liberamos memoria");
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED is also what a child screen returns when it finishes without setting a
		// result. The header is reloaded from the session so values the child changed show here.
		if (resultCode == Activity.RESULT_CANCELED) {
			actualizarCabecera(null);
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Needs facebook to be non-null whenever that result code arrives.
		if (resultCode == Facebook_Activity_ResultCode) {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// While a request runs, back is ignored and the method returns true, consuming every key.
    	// Otherwise back first closes a visible plus panel and only then finishes the screen.
    	if (keyCode == KeyEvent.KEYCODE_BACK && !connecting) {
    		if (llPlusX != null && llPlusX.getVisibility() == View.VISIBLE) {
    			this.closePlusXDialog();
    			return true;
    		}
   			myFinish();
    	}
    	return connecting;
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlgRet = null;
		// Builds the connection-error dialog from database texts. Its button hides the overlay and
		// posts runAfterError, if any, once.
		if (id == DLG_ERROR_CONEXION) {
			dlgRet = new iPhoneDialog(this);
			iPhoneDialog dlg = (iPhoneDialog) dlgRet;
			dlg.setMessage(Database.db.getTextoDB("error", "connection_timeout"));
			dlg.setButton(DialogInterface.BUTTON_NEUTRAL, Database.db.getTextoDB("comun", "btn_aceptar"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					closeTransicion();
					if (runAfterError != null) {
						handler.post(runAfterError);
						runAfterError = null;
					}
				}
			});
		} 
		else {
			dlgRet = super.onCreateDialog(id);
		}
		return dlgRet;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// receivedData is stored as JSON text, or null when absent; onCreate parses it back with
		// JSON.parse.
		outState.putString(SAVE_RECEIVED, (receivedData == null ? null : receivedData.toString()));
		outState.putInt(SAVE_LAYOUT, currentLayout);
		outState.putStringArray(SAVE_CONSEJERO, currentConsejero);
		outState.putString(SAVE_HELP, currentHelpPage);
		outState.putFloat(SAVE_SCALE, scale);
		outState.putBoolean(PARAM_SHOWSERVERDIALOG, showServerDialog);
		outState.putBoolean(PARAM_FROM_CONF, fromConf);
		outState.putInt(SAVE_HDR_PRESUP, cab_presupuesto);
		outState.putInt(SAVE_HDR_EXP, cab_experiencia);
	    outState.putInt(SAVE_HDR_EXPMAX, cab_experienciaMax);
	    outState.putFloat(SAVE_HDR_EXPPCT, cab_exp_porcentaje);
	    outState.putInt(SAVE_HDR_ESCUDOS, cab_escudos);
	    outState.putInt(SAVE_HDR_SOCIOS, cab_socios);
	    outState.putInt(SAVE_HDR_ENERGIA, cab_energia);
	    outState.putInt(SAVE_HDR_ENERMAX, cab_energiaMax);
	    outState.putInt(SAVE_HDR_LEVEL, cab_level);
	    outState.putDouble(SAVE_HDR_UPDATETIME, cab_updateTime);
	    outState.putInt(SAVE_HDR_COUNTDOWN_ENER, cab_countdown_energia);
	    outState.putString(SAVE_HDR_COUNTDOWN_ENER_FAKE, cab_countdown_energia_fake);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Sets both the JVM default locale and the application resources' locale, then stores the code
	 * in the session, where onResume reads it first.
	 */
	protected void setLanguage(String lang) {
		Locale loc = new Locale(lang);
		Locale.setDefault(loc);
		Configuration conf = new Configuration();
		conf.locale = loc;
		getApplicationContext().getResources().updateConfiguration(conf, null);
		Database.db.setVarSession("idioma", lang);
	}
	
	/**
	 * Returns the first two letters of the device language, or "en" when the language is empty.
	 * For example, a language of "es" stays "es".
	 */
	protected String getCurrentLang() {
		String idioma = Locale.getDefault().getLanguage();
		if (idioma != null && !idioma.equals("")) {
			idioma = idioma.substring(0, 2);
		} else {
			idioma = "en";
		}
		return idioma;
	}
	
	protected void launchMou() {
		// The adviser button stays disabled until onResume, which blocks repeated taps.
		findViewById(R.id.pie_boton_mou).setEnabled(false);
		Intent dialog = new Intent(me, Consejero.class);
		dialog.putExtra("text", currentConsejero);
		startActivityForResult(dialog, REQUEST_SIMPLE_DIALOG);
	}

	protected void launchLogOut() {
		String msgid;
		String botonid;
		
		// The prompt and confirm label depend on whether the session came from a Facebook login
		// (login_fb of 1) or not.
		if (Database.db.getVarSessionInt("login_fb", 0) == 1) {
			msgid = Database.db.getTextoDB("comun", "seguro_logout");
			botonid = Database.db.getTextoDB("comun", "cerrar_ses");
		}
		else {
			msgid = Database.db.getTextoDB("comun", "seguro_baja");
			botonid = Database.db.getTextoDB("comun", "borrar_part");
		}
		iPhoneDialog dlg = new iPhoneDialog(me);
		dlg.setTitle(msgid);
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, Database.db.getTextoDB("comun", "btn_cancelar"), (DialogInterface.OnClickListener) null);
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, botonid, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pagina;
				// A Facebook session goes to logout_android.php and also logs out of the SDK, with
				// any SDK exception swallowed. Otherwise the request goes to baja_android.php.
				if (Database.db.getVarSessionInt("login_fb", 0) == 1) {
					pagina = "logout_android.php";
					try {
						if (facebook != null)
							facebook.logout(context);
					} catch (Exception e) {
						if (Compatibility.debuggable)
							e.printStackTrace();
					}
				}
				else {
					pagina = "baja_android.php";
				}
				// Resets Login's static flags before the request, so the Login screen started
				// below sees them reset.
				Login.firstTime = true;
				Login.salirDelTodo = false;
				Intent intent = new Intent(context, Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Adding MODE_ACTIVITY to FLAG_ANIMATIONBACK is the same as or-ing them, since the
				// flag bit lies above the mode byte. The runnable clears the session and the
				// hand-off data, and onPostExecute posts it only after starting the Login intent
				// following a non-null response.
				new ConnectToServerAsyncTask().execute(new Connect_Holder(pagina, null, Connect_Holder.MODE_ACTIVITY + Connect_Holder.FLAG_ANIMATIONBACK, intent, new Runnable() {
					@Override
					public void run() {
						Database.db.session_ClearAll();
						receivedData = null;
						lastReceivedData = null;
					}
				}));
			}
		});
		dlg.show();
	}

	/**
	 * Opens the feed dialog with only the non-null fields, plus method stream.publish. facebook
	 * must be non-null. Either error shows the connection-timeout text, and a cancel does nothing.
	 */
	protected void publishFacebook(final String msg, final String link, final String name, final String caption, final String descrip, final String picture) {
		Bundle params = new Bundle();
		if (msg != null) {
			params.putString("message", msg);
		}
		if (name != null) {
			params.putString("name", name);
		}
		if (caption != null) {
			params.putString("caption", caption);
		}
		if (descrip != null) {
			params.putString("description", descrip);
		}
		if (link != null) {
			params.putString("link", link);
		}
		if (picture != null) {
			params.putString("picture", picture);
		}
		params.putString("method", "stream.publish");
		facebook.dialog(this, "feed", params, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				myLog(values.toString());
			}

			@Override
			public void onFacebookError(FacebookError e) {
				showDialog(Database.db.getTextoDB("error", "connection_timeout"));
				e.printStackTrace();
			}

			@Override
			public void onError(DialogError e) {
				showDialog(Database.db.getTextoDB("error", "connection_timeout"));
				e.printStackTrace();
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Overridable hook used by the footer back button and the back key; the base version only
	 * finishes.
	 */
	protected void myFinish() {
		finish();
	}

	protected void myFinish(int result, Intent data) {
		setResult(result, data);
		finish();
	}

	protected void myStartActivity(Class<?> clase) {
		Intent intent = new Intent(me, clase);
		myStartActivity(intent);
	}

	protected void myStartActivity(Intent intent) {
		// Request code 0 makes the started screen report back, so onActivityResult can refresh the
		// header on return.
		startActivityForResult(intent, 0);
	}
	
	protected void myStartActivity(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}
	
	protected void myStartActivity(Class<?> clase, String url) {
		myStartActivity(clase, url, null);
	}
	
	protected void myStartActivity(Class<?> clase, String url, int flags) {
		myStartActivity(clase, url, null, flags);
	}
	
	protected void myStartActivity(Class<?> clase, String url, String post) {
		myStartActivity(new Intent(context, clase), url, post);
	}
	
	protected void myStartActivity(Class<?> clase, String url, String post, int flags) {
		myStartActivity(new Intent(context, clase), url, post, flags, null);
	}
	
	protected void myStartActivity(Class<?> clase, String url, String post, int flags, Runnable run) {
		myStartActivity(new Intent(context, clase), url, post, flags, run);
	}
	
	protected void myStartActivity(Intent intent, String url) {
		myStartActivity(intent, url, null);
	}
	
	protected void myStartActivity(Intent intent, String url, int flags) {
		myStartActivity(intent, url, null, flags);
	}
	
	protected void myStartActivity(Intent intent, String url, String post) {
		myStartActivity(intent, url, post, 0);
	}
	
	protected void myStartActivity(Intent intent, String url, String post, int flags) {
		myStartActivity(intent, url, post, flags, null);
	}
	
	/**
	 * A non-empty url means the server is called first; the intent starts only if the response is
	 * non-null, with MODE_ACTIVITY or-ed into the given flags. A null or empty url starts the
	 * intent at once, and run is never executed. Example: (Escudos intent, "escudos_android.php",
	 * null, 0, run) gives mode 1 and flags 0.
	 */
	protected void myStartActivity(Intent intent, String url, String post, int flags, Runnable run) {
		if (url != null && !url.equals("")) {
			new ConnectToServerAsyncTask().execute(new Connect_Holder(url, post, flags | Connect_Holder.MODE_ACTIVITY, intent, run));
		}
		else {
			myStartActivity(intent);
		}
	}
	
	/**
	 * Listener that does nothing. Setting it makes a view clickable without triggering any action.
	 */
	public static View.OnClickListener oclBlock = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Opens Tienda on the given tab. An id of -1 leaves out the item_id extra, and any other id,
	 * even -2, is sent. The request URL is Tienda.Urls[tab], so tab must index that array.
	 */
	protected void startActivityById(int tab, int id, Runnable run) {
			Intent intent = new Intent(context, Tienda.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (id != -1) {
				intent.putExtra("item_id", id);
			}
			intent.putExtra("tab", tab);
			myStartActivity(intent, Tienda.Urls[tab], null, 0, run);			
	}

	
	/**
	 * The static header listeners forward to currentActivityInstance, the most recently created
	 * screen.
	 */
	static View.OnClickListener ocl_masDinero = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			currentActivityInstance.startActivityMasDinero(null);
		}
	};
	
	static View.OnClickListener ocl_masEscudos = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			currentActivityInstance.startActivityMasEscudos(null);
		}
	};

	static View.OnClickListener ocl_masSocios = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			currentActivityInstance.startActivityMasSocios(null);
		}
	};

	static View.OnClickListener ocl_masEnergia = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			currentActivityInstance.startActivityMasEnergia(null);
		}
	};

	protected void startActivityMasEscudos(Runnable run) {
		myStartActivity(Escudos.class, "escudos_android.php", null, 0, run);
	}

	protected void startActivityMasFichajes(Runnable run) {
		myStartActivity(Fichajes.class, "mercado_android.php", null, 0, run);
	}

	/**
	 * The shop helpers differ only in tab and item: tab 0 with items 2, 3, 4, 14 and -2, tab 1
	 * with no item, and tab 2 with item 1.
	 */
	protected void startActivityMasEnergia(Runnable run) {
		startActivityById(0, 2, run);
	}

	protected void startActivityMasDinero(Runnable run) {
		startActivityById(0, 3, run);
	}

	protected void startActivityMasSocios(Runnable run) {
		startActivityById(0, 4, run);
	}

	protected void startActivityFichaAdicional(Runnable run) {
		startActivityById(0, 14, run);
	}

	protected void startActivityMasEquipamiento(Runnable run) {
		startActivityById(1, -1, run);
	}
	
	protected void startActivityMasEstimulos(Runnable run) {
		startActivityById(2, 1, run);
	}
	
	protected void startActivityMasRanking(Runnable run) {
		startActivityById(0, -2, run);
	}
	
	protected void goBackHome() {
		// CLEAR_TOP finishes the screens above MainMenu. The transition is overridden right after
		// the start so the move slides back.
		Intent lanzar = new Intent(context, MainMenu.class);
		lanzar.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myStartActivity(lanzar);
		Compatibility.Activity_overridePendingTransition(me, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	protected void myStartAnimation(int anim) {
		// Turns off the window transition so only llContent's animation plays; llContent must
		// exist in the layout.
		Compatibility.Activity_overridePendingTransition(me, 0, 0);
		llContent.startAnimation(AnimationUtils.loadAnimation(context, anim));
	}
	
	protected void closeTransicion() {
		// Hides the loading overlay and stops its fade so it cannot reappear when the animation
		// ends.
		if (llTransicion != null) {
			llTransicion.setVisibility(View.GONE);
			llTransicion.clearAnimation();
		}
	}
	
	/**
	 * PLUSX values index rPlusXimg, rPlusXtxt and rPlusXonclick, so all four arrays must keep the
	 * same order.
	 */
	protected final int PLUSX_ALERT = 0;
	protected final int PLUSX_DINERO = 1;
	protected final int PLUSX_ESCUDOS = 2;
	protected final int PLUSX_ENERGY = 3;
	
	private final int[] rPlusXimg = new int[] {  R.drawable.extrabigalert,
												 R.drawable.extrabigbudget,
												 R.drawable.extrabigshield,
												 R.drawable.extrabigenergy	};
	/**
	 * One row per PLUSX type with two text lines. This class only reads it, and entries it has not
	 * been given are null.
	 */
	public static String[][] rPlusXtxt = new String[4][2];
	
	/**
	 * Entry 0 only closes the panel. The others open the matching shop screen first and then
	 * close.
	 */
	private final View.OnClickListener[] rPlusXonclick = new View.OnClickListener[] {
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePlusXDialog();
			}
		},
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityMasDinero(null);
				closePlusXDialog();
			}
		},
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityMasEscudos(null);
				closePlusXDialog();
			}
		},
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityMasEnergia(null);
				closePlusXDialog();
			}
		}
	};
	
	protected void showPlusXDialog(int type) {
		if (llPlusX != null) {
			// Type 0 falls back to the text variant with an empty message. Types 1 to 3 fill the
			// icon, texts and buttons, and any other value throws on the array access.
			if (type == 0) {
				showPlusXDialog("");
			}
			else {
				((ImageView) llPlusX.findViewById(R.id.plusx_icon)).setImageResource(rPlusXimg[type]);
				((TextView) llPlusX.findViewById(R.id.plusx_txt1)).setText(rPlusXtxt[type][0]);
				((TextView) llPlusX.findViewById(R.id.plusx_txt2)).setText(rPlusXtxt[type][1]);
				((TextView) llPlusX.findViewById(R.id.plusx_txt3)).setText(Database.db.getTextoDB("comun", "consigue_mas"));
				((TextView) llPlusX.findViewById(R.id.plusx_bot_aceptar)).setText(Database.db.getTextoDB("comun", "btn_aceptar"));
	
				((ImageView) llPlusX.findViewById(R.id.plusx_bot_close)).setOnClickListener(rPlusXonclick[0]);
				((TextView) llPlusX.findViewById(R.id.plusx_bot_aceptar)).setOnClickListener(rPlusXonclick[type]);
				
				// A missing child or animation is ignored so the panel still becomes visible.
				try {
					llPlusX.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_right));
				} catch (Exception e){}
	
				llPlusX.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void showPlusXDialog(final JSONObject publicar, int imgRsc, String txt) {
		if (llPlusXpublish != null) {
			// An imgRsc of 0 leaves the current image in place.
			if (imgRsc != 0)
				((ImageView) llPlusXpublish.findViewById(R.id.nfic_img)).setImageResource(imgRsc);
			((TextView) llPlusXpublish.findViewById(R.id.nfic_txt)).setText(txt);

			((TextView) llPlusXpublish.findViewById(R.id.nfic_bot_facebook)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Argument order of publishFacebook is msg, link, name, caption, descrip,
					// picture. So publicar's "caption" fills name, "descripcion" fills caption,
					// description is a single space, and the picture is the CDN path plus
					// "imagen".
					publishFacebook(" ", Database.db.getVarSession("config_facebook_aplication",null), publicar.optString("caption"), publicar.optString("descripcion"),
									" " , Database.db.getVarSession("config_cdn_ruta_iphone") + publicar.optString("imagen"));
					llPlusXpublish.setVisibility(View.GONE);
				}
			});
			((TextView) llPlusXpublish.findViewById(R.id.nfic_bot_skip)).setOnClickListener(new View.OnClickListener() {
				@Override
			public void onClick(View v) {
				final LinearLayout ll = llPlusXpublish;
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_out_center);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
						
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
						
					@Override
					public void onAnimationEnd(Animation animation) {
						// The panel is hidden only once the zoom-out ends, so the animation stays
						// visible until then.
						ll.setVisibility(View.GONE);
					}
				});
				ll.getChildAt(0).startAnimation(anim);
				}
			});

			try {
				llPlusXpublish.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_in_center));
			} catch (Exception e){}

			llPlusXpublish.setVisibility(View.VISIBLE);
		}
	}

	protected void showPlusXDialog(final JSONObject publicar, final String imgPath, String txt){
		   if(llPlusXpublish!=null){
			   ((ImageView)llPlusXpublish.findViewById(R.id.nfic_img)).setImageResource(R.drawable.loading_img);
			   // Shows the loading image first, then the four-argument setImageCache swaps in the
			   // asset, the cached file or the download. An empty folder becomes the asset path
			   // "/" plus imgPath.
			   setImageCache(Database.db.getVarSession("config_cdn_ruta","") + imgPath,imgPath,"",
					   (ImageView)llPlusXpublish.findViewById(R.id.nfic_img));
			   ((TextView)llPlusXpublish.findViewById(R.id.nfic_txt)).setText(txt);
			   
			  ((TextView)llPlusXpublish.findViewById(R.id.nfic_bot_facebook)).setOnClickListener(new View.OnClickListener(){
					   @Override
					   public void onClick(View v) {
						   publishFacebook(" ", Database.db.getVarSession("config_facebook_aplication",null), publicar.optString("caption"), publicar.optString("descripcion"),
								   
								   " " , Database.db.getVarSession("config_cdn_ruta_iphone") + publicar.optString("imagen"));
						   // After publishing, the drawable's callback is detached and the image
						   // cleared, releasing the view's hold on the bitmap.
						   llPlusXpublish.setVisibility(View.GONE);
						   ((ImageView)llPlusXpublish.findViewById(R.id.nfic_img)).getDrawable().setCallback(null);
						   ((ImageView)llPlusXpublish.findViewById(R.id.nfic_img)).setImageBitmap(null);
							
					   }
					  });
			   ((TextView)llPlusXpublish.findViewById(R.id.nfic_bot_skip)).setOnClickListener(new View.OnClickListener(){
					   @Override
				public void onClick(View v) {
				   final LinearLayout ll = llPlusXpublish;
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_out_center);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
										public void onAnimationStart(Animation animation) {
									}
										
									@Override
										public void onAnimationRepeat(Animation animation) {
									}
										
									@Override
										public void onAnimationEnd(Animation animation) {
										ll.setVisibility(View.GONE);
										
									}
					});
					ll.getChildAt(0).startAnimation(anim);
				   }
			   });
			try {
				llPlusXpublish.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_in_center));
			}catch (Exception e){}
			llPlusXpublish.setVisibility(View.VISIBLE);
		   }
	 }

	/**
	 * Alert variant with a single line of text; both buttons only close the panel.
	 */
	protected void showPlusXDialog(String txt) {
		if (llPlusX != null) {
			((ImageView) llPlusX.findViewById(R.id.plusx_icon)).setImageResource(rPlusXimg[0]);
			((TextView) llPlusX.findViewById(R.id.plusx_txt1)).setText(txt);
			((TextView) llPlusX.findViewById(R.id.plusx_txt2)).setText("");
			((TextView) llPlusX.findViewById(R.id.plusx_txt3)).setText("");
	
			((ImageView) llPlusX.findViewById(R.id.plusx_bot_close)).setOnClickListener(rPlusXonclick[0]);
			((TextView) llPlusX.findViewById(R.id.plusx_bot_aceptar)).setOnClickListener(rPlusXonclick[0]);

			try {
				llPlusX.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_right));
			} catch (Exception e){}
			
			llPlusX.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * llPlusX and its first child must exist. Visibility changes only when the slide-out ends.
	 */
	protected void closePlusXDialog() {
		final LinearLayout ll = llPlusX;
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ll.setVisibility(View.GONE);
				
			}
		});
		ll.getChildAt(0).startAnimation(anim);
	}
	
	/**
	 * Bitmaps handed to views by this instance, kept so onDestroy can recycle them; null entries
	 * are allowed.
	 */
	private ArrayList<Bitmap> bmList = new ArrayList<Bitmap>();
	
	protected void myStartAnimation(View v, int anim) {
		v.startAnimation(AnimationUtils.loadAnimation(context, anim));
	}

	public void showToast(String text) {
		// Long toast, centered on screen.
		Toast t = Toast.makeText(context, text, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	public void showDialog(String text) {
		showDialog(text, null);
	}
	
	/**
	 * The dialog cannot be dismissed with back. runAfter is posted to handler, so it runs after
	 * the click handler has returned.
	 */
	public void showDialog(String text, final Runnable runAfter) {
		iPhoneDialog dlg = new iPhoneDialog(this);
		dlg.setTitle("");
		dlg.setMessage(text);
		dlg.setCancelable(false);
		dlg.setButton(DialogInterface.BUTTON_NEUTRAL, Database.db.getTextoDB("comun", "btn_aceptar"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (runAfter != null) {
					handler.post(runAfter);
				}
			}
		});
		dlg.show();
	}
	
	public void showSoftKeyboard(View v) {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(v, 0);
	}

	public void hideSoftKeyboard(View v) {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Same as the one-argument versions, and also shows or hides the helper view visor alongside
	 * the keyboard.
	 */
	public void showSoftKeyboard(View v, View visor) {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(v, 0);
		visor.setVisibility(View.VISIBLE);
	}

	public void hideSoftKeyboard(View v, View visor) {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		visor.setVisibility(View.GONE);
	}

	// Animación por fotogramas sobre un ImageView
	private ImageView faniView = null;
	/**
	 * Frame-animation state for one ImageView at a time; every access synchronizes on faniRun.
	 */
	private int[] faniImages = null;
	private int faniDelay;
	private boolean faniLoop = false;
	private boolean faniEnd = false;
	private int faniCurrentFrame = 0;
	private int faniNextForcedImg = -1;

	/**
	 * Each tick shows a forced image if one is set, otherwise the next frame, then reschedules
	 * itself unless ended. Example: three frames without loop show 0, 1 and 2; the counter wraps
	 * to 0, faniEnd becomes true and no further post is made. A forced image does not advance the
	 * frame counter.
	 */
	Runnable faniRun = new Runnable() {
		@Override
		public void run() {
			synchronized (faniRun) {
				if (faniNextForcedImg != -1) {
					faniView.setImageResource(faniNextForcedImg);
					faniNextForcedImg = -1;
				}
				else {
					faniView.setImageResource(faniImages[faniCurrentFrame++]);
				}
				if (faniCurrentFrame >= faniImages.length) {
					faniCurrentFrame = 0;
				}
				if (faniCurrentFrame == 0 && !faniLoop) {
					faniEnd = true;
				}
				if (!faniEnd) {
					handler.postDelayed(faniRun, faniDelay);
				}
			}
		}
	};

	/**
	 * The first frame appears after one delay, not immediately, because the start only posts the
	 * runnable.
	 */
	protected void startImgAnim(ImageView v, int[] images, int delay, boolean loop) {
		synchronized (faniRun) {
			faniView = v;
			faniImages = images;
			faniDelay = delay;
			faniLoop = loop;
			faniCurrentFrame = 0;
			faniEnd = false;
			handler.postDelayed(faniRun, faniDelay);
		}
	}

	/**
	 * Stops the chain at the next tick; the frame shown last stays on screen.
	 */
	protected void endImgAnim() {
		synchronized (faniRun) {
			faniEnd = true;
		}
	}

	/**
	 * The forced image is shown by the tick that is already pending, which is also the last one.
	 */
	protected void endImgAnim(int resource) {
		synchronized (faniRun) {
			faniEnd = true;
			faniNextForcedImg = resource;
		}
	}

	protected void setImgAnimLoop(boolean flag) {
		synchronized (faniRun) {
			faniLoop = flag;
		}
	}
	
	public class ConnectToServerAsyncTask extends AsyncTask<Connect_Holder, Void, JSONObject> {
		Connect_Holder holder = null;
		
		/**
		 * Runs on the UI thread before the background work, so onKeyDown blocks back from the
		 * moment the request is queued.
		 */
		@Override
		protected void onPreExecute() {
			CommonActivity.this.connecting = true;
		}

		@Override
		protected JSONObject doInBackground(Connect_Holder... params) {
			holder = params[0];
			if (CommonActivity.this.llTransicion != null && !holder.flag(Connect_Holder.FLAG_NOSHADOW)) {
				CommonActivity.this.handler.sendEmptyMessage(MSG_SHADOWENABLE);
			}
			// The flag has the same effect as the boolean passed to the six-argument constructor.
			if (holder.flag(Connect_Holder.FLAG_DONTSHOWDIALOG)) {
				holder.dontShowDlg = true;
			}
			String misesion = "misesion=" + URLEncoder.encode(Database.db.session_GetAll())+"&";
			myLog("MEMLOG","CA.java: misesion (" + misesion.length() + " chars)");
			JSONObject ret = JSON.connect(holder.url, (holder.post == null ? "" : holder.post + "&") + misesion);
			if (ret != null) {
				JSONObject textos = ret.optJSONObject("textos");
				if (textos != null) {
					Database.db.saveLanguage(textos.toString());
				}
				if (!holder.flag(Connect_Holder.FLAG_DONTUPDATESESSION)) {
					if (!ret.isNull("session")) {
						Database.db.session_Update(ret.optJSONObject("session"));
						Database.db.setVarSession("session_ts", "" + System.currentTimeMillis() / 1000);
					}
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			CommonActivity.this.connecting = false;
			CommonActivity.this.actualizarCabecera(null);
			if (result == null) {
				lastReceivedData = null;
				// showDialog(int) can throw once the window is gone, so the failure is swallowed.
				if (!CommonActivity.this.isFinishing()) {
					try {
						CommonActivity.this.showDialog(DLG_ERROR_CONEXION);
					} catch (Exception e) {}
				}
				Database.db.session_ClearExceptUserID();
			}
			else {
				CommonActivity.this.runAfterError = null;
				CommonActivity.this.actualizarCabecera(null);
				// "msg" takes precedence over "error_txt", as in onCreate. runDialog, if any, is
				// posted when the message is acknowledged.
				if (!holder.dontShowDlg) {
					String errTxt = null;
					if (!result.isNull("error_txt")) {
						errTxt = result.optString("error_txt");
					}
					if (!result.isNull("msg")) {
						errTxt = result.optString("msg");
					}
					if (errTxt != null && !errTxt.equals("")) {
						CommonActivity.this.showDialog(errTxt, holder.runDialog);
					}
				}
				// holder.mode is already masked by the constructor, so masking again leaves the
				// value unchanged.
				int mode = holder.mode & Connect_Holder.FLAG_MASK;
				if (mode == Connect_Holder.MODE_NORMAL) {
					CommonActivity.this.handler.sendEmptyMessage(MSG_SHADOWDISABLE);
					CommonActivity.this.receivedData = result;
				}
				// The result is put into the static hand-off before the intent starts, so the next
				// screen's onCreate finds it. The overlay is hidden after 2000 ms to cover the
				// switch between screens.
				if (mode == Connect_Holder.MODE_ACTIVITY) {
					lastReceivedData = result;
					if (holder.intent != null) {
						CommonActivity.this.myStartActivity(holder.intent);
						CommonActivity.this.handler.sendEmptyMessageDelayed(MSG_SHADOWDISABLE, 2000);
						if (holder.flag(Connect_Holder.FLAG_ANIMATIONBACK)) {
							Compatibility.Activity_overridePendingTransition(CommonActivity.this.me, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						}
					}
				}
				// runAfter runs only after a non-null response and after any activity start above.
				if (holder.runAfter != null) {
					CommonActivity.this.handler.post(holder.runAfter);
				}
			}
		}
	}
	
	// El byte bajo de "mode" es el modo; el resto son flags
	public class Connect_Holder {
		/**
		 * Fields stay package-visible so ConnectToServerAsyncTask can read them directly.
		 */
		String url = null;
		String post = null;
		int mode = 0;
		int flags = 0;
		Intent intent = null;
		Runnable runAfter = null;
		Runnable runDialog = null;
		boolean dontShowDlg = false;
		/**
		 * Modes live in the low byte. The flags are single bits from 256 up, so callers may
		 * combine them with either + or |.
		 */
		public static final int MODE_NORMAL = 0;
		public static final int MODE_ACTIVITY = 1;
		public static final int FLAG_MASK = 255; 
		public static final int FLAG_NOSHADOW = 256;
		public static final int FLAG_DONTUPDATESESSION = 512;
		public static final int FLAG_ANIMATIONBACK = 1024;
		public static final int FLAG_DONTSHOWDIALOG = 2048;
		/**
		 * Splits the combined value: MODE_ACTIVITY | FLAG_ANIMATIONBACK, which is 1025, gives mode
		 * 1 and flags 1024. A mode above 255 cannot be expressed.
		 */
		public Connect_Holder(String url, String post, int mode) {
			this.url = url;
			this.post = post;
			this.mode = mode & FLAG_MASK;
			this.flags = mode & ~FLAG_MASK;
		}
		public Connect_Holder(String url, String post, int mode, Intent intent) {
			this(url, post, mode);
			this.intent = intent;
		}
		public Connect_Holder(String url, String post, int mode, Intent intent, Runnable run) {
			this(url, post, mode, intent);
			this.runAfter = run;
		}
		public Connect_Holder(String url, String post, int mode, Intent intent, Runnable run, Runnable rundlg) {
			this(url, post, mode, intent, run);
			this.runDialog = rundlg;
		}
		/**
		 * Suppresses the server message dialog without needing FLAG_DONTSHOWDIALOG.
		 */
		public Connect_Holder(String url, String post, int mode, Intent intent, boolean dontShowDlg, Runnable run) {
			this(url, post, mode, intent, run);
			this.dontShowDlg = dontShowDlg;
		}
		/**
		 * True when any bit of the argument is set in flags.
		 */
		public boolean flag(int flag) {
			return (flags & flag) != 0;
		}
	}
	
	/**
	 * Message ids for handler: they show and hide the loading overlay.
	 */
	public static final int MSG_SHADOWENABLE = 10001;
	public static final int MSG_SHADOWDISABLE = 10002;
	
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper;
	 * timer, download and task callbacks reach the views through it.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (data != null) {
				data.getInt("type");
			}
			switch (msg.what) {
			case MSG_SHADOWENABLE: {
				// The fade runs only when the overlay is not already visible, so back-to-back
				// requests do not restart it.
				if (llTransicion != null && llTransicion.getVisibility() != View.VISIBLE) {
					llTransicion.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
					llTransicion.setVisibility(View.VISIBLE);
				}
				break;
			}
			case MSG_SHADOWDISABLE: {
				if (llTransicion != null) {
					closeTransicion();
				}
				break;
			}
			}
		}
	};
	
	public static void myLog(String text) {
		myLog(TAG, text);
	}

	/**
	 * Writes nothing unless Compatibility.debuggable is set.
	 */
	public static void myLog(String tag, String text) {
		if (Compatibility.debuggable) {
			Log.d(tag, text);
		}
	}
	
	/**
	 * The source is data's "cabecera", else its "session", else data itself when it has
	 * "energia_maxima"; null data or none of these reads the session store instead. Missing keys
	 * keep the previous static value, except update time (back to 1), countdown (back to 0) and
	 * fake text (back to "00:00").
	 */
	protected void actualizarCabecera(JSONObject data) {
		JSONObject head = null;

		int jugando = Database.db.getVarSessionInt("jugando", 0);
		
		if (data != null) {
			if (!data.isNull("cabecera")) {
				head = data.optJSONObject("cabecera");
			}
			else if (!data.isNull("session")) {
				head = data.optJSONObject("session");
			}
			else if (!data.isNull("energia_maxima")) {
				head = data;
			}
		}
		if (head != null) {
			// Configuration screens, and the store and shields screens while not playing (jugando
			// of 0), show "disponible" instead of "presupuesto" as the budget.
			if (this instanceof ConfMenu
					|| this instanceof ConfLista
					|| this instanceof ConfBuscar
					|| this instanceof ConfAdvBuscar
					|| (this instanceof Tienda && jugando == 0)
					|| (this instanceof Escudos && jugando == 0)) {
				
				// limpiaNumero strips formatting from the budget text; the current value, turned
				// into text, is the fallback.
				cab_presupuesto = limpiaNumero(head.optString("disponible", cab_presupuesto+""));

			}
			else {
				cab_presupuesto = limpiaNumero(head.optString("presupuesto", cab_presupuesto+""));
			}
			cab_experiencia = head.optInt("experiencia", cab_experiencia);
			cab_experienciaMax = head.optInt("siguiente_nivel", cab_experienciaMax);
			cab_exp_porcentaje = (float) head.optDouble("nivel_%", cab_exp_porcentaje);
			cab_escudos = head.optInt("escudos", cab_escudos);
			cab_socios = head.optInt("socios", cab_socios);
			cab_energia = head.optInt("energia", cab_energia);
			cab_energiaMax = head.optInt("energia_maxima", cab_energiaMax);
			cab_level = head.optInt("nivel", cab_level);
			cab_updateTime = head.optDouble("config_energia_time", 1);
			cab_countdown_energia = head.optInt("countdown_energia", 0);
			cab_countdown_energia_fake = head.optString("countdown_energia_fake", "00:00");	
		}
		else {
			if (this instanceof ConfMenu
					|| this instanceof ConfLista
					|| this instanceof ConfBuscar
					|| this instanceof ConfAdvBuscar
					|| (this instanceof Tienda && jugando == 0)
					|| (this instanceof Escudos && jugando == 0)) {
				
				cab_presupuesto = limpiaNumero(Database.db.getVarSession("disponible", cab_presupuesto + ""));
			}
			else {
				cab_presupuesto = limpiaNumero(Database.db.getVarSession("presupuesto", cab_presupuesto + ""));
			}
			cab_experiencia = Database.db.getVarSessionInt("experiencia", cab_experiencia);
			cab_experienciaMax = Database.db.getVarSessionInt("siguiente_nivel", cab_experienciaMax);
			cab_exp_porcentaje = Float.parseFloat(Database.db.getVarSession("nivel_%", cab_exp_porcentaje + ""));
			cab_escudos = Database.db.getVarSessionInt("escudos", cab_escudos);
			cab_socios = Database.db.getVarSessionInt("socios", cab_socios);
			cab_energia = Database.db.getVarSessionInt("energia", cab_energia);
			cab_energiaMax = Database.db.getVarSessionInt("energia_maxima", cab_energiaMax);
			cab_level = Database.db.getVarSessionInt("nivel", cab_level);
			cab_updateTime = Database.db.getVarSessionDouble("config_energia_time", 1);
			cab_countdown_energia = Database.db.getVarSessionInt("countdown_energia", 0);
			cab_countdown_energia_fake = Database.db.getVarSession("countdown_energia_fake", "00:00");	
		}
		// The local countdown restarts at the full interval. ExpTimerTask replaces it with the
		// server countdown when that one is positive.
		tiempoAct = (int) (cab_updateTime * 60);
		long lastUpdate = Long.parseLong(Database.db.getVarSession("USER_UPDATE", "0"));
		long needwait = System.currentTimeMillis() / 1000 - lastUpdate + ((lastUpdate % 120));
		// Energy is clamped to the maximum before display.
		if (cab_energia > cab_energiaMax) {
			cab_energia = cab_energiaMax;
		}
		if (tvDinero != null) {
			tvDinero.setText(formatearDinero(cab_presupuesto));
			// A budget of zero or less is drawn in red.
			tvDinero.setTextColor(cab_presupuesto > 0 ? Color.WHITE : Color.RED);
		}
		if (ivExp != null) {
			// Bar width is experience/max of 82 units, scaled by density. Example: 30 of 60 at
			// scale 1.5 gives 41 * 1.5 = 61.5, stored as 61 pixels.
			int aux = (int) (cab_experiencia * 82.f / cab_experienciaMax * scale);
			ViewGroup.LayoutParams p = ivExp.getLayoutParams();
			p.width = aux;
			ivExp.setLayoutParams(p);
			tvExp.setText(cab_experiencia + "");
		}
		if (tvEscudos != null) {
			tvEscudos.setText(cab_escudos + "");
		}
		if (tvSocios != null) {
			tvSocios.setText(cab_socios + "");
		}
		if (tvEnergia != null) {
			tvEnergia.setText(cab_energia + "");
			// tvEnergiaMax is used whenever tvEnergia exists, so layouts must have both.
			tvEnergiaMax.setText("/" + cab_energiaMax);
		}
		if (tvLevel != null) {
			tvLevel.setText(cab_level + "");
		}
	}

	/**
	 * These overloads default txtId to 0, which skips text resizing, and post to null.
	 */
	protected View inicializaBoton(int id, Class<?> clase, String url) {
		return inicializaBoton(id, 0, clase, url, null);
	}

	protected View inicializaBoton(int id, Class<?> clase, String url, String post) {
		return inicializaBoton(id, 0, clase, url, post);
	}

	protected View inicializaBoton(int id1, int txtId, Class<?> clase, String url) {
		return inicializaBoton(id1, txtId, clase, url, null);
	}

	/**
	 * Stores the target class, url and post in the button's tags; the three ids serve only as tag
	 * keys. ocl_botonpulsado reads them back on click. Returns null when the layout has no such
	 * view.
	 */
	protected View inicializaBoton(int id1, int txtId, Class<?> clase, String url, String post) {
		View boton = findViewById(id1);
		if (boton != null) {
			boton.setTag(R.id.mm_bot_equipo, clase);
			boton.setTag(R.id.mm_bot_club, url);
			boton.setTag(R.id.mm_bot_tienda, post);
			boton.setOnClickListener(ocl_botonpulsado);
			resizeText(boton, txtId);
		}
		return boton;
	}
	
	/**
	 * The limit is 85 * scale * 0.76 pixels. At scale 2 that is 129.2, so a 160-pixel label is
	 * squeezed to a horizontal scale of about 0.81. Both the view and its paint get the factor.
	 */
	protected void resizeText(View boton, int txtId) {
		if (txtId != 0) {
			TextView tv = (TextView) boton.findViewById(txtId);
			TextPaint p = tv.getPaint();
			float width_ini = p.measureText(tv.getText().toString());
			final float width_max = 85.f * scale * 0.76f;
			if (width_ini > width_max) {
				tv.setTextScaleX(width_max / width_ini);
				p.setTextScaleX(width_max / width_ini);
			}
		}
	}
	
	View.OnClickListener ocl_botonpulsado = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			myStartActivity((Class<?>) v.getTag(R.id.mm_bot_equipo), (String) v.getTag(R.id.mm_bot_club), (String) v.getTag(R.id.mm_bot_tienda));
		}
	};
	
	/**
	 * Keeps only digits and signs and then parses. "1.234.567€" becomes 1234567 and "-50" becomes
	 * -50. An empty result, a sign in the middle such as "12-3", or a value beyond int range falls
	 * back to 0. A null argument throws.
	 */
	public static int limpiaNumero(String cad) {
		int ret = 0;
		String aux = "";
		char c;
		for (int i = 0; i < cad.length(); i++) {
			c = cad.charAt(i);
			if ((c >= '0' && c <= '9') || (c == '+') || (c == '-')) {
				aux += c;
			}
		}
		try {
			ret = Integer.parseInt(aux);
		}
		catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Grouping follows the default locale set by setLanguage: 1234567 is "1,234,567" in English
	 * and "1.234.567" in Spanish.
	 */
	public static String formatearNumero(int num) {
		DecimalFormat myFormatter = new DecimalFormat("###,###.###");
		return myFormatter.format(num);
	}

	public static String formatearDinero(int euros) {
		// The euro sign is a literal suffix in the pattern, so 1500 becomes "1,500€" in English.
		DecimalFormat myFormatter = new DecimalFormat("###,###.###€");
		return myFormatter.format(euros);
	}
	
	public void setCaraCamiseta(Map<String, Bitmap> images, ImageView vCara, ImageView vCamiseta,
			final int posicion, String id_jugador, String id_equipo, String id_equipo_real){
		setCaraCamiseta(images, vCara, vCamiseta, false, posicion, id_jugador, id_equipo, id_equipo_real);

	}
	
	/**
	 * Both map-taking versions delegate to setCaraCamisetaOnFly, with home kit as the default for
	 * the first one.
	 */
	public void setCaraCamiseta(Map<String, Bitmap> images, ImageView vCara, ImageView vCamiseta,
			boolean visitante, final int posicion, String id_jugador, String id_equipo, String id_equipo_real){
		setCaraCamisetaOnFly(vCara, vCamiseta, visitante, posicion, id_jugador, id_equipo, id_equipo_real);
	}
	
	/**
	 * Shirt names start with "portero" for position 1, otherwise "oficial". The away suffix "2"
	 * applies only to non-goalkeepers, and faces are "r_" plus the player id when the real team is
	 * listed. Example: away, position 3, team "7", unlisted: shirt "oficial2_7", face
	 * "default_cab". A home, unlisted player whose team equals the real team gets "default_7".
	 * Loading is asynchronous, with a sample factor of 2.
	 */
	public void setCaraCamisetaOnFly(ImageView vCara, ImageView vCamiseta,
			boolean visitante, final int posicion, String id_jugador, String id_equipo, String id_equipo_real){
		myLog("DEVLOG","visitante: "+visitante+"  Posicion: "+posicion);
		boolean found = isInEquiposConCara(id_equipo_real);
		String sPrefijoPortero = posicion == 1 ? "portero" : "oficial";
		String sPrefijoVisitante = visitante ? "2" : "";
		String nombreCara;
		String nombreCamiseta;
		// Both views are cleared first, so a recycled view never shows the previous player while
		// the new images load.
		vCara.setImageDrawable(null);
		vCamiseta.setImageDrawable(null);
		if (!visitante) {
			if (found) {
				nombreCamiseta = sPrefijoPortero+(posicion == 1 ? "" : sPrefijoVisitante)+"_"+id_equipo;
				nombreCara = "r_"+id_jugador;
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCamiseta+".png", nombreCamiseta, "", vCamiseta, 2);
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCara+".png", nombreCara, "", vCara, 2);
			}
			else {
				nombreCamiseta = id_equipo.equals(id_equipo_real) ? "default_"+id_equipo : sPrefijoPortero+(posicion == 1 ? "" : sPrefijoVisitante)+"_"+id_equipo;
				nombreCara = "default_cab";
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCamiseta+".png", nombreCamiseta, "", vCamiseta, 2);
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCara+".png", nombreCara, "", vCara, 2);
			}
		}
		else {
			if (found) {
				nombreCamiseta = sPrefijoPortero+(posicion == 1 ? "" : "2")+"_"+id_equipo;
				nombreCara = "r_"+id_jugador;
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCamiseta+".png", nombreCamiseta, "", vCamiseta, 2);
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCara+".png", nombreCara, "", vCara, 2);
			}
			else {
				nombreCamiseta = sPrefijoPortero+(posicion == 1 ? "" : "2")+"_"+id_equipo;
				nombreCara = "default_cab";
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCamiseta+".png", nombreCamiseta, "", vCamiseta, 2);
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCara+".png", nombreCara, "", vCara, 2);
			}
		}
	}
	
	/**
	 * Same naming rules as the version above, but loads through the synchronous cache variant with
	 * the caller's sample factor.
	 */
	public void setCaraCamisetaOnFly(ImageView vCara, ImageView vCamiseta,
			boolean visitante, final int posicion, String id_jugador, String id_equipo, String id_equipo_real, int factor){
		myLog("DEVLOG","visitante: "+visitante+"  Posicion: "+posicion);
		boolean found = isInEquiposConCara(id_equipo_real);
		String sPrefijoPortero = posicion == 1 ? "portero" : "oficial";
		String sPrefijoVisitante = visitante ? "2" : "";
		String nombreCara;
		String nombreCamiseta;
		vCara.setImageDrawable(null);
		vCamiseta.setImageDrawable(null);
		if (!visitante) {
			if (found) {
				nombreCamiseta = sPrefijoPortero+(posicion == 1 ? "" : sPrefijoVisitante)+"_"+id_equipo;
				nombreCara = "r_"+id_jugador;
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCamiseta+".png", nombreCamiseta, "", vCamiseta, true, factor);
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCara+".png", nombreCara, "", vCara, true, factor);
			}
			else {
				nombreCamiseta = id_equipo.equals(id_equipo_real) ? "default_"+id_equipo : sPrefijoPortero+(posicion == 1 ? "" : sPrefijoVisitante)+"_"+id_equipo;
				nombreCara = "default_cab";
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCamiseta+".png", nombreCamiseta, "", vCamiseta, true, factor);
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCara+".png", nombreCara, "", vCara, true, factor);
			}
		}
		else {
			if (found) {
				nombreCamiseta = sPrefijoPortero+(posicion == 1 ? "" : "2")+"_"+id_equipo;
				nombreCara = "r_"+id_jugador;
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCamiseta+".png", nombreCamiseta, "", vCamiseta, true, factor);
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCara+".png", nombreCara, "", vCara, true, factor);
			}
			else {
				nombreCamiseta = sPrefijoPortero+(posicion == 1 ? "" : "2")+"_"+id_equipo;
				nombreCara = "default_cab";
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCamiseta+".png", nombreCamiseta, "", vCamiseta, true, factor);
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+nombreCara+".png", nombreCara, "", vCara, true, factor);
			}
		}
	}
	
	/**
	 * Exact match against a comma list from config_equipos_corp, or from config_equipo_master when
	 * the first is absent. With "1,2,22", "2" matches but " 2" does not. No list means false.
	 */
	private boolean isInEquiposConCara(String id_equipo) {
		boolean found=false;
		String cadena = Database.db.getVarSession("config_equipos_corp");
		if(cadena==null) cadena = Database.db.getVarSession("config_equipo_master");
		if(cadena!=null){
			String [] equipos = cadena.split(",");
			for(int i=0; i<equipos.length; i++){
				if(equipos[i].equals(id_equipo)){
					found=true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Maps ids 1 to 5 to fixed values; any other id returns 0.
	 */
	public int buscarIdLiga(int id){
		int num = 0;
		
		switch (id){
		case 1:
				num = 109;
				break;
		case 2:
				num = 175;
				break;
		case 3:
				num = 202;
				break;
		case 4:
				num = 221;
				break;
		case 5:
				num = 228;
				break;
		}
		return num;
	}

	final static String[] situac = { "",
									 "_entra",
									 "_sale"  };

	/**
	 * Builds names such as "5_camiseta2_neutra_entra.png" for team 5, away, not goalkeeper,
	 * situacion 1. situacion must be between 0 and 2.
	 */
	protected String getCamisetaResultado(int equipo, boolean visitante, boolean portero, int situacion) {
		return equipo + "_camiseta" + (visitante ? "2" : "") + (portero ? "_portero" : "_neutra") + situac[situacion] + ".png";
	}
	
	protected void actualizarDatos(JSONObject data) {
		// Null is ignored here, whereas actualizarCabecera treats null as "read the session".
		if (data != null)
			actualizarCabecera(data);
	}

	private AdRequest request = null;
    public void setImageCache(String url, String filename, String assetFolder, View iv) {
    	// Wraps the single folder in an array; an empty string produces the asset path "/" plus
    	// filename.
    	setImageCache(url, filename, new String[] {assetFolder}, iv);
    }
	/**
	 * Nothing happens while dcache is null. Asset folders are tried in order, without and then
	 * with an extension, and the first hit wins. Otherwise a cached file (with no ".png" appended
	 * here) is shown at once, and the download is queued even when that file exists. The callback
	 * reloads the file through handler.
	 */
	public void setImageCache(String url, String filename, String[] assetFolder, final View iv) {
		if (dcache != null) {
			final String filePath = dcache.getCachePath() + "/" + filename;
			Bitmap bmp = null;
			if (assetFolder != null) {
				for (int i = 0; bmp == null && i < assetFolder.length; i++) {
					bmp = FileUtils.readAssetBitmapWithoutExt(context,assetFolder[i] + "/" +filename);
					if(bmp == null){
						bmp = FileUtils.readAssetBitmap(context,assetFolder[i] + "/" +filename);
					}
				}
			}
			if (bmp != null) {
				if (iv instanceof ImageView) {
					((ImageView) iv).setImageBitmap(bmp);
				} else {
					iv.setBackgroundDrawable(new BitmapDrawable(bmp));
				}
			} 
			else {
				if (new File(filePath).exists()) {
					try {
						if (iv instanceof ImageView) {
							((ImageView) iv).setImageURI(Uri.parse(filePath));
						} else {
							WeakReference<Bitmap> temp = new WeakReference<Bitmap>(BitmapFactory.decodeFile(filePath));
							iv.setBackgroundDrawable(new BitmapDrawable(temp.get()));
						}
					} catch (Exception e) {
					}
				}
				else {
					Log.i(TAG, "*** Falta imagen: " + filename);
				}
				dcache.add(url, filename, handler, new Runnable() {
					@Override
					public void run() {
						try {
							if (iv instanceof ImageView) {
								((ImageView) iv).setImageURI(Uri.parse(filePath));
							} else {
								WeakReference<Bitmap> temp = new WeakReference<Bitmap>(BitmapFactory.decodeFile(filePath));
								iv.setBackgroundDrawable(new BitmapDrawable(temp.get()));
							}
						} catch (Exception e) {
						}
					}
				});
			}
			// Added even when null, since only asset hits set bmp; onDestroy skips the nulls.
			bmList.add(bmp);
		}
	}
	
	/**
	 * Downloads on its own AsyncTask, not the cache thread, into the cache folder as filename plus
	 * ".png", then decodes it on the UI thread. A factor of 2 halves both sides; ARGB_4444 and
	 * purgeable decoding reduce memory. A failed copy deletes the partial file.
	 */
	public void setImageCache(final String url, final String filename, final String assetFolder, View view, final int factorCompresion) {
		class DescargarYMostrar extends AsyncTask<View, Void, Void>{
			
			String rutaInterna="";
			private View vb = null;
			
			@Override
			protected Void doInBackground(View... v) {
				
				// A null filename leaves vb unset, so onPostExecute changes no view.
				if(filename != null)
				{
					vb = v[0];
					
					File f = new File(rutaInterna);
					//Si no existe la imagen en la caché se descarga
					if(!f.exists())
					{
						InputStream input = null;
						OutputStream output = null;
						 try {
							 URL urlL = new URL(url);
							 input = urlL.openStream();
							 //Abrimos el stream de escritura
							 output = new FileOutputStream(rutaInterna);
							 try {
								byte[] buffer = new byte[2048];
								//Leemos el stream y escribimos buffer a buffer
								int bytesRead;
								while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) 
								{
								   output.write(buffer, 0, bytesRead);                                  
								}
							} finally {
								//Ya hemos leido. Cerramos el stream de escritura.
								output.close();
							}
					    } catch (MalformedURLException e) {
					      e.printStackTrace();
					    } catch (IOException e) {
					      e.printStackTrace();
					      f.delete();
					    } finally {
					      if (input != null)
							try {
								input.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					    }
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void v) {
				
				BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
				bmpOpt.inSampleSize = factorCompresion;
				bmpOpt.inPreferredConfig = Bitmap.Config.ARGB_4444;
				bmpOpt.inPurgeable = true;
				final SoftReference<Bitmap> sfBm = new SoftReference<Bitmap>(BitmapFactory.decodeFile(rutaInterna,bmpOpt));
				
				if (sfBm.get() != null && vb != null)
				{
					if (vb instanceof ImageView)
					{
						((ImageView) vb).setImageBitmap(sfBm.get());
					}
					else
					{
						vb.setBackgroundDrawable(new BitmapDrawable(sfBm.get()));
					}
				}
				
				if (sfBm.get() != null) bmList.add(sfBm.get());
				return;
			}


			@Override
			protected void onPreExecute() {
				// The cache path is read on the UI thread before the background work. With no
				// cache the path stays empty, and nothing is decoded.
				if (dcache != null)
				{
					rutaInterna = dcache.getCachePath() + "/" + filename + ".png";
				}
			}
		}
		
		DescargarYMostrar descargar = new DescargarYMostrar(); 
		descargar.execute(view);
	}
	
	public void setImageCache(String url, String filename, String assetFolder, View v, boolean nada, int factor) {
		myLog("MEMLOG","ESTOY EN MI FUNCIÓN DE PONER IMÁGENES");
		myLog("MEMLOG",url);
		
		// Unlike the other variants, this one starts a cache thread itself if none is running.
		if (dcache == null || !dcache.isAlive())
		{
			dcache = new DownloadCache(context, 0);
			dcache.start();
		}
		
		final String sFilePath = dcache.getCachePath() + "/" + filename + ".png";
		
		WeakReference<Bitmap> wb = null;
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		myLog("MEMLOG","factorSample: "+factor);
		
		options.inSampleSize = factor;
		options.inPurgeable = true;
		
		if (filename != null)
		{
			// The asset path is assetFolder directly followed by filename. A cached file found
			// below replaces the asset image.
			wb = new WeakReference<Bitmap>(FileUtils.readAssetBitmapWithoutExt(context,assetFolder + filename));
			
			try
			{
				if (new File(sFilePath).exists())
				{
					wb = new WeakReference<Bitmap>(BitmapFactory.decodeFile(sFilePath, options));
				}
			}
			catch (Exception e){}
			
			// Only when neither source produced a bitmap is a download queued; its callback
			// decodes with the same options and sets the view.
			if (wb.get() == null && me != null)
			{
				Log.i(TAG, "*** Falta imagen: " + filename + ".png");
				
				final View fv = v;
				dcache.add(url, filename + ".png", handler, new Runnable() {
					
					@Override
					public void run()
					{
						if (new File(sFilePath).exists())
						{
							final WeakReference<Bitmap> wBmp = new WeakReference<Bitmap>(BitmapFactory.decodeFile(sFilePath, options));
							
							if (wBmp.get() != null){
								
								
								if (fv instanceof ImageView) ((ImageView)fv).setImageBitmap(wBmp.get());
								else fv.setBackgroundDrawable(new BitmapDrawable(wBmp.get()));
								
								bmList.add(wBmp.get());		
							}
						}
					}
				});
			}
		}
		// The view is set immediately even when nothing was found, which clears any previous
		// image.
		if (v instanceof ImageView) ((ImageView) v).setImageBitmap(wb.get());
		else v.setBackgroundDrawable(new BitmapDrawable(wb.get()));
		
		if (wb != null && wb.get() != null) bmList.add(wb.get());
	}
	
	/**
	 * map caches bitmaps per filename for list rows. The view's tag id is checked in the download
	 * callback, so a recycled row only gets the image it asked for. Decoding halves both sides.
	 * Nothing happens while dcache is null.
	 */
	public void setImageCache(final String url, final String filename, final String assetFolder, final ImageView iv, final int id, final Map<String, Bitmap> map, final BaseAdapter adapter) {
		
		if (dcache != null)
		{
			final String sFilePath = dcache.getCachePath() + "/" + filename + ".png";
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			Bitmap img = map.get(filename);
			
			iv.setTag(id);
			
			// containsKey also covers a stored null, so a file that once decoded to null is not
			// tried again.
			if (filename != null && img == null && !map.containsKey(filename))
			{
				img = FileUtils.readAssetBitmapWithoutExt(context, assetFolder + filename);
				
				try
				{
					if (new File(sFilePath).exists())
					{
						img = BitmapFactory.decodeFile(sFilePath, options);
						
						// Only file results are stored in the map; an asset hit is used but not
						// cached.
						map.put(filename, img);
					}
				} 
				catch (Exception e) {}
				
				if (img == null && me != null)
				{
					Log.i(TAG, "*** Falta imagen: " + filename + ".png");
					
					final ImageView fiv = iv;
					final int fid = id;
					dcache.add(url, filename + ".png", handler, new Runnable() {
						
						@Override
						public void run()
						{
							if (new File(sFilePath).exists() && ((Integer) fiv.getTag()).intValue() == fid)
							{
								final Bitmap bmp = BitmapFactory.decodeFile(sFilePath, options);
								
								if (bmp != null)
								{
									map.put(filename, bmp);
									fiv.setImageBitmap(bmp);
									adapter.notifyDataSetChanged();
									
									bmList.add(bmp);									
								}
							}
						}
					});
				}
			}
			
			iv.setImageBitmap(img);
			
			if (img != null) bmList.add(img);
		}
	}
	
	/**
	 * Loads the asset first and the cached file only if the asset is missing, each resampled to
	 * maxWidth. dcache must be non-null, and adapter may be null here.
	 */
	public void setImageCache(final String url, final String filename, final String assetFolder, final ImageView iv, final int maxWidth, final int id, final Map<String, Bitmap> map, final BaseAdapter adapter) {
		
		final String sFilePath = dcache.getCachePath() + "/" + filename + ".png";
		
		Bitmap img = map.get(filename);
		iv.setTag(id);
		
		if (filename != null && img == null && !map.containsKey(filename)) {
			img = loadResampledImageAsset(assetFolder + filename + ".png", maxWidth);
			if (img == null) {
				try {
					if (new File(sFilePath).exists()) {
						img = loadResampledImage(sFilePath, maxWidth);
					}
				} catch (Exception e) {
				}
			}
			if (img == null && me != null) {
				Log.i(TAG, "*** Falta imagen: " + filename + ".png");
				final ImageView fiv = iv;
				final int fid = id;
				dcache.add(url, filename + ".png", handler, new Runnable() {
					@Override
					public void run() {
						if (new File(sFilePath).exists() && ((Integer) fiv.getTag()).intValue() == fid) {
							final Bitmap bmp = loadResampledImage(sFilePath, maxWidth);
							if (bmp != null) {
								map.put(filename, bmp);
								fiv.setImageBitmap(bmp);
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								bmList.add(bmp);
							}
						}
					}
				});
			}
		}
		if (img != null) {
			map.put(filename, img);
		}
		iv.setImageBitmap(img);
		if (img != null) {
			bmList.add(img);
		}
	}

	/**
	 * Reads the bounds first, then picks a sample size of outWidth / (maxWidth * screen scale),
	 * truncated. Example: 400 wide, maxWidth 50, scale 2 gives 4. A result below 1 decodes at full
	 * size.
	 */
	public Bitmap loadResampledImage(String file, int maxWidth) {
		BitmapFactory.Options opt = getBitmapOptions(file);
		Bitmap img = null;
		if (opt != null) {
			float scale = Compatibility.getScreenScale(this);
			opt.inSampleSize = (int) ((float) opt.outWidth / (int) (maxWidth * scale));
			opt.inJustDecodeBounds = false; 
			img = BitmapFactory.decodeFile(file, opt);
		}
		return img;
	}

	/**
	 * The asset is opened a second time for the real decode, because the bounds pass consumed the
	 * first stream.
	 */
	public Bitmap loadResampledImageAsset(String file, int maxWidth) {
		Bitmap img = null;
		BitmapFactory.Options opt = getBitmapAssetOptions(file);
		if (opt != null) {
			float scale = Compatibility.getScreenScale(this);
			opt.inSampleSize = (int) ((float) opt.outWidth / (int) (maxWidth * scale));
			opt.inJustDecodeBounds = false; 
			InputStream is = null;
			try {
				is = context.getAssets().open(file);
			} catch (Exception e) {
			}
			if (is != null) {
				img = BitmapFactory.decodeStream(is, null, opt);
			}
		}
		return img;
	}
	
	/**
	 * inJustDecodeBounds fills outWidth and outHeight without allocating pixels. The options are
	 * returned whether or not decoding found a file.
	 */
	public BitmapFactory.Options getBitmapOptions(String filePath) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true; 
		BitmapFactory.decodeFile(filePath, bounds);
		return bounds;
	}

	/**
	 * Returns null when the asset cannot be opened; loadResampledImageAsset uses that to skip the
	 * asset.
	 */
	public BitmapFactory.Options getBitmapAssetOptions(String assetPath) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true; 
		InputStream is = null;
		try {
			is = context.getAssets().open(assetPath);
		} catch (Exception e) {
		}
		if (is == null) {
			bounds = null;
		}
		else {
			BitmapFactory.decodeStream(is, null, bounds);
		}
		return bounds;
	}

	ColorMatrix cmGray = null;
	/**
	 * The gray matrix (saturation 0) is built once per instance and reused. Disabling clears any
	 * color filter on the drawable, not only the gray one.
	 */
	public void setGray(Drawable drawable, boolean enabled) {
        if (enabled) {
            if (cmGray == null) {
                cmGray = new ColorMatrix();
                cmGray.setSaturation(0);
            }
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cmGray);
            drawable.setColorFilter(filter);
        }
        else {
            drawable.clearColorFilter();
        }
    }
	
	/**
	 * Depth-first: each background's callback is detached, children are handled before their
	 * parent, and then the parent group is emptied.
	 */
	public static void unbindDrawablesSingle(View view) {
		if (view != null) {
			if (view.getBackground() != null)
				view.getBackground().setCallback(null);
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawablesSingle(((ViewGroup) view).getChildAt(i));
				}
				try{
					((ViewGroup)view).removeAllViews();
				}catch(Exception e){
				}
			}
		}
	}
	
	/**
	 * Breadth-first walk that uses the list as a queue, appending children and removing the head
	 * each round.
	 */
	public static void unbindDrawablesIt(View v) {
		ArrayList<View> lView = new ArrayList<View>();
		if (v != null) {
			lView.add(v);
		}

		while (!lView.isEmpty()) {
			if (lView.get(0) != null && lView.get(0).getBackground() != null)
				lView.get(0).getBackground().setCallback(null);
			
			if (lView.get(0) != null && lView.get(0) instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) lView.get(0)).getChildCount(); i++) {
					lView.add(((ViewGroup) lView.get(0)).getChildAt(i));
				}
				if (((ViewGroup) lView.get(0)).getChildCount() == 0) {
					try{
						((ViewGroup)lView.get(0)).removeAllViews();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			lView.remove(0);
		}
	}
	
	/**
	 * Walks the tree on a background thread, detaching background callbacks. Groups with no
	 * children are passed to onProgressUpdate, so removeAllViews runs on the UI thread.
	 */
	public static class LiberarMemoriaAT extends AsyncTask<View, View, Void> {

		@Override
		protected Void doInBackground(View... v1) {
			View root;
			
			// Called with no view, it does nothing.
			if(v1.length == 0){
				return null;
			}
			root = v1[0];
			
			ArrayList<View> lView = new ArrayList<View>();
			if (root != null) {
				lView.add(root);
			}

			while (!lView.isEmpty()) {
				if (lView.get(0) != null && lView.get(0).getBackground() != null)
					lView.get(0).getBackground().setCallback(null);
				
				if (lView.get(0) != null && lView.get(0) instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup) lView.get(0)).getChildCount(); i++) {
						lView.add(((ViewGroup) lView.get(0)).getChildAt(i));
					}
					if (((ViewGroup) lView.get(0)).getChildCount() == 0) {
						try
						{							
							publishProgress(lView.get(0));
							
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				lView.remove(0);
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(View... v) {
			try{
				((ViewGroup)v[0]).removeAllViews();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Void v) {
			System.gc();
			myLog("MEMLOG", "---");
			myLog("MEMLOG","DESPUÉS DE LIBERAR MEMORIA");
			myLog("MEMLOG","Memoria disponible: " + Runtime.getRuntime().totalMemory());
	        myLog("MEMLOG", "Memoria libre después de liberar: " + Runtime.getRuntime().freeMemory());
	        myLog("MEMLOG", "Native Heap Size: " + Debug.getNativeHeapSize());
	        myLog("MEMLOG", "Native Heap Allocated Size: " + Debug.getNativeHeapAllocatedSize());
	        myLog("MEMLOG", "Native Heap Free Size: " + Debug.getNativeHeapFreeSize());
	        myLog("MEMLOG", "---");
		}
		
		@Override
		protected void onPreExecute() {
			
		}
	}
	
	public boolean validarFechaNacimiento(int y, int m, int d) {
		
		Boolean Fec_correcta = false;
	
		// The deprecated Date(int, int, int) constructor reads its year as an offset from 1900 and
		// its month as zero-based.
		Date cumple = new Date(y, m, d); // Fec. de Nac.
		Date limite = new Date();
		limite.setYear(limite.getYear() - 18 + 1900);
		
		myLog("cumple: "+cumple.getYear()+"/"+cumple.getMonth()+"/"+cumple.getDate());
		myLog("limite: "+limite.getYear()+"/"+limite.getMonth()+"/"+limite.getDate());
		    
		//Para poder registrarse la fecha nacimiento tiene que ser MENOR o IGUAL que la límite
		if (cumple.compareTo(limite)<0){
			Fec_correcta= true;
		}
		else if(cumple.compareTo(limite)==0){
			if(cumple.getMonth()<limite.getMonth()||
				cumple.getMonth()==limite.getMonth() && cumple.getDate()<=limite.getDate()){
				Fec_correcta= true;
			}
		}
	
		return Fec_correcta;
	}
	

	/**
	 * Queues a short toast and then ends the app's own process at once, taking every activity and
	 * the cache thread with it.
	 */
	@Override
	public void onLowMemory() {		
		super.onLowMemory();
		
		Toast.makeText(getApplicationContext(), "Low memory: Please, restart the application" , Toast.LENGTH_SHORT).show();
		
	    android.os.Process.killProcess(android.os.Process.myPid());
	}
}
