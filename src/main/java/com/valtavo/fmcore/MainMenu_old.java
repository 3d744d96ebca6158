/*
 * Runs the game's home screen. It binds the navigation buttons to their screens, fills every label
 * from the localized text store in Database.db, and manages overlay panels: the daily bonus strip,
 * the newspaper with offers, the level-up dialog and the closed/outdated-version banner. onCreate
 * builds the screen from receivedData and calls actualizarPeriodico and actualizarDatos to fill
 * the panels. onResume re-reads the session counters, asks index_android.php for fresh data and
 * replays the slide-in animation when animateOn allows it. Server calls go through
 * ConnectToServerAsyncTask with a Connect_Holder, and their Runnables then read receivedData or
 * lastReceivedData. Flurry sessions run from onStart to onStop, and a PayPal delegate reports
 * payment outcomes as dialogs.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.fmcore.plantillas.HomeFeatureLayout;
import com.valtavo.utils.Database;
import com.valtavo.utils.DownloadCache;
import com.valtavo.utils.InstInfo;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainMenu_old extends CommonActivity{
	
	/**
	 * Static, so its value outlives this activity instance. actualizarPeriodico sets it to false
	 * after showing the newspaper once, or when there is no newspaper image, so later creations of
	 * this screen skip the newspaper unless something sets it back to true.
	 */
	public static boolean showNewspaper = true;
	/**
	 * Header and main-menu labels, looked up in onCreate. tvNumMsgs and tvNumInst are the counter
	 * texts inside the badge containers llNumMsgs and llNumInst.
	 */
	TextView tvBases = null, tvMiCuenta = null, tvPlayer = null, tvJugar = null, tvJugarTorneo = null, tvMensajes = null,
	tvNumMsgs = null, tvNumInst = null
	;
	LinearLayout llNumMsgs = null, llNumInst = null;
	/**
	 * Icon containers for the main sections. llIconEquipo's and llIconTienda's parents are the
	 * views that onResume animates in from the left and right.
	 */
	RelativeLayout llIconEquipo = null, llIconClub = null, llIconFichajes = null, llIconMensajes = null, llIconInstalac = null, llIconTienda = null;
	/**
	 * Closed/upgrade banner and its two children. enableDownloadLayout null-checks all three, so
	 * it can be called whether or not they have been found.
	 */
	private RelativeLayout rlClosed = null;
	private TextView tvClosed = null;
	private LinearLayout llUpdate = null;
	/**
	 * animateOn allows one run of the slide-in animation in onResume. isDailyBonus records whether
	 * the startup data carried a dailyBonus entry, and dailyBonusShow tracks whether the daily
	 * bonus panel is currently visible.
	 */
	boolean animateOn = false, isDailyBonus = false, dailyBonusShow = false;
	RelativeLayout rlDailyBonus = null, dlg_ll_subirnivel;
	TextView botDbTrofeo = null;
	LinearLayout llDailyConseguido = null;
	/**
	 * One container per daily bonus day slot, filled from the ids in db_dias, in the same order.
	 */
	private LinearLayout[] llDbDias = null;
	ImageView ivDbIcono = null;
	TextView tvDbCantidad = null, botDbContinue = null;
	LinearLayout llPeriodico = null;
	/**
	 * Request body for the buy button of the limited offer in the newspaper. The click listener
	 * reads this field when the button is clicked, so the value that applies is the last one
	 * assigned by actualizarPeriodico.
	 */
	private String newsLimitedPost = "";
	
	/**
	 * Sets the layout, help page and advisor text before super.onCreate, which runs with these
	 * values already in place. After that it looks up views, wires the click handlers, decides
	 * whether the daily bonus panel starts visible, and finally fills the newspaper and the
	 * data-driven parts.
	 */
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.main_menu;
		currentHelpPage = "portada";
		try {
			// A failure while reading the advisor text is swallowed, so currentConsejero keeps
			// whatever value it had before.
			currentConsejero = new String[] { Database.db.getTextoDB("consejos", "txt_portada")};
		} catch (Exception e) {}
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView(); 
		// Starts a timed Flurry event named after this activity; onStop ends the event with the
		// same name.
		FlurryAgent.logEvent("Activity: "+this.getLocalClassName(), true);
		// Runs right after super.onCreate, which was given currentLayout, so the labels are in
		// place before the handlers and size tweaks below read them.
		actualizarTextosMainMenu();

		rlClosed = (RelativeLayout) findViewById(R.id.inc_login_closed); 
		
		ImageView iv = (ImageView) rlClosed.findViewById(R.id.closed_bot_closed);
		iv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		        // Opens the store listing for this app's own package and then finishes the home
		        // screen.
		        Uri uri = Uri.parse("market://details?id=" + getApplication().getPackageName());
		        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(goToMarket);
				finish();
			}
		});
		
		tvClosed = (TextView) rlClosed.findViewById(R.id.closed_tv_closed);
		llUpdate = (LinearLayout) rlClosed.findViewById(R.id.closed_upgrade);

		int[] res = Compatibility.getScreenSize(MainMenu_old.this);
		
		// On a screen measuring exactly 240 by 320, the view with id admob_wrapper is removed from
		// the layout.
		if (res[0] == 240 && res[1] == 320) findViewById(R.id.admob_wrapper).setVisibility(LinearLayout.GONE);
		
		tvPlayer = (TextView)findViewById(R.id.mm_tv_player);
		llNumInst = (LinearLayout)findViewById(R.id.mm_num_instal_img);
		tvNumInst = (TextView)findViewById(R.id.mm_num_instal_txt);
		llNumMsgs = (LinearLayout)findViewById(R.id.mm_num_msg_img);
		tvNumMsgs = (TextView)findViewById(R.id.mm_num_msg_txt);
		
		llPeriodico = (LinearLayout) findViewById(R.id.dlg_ll_periodico);
		llPeriodico.setVisibility(LinearLayout.GONE);
		
		tvBases = (TextView) findViewById(R.id.mm_boton_bases);
		tvJugar = (TextView)findViewById(R.id.mm_tv_playgame);
		tvJugarTorneo = (TextView)findViewById(R.id.mm_tv_playtournament);

		// For Italian, the two play buttons are squeezed horizontally so their longer labels fit.
		if (Locale.getDefault().getLanguage().equals("it")) {
			tvJugar.setTextScaleX(0.95f);
			tvJugarTorneo.setTextScaleX(0.90f);
		}

		// Each inicializaBoton call receives a view id, a label id, the target activity and a
		// server page; Equipo and Club are passed with no page. The returned view is kept for
		// badges and animation.
		llIconEquipo = (RelativeLayout) inicializaBoton(R.id.mm_bot_equipo, R.id.mm_bot_equipo_txt, Equipo.class, null);
		llIconClub = (RelativeLayout) inicializaBoton(R.id.mm_bot_club,R.id.mm_bot_club_txt, Club.class, null);
		llIconFichajes = (RelativeLayout) inicializaBoton(R.id.mm_bot_fichajes,R.id.mm_bot_fichajes_txt, Fichajes.class, "mercado_android.php");
		llIconInstalac = (RelativeLayout) inicializaBoton(R.id.mm_bot_instalaciones,R.id.mm_bot_instalaciones_txt, Facilities.class, "instalaciones_android.php");
		llIconTienda = (RelativeLayout) inicializaBoton(R.id.mm_bot_tienda,R.id.mm_bot_tienda_txt, Tienda.class, Tienda.Urls[Tienda.URL_ESPECIAL]);

		llIconMensajes = (RelativeLayout)findViewById(R.id.mm_bot_mensajes);
		llIconMensajes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The message list is opened through myStartActivity with mensajes_android.php and
				// request code 2048.
				Intent intent = new Intent(me, MensajeList.class);
				intent.putExtra("showServerDialog", true);
				myStartActivity(intent, "mensajes_android.php", 2048); 
			}
		});
		
		dlg_ll_subirnivel = (RelativeLayout) findViewById(R.id.ll_subirnivel);
		dlg_ll_subirnivel.setVisibility(LinearLayout.GONE);
		
		tvMiCuenta = (TextView) inicializaBoton(R.id.mm_boton_micuenta, 0, MiCuenta.class, "mi_cuenta_android.php");
		// For Portuguese, the account label is narrowed to 0.75 on 240x320 screens and to 0.8 on
		// all others.
		if(Locale.getDefault().getLanguage().equals("pt")) {
			if (res[0] == 240 && res[1] == 320) ((TextView)findViewById(R.id.mm_boton_micuenta)).setTextScaleX(0.75f);
			else ((TextView)findViewById(R.id.mm_boton_micuenta)).setTextScaleX(0.8f);
		}
		// The Catalan check compares the locale and also the label text already set by
		// actualizarTextosMainMenu. Either match shrinks the text to size 8.
		if (Locale.getDefault().getLanguage().equals("ca") || tvMiCuenta.getText().toString().equals("El meu compte")) ((TextView)findViewById(R.id.mm_boton_micuenta)).setTextSize(8);
		
		
		rlDailyBonus = (RelativeLayout) findViewById (R.id.dailybonus_root);

		// The array is sized from db_dias. That field's initializer runs while the object is
		// constructed, before onCreate, so it is already filled here even though it is declared
		// below.
		llDbDias = new LinearLayout[db_dias.length];
		for(int i=0; i<llDbDias.length; i++) { 
			llDbDias[i] = (LinearLayout) findViewById(db_dias[i]);
		}
		
		tvJugar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) 
			{
				// The JugarPartido intent is not started directly. It goes into a Connect_Holder
				// in MODE_ACTIVITY with the dialog flag set, together with the
				// partidos_android.php request.
				final Intent i = new Intent(me, JugarPartido.class);
				i.putExtra("showServerDialog", true);
				
				new ConnectToServerAsyncTask().execute(new Connect_Holder(
						"partidos_android.php", //url
						"cambia_juego=1&este_juego=0", //data
						Connect_Holder.MODE_ACTIVITY, //mode
						i, //intent
						true, //dialog
						null // runnable
				));
			}
		});
		
		tvJugarTorneo.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {		
				// Same pattern as the play button: the TorneoMain intent goes through the server
				// task with the torneos_android.php request.
				Intent i = new Intent(me, TorneoMain.class);
				i.putExtra("showServerDialog", true);
				new ConnectToServerAsyncTask().execute(new Connect_Holder(
						"torneos_android.php", //url
						"accion=torneos", //data
						Connect_Holder.MODE_ACTIVITY, //mode
						i, //intent
						true, //dialog
						null // runnable
				));
			}
		});	
		
		tvBases.setOnClickListener(new OnClickListener() {
			public void onClick(View v) 
			{
				// The rules button is disabled before the help screen opens, and onResume enables
				// it again, so repeated taps in between do nothing.
				tvBases.setEnabled(false);
				Intent i = new Intent(me, Ayuda.class);
				i.putExtra("url", "bases");
				myStartActivity(i);
			}
		});
		
		rlDailyBonus = (RelativeLayout) findViewById (R.id.dailybonus_root);
		botDbTrofeo = (TextView) findViewById(R.id.db_trofeo);
		botDbContinue = (TextView) findViewById(R.id.db_winbot);
		llDailyConseguido = (LinearLayout) findViewById(R.id.db_win);
		ivDbIcono = (ImageView) findViewById(R.id.db_winicon);
		tvDbCantidad = (TextView) findViewById(R.id.db_wintxt);
		
		// A null receivedData counts as "no daily bonus". Otherwise the panel is visible exactly
		// when the dailyBonus key holds a non-null value.
		isDailyBonus = receivedData == null? false : !receivedData.isNull("dailyBonus");  
		if(isDailyBonus == true) {
			rlDailyBonus.setVisibility(RelativeLayout.VISIBLE);
			dailyBonusShow = true;
		} else {
			rlDailyBonus.setVisibility(RelativeLayout.GONE);
			dailyBonusShow = false;
		}
		
		botDbTrofeo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
    			// Claiming the bonus posts bonus_day=1 to daily_android.php. Once the response
    			// arrives, the Runnable shows the level-up dialog if needed and redraws the strip
    			// from receivedData.
    			new ConnectToServerAsyncTask().execute(new Connect_Holder(
    					"daily_android.php", // url
    					"bonus_day=1", // data
    					Connect_Holder.MODE_NORMAL, //mode
    					null, //intent
    					new Runnable() {
							public void run() {
								showLevelUp();
								actualizaDailyBonus(receivedData);
							}
						}//MyRun
    				));
			}
		});

		botDbContinue.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Continue asks index_android.php for fresh data. Only after the response does it
            	// hide the daily bonus panel and hand the panel to LiberarMemoriaAT.
            	new ConnectToServerAsyncTask().execute(new Connect_Holder(
    					"index_android.php", //url
    					null, //data
    					Connect_Holder.MODE_NORMAL, //mode
    					null, //intent
    					new Runnable() {
									public void run () { 
										rlDailyBonus.setVisibility(RelativeLayout.GONE);
										dailyBonusShow=false;
										(new LiberarMemoriaAT()).execute(findViewById(R.id.dailybonus_root));
									}
								}//MyRun
							));
			}
		});

		// Allows the first onResume to run the slide-in animation.
		animateOn = true;
		// Passing false hides the closed/upgrade banner at startup. onResume shows it later if the
		// server reports an obsolete version.
		enableDownloadLayout(false);
		actualizarPeriodico();
		
		actualizarDatos(receivedData);
	}
	
	/**
	 * Ids of the nine day slots in the daily bonus strip. actualizaDailyBonus treats the last one
	 * as the special day.
	 */
	private int[] db_dias = { R.id.db_day1, R.id.db_day2, R.id.db_day3, R.id.db_day4, R.id.db_day5, R.id.db_day6, R.id.db_day7, R.id.db_day8, R.id.db_day9 };

	
	/**
	 * Queues startup images for each team listed in config_equipos_corp. If the download thread is
	 * missing or has finished, a new one is started first, so add is always called on a live
	 * thread. For "3,7" it queues playerteam_3.png, shield_3.png, the sNamesInst[0] image with
	 * "1_3.png" and the sNamesInst[2] image with "4_3.png", then the same four for 7. An empty
	 * setting splits to one empty id, so one pass runs with "".
	 */
	private void downloadInitCacheImages() {
		String[] equipos = Database.db.getVarSession("config_equipos_corp", "").split(",");
		Log.i("ERIC", "Equipos: "+equipos.toString());
		String cdnUrl = Database.db.getVarSession("config_cdn_ruta_iphone", "");
		// Each request is stored under its file name and fetched from the CDN path in
		// config_cdn_ruta_iphone.
		if (dcache == null || !dcache.isAlive()) {
			dcache = new DownloadCache(context, 0);
			dcache.start();
		}
		for (int i=0; i<equipos.length; i++) {
			dcache.add(cdnUrl + "playerteam_"+equipos[i]+".png", "playerteam_"+equipos[i]+".png", null, null);
			dcache.add(cdnUrl + "shield_"+equipos[i]+".png", "shield_"+equipos[i]+".png", null, null);
			dcache.add(cdnUrl + InstInfo.sNamesInst[0] + "1_"+equipos[i]+".png", InstInfo.sNamesInst[0] + "1_"+equipos[i]+".png", null, null);
			dcache.add(cdnUrl + InstInfo.sNamesInst[2] + "4_"+equipos[i]+".png", InstInfo.sNamesInst[2] + "4_"+equipos[i]+".png", null, null);
		}
	}
	
	/**
	 * Android delivers this before onResume. Returning from REQUEST_SIMPLE_DIALOG turns the
	 * slide-in animation off; any other request code turns it on.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		myLog("ERIC", "MainMenu: onActivityResult requestCode="+requestCode+", requestsimpledialog=2001");
		animateOn = requestCode != REQUEST_SIMPLE_DIALOG;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The badges are refreshed twice: at once from the stored session values, and again after
	 * index_android.php answers. FLAG_NOSHADOW is passed as the mode of that request.
	 */
	protected void onResume() {
		if (tvBases != null) tvBases.setEnabled(true);
		mensajesSinLeer();
		instalacionesSinRecoger();
		super.onResume();
		
		new ConnectToServerAsyncTask().execute(new Connect_Holder(
			"index_android.php", // url
			null, // data
			Connect_Holder.FLAG_NOSHADOW, //mode
			null, //intent
			new Runnable () {public void run () { // runnable
				// Missing session data leaves the banner and the Flurry user id unchanged. A
				// version_obsoleta of 1 shows the closed/upgrade banner, and any other value hides
				// it.
				if (!receivedData.isNull("session")) {
					JSONObject session = receivedData.optJSONObject("session");
					int obsoleta = session.optInt("version_obsoleta", 0);
					
					FlurryAgent.setUserId(session.optString("user_rm", "### NO USER ID ###"));
					
					enableDownloadLayout(obsoleta == 1);
				}
				actualizarCabecera(receivedData);
				mensajesSinLeer();
				instalacionesSinRecoger();
			}} // runnable
		));
		// Both icon groups slide in over 500 ms. animateOn is then cleared, so the animation plays
		// again only when onCreate or onActivityResult sets it back to true.
		if (animateOn) {
			Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
			Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
			anim1.setDuration(500);
			anim2.setDuration(500);
			((View)llIconEquipo.getParent()).startAnimation(anim1);
			((View)llIconTienda.getParent()).startAnimation(anim2);
			animateOn = false;
		}
	}
	
	/**
	 * Any key, including back, closes the newspaper and is consumed, but only while the newspaper
	 * is visible and the daily bonus panel is hidden. Otherwise the base class handles the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (llPeriodico.getVisibility() == LinearLayout.VISIBLE && rlDailyBonus.getVisibility() == LinearLayout.GONE) {
			llPeriodico.setVisibility(LinearLayout.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Fills the player name and the badges from the session store, redraws the daily bonus when
	 * data carries one, then hands data to the base class. Errors in the first part are printed
	 * only in debuggable builds and do not stop the rest.
	 */
	protected void actualizarDatos(JSONObject data) {
		try {
			tvPlayer.setText(Database.db.getVarSession("nombre", ""));
			mensajesSinLeer();
			instalacionesSinRecoger();
		} catch (Exception e) {
			if(Compatibility.debuggable) e.printStackTrace();
		}
		if (data != null && !data.isNull("dailyBonus")) {
			actualizaDailyBonus(data.optJSONObject("dailyBonus"));
		}
		super.actualizarDatos(data);
	}
	
	/**
	 * Redraws the daily bonus strip. A null object does nothing. A diff_db of 0, or no diff_db,
	 * hides the panel. Otherwise day is the zero-based streak day and dayCurr is the highlighted
	 * slot. Example: day_inRow 3 with two earned entries gives day 2 and dayCurr min(2,1)=1. If
	 * the prize is not yet claimed, dayCurr moves on to 2 and the claim button shows; if it is
	 * claimed, dayCurr stays 1 and the prize icon and amount show.
	 */
	private void actualizaDailyBonus(JSONObject daily) {
		myLog("DAILY BONUS RECIBIDO");
		myLog(String.valueOf(daily));
		if(daily == null) return;
		if (daily.optInt("diff_db", 0) == 0) {
			rlDailyBonus.setVisibility(RelativeLayout.GONE);
			dailyBonusShow = false;
		} else {
			// Tenemos bonus diario
			JSONArray conseguidos = daily.optJSONArray("conseguidos_db");
			int day = daily.optInt("day_inRow", 1) - 1
					, dayCurr = Math.min(day, conseguidos.length()-1);
			// A non-empty imagen_db is what marks the prize as claimed; an empty one means it is
			// still to be claimed.
			boolean isConseguido = !daily.optString("imagen_db", "").equals("");//solo se pone logo cuando se ha conseguido el premio.
			if (!isConseguido)  dayCurr++;
			
			if (!isConseguido){
				botDbTrofeo.setVisibility(View.VISIBLE);
				llDailyConseguido.setVisibility(LinearLayout.GONE);
				((TextView)findViewById(R.id.db_texto)).setText(daily.optString("texto_db"));
			}
			else {
				botDbTrofeo.setVisibility(View.GONE);
				llDailyConseguido.setVisibility(LinearLayout.VISIBLE);
				((TextView)findViewById(R.id.db_texto)).setText(Database.db.getTextoDB("daily", "dai_win_msg"));
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+daily.optString("imagen_db", ""), daily.optString("imagen_db", "")+".png", new String[1], ivDbIcono);
				// The claimed amount is shown as "+ " followed by the formatted number and two
				// trailing spaces.
				tvDbCantidad.setText("+ "+formatearNumero(daily.optInt("cantidad_db", 0))+"  ");
			}
			// Título de la progresión
			if ( (day == 0) || (day == 9) ) ((TextView) findViewById(R.id.db_titulo)).setText(daily.optString("titulo_db"));
			else if ( day == 1 ) ((TextView) findViewById(R.id.db_titulo)).setText(Database.db.getTextoDB("daily", "tit_dai_1"));
			else ((TextView) findViewById(R.id.db_titulo)).setText(((isConseguido?0:1)+day)+" "+Database.db.getTextoDB("daily", "txtRow_1"));
			
			// Slot backgrounds: the last slot uses the special cups, lit when it is dayCurr. Any
			// other slot is lit when it is dayCurr, and slot 0 is also lit when dayCurr is
			// negative. dayCurr is -1 when the earned list is empty and the prize is already
			// claimed.
			for (int i = 0; i < llDbDias.length; i++) {
				JSONObject item = conseguidos.optJSONObject(i);
				if (i == llDbDias.length-1) ((LinearLayout) llDbDias[i].findViewById(R.id.db_daybg)).setBackgroundResource(i==dayCurr?R.drawable.cup_onfire_special:R.drawable.cup_special);
				else ((LinearLayout) llDbDias[i].findViewById(R.id.db_daybg)).setBackgroundResource( (i == dayCurr || (i == 0 && dayCurr < 0) )?R.drawable.cup_onfire:R.drawable.cup_day);
				if (i == dayCurr) {
					final View parent = llDbDias[i];
					// The scroll is posted 100 ms later, to the left edge of the slot minus two
					// slot widths. Example: left 400 and width 80 scroll to 240.
					handler.postDelayed(new Runnable(){
						public void run() { 
							((HorizontalScrollView)findViewById(R.id.db_scroll)).scrollTo(parent.getLeft()-parent.getWidth()*2, 0); // Intentando centrar
						}
					}, 100);
				}
				
				TextView tv = (TextView)llDbDias[i].findViewById(R.id.idb_cover);
				// A slot is uncovered only up to the streak day and only when the earned list has
				// an entry for it. Covered slots 2, 5 and 8, where (i+1)%3 is 0, show the special
				// text; the other covered slots show "?".
				if (i<=day && item!=null) {
					tv.setVisibility(TextView.GONE);
					((LinearLayout)llDbDias[i].findViewById(R.id.idb_uncover)).setVisibility(LinearLayout.VISIBLE);
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+item.optString("imagen", ""), item.optString("imagen", "")+".png", new String[1], llDbDias[i].findViewById(R.id.idb_icon));
					((TextView)llDbDias[i].findViewById(R.id.idb_text)).setText(item.optString("cantidad", ""));
				} else {
					tv.setVisibility(TextView.VISIBLE);
					((LinearLayout)llDbDias[i].findViewById(R.id.idb_uncover)).setVisibility(LinearLayout.GONE);
					if ((i+1)%3==0) tv.setText(Database.db.getTextoDB("daily", "dai_special"));
					else tv.setText("?");
				}
			}
			
		}
	}
	
	/**
	 * Fills and shows the newspaper overlay when receivedData has noticiaNews with an image, and
	 * showNewspaper is still true. It builds three optional sections: one limited offer chosen by
	 * its tabla value, a featured player and a row of shop items. Then it wires the close button
	 * and clears showNewspaper.
	 */
	private void actualizarPeriodico() {
		JSONObject news = receivedData == null? null : receivedData.optJSONObject("noticiaNews");
			
		// A missing newspaper or a missing image clears the static flag for good, so later calls
		// skip the newspaper too.
		if (news == null || news.isNull("imagen_ln")) showNewspaper = false;
		
		if (showNewspaper) {
			llPeriodico.setVisibility(LinearLayout.VISIBLE);
			Compatibility.ScrollView_setScrollbarFadingEnabled((ScrollView) findViewById(R.id.news_scroll), false);
		    ((TextView)findViewById(R.id.news_fecha) ).setText( DateFormat.getDateFormat(context).format(new GregorianCalendar().getTime()) );
			
			String aux = news.optString("imagen_ln"); 
			// The main image goes into the periodico/ cache folder. The trailing arguments true
			// and 1 are passed on to setImageCache.
			setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+aux, aux, "periodico/", findViewById(R.id.news_noticia_img), true, 1);
			Log.i("ERIC","Imagen para el periódico: "+Database.db.getVarSession("config_cdn_ruta_iphone")+aux);
			aux = news.optString("titulo_ln");
			((TextView) findViewById(R.id.news_noticia_desc)).setText(aux);
			((TextView) findViewById(R.id.news_noticia_desc)).setVisibility(aux.equals("")?TextView.GONE : TextView.VISIBLE);
			
			// The limited section stays hidden unless limitadoNews has a tabla. All four offer
			// panels are then hidden first, and only the one matching tabla is shown.
			findViewById(R.id.news_limited).setVisibility(LinearLayout.GONE);
			news = receivedData.optJSONObject("limitadoNews");		
			if(news != null && !news.isNull("tabla")) {
				findViewById(R.id.news_limited).setVisibility(LinearLayout.VISIBLE);
				aux = news.optString("tabla");
				
				findViewById(R.id.news_le_estimulo).setVisibility(LinearLayout.GONE);
				findViewById(R.id.news_le_equipamiento).setVisibility(LinearLayout.GONE);
				findViewById(R.id.news_le_instalacion).setVisibility(LinearLayout.GONE);
				findViewById(R.id.news_le_jugador).setVisibility(LinearLayout.GONE);
				if (aux.equals("jugadores_limitados")) { //jugador
					findViewById(R.id.news_le_jugador).setVisibility(LinearLayout.VISIBLE);
					setCaraCamisetaOnFly((ImageView) findViewById(R.id.news_le_lm_cara), (ImageView) findViewById(R.id.news_le_jg_camis), false, news.optInt("posicion"),""+news.optInt("id"),""+ news.optInt("id_equipo_real"),""+ news.optInt("id_equipo_real"), 0);
					
					((TextView) findViewById(R.id.news_le_jg_nombre)).setText(news.optString("titulo"));
					((TextView) findViewById(R.id.news_le_jg_atack)).setText(news.optString("ataque"));
					((TextView) findViewById(R.id.news_le_jg_defensa)).setText(news.optString("defensa"));
					
					// A positive fecha_limited is divided by 86400 and shown as whole days; for
					// example, 200000 gives "2". Otherwise the remaining units are shown as "units
					// of total".
					if (news.optInt("fecha_limited") > 0) aux = Database.db.getTextoDB("newspaper", "txt_menosde")+" "+((news.optInt("fecha_limited")/86400L))+" "+Database.db.getTextoDB("comun", "dias");
					else aux = ""+news.optInt("unidades")+" "+Database.db.getTextoDB("newspaper", "txt_de")+" "+news.optInt("total");
					
					((TextView) findViewById(R.id.news_le_jg_timeunits)).setText(aux);
					((TextView) findViewById(R.id.news_le_jg_botescud)).setText(news.optString("escudos"));

					// For a player offer the request posts this player id with tipo=2 to
					// mercado_android.php. The Runnable shows any msg from lastReceivedData,
					// clears it and closes the transition.
					newsLimitedPost = "jugador="+ news.optInt("id")+"&tipo=2";
					((TextView) findViewById(R.id.news_le_jg_botescud)).setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
			    			new ConnectToServerAsyncTask().execute(new Connect_Holder(
			    					"mercado_android.php", // url
			    					newsLimitedPost, // data
			    					Connect_Holder.MODE_ACTIVITY, //mode
			    					null, //intent
			    					true, //dialog
			    					new Runnable() { // runnable
			    						public void run() {
			    							String msg = lastReceivedData.optString("msg");
			    							if(!msg.equals("")) showDialog(msg);
			    							lastReceivedData = null;
			    							closeTransicion();
			    						}
		    						} // runnable
			    				));   			
									} 
								});
					
				} else if (aux.equals("directiva_instalaciones")) { //instalacion
					// Facility offer: the income line joins the formatted profit, the localized
					// "each" word and the server's preformatted interval. Buying posts the
					// category and item to instalaciones_android.php.
					findViewById(R.id.news_le_instalacion).setVisibility(LinearLayout.VISIBLE);
					((ImageView)findViewById(R.id.news_le_in_img)).setImageBitmap(null);
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".jpg", news.optString("imagen"), "instalaciones/", findViewById(R.id.news_le_in_img));
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".png", news.optString("imagen"), "instalaciones/", findViewById(R.id.news_le_in_img));
					((TextView) findViewById(R.id.news_le_in_tit)).setText(news.optString("titulo"));
					((TextView) findViewById(R.id.news_le_in_recibes)).setText(formatearDinero(news.optInt("beneficio"))+" "+Database.db.getTextoDB("instalaciones", "cada")+" "+news.optString("tiempo_formateado"));
					if (news.optInt("fecha_limited") > 0) aux = Database.db.getTextoDB("newspaper", "txt_menosde")+" "+((news.optInt("fecha_limited")/86400L))+" "+Database.db.getTextoDB("comun", "dias");
					else aux = ""+news.optInt("unidades")+" "+Database.db.getTextoDB("newspaper", "txt_de")+" "+news.optInt("total");
				
					((TextView) findViewById(R.id.news_le_in_timeunits)).setText(aux);
					((TextView) findViewById(R.id.news_le_in_botescud)).setText(news.optString("escudos")); 

					newsLimitedPost = "id_categoria="+news.optInt("categoria")+"&comprar=1&item="+news.optInt("id");
					((TextView) findViewById(R.id.news_le_in_botescud)).setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
			    			new ConnectToServerAsyncTask().execute(new Connect_Holder(
			    					"instalaciones_android.php", // url
			    					newsLimitedPost, // data
			    					Connect_Holder.MODE_NORMAL //mode
								));   			
									} 
								});
					
				} else if (aux.equals("directiva_equipamiento")) { //equipamiento
					// Equipment offer: posicion 1 to 4 lights one of the gk, df, md and fw icons
					// at full alpha, 5 lights all four, and the others stay at alpha 60. Buying
					// posts the item id with shield payment to the equipment shop page.
					findViewById(R.id.news_le_equipamiento).setVisibility(LinearLayout.VISIBLE);
					((ImageView)findViewById(R.id.news_le_eq_img)).setImageBitmap(null);
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".jpg", news.optString("imagen"), "tienda/", findViewById(R.id.news_le_eq_img));
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".png", news.optString("imagen"), "tienda/", findViewById(R.id.news_le_eq_img));
					
					((TextView) findViewById(R.id.news_le_eq_tit)).setText(news.optString("titulo"));
					((TextView) findViewById(R.id.news_le_eq_ataque)).setText("+"+news.optString("ataque"));
					((TextView) findViewById(R.id.news_le_eq_defensa)).setText("+"+news.optString("defensa"));
					// resalta las posiciones a las que se aplica
					int posicion = news.optInt("posicion");
					((ImageView)findViewById(R.id.news_le_eq_gk)).setAlpha(posicion == 1 || posicion == 5 ? 255: 60);
					((ImageView)findViewById(R.id.news_le_eq_df)).setAlpha(posicion == 2 || posicion == 5 ? 255: 60);
					((ImageView)findViewById(R.id.news_le_eq_md)).setAlpha(posicion == 3 || posicion == 5 ? 255: 60);
					((ImageView)findViewById(R.id.news_le_eq_fw)).setAlpha(posicion == 4 || posicion == 5 ? 255: 60);

					if (news.optInt("fecha_limited") > 0) aux = Database.db.getTextoDB("newspaper", "txt_menosde")+" "+((news.optInt("fecha_limited")/86400L))+" "+Database.db.getTextoDB("comun", "dias");
					else aux = ""+news.optInt("unidades")+" "+Database.db.getTextoDB("newspaper", "txt_de")+" "+news.optInt("total");
				
					((TextView) findViewById(R.id.news_le_eq_time)).setText(aux);
					((TextView) findViewById(R.id.news_le_eq_botescud)).setText(news.optString("escudos")); 

					newsLimitedPost = "envio=1&modo_compra=escudos&vg="+news.optInt("id");
					((TextView) findViewById(R.id.news_le_eq_botescud)).setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
			    			new ConnectToServerAsyncTask().execute(new Connect_Holder(
			    					Tienda.Urls[Tienda.URL_EQUIPAMIENTO], // url
			    					newsLimitedPost, // data
			    					Connect_Holder.MODE_NORMAL, //mode
			    					null //intent
								));   			
									} 
								});
				} else if (aux.equals("directiva_estimulo")) { //estimulo
					// Stimulus offer: same layout and payment as equipment but without position
					// icons, and the request goes to the stimulus shop page.
					findViewById(R.id.news_le_estimulo).setVisibility(LinearLayout.VISIBLE);
					((ImageView)findViewById(R.id.news_le_es_img)).setImageBitmap(null);
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".jpg", news.optString("imagen"), "tienda/", findViewById(R.id.news_le_es_img));
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".png", news.optString("imagen"), "tienda/", findViewById(R.id.news_le_es_img));
					((TextView) findViewById(R.id.news_le_es_tit)).setText(news.optString("titulo"));
					((TextView) findViewById(R.id.news_le_es_txt)).setText(news.optString("desc"));

					if (news.optInt("fecha_limited") > 0) aux = Database.db.getTextoDB("newspaper", "txt_menosde")+" "+((news.optInt("fecha_limited")/86400L))+" "+Database.db.getTextoDB("comun", "dias");
					else aux = ""+news.optInt("unidades")+" "+Database.db.getTextoDB("newspaper", "txt_de")+" "+news.optInt("total");
					
					((TextView) findViewById(R.id.news_le_es_timeunits)).setText(aux);
					((TextView) findViewById(R.id.news_le_es_botescud)).setText(news.optString("escudos")); 

					newsLimitedPost = "envio=1&modo_compra=escudos&vg="+news.optInt("id");
					((TextView) findViewById(R.id.news_le_es_botescud)).setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
			    			new ConnectToServerAsyncTask().execute(new Connect_Holder(
			    					Tienda.Urls[Tienda.URL_ESTIMULOS], // url
			    					newsLimitedPost, // data
			    					Connect_Holder.MODE_NORMAL, //mode
			    					null //intent
								));   			
									} 
								});
				}
			}
			
			// The featured player's button opens the transfer market through mercado_android.php
			// and request code 2048, whatever player is featured.
			if (!receivedData.isNull("destacadoNews")) {/******* NOTICIA DESTACADA *******/
				news = receivedData.optJSONObject("destacadoNews");
				findViewById(R.id.news_jugador).setVisibility(LinearLayout.VISIBLE);			
				setCaraCamisetaOnFly((ImageView)findViewById(R.id.news_lm_cara), (ImageView)findViewById(R.id.news_lm_camis), false, news.optInt("posicion"),""+news.optInt("id"),""+ news.optInt("id_equipo_real"),""+ news.optInt("id_equipo_real"));
				
				((TextView)findViewById(R.id.news_lm_nombre)).setText(news.optString("nombre"));
				((TextView)findViewById(R.id.news_lm_atack)).setText(news.optString("ataque"));
				((TextView)findViewById(R.id.news_lm_defensa)).setText(news.optString("defensa"));
				
				((TextView)findViewById(R.id.news_lm_escudos)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						myStartActivity(Fichajes.class, "mercado_android.php", 2048);
					}
				});
			}
			
			// Each shop entry is inflated from item_periodico_tienda. Only entries whose tabla is
			// equipment or stimulus are added to the row. Other entries are inflated and then
			// dropped.
			if (!receivedData.isNull("tiendaNews")) {/******* NOTICIA TIENDA *******/
				JSONArray array = receivedData.optJSONArray("tiendaNews");
				HomeFeatureLayout parent = (HomeFeatureLayout) findViewById(R.id.news_sh_scroll);
				findViewById(R.id.news_shop).setVisibility(LinearLayout.VISIBLE);
				LayoutInflater inflate = LayoutInflater.from(context);  
				for(int i=0; i<array.length(); i++) {
					news = array.optJSONObject(i);
					View view = inflate.inflate(R.layout.item_periodico_tienda, parent, false);
	
						// Both item kinds follow one rule: a nonzero coste shows the money button
						// with the formatted price and hides the shield button, and a zero coste
						// does the reverse.
						aux = news.optString("tabla");
						if (aux.equals("directiva_equipamiento")) { //equipamiento
							view.findViewById(R.id.itemnews_le_equipamiento).setVisibility(LinearLayout.VISIBLE);
							view.findViewById(R.id.itemnews_le_estimulo).setVisibility(LinearLayout.GONE);
					
							((ImageView)view.findViewById(R.id.itemsnews_le_eq_img)).setImageBitmap(null);
							setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".png", news.optString("imagen"), "tienda/", (ImageView) view.findViewById(R.id.itemsnews_le_eq_img), 2);
							((TextView) view.findViewById(R.id.itemnews_le_eq_tit)).setText(news.optString("titulo"));
							((TextView) view.findViewById(R.id.itemnews_le_eq_ataque)).setText("+"+news.optString("ataque"));
							((TextView) view.findViewById(R.id.itemnews_le_eq_defensa)).setText("+"+news.optString("defensa"));
							// resalta las posiciones a las que se aplica
							int posicion = news.optInt("posicion");
							((ImageView)view.findViewById(R.id.itemnews_le_eq_gk)).setAlpha(posicion == 1 || posicion == 5 ? 255: 60);
							((ImageView)view.findViewById(R.id.itemnews_le_eq_df)).setAlpha(posicion == 2 || posicion == 5 ? 255: 60);
							((ImageView)view.findViewById(R.id.itemnews_le_eq_md)).setAlpha(posicion == 3 || posicion == 5 ? 255: 60);
							((ImageView)view.findViewById(R.id.itemnews_le_eq_fw)).setAlpha(posicion == 4 || posicion == 5 ? 255: 60);
	
							// Position highlighting works as in the limited offer: 1 to 4 light
							// one icon, 5 lights all four, and the rest are dimmed to alpha 60.
							boolean coste = news.optInt("coste") != 0; // boolean con o sin dinero
							view.findViewById(R.id.itemnews_le_eq_botdinero).setVisibility(coste ? View.VISIBLE:View.GONE);
							view.findViewById(R.id.itemnews_le_eq_botescud).setVisibility(coste ? View.GONE:View.VISIBLE);
							
							((TextView) view.findViewById(R.id.itemnews_le_eq_botdinero)).setText(formatearDinero(news.optInt("coste")));
							((TextView) view.findViewById(R.id.itemnews_le_eq_botescud)).setText(news.optString("escudos")); 
	
		  					// The id is captured per item in a final local, so each item's two
		  					// buttons post their own item rather than the last one in the loop.
		  					final int fid = news.optInt("id");
							((TextView) view.findViewById(R.id.itemnews_le_eq_botdinero)).setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
					    			new ConnectToServerAsyncTask().execute(new Connect_Holder(
					    					Tienda.Urls[Tienda.URL_EQUIPAMIENTO], // url
					    					"envio=1&modo_compra=dinero&vg="+fid, // data
					    					Connect_Holder.MODE_NORMAL //mode
										));
								}});	
							((TextView) view.findViewById(R.id.itemnews_le_eq_botescud)).setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
					    			new ConnectToServerAsyncTask().execute(new Connect_Holder(
					    					Tienda.Urls[Tienda.URL_EQUIPAMIENTO], // url
					    					"envio=1&modo_compra=escudos&vg="+fid, // data
					    					Connect_Holder.MODE_NORMAL //mode
										));
								}});
						
							parent.addView(view);
						} else if (aux.equals("directiva_estimulo")) { //estimulo
							view.findViewById(R.id.itemnews_le_estimulo).setVisibility(LinearLayout.VISIBLE);
							view.findViewById(R.id.itemnews_le_equipamiento).setVisibility(LinearLayout.GONE);
							
							((ImageView)view.findViewById(R.id.itemnews_le_es_img)).setImageBitmap(null);
							setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".png", news.optString("imagen"), "tienda/", (ImageView) view.findViewById(R.id.itemnews_le_es_img), 2);
							((TextView) view.findViewById(R.id.itemnews_le_es_tit)).setText(news.optString("titulo"));
							((TextView) view.findViewById(R.id.itemnews_le_es_txt)).setText(news.optString("desc"));
	
							boolean coste = news.optInt("coste") != 0; // boolean con o sin dinero
							view.findViewById(R.id.itemnews_le_es_botdinero).setVisibility(coste ? View.VISIBLE:View.GONE);
							view.findViewById(R.id.itemnews_le_es_botescud).setVisibility(coste ? View.GONE:View.VISIBLE);
							
							((TextView) view.findViewById(R.id.itemnews_le_es_botdinero)).setText(formatearDinero(news.optInt("coste")));
							((TextView) view.findViewById(R.id.itemnews_le_es_botescud)).setText(news.optString("escudos")); 
		
		  					final int fid = news.optInt("id");
							((TextView) view.findViewById(R.id.itemnews_le_es_botdinero)).setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
					    			new ConnectToServerAsyncTask().execute(new Connect_Holder(
					    					Tienda.Urls[Tienda.URL_ESTIMULOS], // url
					    					"envio=1&modo_compra=dinero&vg="+fid, // data
					    					Connect_Holder.MODE_NORMAL //mode
					    					));
								}});	
							((TextView) view.findViewById(R.id.itemnews_le_es_botescud)).setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
					    			new ConnectToServerAsyncTask().execute(new Connect_Holder(
					    					Tienda.Urls[Tienda.URL_ESTIMULOS], // url
					    					"envio=1&modo_compra=escudos&vg="+fid, // data
					    					Connect_Holder.MODE_NORMAL //mode
										));
								}});
						
							parent.addView(view);
						}
				}
			} else {
				// Without tiendaNews, the shop section is hidden.
				findViewById(R.id.news_shop).setVisibility(LinearLayout.GONE);				
			}
			
			((ImageView) findViewById(R.id.news_bot_close)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					llPeriodico.setVisibility(LinearLayout.GONE);
					// Closing the newspaper also starts the team image downloads and passes the
					// panel to LiberarMemoriaAT.
					downloadInitCacheImages();
					(new LiberarMemoriaAT()).execute(findViewById(R.id.dlg_ll_periodico));
				}
			});
			
			// Clearing the static flag after a full fill keeps the newspaper from showing again on
			// a later onCreate.
			showNewspaper = false;
		}
	}

	/**
	 * Reads the unread message count from the session store. A count of zero or less hides the
	 * badge and uses the plain message background; any positive count shows the number and uses
	 * the other background.
	 */
	private void mensajesSinLeer(){
	
		int num = Database.db.getVarSessionInt("mensajes_sin_leer", 0);
		llNumMsgs.setVisibility(num <= 0 ? View.GONE : View.VISIBLE);
		tvNumMsgs.setText(num+"");  
		llIconMensajes.setBackgroundResource(num <= 0 ? R.drawable.botsel_buttonmessage02 : R.drawable.botsel_buttonmessage01);
	}
	
	/**
	 * Same rule for uncollected facilities: a count of zero or less hides the badge, and a
	 * positive count shows it with the number.
	 */
	private void instalacionesSinRecoger(){
		int num = Database.db.getVarSessionInt("inst_sin_recoger", 0);
		llNumInst.setVisibility(num <= 0 ? View.GONE : View.VISIBLE);
		tvNumInst.setText(num+"");
	}
	
	protected void onPause() {
		super.onPause();
	}	
	
	/**
	 * Shows the level-up dialog when session.sube_nivel in receivedData is 1; otherwise it logs
	 * and leaves the dialog hidden. The dialog is hidden first, so a previous level-up never stays
	 * on screen.
	 */
	private void showLevelUp () { /*SUBIR DE NIVEL*/
		JSONObject session = receivedData.optJSONObject("session");
		boolean sube = session != null && session.optInt("sube_nivel", 0) == 1;
		dlg_ll_subirnivel.setVisibility(LinearLayout.GONE);
		if (sube) {
			myLog("ERIC", "Works.java: Deberíamos mostrar aumento de nivel");
			/* SUBIR DE NIVEL AQUI */
			if (session != null){
				dlg_ll_subirnivel.setVisibility(LinearLayout.VISIBLE);
				String sube_nivel_img = session.optString("sube_nivel_img","");
				String sube_nivel_txt = session.optString("sube_nivel_txt","");
				String sube_nivel2_img = session.optString("sube_nivel2_img","");
				String sube_nivel2_txt = session.optString("sube_nivel2_txt","");
				String sube_nivel2_partidos = session.optString("sube_nivel2_partidos","");
				String ener_max_regalo = session.optString("ener_max_regalo","");

				TextView lvlup_bot_facebook = (TextView) findViewById(R.id.lvlup_bot_facebook);
				TextView lvlup_bot_skip		= (TextView) findViewById(R.id.lvlup_bot_skip);
				
				// The reward image and text come from the sube_nivel2 fields. The unlock block
				// below writes lvlup_tv_desbloqueo again when sube_nivel_txt is present, so that
				// text then replaces this one.
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+sube_nivel2_img, sube_nivel2_img, new String[1], 
						(ImageView)findViewById(R.id.lvlup_iv_conseguido));
				((TextView)findViewById(R.id.lvlup_tv_desbloqueo)).setText(sube_nivel2_txt);

				// optString can yield the literal text "null" for a JSON null, so that text is
				// treated like an empty value here.
				if (sube_nivel2_partidos == null || sube_nivel2_partidos.equals("null") || sube_nivel2_partidos.equals("")){
					((TextView)findViewById(R.id.lvlup_tv_conseguido_partidos)).setText("");
				} else ((TextView)findViewById(R.id.lvlup_tv_conseguido_partidos)).setText("X" + sube_nivel2_partidos);

				((TextView)findViewById(R.id.lvlup_hassubido)).setText( Database.db.getTextoDB("comun", "MSG_FB_nivel")+" "+cab_level);
				((TextView)findViewById(R.id.lvlup_tv_conseguido_siempre)).setText( ener_max_regalo );

				if (sube_nivel_txt == null || sube_nivel_txt.equals("null") || sube_nivel_txt.equals(""))
					((LinearLayout)findViewById(R.id.lvlup_ll_desbloqueo)).setVisibility(LinearLayout.GONE);
				else {
					((LinearLayout)findViewById(R.id.lvlup_ll_desbloqueo)).setVisibility(LinearLayout.VISIBLE);
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+sube_nivel_img, sube_nivel_img, new String[1], (ImageView)findViewById(R.id.lvlup_iv_desbloqueo));
					((TextView)findViewById(R.id.lvlup_tv_desbloqueo)).setText(sube_nivel_txt);
				}
				
				// The share button shows only when login_fb is 1. Its description replaces $$$
				// with the current cab_level.
				lvlup_bot_facebook.setVisibility(Database.db.getVarSessionInt("login_fb", 0) == 1 ? View.VISIBLE : View.GONE);
				lvlup_bot_facebook.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						publishFacebook(" ",
								Database.db.getVarSession("config_facebook_aplication", null),
								Database.db.getTextoDB("publicaciones", "tit_user_level_up"),
								Database.db.getTextoDB("publicaciones", "des_user_level_up").replace("$$$", cab_level+""),
								" ",
								Database.db.getVarSession("config_cdn_ruta_iphone")+"muro_nivel.png"
								);
					}
				});
				// Skip only hides the dialog and makes no server call.
				lvlup_bot_skip.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dlg_ll_subirnivel.setVisibility(LinearLayout.GONE);
					}
				});
			}
			
			/* Resetear variable sube_nivel */
			try { 
				myLog("ERIC", "JugarResultado.java: Ponemos receivedData sube_nivel = 0, e"); 
				// Writes sube_nivel = 0 into receivedData. A JSON error is printed and otherwise
				// ignored.
				receivedData.put("sube_nivel", 0); } 
			catch (Exception e) { e.printStackTrace(); }
		} else {
			myLog("ERIC", "Works.java: No deberíamos mostrar aumento de nivel");
		}
	}

	/**
	 * enable decides whether the whole banner shows. Inside it, config_android_abierto == 0 shows
	 * the maintenance text and hides the update area; any other value, including the default 1
	 * when the key is missing, does the reverse.
	 */
	private void enableDownloadLayout(boolean enable) {
		boolean closed = Database.db.getVarSessionInt("config_android_abierto", 1) == 0;

		if (rlClosed != null) rlClosed.setVisibility(enable ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
		if (tvClosed != null) tvClosed.setVisibility(closed ? TextView.VISIBLE : TextView.GONE);
		if (llUpdate != null) llUpdate.setVisibility(closed ? LinearLayout.GONE : LinearLayout.VISIBLE);		
	}

	/**
	 * Sets every static label on the home screen and its panels from the localized text store, by
	 * section and key. It has to run after the layout is set, because it looks up views by id.
	 */
	private void actualizarTextosMainMenu() {
		((TextView)findViewById(R.id.mm_boton_micuenta)).setText(Database.db.getTextoDB("comun", "cab_cuenta"));
		((TextView)findViewById(R.id.mm_boton_bases)).setText(Database.db.getTextoDB("comun", "bases_premios"));		
		((TextView)findViewById(R.id.mm_tv_playgame)).setText(Database.db.getTextoDB("partidos", "jug_partido"));
		((TextView)findViewById(R.id.mm_tv_playtournament)).setText(Database.db.getTextoDB("comun", "jugar_torneo"));
		((TextView)findViewById(R.id.mm_bot_equipo_txt)).setText(Database.db.getTextoDB("comun", "equipo"));
		((TextView)findViewById(R.id.mm_bot_club_txt)).setText(Database.db.getTextoDB("comun", "cab_club"));
		((TextView)findViewById(R.id.mm_bot_fichajes_txt)).setText(Database.db.getTextoDB("comun", "cab_fichajes"));
		((TextView)findViewById(R.id.mm_bot_instalaciones_txt)).setText(Database.db.getTextoDB("comun", "cab_instalaciones"));
		((TextView)findViewById(R.id.mm_bot_mensajes_txt)).setText(Database.db.getTextoDB("comun", "mensajes"));
		((TextView)findViewById(R.id.mm_bot_tienda_txt)).setText(Database.db.getTextoDB("comun", "tienda"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		((TextView)findViewById(R.id.inc_dlg_daily_bonus_daily_txtRow_0)).setText(Database.db.getTextoDB("daily", "txtRow_0"));
		((TextView)findViewById(R.id.db_titulo)).setText(Database.db.getTextoDB("daily", "tit_dai_1"));
		((TextView)findViewById(R.id.db_texto)).setText(Database.db.getTextoDB("daily", "con_dai_1"));	
		((TextView)findViewById(R.id.db_trofeo)).setText(Database.db.getTextoDB("daily", "btn_bonus"));
		((TextView)findViewById(R.id.db_winbot)).setText(Database.db.getTextoDB("comun", "continuar"));
		((TextView)findViewById(R.id.inc_dlg_daily_bonus_comun_dia1)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView)findViewById(R.id.inc_dlg_daily_bonus_comun_dia2)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView)findViewById(R.id.inc_dlg_daily_bonus_comun_dia3)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView)findViewById(R.id.idb_cover)).setText(Database.db.getTextoDB("daily", "dai_special"));	
		((TextView)findViewById(R.id.inc_dlg_daily_bonus_comun_dia4)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView)findViewById(R.id.inc_dlg_daily_bonus_comun_dia5)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView)findViewById(R.id.inc_dlg_daily_bonus_comun_dia6)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView)findViewById(R.id.idb_cover)).setText(Database.db.getTextoDB("daily", "dai_special"));
		((TextView)findViewById(R.id.inc_dlg_daily_bonus_comun_dia7)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView)findViewById(R.id.inc_dlg_daily_bonus_comun_dia8)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView)findViewById(R.id.inc_dlg_daily_bonus_comun_dia9)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView)findViewById(R.id.idb_cover)).setText(Database.db.getTextoDB("daily", "dai_special"));
		((TextView)findViewById(R.id.inc_dlg_subir_nivel_comun_MSG_FB_nivel_titulo)).setText(Database.db.getTextoDB("comun", "MSG_FB_nivel_titulo"));
		((TextView)findViewById(R.id.lvlup_hassubido)).setText(Database.db.getTextoDB("comun", "MSG_FB_nivel"));
		((TextView)findViewById(R.id.inc_dlg_subir_nivel_publicaciones_has_obtenido)).setText(Database.db.getTextoDB("publicaciones", "has_obtenido"));
		((TextView)findViewById(R.id.inc_dlg_subir_nivel_publicaciones_has_desbloqueado)).setText(Database.db.getTextoDB("publicaciones", "has_desbloqueado"));
		((TextView)findViewById(R.id.lvlup_bot_facebook)).setText(Database.db.getTextoDB("comun", "publish_muro"));
		((TextView)findViewById(R.id.lvlup_bot_skip)).setText(Database.db.getTextoDB("comun", "continuar"));
		((TextView)findViewById(R.id.inc_dlg_periodico_newspaper_tit_news)).setText(Database.db.getTextoDB("newspaper", "tit_news"));
		((TextView)findViewById(R.id.inc_dlg_periodico_newspaper_txt_limited)).setText(Database.db.getTextoDB("newspaper", "txt_limited"));
		((TextView)findViewById(R.id.inc_dlg_periodico_newspaper_txt_destacado)).setText(Database.db.getTextoDB("newspaper", "txt_destacado"));
		((TextView)findViewById(R.id.news_lm_escudos)).setText(Database.db.getTextoDB("newspaper", "txt_irfichaje"));
		((TextView)findViewById(R.id.inc_dlg_periodico_newspaper_txt_tienda)).setText(Database.db.getTextoDB("newspaper", "txt_tienda"));
		((TextView) findViewById(R.id.closed_tv_closed)).setText(Database.db.getTextoDB("comun", "mantenimiento"));
		((TextView) findViewById(R.id.inc_login_closed_comun_version_obsoleta_android)).setText(Database.db.getTextoDB("comun", "version_obsoleta_android"));
	}
	
	/**
	 * Before the Flurry session starts, sets the version name, a 30-second continue window and
	 * crash capture. A failure to start the session is printed and does not stop the activity.
	 */
	protected void onStart() {
		super.onStart();
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000L);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		
		try {
			FlurryAgent.onStartSession(this, FLURRY_API_KEY);
		} catch (Exception e) { e.printStackTrace(); }
		
	}
	
	/**
	 * Ends the timed event started in onCreate, under the same activity name, before closing the
	 * Flurry session.
	 */
	protected void onStop() {
		FlurryAgent.endTimedEvent("Activity: "+this.getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * Receives PayPal payment outcomes and shows each as a dialog: the status for success and
	 * cancel, and the error message for failure.
	 */
	public class ResultDelegate implements PayPalResultDelegate, Serializable {
		private static final long serialVersionUID = 5418459605481886688L;

		public void onPaymentSucceeded(String payKey, String paymentStatus) {
			showDialog("PaymentSucceeded!\n" + paymentStatus);
		}
		
		public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage) {
			showDialog("PaymentFailed!\n" + errorMessage);
		}
		
		public void onPaymentCanceled(String paymentStatus) {
			showDialog("PaymentCanceled!\n" + paymentStatus);
		}
	}

}
