/*
 * Builds the main menu screen and the overlays it shows from the server JSON held in receivedData:
 * a daily bonus panel, a newspaper with a news pager and a banner, a level-up panel and a
 * closed/upgrade panel. onCreate fills the labels from the text table, finds the views and wires
 * the click handlers, then calls actualizarPeriodico and actualizarDatos. onResume re-reads the
 * badge counts from the session store and requests the index page. Its callback then refreshes the
 * header, the badges and the closed panel. Server calls go through ConnectToServerAsyncTask with a
 * Connect_Holder, and the Runnable passed to it then reads receivedData. The static showNewspaper
 * flag and the animateOn field decide whether the newspaper and the button slide-in play on the
 * next pass.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.fmcore.plantillas.HorizontalPager;
import com.valtavo.utils.Database;
import com.valtavo.utils.DownloadCache;
import com.valtavo.utils.InstInfo;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainMenu extends CommonActivity {

	/**
	 * Static, so it is shared by every MainMenu instance. actualizarPeriodico shows the newspaper
	 * only while this is true and sets it back to false afterwards. The newspaper button sets it
	 * to true again before asking for the newspaper once more.
	 */
	public static boolean showNewspaper = true;

	ImageView ivBases = null;
	ImageView ivMiCuenta = null;
	ImageView ivNewspaper = null;
	TextView tvPlayer = null;
	TextView tvJugar = null, tvJugarTorneo = null;
	TextView tvMensajes = null;
	LinearLayout llNumMsgs = null;
	TextView tvNumMsgs = null;
	LinearLayout llNumInst = null;
	TextView tvNumInst = null;
	RelativeLayout llIconEquipo = null;
	RelativeLayout llIconClub = null;
	RelativeLayout llIconFichajes = null;
	RelativeLayout llIconMensajes = null;
	RelativeLayout llIconInstalac = null;
	RelativeLayout llIconTienda = null;
	RelativeLayout dlg_ll_subirnivel;
	private RelativeLayout rlClosed = null;
	private TextView tvClosed = null;
	private LinearLayout llUpdate = null;

	/**
	 * Set to true at the end of onCreate and consumed by onResume, which plays the slide-in of the
	 * button columns once and then clears it. onActivityResult leaves it false after a simple
	 * dialog returns.
	 */
	boolean animateOn = false;

	/**
	 * Computed once in onCreate from whether receivedData carries a non-null dailyBonus member.
	 * dailyBonusShow follows the panel's visibility as later code shows or hides it.
	 */
	boolean isDailyBonus = false;
	boolean dailyBonusShow = false;

	// Daily Bonus
	RelativeLayout rlDailyBonus = null;
	TextView botDbTrofeo = null, botDbContinue = null;
	LinearLayout llDailyConseguido = null;
	RelativeLayout llPeriodico = null;
	ImageView ivDbIcono = null;
	TextView tvDbCantidad = null;
	/**
	 * The nine day-slot views of the daily bonus strip, in order. llDbDias holds the inflated
	 * views at the same indices. actualizaDailyBonus treats the last index, 8, as the special
	 * final day.
	 */
	private int[] db_dias = new int[] { R.id.db_day1, R.id.db_day2,
			R.id.db_day3, R.id.db_day4, R.id.db_day5, R.id.db_day6,
			R.id.db_day7, R.id.db_day8, R.id.db_day9 };

	private LinearLayout[] llDbDias = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These base-class fields are assigned before super.onCreate, and findViewById is used
		// only after that call.
		currentLayout = R.layout.main_menu; // Inicializa el layout
		currentHelpPage = "portada";

		// If the tip text cannot be read, the exception is swallowed and currentConsejero keeps
		// whatever value it already had.
		try {
			String consejo = Database.db.getTextoDB("consejos",
					"txt_portada");
			currentConsejero = new String[] { consejo };
		} catch (Exception ex) {
		}

		super.onCreate(savedInstanceState);
		// Analytics run only in non-debuggable builds. The timed event opened here uses the same
		// "Activity: " + class-name key that onStop closes.
		if (!Compatibility.debuggable) {
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
		}

		actualizarTextosMainMenu();

		rlClosed = (RelativeLayout) findViewById(R.id.inc_login_closed);
		ImageView iv = (ImageView) rlClosed.findViewById(R.id.closed_bot_closed);
		// The button on the closed/upgrade overlay opens this package's store page through a
		// market: URI and finishes the menu, so the user does not come back to a menu the server
		// has marked obsolete.
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri
						.parse("market://details?id="
								+ getApplication().getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
				finish();
			}
		});
		tvClosed = (TextView) rlClosed.findViewById(R.id.closed_tv_closed);
		llUpdate = (LinearLayout) rlClosed.findViewById(R.id.closed_upgrade);
		int[] res = Compatibility.getScreenSize(this);
		// On a 240x320 screen the ad wrapper is hidden to leave room for the rest of the menu.
		if (res[0] == 240 && res[1] == 320) { // RESOLUCION BAJA
			findViewById(R.id.admob_wrapper).setVisibility(View.GONE);
		}

		// Cabecera Nick
		tvPlayer = (TextView) findViewById(R.id.mm_tv_player);

		// Menu principal
		llNumInst = (LinearLayout) findViewById(R.id.mm_num_instal_img);
		tvNumInst = (TextView) findViewById(R.id.mm_num_instal_txt);
		llNumMsgs = (LinearLayout) findViewById(R.id.mm_num_msg_img);
		tvNumMsgs = (TextView) findViewById(R.id.mm_num_msg_txt);
		llPeriodico = (RelativeLayout) findViewById(R.id.dlg_ll_periodico);
		llPeriodico.setVisibility(View.GONE);
		ivBases = (ImageView) findViewById(R.id.mm_boton_bases);
		ivNewspaper = (ImageView) findViewById(R.id.boton_newspaper);
		tvJugar = (TextView) findViewById(R.id.mm_tv_playgame);
		tvJugarTorneo = (TextView) findViewById(R.id.mm_tv_playtournament);
		// Italian labels are narrowed horizontally. Play-match text is scaled to 95% and
		// tournament text to 90%, so longer words fit on the buttons.
		if(Locale.getDefault().getLanguage().equals("it")){
			tvJugar.setTextScaleX(0.95f);
			tvJugarTorneo.setTextScaleX(0.9f);
		}
		// Each inicializaBoton call ties a button and its label to a target activity class and an
		// optional server page, and returns the button view that is kept in the matching field.
		llIconEquipo = (RelativeLayout) inicializaBoton(R.id.mm_bot_equipo,
				R.id.mm_bot_equipo_txt, Equipo.class, null);
		llIconClub = (RelativeLayout) inicializaBoton(R.id.mm_bot_club,
				R.id.mm_bot_club_txt, Club.class, null);
		llIconFichajes = (RelativeLayout) inicializaBoton(R.id.mm_bot_fichajes,
				R.id.mm_bot_fichajes_txt, Fichajes.class, "mercado_android.php");
		llIconInstalac = (RelativeLayout) inicializaBoton(
				R.id.mm_bot_instalaciones, R.id.mm_bot_instalaciones_txt,
				Facilities.class, "instalaciones_android.php");
		llIconTienda = (RelativeLayout) inicializaBoton(R.id.mm_bot_tienda,
				R.id.mm_bot_tienda_txt, Tienda.class, Tienda.Urls[Tienda.URL_ESPECIAL]);
		llIconMensajes = (RelativeLayout) findViewById(R.id.mm_bot_mensajes);

		// Messages is wired by hand instead of through inicializaBoton, because its intent carries
		// the showServerDialog extra and it goes through myStartActivity with a page and a numeric
		// argument.
		llIconMensajes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(me, MensajeList.class);
				intent.putExtra("showServerDialog", true);
				myStartActivity(intent, "mensajes_android.php",
						2048);
			}
		});

		// The level-up panel starts hidden. Only showLevelUp makes it visible, after a daily bonus
		// claim response.
		dlg_ll_subirnivel = (RelativeLayout) findViewById(R.id.ll_subirnivel);
		dlg_ll_subirnivel.setVisibility(View.GONE);

		// Cabecera botón abajo
		ivMiCuenta = (ImageView) inicializaBoton(R.id.mm_boton_micuenta, 0,
				MiCuenta.class, "mi_cuenta_android.php");

		// Daily Bonus !!!!
		rlDailyBonus = (RelativeLayout) findViewById(R.id.dailybonus_root);

		// Resolves the nine slot views once, so actualizaDailyBonus can style them by index on
		// every update.
		llDbDias = new LinearLayout[db_dias.length];
		for (int i = 0; i < llDbDias.length; i++) {
			llDbDias[i] = (LinearLayout) findViewById(db_dias[i]);
		}

		//Cuando pulsamos sobre jugar partido
		tvJugar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(me, JugarPartido.class);
				intent.putExtra("showServerDialog", true);
				// The play-match request sends cambia_juego=1&este_juego=0 to the matches page in
				// activity mode. JugarPartido is started with the response once the connection
				// finishes.
				new ConnectToServerAsyncTask().execute(new Connect_Holder(
						"partidos_android.php", "cambia_juego=1&este_juego=0",
						Connect_Holder.MODE_ACTIVITY, intent, true, null));
			}
		});
		
		
		//Cuando pulsamos sobre jugar torneo
		tvJugarTorneo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(me, TorneoMain.class);
				intent.putExtra("showServerDialog", true);
				new ConnectToServerAsyncTask().execute(new Connect_Holder(
						"torneos_android.php", "accion=torneos",
						Connect_Holder.MODE_ACTIVITY, intent, true, null));
			}
		});

		//Cuando pulsamos sobre bases
		ivBases.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The button is disabled on tap and re-enabled in onResume, so further taps before
				// the rules screen opens do not start it again.
				ivBases.setEnabled(false);
				Intent intent = new Intent(me, Bases.class);
				intent.putExtra("modo", 1);
				myStartActivity(intent);
			}
		});

		ivNewspaper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// actualizarPeriodico clears this flag after each showing, so it must be set here
				// for a manual reopen to work.
				showNewspaper = true;
				actualizarPeriodico();
			}
		});

		rlDailyBonus = (RelativeLayout) findViewById(R.id.dailybonus_root);
		botDbTrofeo = (TextView) findViewById(R.id.db_trofeo);
		botDbContinue = (TextView) findViewById(R.id.db_winbot);
		llDailyConseguido = (LinearLayout) findViewById(R.id.db_win);
		ivDbIcono = (ImageView) findViewById(R.id.db_winicon);
		tvDbCantidad = (TextView) findViewById(R.id.db_wintxt);

		// The daily bonus panel is shown only when the data that opened the menu carries a
		// non-null dailyBonus. Otherwise the panel is hidden and its view tree is handed to
		// LiberarMemoriaAT.
		isDailyBonus = receivedData != null
				&& !receivedData.isNull("dailyBonus") ? true : false;

		if (isDailyBonus) {
			rlDailyBonus.setVisibility(View.VISIBLE);
			dailyBonusShow = true;
		} else {
			rlDailyBonus.setVisibility(View.GONE);
			dailyBonusShow = false;
			new CommonActivity.LiberarMemoriaAT().execute(rlDailyBonus);
		}

		botDbTrofeo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Claiming posts bonus_day=1. On response the level-up panel is checked first and
				// then the bonus panel is redrawn. actualizaDailyBonus receives receivedData as it
				// stands after the request, so it reads diff_db, conseguidos_db and the other keys
				// from that object.
				new ConnectToServerAsyncTask().execute(new Connect_Holder(
						"daily_android.php", "bonus_day=1",
						Connect_Holder.MODE_NORMAL, null, new Runnable() {
							public void run() {
								showLevelUp();
								actualizaDailyBonus(receivedData);
							}
						}));

			}
		});

		botDbContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Continuing reloads the index page, and only after it answers is the bonus panel
				// hidden and its views released.
				new ConnectToServerAsyncTask().execute(new Connect_Holder(
						"index_android.php", null, Connect_Holder.MODE_NORMAL, null,
						new Runnable() {
							public void run() {
								rlDailyBonus.setVisibility(View.GONE);
								dailyBonusShow = false;
								new CommonActivity.LiberarMemoriaAT().execute((View) findViewById(R.id.dailybonus_root));								
							}
						}));
			}
		});

		// Setup order at the end: the slide-in is armed for the first onResume, and the closed
		// overlay is hidden until the index response in onResume reports version_obsoleta. Then
		// the newspaper is built and the header data is applied.
		animateOn = true;
		enableDownloadLayout(false);
		actualizarPeriodico();
		actualizarDatos(receivedData);
	}

	/*
	 * Descarga en la caché los escudos, camisetas e instalaciones de los equipos.
	 */
	private void downloadInitCacheImages() {
		// config_equipos_corp is a comma list of team ids. For each id, four images are queued:
		// the team kit, the shield, and two facility images named from InstInfo.sNamesInst[0] with
		// suffix "1_" and sNamesInst[2] with suffix "4_". For example, "3,7" queues eight
		// downloads such as shield_3.png and shield_7.png, each fetched from the CDN path plus the
		// same file name.
		String equipos[] = Database.db.getVarSession(
				"config_equipos_corp", "").split(",");
		Log.i("ERIC", "Equipos: " + equipos.toString());
		String cdnRuta = Database.db.getVarSession(
				"config_cdn_ruta_iphone", "");

		// The existing DownloadCache thread is reused while it is alive. A new one is created and
		// started only when there is none or it has ended.
		if (dcache == null || !dcache.isAlive()) {
			dcache = new DownloadCache(context, 0);
			dcache.start();
		}
		for (int i = 0; i < equipos.length; i++) {
			dcache.add(cdnRuta + "playerteam_" + equipos[i] + ".png",
					"playerteam_" + equipos[i] + ".png", null, null);
			dcache.add(cdnRuta + "shield_" + equipos[i] + ".png", "shield_"
					+ equipos[i] + ".png", null, null);
			dcache.add(cdnRuta + InstInfo.sNamesInst[0] + "1_" + equipos[i] + ".png",
					InstInfo.sNamesInst[0] + "1_" + equipos[i] + ".png", null, null);
			dcache.add(cdnRuta + InstInfo.sNamesInst[2] + "4_" + equipos[i] + ".png",
					InstInfo.sNamesInst[2] + "4_" + equipos[i] + ".png", null, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		myLog("ERIC","MainMenu: onActivityResult requestCode="+requestCode+", requestsimpledialog=2001");
		// Al volver de un SimpleDialog no se repite la animación de los botones
		animateOn = requestCode != REQUEST_SIMPLE_DIALOG;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// Re-enables the rules button that its click handler disabled before leaving this screen.
		if (ivBases != null)
			ivBases.setEnabled(true);
		// Badges are first drawn from the stored session values, so they show at once. The index
		// callback draws them again after the server answer.
		mensajesSinLeer();
		instalacionesSinRecoger();
		super.onResume();

		// The index request uses FLAG_NOSHADOW in place of MODE_NORMAL. Its callback reads
		// session.version_obsoleta, defaulting to 0, and shows the closed/upgrade overlay only
		// when it is 1. It also sets the analytics user id from user_rm in release builds.
		new ConnectToServerAsyncTask().execute(new Connect_Holder(
				"index_android.php", null, Connect_Holder.FLAG_NOSHADOW, null, new Runnable() {
					public void run() {
						if (!receivedData.isNull("session")) {
							JSONObject session = receivedData
									.optJSONObject("session");
							int obsoleta = session.optInt(
									"version_obsoleta", 0);
							if(!Compatibility.debuggable)
								FlurryAgent.setUserId(session.optString("user_rm", "### NO USER ID ###"));
							enableDownloadLayout(obsoleta == 1);
						}
						actualizarCabecera(receivedData);
						mensajesSinLeer();
						instalacionesSinRecoger();
					}
				}));

		// Loads the slide-in animations and gives both a 500 ms duration. The left slide moves the
		// column that holds the team button, and the right slide the column that holds the shop
		// button, by animating their parent views. animateOn is then cleared, so a plain resume
		// does not replay it.
		if (animateOn) {
			// Carga las animaciones
			Animation animation1 = AnimationUtils.loadAnimation(context,
					R.anim.slide_in_left);
			Animation animation2 = AnimationUtils.loadAnimation(context,
					R.anim.slide_in_right);
			animation1.setDuration(500);
			animation2.setDuration(500);
			View vEquipo = (View) llIconEquipo.getParent();
			View vTienda = (View) llIconTienda.getParent();
			vEquipo.startAnimation(animation1);
			vTienda.startAnimation(animation2);
			animateOn = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean check = false;
		// While the newspaper is open and the daily bonus panel is hidden, any key closes the
		// newspaper and the event is reported as handled. In every other case, including when the
		// bonus panel is showing, the key goes to the base class.
		if (llPeriodico.getVisibility() == View.VISIBLE && rlDailyBonus.getVisibility() == View.GONE) {
			animarPeriodico(false);
			check = true;
		} else {
			check = super.onKeyDown(keyCode, event);
		}
		return check;
	}

	/**
	 * Shows the stored player name and refreshes both badges, and any failure there is printed
	 * only in debuggable builds. The dailyBonus member is passed on only when present and
	 * non-null, and the base class update always runs last.
	 */
	protected void actualizarDatos(JSONObject object) {
		try {
			tvPlayer.setText(Database.db.getVarSession("nombre",
							""));
			mensajesSinLeer();
			instalacionesSinRecoger();
		} catch (Exception e) {
			if(Compatibility.debuggable) e.printStackTrace();
		}

		// Daily Bonus
		if (object != null && !object.isNull("dailyBonus")) {
			this.actualizaDailyBonus(object.optJSONObject("dailyBonus"));
		}

		super.actualizarDatos(object);
	}

	/**
	 * Returns without changes for a null argument. A diff_db of 0 (the default) hides the panel;
	 * any other value redraws it.
	 */
	private void actualizaDailyBonus(JSONObject daily) {
		myLog("DAILY BONUS RECIBIDO");

		if (daily != null) {
			myLog(daily.toString());
			if (daily.optInt("diff_db", 0) == 0) {
				rlDailyBonus.setVisibility(View.GONE);
				dailyBonusShow = false;
			} else {

				JSONArray conseguidos = daily.optJSONArray("conseguidos_db");
				// day is the zero-based count of consecutive days from day_inRow, defaulting to 1.
				// dayCurr is capped at the last index of conseguidos_db. An empty imagen_db means
				// today's prize is unclaimed, so the highlight moves to the next slot. Unclaimed
				// example: day_inRow=3 with three entries gives day=2 and dayCurr=min(2,2)=2, then
				// 3, so the fourth slot glows. Claimed, the same input keeps dayCurr at 2.
				final int day = daily.optInt("day_inRow", 1) - 1;
				int dayCurr = Math.min(day, conseguidos.length() - 1);
				boolean isConseguido = daily.optString("imagen_db", "").equals(
						"") ? false : true;
				dayCurr = isConseguido ? dayCurr : dayCurr + 1;

				// Unclaimed shows the claim button with the server's texto_db. Claimed shows the
				// prize image named by imagen_db and its cantidad_db amount, formatted with a
				// leading "+ ".
				if (!isConseguido) {
					botDbTrofeo.setVisibility(View.VISIBLE);
					llDailyConseguido.setVisibility(View.GONE);
					TextView db_texto = (TextView) findViewById(R.id.db_texto);
					db_texto.setText(daily.optString("texto_db"));
				} else {
					botDbTrofeo.setVisibility(View.GONE);
					llDailyConseguido.setVisibility(View.VISIBLE);
					TextView db_texto = (TextView) findViewById(R.id.db_texto);
					db_texto.setText(Database.db.getTextoDB("daily",
							"dai_win_msg"));
					setImageCache(Database.db.getVarSession(
							"config_cdn_ruta_iphone")
							+ daily.optString("imagen_db", ""), daily.optString(
							"imagen_db", "")
							+ ".png", new String[1], ivDbIcono);
					tvDbCantidad.setText("+ " + this.formatearNumero(daily.optInt("cantidad_db", 0)) + "  ");
				}
				// The title uses the server's titulo_db on day 0 or 9, and the tit_dai_1 text on
				// day 1. Otherwise it is a count followed by the txtRow_1 text, for example day=4
				// unclaimed gives "5 " plus that text, claimed gives "4 ".
				if (day == 0 || day == 9) {
					TextView db_titulo = (TextView) findViewById(R.id.db_titulo);
					db_titulo.setText(daily.optString("titulo_db"));
				} else if (day == 1) {
					TextView db_titulo = (TextView) findViewById(R.id.db_titulo);
					db_titulo.setText(Database.db.getTextoDB("daily",
							"tit_dai_" + 1));
				} else {
					TextView db_titulo = (TextView) findViewById(R.id.db_titulo);
					db_titulo.setText((day + (isConseguido ? 0 : 1)) + " "
							+ Database.db.getTextoDB("daily", "txtRow_" + 1));
				}

				// CAMBIOS EN ÚLTIMO DÍA
				for (int i = 0; i < llDbDias.length; i++) {
					JSONObject item = conseguidos.optJSONObject(i);

					// The last slot uses the special cup art, burning only when it is the current
					// slot. Other slots burn when current. When dayCurr is negative, which happens
					// with day_inRow 0 or an empty conseguidos list, slot 0 burns.
					if (i == llDbDias.length - 1) {
						((LinearLayout) llDbDias[i].findViewById(R.id.db_daybg))
								.setBackgroundResource(i == dayCurr ? R.drawable.cup_onfire_special : R.drawable.cup_special);
					} else {
						((LinearLayout) llDbDias[i].findViewById(R.id.db_daybg))
						.setBackgroundResource((i == dayCurr || (i == 0 && dayCurr < 0)) ? R.drawable.cup_onfire : R.drawable.cup_day);
					}					
					// Scroll a día actual
					if (i == dayCurr) {
						final View parent = llDbDias[i];
						// The scroll waits 100 ms, so the slot has been laid out and getLeft and
						// getWidth are set. scrollTo(left - 2*width) leaves two slot widths of
						// room before the current slot. For example, left 400 and width 80 scroll
						// to 240, placing the slot at x=160.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								((HorizontalScrollView) findViewById(R.id.db_scroll))
								.scrollTo(
										parent.getLeft() - parent
												.getWidth() * 2, 0);
							}
						}, 100);

					}

					// Ponemos el contenido si corresponde
					TextView tv = (TextView) llDbDias[i].findViewById(R.id.idb_cover);

					// A slot is uncovered only when its index is at most day and conseguidos_db
					// has an object at that index. Its image and cantidad come from that entry.
					// Covered slots show dai_special on every third slot (indices 2, 5 and 8) and
					// "?" elsewhere.
					if (i <= day && item != null) {
						tv.setVisibility(View.GONE);
						((LinearLayout) llDbDias[i].findViewById(R.id.idb_uncover))
						.setVisibility(View.VISIBLE);
						this.setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")
								+ item.optString("imagen", ""), item.optString("imagen", "") + ".png", new String[1], llDbDias[i].findViewById(R.id.idb_icon));							
						((TextView) llDbDias[i].findViewById(R.id.idb_text)).setText(item.optString("cantidad", ""));
					} else {
						tv.setVisibility(View.VISIBLE);
						((LinearLayout) llDbDias[i].findViewById(R.id.idb_uncover)).setVisibility(View.GONE);
						if ((i + 1) % 3 == 0) {
							tv.setText(Database.db.getTextoDB("daily", "dai_special"));
						} else {
							tv.setText("?");
						}
					}
				}
				
			}
		}		
	}

	/**
	 * periodico is expected as a two-element array: index 0 is the array of news items and index 1
	 * is the banner object. When it is missing, showNewspaper is cleared and nothing is built.
	 */
	private void actualizarPeriodico() {
		// NEWSPAPER
		final JSONArray news = receivedData == null ? null : receivedData.optJSONArray("periodico");
		if (news == null) {
			showNewspaper = false;
		}
		if (showNewspaper) {
			animarPeriodico(true);
			HorizontalPager parent = (HorizontalPager) findViewById(R.id.inc_dlg_periodico_scroll_noticias);
			parent.setFadingEdgeLength(10);
			// The pager is cleared before adding pages, so reopening the newspaper does not
			// duplicate items. It is also reset to the first screen.
			parent.removeAllViews();
			parent.setSeparadorView((LinearLayout) this.findViewById(R.id.inc_dlg_periodico_separador));
			parent.setCurrentScreen(0, true);
			LayoutInflater inflate = LayoutInflater.from(this);
			final JSONArray noticias = news.optJSONArray(0);
			final JSONObject banner = news.optJSONObject(1);
			for (int i = 0; i < noticias.length(); i++) {
				final JSONObject noticiaSingle = noticias.optJSONObject(i);
				View v = inflate.inflate(R.layout.item_periodico_noticia, parent, false);
				final int tipo = noticiaSingle.optInt("tipo");
				final String titulo = noticiaSingle.optString("titulo");
				final String descripcion = noticiaSingle.optString("desc");
				final String enlace = noticiaSingle.optString("enlace");
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + noticiaSingle.optString("imagen"), noticiaSingle.optString("imagen"),
						"", (ImageView) v.findViewById(R.id.item_periodico_noticia_imagen), true, 2);
				((android.widget.TextView) v.findViewById(R.id.item_periodico_noticia_titulo)).setText(titulo);
				((android.widget.TextView) v.findViewById(R.id.item_periodico_noticia_desc)).setText(descripcion);
				((android.widget.ImageView) v.findViewById(R.id.item_periodico_noticia_imagen)).setOnClickListener( new android.view.View.OnClickListener() {
					public void onClick(View arg0) {
						// Codes 0 and 2 to 12 are handled. Code 0 opens the item's enlace as a URL
						// and the others open a screen, most through a server request. Any other
						// code, such as 1, only closes the newspaper, and the newspaper is closed
						// after every tap.
						switch (tipo) {
							case 0:
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(android.net.Uri.parse(enlace));
								startActivity(intent);
								break;
							case 2:
								startActivityMasEquipamiento(null);
								break;
							case 3:
								startActivityMasEstimulos(null);
								break;
							case 4:
								startActivityById(0, 0, null); // ABRE ACTIVITY EQUIPO
								break;
							case 5:
								Intent intent1 = new Intent(context, Fichajes.class);
								new ConnectToServerAsyncTask().execute(new Connect_Holder("mercado_android.php", null, Connect_Holder.MODE_ACTIVITY, intent1, null));
								break;
							case 6:
								Intent intent2 = new Intent(me,TorneoMain.class);
								intent2.putExtra("showServerDialog", true);
								new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php", "accion=torneos", Connect_Holder.MODE_ACTIVITY, intent2, true, null));
								break;
							case 7:
								Intent intent3 = new Intent(context,Sprints.class);
								new ConnectToServerAsyncTask().execute(new Connect_Holder("sprints_android.php", null, Connect_Holder.MODE_ACTIVITY, intent3, null));
								break;
							case 8:
								Intent intent4 = new Intent(me, JugarPartido.class);
								intent4.putExtra("showServerDialog", true);
								new ConnectToServerAsyncTask().execute(new Connect_Holder("partidos_android.php", "cambia_juego=1&este_juego=0", Connect_Holder.MODE_ACTIVITY, intent4, true, null));
								break;
							case 9:
								Intent intent5 = new Intent(context, Facilities.class);
								new ConnectToServerAsyncTask().execute(new Connect_Holder("instalaciones_android.php", null, Connect_Holder.MODE_ACTIVITY, intent5, null));
								break;
							case 10:
								startActivityMasEscudos(null);
								break;
							case 11:
								Intent intent6 = new Intent(context, Works.class);
								new ConnectToServerAsyncTask().execute(new Connect_Holder("trabajos_android.php", null, Connect_Holder.MODE_ACTIVITY, intent6, null));
								break;
							case 12:
							    Intent intent7 = new Intent(context,Banco.class);
							    new ConnectToServerAsyncTask().execute(new Connect_Holder("banco_android.php", null, Connect_Holder.MODE_ACTIVITY, intent7, null));
								break;
						}
						animarPeriodico(false);
					}
				});
				parent.addView(v);
			}
			// BANNER
			setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + banner.optString("imagen"), banner.optString("imagen"), "", (ImageView) findViewById(R.id.inc_dlg_periodico_banner), true, 2);
			((android.widget.ImageView) findViewById(R.id.inc_dlg_periodico_banner)).setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View arg0) {
					switch (banner.optInt("tipo")) {
						case 0:
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(android.net.Uri.parse(banner.optString("enlace")));
							startActivity(intent);
							break;
						case 2:
							startActivityMasEquipamiento(null);
							break;
						case 3:
							startActivityMasEstimulos(null);
							break;
						case 4:
							startActivityById(0, 0, null); // ABRE ACTIVITY EQUIPO
							break;
						case 5:
							Intent intent1 = new Intent(context, Fichajes.class);
							new ConnectToServerAsyncTask().execute(new Connect_Holder("mercado_android.php", null, Connect_Holder.MODE_ACTIVITY, intent1, null));
							break;
						case 6:
							Intent intent2 = new Intent(me,TorneoMain.class);
							intent2.putExtra("showServerDialog", true);
							new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php", "accion=torneos", Connect_Holder.MODE_ACTIVITY, intent2, true, null));
							break;
						case 7:
							Intent intent3 = new Intent(context,Sprints.class);
							new ConnectToServerAsyncTask().execute(new Connect_Holder("sprints_android.php", null, Connect_Holder.MODE_ACTIVITY, intent3, null));
							break;
						case 8:
							Intent intent4 = new Intent(me, JugarPartido.class);
							intent4.putExtra("showServerDialog", true);
							new ConnectToServerAsyncTask().execute(new Connect_Holder("partidos_android.php", "cambia_juego=1&este_juego=0", Connect_Holder.MODE_ACTIVITY, intent4, true, null));
							break;
						case 9:
							Intent intent5 = new Intent(context, Facilities.class);
							new ConnectToServerAsyncTask().execute(new Connect_Holder("instalaciones_android.php", null, Connect_Holder.MODE_ACTIVITY, intent5, null));
							break;
						case 10:
							startActivityMasEscudos(null);
							break;
						case 11:
							Intent intent6 = new Intent(context, Works.class);
							new ConnectToServerAsyncTask().execute(new Connect_Holder("trabajos_android.php", null, Connect_Holder.MODE_ACTIVITY, intent6, null));
							break;
						case 12:
						    Intent intent7 = new Intent(context,Banco.class);
						    new ConnectToServerAsyncTask().execute(new Connect_Holder("banco_android.php", null, Connect_Holder.MODE_ACTIVITY, intent7, null));
							break;
					}
					animarPeriodico(false);
				}
			});
			// CLOSE
			((ImageView) findViewById(R.id.inc_dlg_periodico_close)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					animarPeriodico(false);
				}
			});

			
			// The masthead date is today's date on the device in dd/MM/yy form.
			String fecha = DateFormat.format("dd/MM/yy", Calendar.getInstance()).toString();
			((TextView) findViewById(R.id.inc_dlg_periodico_fecha)).setText(fecha);

			// Clearing the flag means later calls, such as a redraw from actualizarDatos paths, do
			// not pop the newspaper again unless the button sets it.
			showNewspaper = false;

			return;
		} 
	}
	
	private void animarPeriodico(final boolean in) {
		// The change is posted to the handler, so it runs on the message queue after the current
		// work. The zoom-in or zoom-out animation is set on the newspaper view and its visibility
		// then flips.
		handler.post(new Runnable() {
			public void run() {
				Animation animation1 = AnimationUtils.loadAnimation(MainMenu.this,
						in ? R.anim.zoom_in_center : R.anim.zoom_out_center);
				if (llPeriodico != null)
					llPeriodico.setAnimation(animation1);
				if(in) llPeriodico.setVisibility(View.VISIBLE);
				else llPeriodico.setVisibility(View.GONE);
			}
		});
	}

	private void mensajesSinLeer() {
		// mensajes_sin_leer defaults to 0. A count of zero or less hides the badge and uses the
		// second message-button background, while a positive count shows the number and the first
		// background.
		int num = Database.db.getVarSessionInt("mensajes_sin_leer",0);
		llNumMsgs.setVisibility(num <= 0 ? View.GONE : View.VISIBLE);
		tvNumMsgs.setText("" + num);
		llIconMensajes.setBackgroundResource(num <= 0 ? R.drawable.botsel_buttonmessage02 :	R.drawable.botsel_buttonmessage01);
	}

	private void instalacionesSinRecoger() {
		// inst_sin_recoger defaults to 0, and the badge appears only for a positive count.
		int num = Database.db.getVarSessionInt( "inst_sin_recoger",0 );
		llNumInst.setVisibility(num <= 0 ? View.GONE : View.VISIBLE);
		tvNumInst.setText("" + num);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void showLevelUp() {
		// The panel is shown only when receivedData's session has sube_nivel equal to 1. It is
		// hidden first, so a response without a level-up also clears a panel left open.
		JSONObject object = receivedData.optJSONObject("session");
		boolean showPopups = object != null && object.optInt("sube_nivel", 0) == 1;

		dlg_ll_subirnivel.setVisibility(View.GONE);
		if (showPopups) {

			myLog("ERIC", "Works.java: Deberíamos mostrar aumento de nivel");

			if (object != null) {
				dlg_ll_subirnivel.setVisibility(View.VISIBLE);

				String sube_nivel_img = object.optString("sube_nivel_img", "");
				String sube_nivel_txt = object.optString("sube_nivel_txt", "");
				String sube_nivel2_img = object.optString("sube_nivel2_img","");
				String sube_nivel2_txt = object.optString("sube_nivel2_txt","");
				String sube_nivel2_partidos = object.optString("sube_nivel2_partidos", "");
				String ener_max_regalo = object.optString("ener_max_regalo","");

				TextView lvlup_bot_facebook = (TextView) findViewById(R.id.lvlup_bot_facebook);
				TextView lvlup_bot_skip = (TextView) findViewById(R.id.lvlup_bot_skip);
				
				// lvlup_tv_desbloqueo first gets sube_nivel2_txt. When sube_nivel_txt is
				// non-empty, that block below writes sube_nivel_txt into the same view.
				setImageCache(Database.db
						.getVarSession("config_cdn_ruta_iphone")
						+ sube_nivel2_img, sube_nivel2_img, new String[1],
						(ImageView) findViewById(R.id.lvlup_iv_conseguido));
				((TextView) findViewById(R.id.lvlup_tv_desbloqueo))
						.setText(sube_nivel2_txt);

				// optString turns a JSON null into the text "null", so that word is treated like
				// an empty value and the games count is left blank.
				if (sube_nivel2_partidos != null
						&& !sube_nivel2_partidos.equals("null")
						&& !sube_nivel2_partidos.equals("")) {
					((TextView) findViewById(R.id.lvlup_tv_conseguido_partidos))
							.setText("X" + sube_nivel2_partidos);
				} else {
					((TextView) findViewById(R.id.lvlup_tv_conseguido_partidos))
							.setText("");
				}

				((TextView) findViewById(R.id.lvlup_hassubido))
						.setText(Database.db.getTextoDB("comun", "MSG_FB_nivel") + " "
								+ cab_level);

				((TextView) findViewById(R.id.lvlup_tv_conseguido_siempre))
						.setText(ener_max_regalo);

				if (sube_nivel_txt != null && !sube_nivel_txt.equals("null")
						&& !sube_nivel_txt.equals("")) {
					((LinearLayout) findViewById(R.id.lvlup_ll_desbloqueo))
							.setVisibility(View.VISIBLE);

					setImageCache(Database.db
							.getVarSession("config_cdn_ruta_iphone")
							+ sube_nivel_img, sube_nivel_img, new String[1],
							(ImageView) findViewById(R.id.lvlup_iv_desbloqueo));
					((TextView) findViewById(R.id.lvlup_tv_desbloqueo))
							.setText(sube_nivel_txt);
				} else {
					((LinearLayout) findViewById(R.id.lvlup_ll_desbloqueo))
							.setVisibility(View.GONE);
				}

				// The share button appears only when the session's login_fb is 1. Its post text
				// replaces "$$$" in des_user_level_up with the current level from cab_level.
				lvlup_bot_facebook.setVisibility(Database.db
						.getVarSessionInt("login_fb", 0) == 1 ? View.VISIBLE
						: View.GONE);

				lvlup_bot_facebook.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						publishFacebook(
								" ",
								Database.db.getVarSession(
										"config_facebook_aplication", null),
								Database.db
										.getTextoDB("publicaciones",
												"tit_user_level_up"),
								Database.db
										.getTextoDB("publicaciones",
												"des_user_level_up").replace(
												"$$$", ("" + cab_level)),

								" ",
								Database.db.getVarSession("config_cdn_ruta_iphone")
										+ "muro_nivel.png");						
					}
				});

				lvlup_bot_skip.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dlg_ll_subirnivel.setVisibility(View.GONE);
					}
				});
			} 
			// Writes sube_nivel = 0 into receivedData's session once the panel has been handled.
			// Any exception is only printed.
			try {

				myLog("ERIC","JugarResultado.java: Ponemos receivedData sube_nivel = 0, e");
				object.put("sube_nivel", 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			myLog("ERIC", "Works.java: No deberíamos mostrar aumento de nivel");
		}

	}

	/**
	 * The enable argument only controls the overlay itself. Inside it, config_android_abierto
	 * equal to 0 (default 1) shows the maintenance text and hides the upgrade block, and any other
	 * value does the reverse.
	 */
	private void enableDownloadLayout(boolean enable) {
		if (rlClosed != null)
			rlClosed.setVisibility(enable ? View.VISIBLE : View.GONE);
		boolean res = Database.db.getVarSessionInt("config_android_abierto", 1) == 0;
		if (tvClosed != null)
			tvClosed.setVisibility(res ? View.VISIBLE : View.GONE);
		if (llUpdate != null)
			llUpdate.setVisibility(res ? View.GONE : View.VISIBLE);
	}

	/**
	 * Fills every static label on the menu and its included panels from the local text table,
	 * using section and key pairs. It needs the layout already set, so onCreate calls it only
	 * after super.onCreate.
	 */
	private void actualizarTextosMainMenu() {
		((TextView) findViewById(R.id.mm_tv_playgame)).setText(Database.db.getTextoDB("partidos", "jug_partido"));
		((TextView) findViewById(R.id.mm_tv_playtournament)).setText(Database.db.getTextoDB("comun", "jugar_torneo"));
		((TextView) findViewById(R.id.mm_bot_equipo_txt)).setText(Database.db.getTextoDB("comun", "equipo"));
		((TextView) findViewById(R.id.mm_bot_club_txt)).setText(Database.db.getTextoDB("comun", "cab_club"));
		((TextView) findViewById(R.id.mm_bot_fichajes_txt)).setText(Database.db.getTextoDB("comun", "cab_fichajes"));
		((TextView) findViewById(R.id.mm_bot_instalaciones_txt)).setText(Database.db.getTextoDB("comun", "cab_instalaciones"));
		((TextView) findViewById(R.id.mm_bot_mensajes_txt)).setText(Database.db.getTextoDB("comun", "mensajes"));
		((TextView) findViewById(R.id.mm_bot_tienda_txt)).setText(Database.db.getTextoDB("comun", "tienda"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone",
				"presupuesto"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone",
				"experiencia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone",
				"escudos"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone",
				"socios"));
		((TextView) findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone",
		"energia"));		
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone",
				"nivel"));
		((TextView) findViewById(R.id.inc_dlg_daily_bonus_daily_txtRow_0)).setText(Database.db.getTextoDB("daily",
				"txtRow_0"));
		((TextView) findViewById(R.id.db_titulo)).setText(Database.db.getTextoDB("daily", "tit_dai_1"));
		((TextView) findViewById(R.id.db_texto)).setText(Database.db.getTextoDB("daily", "con_dai_1"));
		((TextView) findViewById(R.id.db_trofeo)).setText(Database.db.getTextoDB("daily", "btn_bonus"));
		((TextView) findViewById(R.id.db_winbot)).setText(Database.db.getTextoDB("comun", "continuar"));
		((TextView) findViewById(R.id.inc_dlg_daily_bonus_comun_dia1)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView) findViewById(R.id.inc_dlg_daily_bonus_comun_dia2)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView) findViewById(R.id.inc_dlg_daily_bonus_comun_dia3)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView) findViewById(R.id.idb_cover)).setText(Database.db.getTextoDB("daily", "dai_special"));
		((TextView) findViewById(R.id.inc_dlg_daily_bonus_comun_dia4)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView) findViewById(R.id.inc_dlg_daily_bonus_comun_dia5)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView) findViewById(R.id.inc_dlg_daily_bonus_comun_dia6)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView) findViewById(R.id.idb_cover)).setText(Database.db.getTextoDB("daily", "dai_special"));
		((TextView) findViewById(R.id.inc_dlg_daily_bonus_comun_dia7)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView) findViewById(R.id.inc_dlg_daily_bonus_comun_dia8)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView) findViewById(R.id.inc_dlg_daily_bonus_comun_dia9)).setText(Database.db.getTextoDB("comun", "dia"));
		((TextView) findViewById(R.id.idb_cover)).setText(Database.db.getTextoDB("daily", "dai_special"));
		((TextView) findViewById(R.id.inc_dlg_subir_nivel_comun_MSG_FB_nivel_titulo)).setText(Database.db.getTextoDB("comun", "MSG_FB_nivel_titulo"));
		((TextView) findViewById(R.id.lvlup_hassubido)).setText(Database.db.getTextoDB("comun", "MSG_FB_nivel"));
		((TextView) findViewById(R.id.inc_dlg_subir_nivel_publicaciones_has_obtenido)).setText(Database.db.getTextoDB("publicaciones", "has_obtenido"));
		((TextView) findViewById(R.id.inc_dlg_subir_nivel_publicaciones_has_desbloqueado)).setText(Database.db.getTextoDB("publicaciones", "has_desbloqueado"));
		((TextView) findViewById(R.id.lvlup_bot_facebook)).setText(Database.db.getTextoDB("comun", "publish_muro"));
		((TextView) findViewById(R.id.lvlup_bot_skip)).setText(Database.db.getTextoDB("comun", "continuar"));
		((TextView) findViewById(R.id.inc_dlg_periodico_nombre_juego)).setText(Database.db.getTextoDB("newspaper","tit_news").toUpperCase()+" FANTASY MANAGER");
		((TextView) findViewById(R.id.inc_dlg_periodico_nombre_empresa)).setText("ACME STUDIOS");		
		((TextView) findViewById(R.id.closed_tv_closed)).setText(Database.db.getTextoDB("comun","mantenimiento"));
		((TextView) findViewById(R.id.inc_login_closed_comun_version_obsoleta_android)).setText(Database.db.getTextoDB("comun","version_obsoleta_android"));

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics sessions are started only in release builds. A 30000 ms continue window lets a
		// return within 30 seconds continue the same session. A failure to start the session is
		// printed and ignored.
		if(!Compatibility.debuggable){
			FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
	        FlurryAgent.setContinueSessionMillis(30000); // Set the session timeout value(30 seconds):
	        FlurryAgent.setCaptureUncaughtExceptions(true); // Set whether to capture uncaught exceptions:
	        try{
	        	FlurryAgent.onStartSession(getApplicationContext(), CommonActivity.FLURRY_API_KEY);
	        }catch(Exception ex){ex.printStackTrace();}
		}		
	}

	@Override
	protected void onStop() {
		// Closes the timed event opened in onCreate under the same key, then ends the analytics
		// session before the base class stops.
		if(!Compatibility.debuggable){
			FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
			FlurryAgent.onEndSession(this);
		}
		super.onStop();
	}
	/**
	 * Receives the three PayPal payment outcomes and shows the status, or the error message on
	 * failure, in a dialog of the enclosing activity. It is an inner class, so each instance holds
	 * a reference to its MainMenu.
	 */
	public class ResultDelegate implements PayPalResultDelegate,Serializable {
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
