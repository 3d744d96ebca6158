/*
 * Shows the player's tournaments in three tabs (in progress, available, locked), each tab filling
 * a horizontal pager with one page per tournament taken from the "torneos" object of receivedData.
 * onCreate or onActivityResult picks the starting tab, then updateTabs and populateList rebuild
 * the pager through one of the three cargarVistas methods. Buttons on each page send
 * torneos_android.php requests for sign-up, leaving, standings, rewards or match days; after
 * sign-up or leaving, tabConTorneos re-picks the tab. Available tournaments that open later get a
 * one-second countdown TimerTask, tracked per tournament id in mt and mtt so a rebuilt page can
 * resume it; onDestroy cancels those timers.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.fmcore.plantillas.HorizontalPager;
import com.valtavo.utils.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends CommonActivity, whose receivedData, handler and context fields the methods below read
 * and write.
 */
public class TorneoMain extends CommonActivity {

	/**
	 * Public key for a tab parameter; nothing in this class reads it.
	 */
	public static final String PARAM_TAB = "tab";

	/**
	 * Last "torneos" object read from receivedData; populateList and tabConTorneos keep using it
	 * after receivedData is cleared in onStop.
	 */
	JSONObject torneos;

	/**
	 * Tab labels in order 0 in progress, 1 available, 2 locked; filled in onCreate from the ids in
	 * tabs.
	 */
	TextView tvTab[] = new TextView[3];
	/**
	 * View ids of the three tab labels, in the same index order as tvTab.
	 */
	private final int tabs[] = { R.id.shp_tv_tab1, R.id.shp_tv_tab2, R.id.shp_tv_tab3 };
	/**
	 * Selected-state backgrounds per tab index (left, middle, right), applied by updateTabsImages.
	 */
	private final int tabImg[] = { R.drawable.tab_on_left, R.drawable.tab_on_mid, R.drawable.tab_on_right };

	/**
	 * Index 0 to 2 of the tab whose list populateList shows; -1 only until onCreate assigns it.
	 */
	private int tabSelected = -1;
	private int nextTab = -1;
	private int goToTab = -1;

	/**
	 * Countdown task per tournament id, kept from the first time the page is built; its remaining
	 * seconds seed the task made when the page is rebuilt.
	 */
	private Map<Integer, TorneoTimerTask> mt = new HashMap<Integer, TorneoMain.TorneoTimerTask>();
	/**
	 * Timer per tournament id that runs the countdown tasks; onDestroy cancels these.
	 */
	private Map<Integer, Timer> mtt = new HashMap<Integer, Timer>();

	// Evita lanzar dos veces la animacion de cierre del alerta
	boolean animacionEnCurso = false;

	/**
	 * Builds the screen, shows either the disabled message or the tab chosen by tabConTorneos, and
	 * fills the pager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so any use of them while the base class is created sees
		// this screen's values.
		currentLayout = R.layout.torneo_main;
		currentHelpPage = null;
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);

		actualizarTextosTorneoMain();

		// Shared by all three tab labels; the tab index comes from the view's tag.
		View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag must be a String holding a number, or parseInt throws; the number
				// selects the tab that updateTabs marks and fills.
				updateTabs(Integer.parseInt((String) v.getTag()));
				myLog("TABS", (String) v.getTag());
				animarMicroTabs();
			}
		};

		// Binds the labels in tabs order, so tvTab[i] and tabImg[i] refer to the same tab.
		for (int i = 0; i < tvTab.length; i++) {
			tvTab[i] = (TextView) findViewById(tabs[i]);
			tvTab[i].setOnClickListener(ocl);
		}

		// Defaults to tab 1 (available) while goToTab is -1; the else branch below can replace
		// this.
		nextTab = goToTab != -1 ? goToTab : 1;
		tabSelected = nextTab;

		// Both overlays, the leave confirmation and the alert, start hidden; the buttons below
		// show them.
		findViewById(R.id.dlg_ll_borrar_general).setVisibility(View.GONE);
		findViewById(R.id.inc_dlg_alert_raiz).setVisibility(View.GONE);

		int[] res = Compatibility.getScreenSize(this);
		myLog(Compatibility.getScreenSizeString(this));
		// On a 240x320 screen the ad area is hidden here; updateTabs sets its visibility again on
		// every tab change.
		if (res[0] == 240 && res[1] == 320) {
			findViewById(R.id.admob_wrapper).setVisibility(View.GONE);
		}

		Log.v("torneo_main","tabSelected: "+tabSelected);
		// A torneos_abierto of 0 (or missing) shows the disabled text and hides the pager and tab
		// bar. Otherwise the else branch needs a non-null receivedData, since tabConTorneos reads
		// it directly.
		if (receivedData != null && receivedData.optInt("torneos_abierto", 0) == 0) {
			HorizontalPager scroll = (HorizontalPager) findViewById(R.id.torneo_main_scroll);
			scroll.setVisibility(View.GONE);
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setText(Database.db
					.getTextoDB("torneos", "torneos_desactivados"));
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.tienda_barra_tabs)).setVisibility(View.INVISIBLE);
		} else {
			if (goToTab != -1) {
				tabSelected = nextTab = goToTab;
			} else {
				// Chooses the first tab that has tournaments and fills it.
				tabConTorneos();
			}
			// Redraws the tab backgrounds and the list for the tab left in tabSelected.
			updateTabs(tabSelected);
			actualizarDatos(receivedData);
			populateList();
		}
	}

	// Efecto al pulsar una tab
	private void animarMicroTabs() {

		// Fade-in on the container after a tab tap, so the swapped list appears gradually.
		Animation anim1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		this.findViewById(R.id.torneo_main_rl_anim).setAnimation(anim1);

	}

	/**
	 * Puts the localized texts from Database.db into the header, tab labels, back button and
	 * leave-confirmation dialog. Group and key pairs such as ("torneos", "en_curso") select each
	 * text.
	 */
	private void actualizarTextosTorneoMain() {
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB(
				"cabecera_iphone", "presupuesto"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB(
				"cabecera_iphone", "experiencia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB(
				"cabecera_iphone", "escudos"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB(
				"cabecera_iphone", "socios"));
		((TextView) findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB(
				"cabecera_iphone", "nivel"));

		((TextView) findViewById(R.id.shp_tv_tab1)).setText(Database.db.getTextoDB("torneos", "en_curso"));
		((TextView) findViewById(R.id.shp_tv_tab2)).setText(Database.db.getTextoDB("torneos", "disponibles"));
		((TextView) findViewById(R.id.shp_tv_tab3)).setText(Database.db.getTextoDB("torneos", "bloqueados"));
		((TextView) findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));

		// Cuadro de confirmacion para abandonar el torneo
		((TextView) findViewById(R.id.inc_dlg_borrar_general_aceptar)).setText(Database.db.getTextoDB("comun",
				"btn_aceptar"));
		((TextView) findViewById(R.id.inc_dlg_borrar_general_cancelar)).setText(Database.db.getTextoDB("comun",
				"btn_cancelar"));
		((TextView) findViewById(R.id.inc_dlg_borrar_general_texto)).setText(Database.db.getTextoDB("torneos",
				"txt_abandonar_torneo"));

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sets up Flurry before the session starts; an exception from onStartSession is printed
		// and does not stop the activity.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(getApplicationContext()));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			FlurryAgent.onStartSession(getApplicationContext(), CommonActivity.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// Ends the timed event started in onCreate under the same "Activity: " name.
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		// Drops the received data, so later rebuilds rely on the torneos snapshot kept in the
		// field.
		receivedData = null;
		FlurryAgent.onEndSession(getApplicationContext());
		super.onStop();
	}

	/**
	 * Selects tab pos, redraws the tab backgrounds and rebuilds the pager for that tab. It also
	 * sets the ad area: hidden only on a 320x480 screen with tab 0 showing, and visible for any
	 * other size or tab.
	 */
	private void updateTabs(int pos) {
		myLog("TABS", "tabSelected: " + tabSelected);
		// Must be set before updateTabsImages, which reads tabSelected to choose which label gets
		// its background.
		tabSelected = pos;
		updateTabsImages();

		if (pos != tabSelected) {
			nextTab = pos;
			tabSelected = nextTab;
		}
		// Rebuilds the pager for the tab just set.
		populateList();

		myLog("TABS", "pos: " + pos + "tabSelected: " + tabSelected);
		if (Compatibility.getScreenSize(this)[0] == 320 && Compatibility.getScreenSize(this)[1] == 480
				&& tabSelected == 0) {
			findViewById(R.id.admob_wrapper).setVisibility(View.GONE);
		} else {
			findViewById(R.id.admob_wrapper).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Only the label at tabSelected gets its selected drawable. Resource 0 clears the background
	 * of the others; with tabSelected 2, tab 0 and tab 1 are cleared and tab 2 gets tab_on_right.
	 */
	private void updateTabsImages() {
		for (int i = 0; i < tvTab.length; i++) {
			tvTab[i].setBackgroundResource(tabSelected == i ? tabImg[i] : 0);
		}
	}

	/**
	 * Only passes the data to the base class.
	 */
	@Override
	protected void actualizarDatos(JSONObject data) {
		super.actualizarDatos(data);
	}

	/**
	 * Rebuilds the pager from the array matching tabSelected: 0 reads "en_curso", 1 "disponible",
	 * 2 "bloqueado".
	 */
	private void populateList() {
		// With no receivedData the earlier torneos snapshot is reused; with neither, nothing is
		// rebuilt.
		if (receivedData != null) {
			torneos = receivedData.optJSONObject("torneos");
		}

		// A missing array leaves the pager's current pages untouched.
		if (torneos != null) {
			if (tabSelected == 1) {
				JSONArray disponible = torneos.optJSONArray("disponible");
				if (disponible != null) {
					cargarVistasDisponibles(disponible);
				}
			} else if (tabSelected == 0) {
				JSONArray enCurso = torneos.optJSONArray("en_curso");
				if (enCurso != null) {
					cargarVistasEnCurso(enCurso);
				}
			} else if (tabSelected == 2) {
				JSONArray bloqueado = torneos.optJSONArray("bloqueado");
				if (bloqueado != null) {
					cargarVistasBloqueados(bloqueado);
				}
			}
		}
	}

	/**
	 * Builds one page per available tournament, or shows the "no_disponibles" text when the array
	 * is empty.
	 */
	private void cargarVistasDisponibles(JSONArray obj) {
		HorizontalPager parent = (HorizontalPager) findViewById(R.id.torneo_main_scroll);

		if (obj.length() == 0) {
			parent.setVisibility(View.GONE);
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setText(Database.db.getTextoDB("torneos",
					"no_disponibles"));
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setVisibility(View.GONE);
			parent.setVisibility(View.VISIBLE);
			// Old pages are removed and the pager goes back to the first screen, so switching tabs
			// never stacks or keeps an old position.
			parent.removeAllViews();
			parent.setCurrentScreen(0, true);

			LayoutInflater inflate = LayoutInflater.from(getApplicationContext());
			for (int i = 0; i < obj.length(); i++) {
				final JSONObject e = obj.optJSONObject(i);

				// Inflated against the pager only for its layout params; addView at the end of the
				// loop attaches it.
				final View v = inflate.inflate(R.layout.item_torneo_main, parent, false);
				((TextView) v.findViewById(R.id.item_torneo_main_tv_nombre)).setText(e.optString("nombre"));
				// The image is fetched from the session's CDN path plus the tournament's image
				// name.
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + e.optString("imagen"),
						e.optString("imagen"), "", (ImageView) v.findViewById(R.id.item_torneo_iv_general), true, 2);
				((TextView) v.findViewById(R.id.item_torneo_main_tv_tipo_txt)).setText(e.optString("tipo_txt"));
				((TextView) v.findViewById(R.id.item_torneo_main_tv_num_rivales)).setText(Integer.parseInt(e
						.optString("num_rivales")) + 1 + "");
				((TextView) v.findViewById(R.id.item_torneo_main_bt_descripcion))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The description screen gets the whole tournament object as a
								// JSON string.
								Intent i = new Intent(getApplicationContext(), TorneoDescripcion.class);
								i.putExtra(TorneoDescripcion.TORNEO_DESCRIPCION, e.toString());
								myStartActivity(i);
							}
						});
				((TextView) v.findViewById(R.id.item_torneo_main_bt_descripcion)).setText(Database.db.getTextoDB(
						"comun", "requisitos"));
				((ImageView) v.findViewById(R.id.item_torneo_main_iv_info))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = new Intent(getApplicationContext(), TorneoDescripcion.class);
								i.putExtra(TorneoDescripcion.TORNEO_DESCRIPCION, e.toString());
								myStartActivity(i);
							}
						});
				((TextView) v.findViewById(R.id.item_torneo_main_bt_recompensa))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The reward intent is passed to the request in MODE_ACTIVITY with
								// the tournament id; this listener does not start it.
								Intent i = new Intent(getApplicationContext(), TorneoRecompensa.class);
								// Rival count in the label above is num_rivales plus one; for "7"
								// it shows 8. A non-numeric value makes parseInt throw.
								new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php",
										"accion=recompensas&id_torneo=" + e.optString("id"), Connect_Holder.MODE_ACTIVITY, i, true, null));
							}
						});
				((TextView) v.findViewById(R.id.item_torneo_main_bt_recompensa)).setText(Database.db.getTextoDB(
						"torneos", "recompensa"));

				((TextView) v.findViewById(R.id.item_torneo_main_inscripcion)).setText(Database.db.getTextoDB(
						"torneos", "inscripcion"));
				((TextView) v.findViewById(R.id.item_torneo_main_bt_empezar_torneo)).setText(Database.db.getTextoDB(
						"torneos", "empezar_torneo"));
				((TextView) v.findViewById(R.id.item_torneo_main_bt_empezar_torneo))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php",
										"accion=alta&id_torneo=" + e.optString("id"), Connect_Holder.MODE_NORMAL, null, true, new Runnable() {

											@Override
											public void run() {
												// Reads the "error" object from receivedData and
												// expects it to be present. tipo 2 opens the money
												// dialog, tipo 3 the shields dialog, and any other
												// tipo shows the server text in the alert.
												JSONObject error = receivedData.optJSONObject("error");
												if (error.optInt("tipo") == 2) {
													showPlusXDialog(PLUSX_DINERO);
												} else if (error.optInt("tipo") == 3) {
													showPlusXDialog(PLUSX_ESCUDOS);
												} else {
													((TextView) findViewById(R.id.inc_dlg_alert_texto))
															.setText(error.optString("texto"));
													((LinearLayout) findViewById(R.id.inc_dlg_alert_raiz))
															.getChildAt(0)
															.startAnimation(
																	AnimationUtils.loadAnimation(context,
																			R.anim.zoom_in_center));

													((LinearLayout) findViewById(R.id.inc_dlg_alert_raiz))
															.setVisibility(View.VISIBLE);
													((LinearLayout) findViewById(R.id.inc_dlg_alert_raiz))
															.setOnClickListener(new View.OnClickListener() {

																@Override
																public void onClick(View v) {
																	quitarAlert();
																}
															});
													// The alert closes on a tap or after 3000 ms,
													// whichever comes first; the flag in quitarAlert
													// makes the second call do nothing.
													handler.postDelayed(new Runnable() {

														@Override
														public void run() {
															quitarAlert();
														}
													}, 3000);
													// Re-picks the tab from the data and rebuilds, so a
													// new sign-up can move to the in-progress tab.
													tabConTorneos();
													populateList();
												}
											}
										}));
							}
						});

				// The fee in ll_3 is filled on both paths: the countdown's timer swaps ll_3 in later.
				// A shield cost above zero is shown as a plain number with the shield icon.
				// Otherwise the budget cost is formatted with formatearNumero and shown with
				// the salary icon. Both go through Integer.parseInt, so a missing or
				// non-numeric value throws NumberFormatException.
				boolean escudos = Integer.parseInt(e.optString("coste_escudos")) > 0 ? true : false;
				((TextView) v.findViewById(R.id.item_torneo_main_coste_presupuesto)).setText(escudos ? Integer
						.parseInt(e.optString("coste_escudos")) + "" : formatearNumero(Integer.parseInt(e
						.optString("coste_presupuesto"))));
				((ImageView) v.findViewById(R.id.item_torneo_main_iv_coste_presupuesto))
						.setImageResource(escudos ? R.drawable.bigshield : R.drawable.bigsalary);
				// comienza_en of 0 or missing means sign-up is open now: the fee row ll_3 shows
				// and the listener is set again. Any other value shows the waiting row ll_4 with a
				// countdown.
				if (e.optInt("comienza_en", 0) == 0) {
					((LinearLayout) v.findViewById(R.id.ll_3)).setVisibility(View.VISIBLE);
					((LinearLayout) v.findViewById(R.id.ll_4)).setVisibility(View.GONE);
					((TextView) v.findViewById(R.id.item_torneo_main_bt_empezar_torneo)).setText(Database.db
							.getTextoDB("torneos", "empezar_torneo"));
					((TextView) v.findViewById(R.id.item_torneo_main_bt_empezar_torneo))
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php",
											"accion=alta&id_torneo=" + e.optString("id"), Connect_Holder.MODE_NORMAL, null, true, new Runnable() {

												@Override
												public void run() {
													JSONObject error = receivedData.optJSONObject("error");
													if (error.optInt("tipo") == 2) {
														showPlusXDialog(PLUSX_DINERO);
													} else if (error.optInt("tipo") == 3) {
														showPlusXDialog(PLUSX_ESCUDOS);
													} else {
														((TextView) findViewById(R.id.inc_dlg_alert_texto))
																.setText(error.optString("texto"));
														((LinearLayout) findViewById(R.id.inc_dlg_alert_raiz))
																.getChildAt(0)
																.startAnimation(
																		AnimationUtils.loadAnimation(context,
																				R.anim.zoom_in_center));

														((LinearLayout) findViewById(R.id.inc_dlg_alert_raiz))
																.setVisibility(View.VISIBLE);
														((LinearLayout) findViewById(R.id.inc_dlg_alert_raiz))
																.setOnClickListener(new View.OnClickListener() {

																	@Override
																	public void onClick(View v) {
																		quitarAlert();
																	}
																});
														handler.postDelayed(new Runnable() {

															@Override
															public void run() {
																quitarAlert();
															}
														}, 3000);

														tabConTorneos();
														populateList();
													}
												}
											}));
								}
							});
				} else {
					((LinearLayout) v.findViewById(R.id.ll_3)).setVisibility(View.GONE);
					((LinearLayout) v.findViewById(R.id.ll_4)).setVisibility(View.VISIBLE);
					((TextView) v.findViewById(R.id.item_torneo_main_hasta_dentro)).setText(Database.db.getTextoDB(
							"torneos", "no_inscripcion"));
					// On the first build for this id, a new Timer runs the task at once and then
					// every 1000 ms, and both are stored by id.
					if (!mt.containsKey(e.optInt("id"))) {
						Timer torneoTimer = new Timer();
						TorneoTimerTask ttt = new TorneoTimerTask((LinearLayout) v.findViewById(R.id.ll_3),
								(LinearLayout) v.findViewById(R.id.ll_4), (TextView) v
										.findViewById(R.id.item_torneo_main_cuenta_atras), e);
						// scheduleAtFixedRate with delay 0 fills the countdown text on the first
						// tick instead of one second later.
						torneoTimer.scheduleAtFixedRate(ttt, 0, 1000);
						mt.put(e.optInt("id"), ttt);
						mtt.put(e.optInt("id"), torneoTimer);
					} else {
						// On a rebuild, a new task bound to the new page's views is added to the
						// id's existing Timer.
						TorneoTimerTask reanudarT = new TorneoTimerTask((LinearLayout) v.findViewById(R.id.ll_3),
								(LinearLayout) v.findViewById(R.id.ll_4), (TextView) v
										.findViewById(R.id.item_torneo_main_cuenta_atras), e);
						// The task stored in mt is still ticking on its detached page, so its
						// remaining seconds are current; the new task starts from them instead of
						// comienza_en.
						reanudarT.setRestante(mt.get(e.optInt("id")).getRestante());
						mtt.get(e.optInt("id")).scheduleAtFixedRate(reanudarT, 0, 1000);
					}
				}

				parent.addView(v);
			}
		}
	}

	/**
	 * Builds one page per locked tournament with description and reward buttons but no sign-up, or
	 * shows "no_bloqueados" when empty.
	 */
	private void cargarVistasBloqueados(JSONArray obj) {
		HorizontalPager parent = (HorizontalPager) findViewById(R.id.torneo_main_scroll);

		if (obj.length() == 0) {
			parent.setVisibility(View.GONE);
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setText(Database.db.getTextoDB("torneos",
					"no_bloqueados"));
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setVisibility(View.GONE);
			parent.setVisibility(View.VISIBLE);
			parent.removeAllViews();
			parent.setCurrentScreen(0, true);

			LayoutInflater inflate = LayoutInflater.from(context);

			for (int i = 0; i < obj.length(); i++) {
				final JSONObject e = obj.optJSONObject(i);

				// Uses the locked layout; the description button gets the torneo_requisito_ko
				// background further down.
				final View v = inflate.inflate(R.layout.item_torneo_main_bloqueados, parent, false);
				((TextView) v.findViewById(R.id.item_torneo_main_tv_nombre)).setText(e.optString("nombre"));
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + e.optString("imagen"),
						e.optString("imagen"), "", (ImageView) v.findViewById(R.id.item_torneo_iv_general), true, 2);
				((TextView) v.findViewById(R.id.item_torneo_main_tv_tipo_txt)).setText(e.optString("tipo_txt"));
				((TextView) v.findViewById(R.id.item_torneo_main_tv_num_rivales)).setText(Integer.parseInt(e
						.optString("num_rivales")) + 1 + "");
				((TextView) v.findViewById(R.id.item_torneo_main_bt_descripcion))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = new Intent(getApplicationContext(), TorneoDescripcion.class);
								i.putExtra(TorneoDescripcion.TORNEO_DESCRIPCION, e.toString());
								myStartActivity(i);
							}
						});
				((TextView) v.findViewById(R.id.item_torneo_main_bt_descripcion)).setText(Database.db.getTextoDB(
						"comun", "requisitos"));
				((ImageView) v.findViewById(R.id.item_torneo_main_iv_info))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = new Intent(getApplicationContext(), TorneoDescripcion.class);
								i.putExtra(TorneoDescripcion.TORNEO_DESCRIPCION, e.toString());
								myStartActivity(i);
							}
						});
				((TextView) v.findViewById(R.id.item_torneo_main_bt_recompensa))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = new Intent(getApplicationContext(), TorneoRecompensa.class);
								new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php",
										"accion=recompensas&id_torneo=" + e.optString("id"), Connect_Holder.MODE_ACTIVITY, i, true, null));
							}
						});
				((TextView) v.findViewById(R.id.item_torneo_main_bt_recompensa)).setText(Database.db.getTextoDB(
						"torneos", "recompensa"));
				((TextView) v.findViewById(R.id.item_torneo_main_bt_descripcion))
						.setBackgroundResource(R.drawable.torneo_requisito_ko);
				((TextView) v.findViewById(R.id.item_torneo_main_bloqueados_bloqueado)).setText(Database.db.getTextoDB(
						"torneos", "bloqueado"));

				parent.addView(v);
			}
		}
	}

	/**
	 * Builds one page per joined tournament. A finished tournament offers its reward, and a
	 * running one shows progress plus leave and enter buttons; an empty array shows "no_en_curso".
	 */
	private void cargarVistasEnCurso(JSONArray obj) {
		HorizontalPager parent = (HorizontalPager) findViewById(R.id.torneo_main_scroll);

		if (obj.length() == 0) {
			parent.setVisibility(View.GONE);
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setText(Database.db.getTextoDB("torneos",
					"no_en_curso"));
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setVisibility(View.GONE);
			parent.setVisibility(View.VISIBLE);
			parent.removeAllViews();
			parent.setCurrentScreen(0, true);
			LayoutInflater inflate = LayoutInflater.from(getApplicationContext());
			for (int i = 0; i < obj.length(); i++) {
				final JSONObject e = obj.optJSONObject(i);
				// Uses the in-progress layout, whose description button is relabeled below to open
				// standings.
				View v = inflate.inflate(R.layout.item_torneo_main_en_curso, parent, false);
				((TextView) v.findViewById(R.id.item_torneo_main_tv_nombre)).setText(e.optString("nombre"));
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + e.optString("imagen"),
						e.optString("imagen"), "", (ImageView) v.findViewById(R.id.item_torneo_iv_general), true, 2);
				((TextView) v.findViewById(R.id.item_torneo_main_tv_tipo_txt)).setText(e.optString("tipo_txt"));
				((TextView) v.findViewById(R.id.item_torneo_main_tv_num_rivales)).setText(Integer.parseInt(e
						.optString("num_rivales")) + 1 + "");
				((TextView) v.findViewById(R.id.item_torneo_main_bt_descripcion))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Standings intent with name, id and a finished flag; it goes to
								// the "clasificacion" request and is not started here.
								Intent i = new Intent(getApplicationContext(), TorneoClasificacion.class);
								i.putExtra(TorneoClasificacion.TORNEO_CLASIFICACION_NOMBRE, e.optString("nombre"));
								// Finished means jornada_actual is past tot_jornadas; 11 against
								// 10 gives true.
								i.putExtra("torneo_en_curso_finalizado",
										e.optInt("jornada_actual") > e.optInt("tot_jornadas"));
								i.putExtra("torneo_in_main_torneo_id", e.optString("id"));
								new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php",
										"accion=clasificacion&id_torneo=" + e.optString("id"), Connect_Holder.MODE_ACTIVITY, i, true, null));
							}
						});
				((TextView) v.findViewById(R.id.item_torneo_main_bt_descripcion)).setText(Database.db.getTextoDB(
						"torneos", "clasificacion"));
				((TextView) v.findViewById(R.id.item_torneo_main_bt_descripcion))
						.setBackgroundResource(R.drawable.torneo_btn_clasificacion);
				((ImageView) v.findViewById(R.id.item_torneo_main_iv_info))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = new Intent(getApplicationContext(), TorneoDescripcion.class);
								i.putExtra(TorneoDescripcion.TORNEO_DESCRIPCION, e.toString());
								myStartActivity(i);
							}
						});
				((TextView) v.findViewById(R.id.item_torneo_main_bt_recompensa))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = new Intent(getApplicationContext(), TorneoRecompensa.class);
								new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php",
										"accion=recompensas&id_torneo=" + e.optString("id"), Connect_Holder.MODE_ACTIVITY, i, true, null));
							}
						});
				((TextView) v.findViewById(R.id.item_torneo_main_bt_recompensa)).setText(Database.db.getTextoDB(
						"torneos", "recompensa"));

				// Same test as the finished flag: a finished tournament shows only the end message
				// and the reward button in ll_4.
				if (e.optInt("jornada_actual") > e.optInt("tot_jornadas")) {
					enCursoCapas(v, false);
					((TextView) v.findViewById(R.id.item_torneo_main_en_curso_terminado)).setText(Database.db
							.getTextoDB("torneos", "MSG_FIN_TORNEO"));
					((TextView) v.findViewById(R.id.item_torneo_main_en_curso_obtener_recompensa)).setText(Database.db
							.getTextoDB("torneos", "obtener_recompensa"));
					((TextView) v.findViewById(R.id.item_torneo_main_en_curso_obtener_recompensa))
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent i = new Intent(getApplicationContext(), TorneoClasificacion.class);
									i.putExtra(TorneoClasificacion.TORNEO_CLASIFICACION_NOMBRE, e.optString("nombre"));
									i.putExtra("torneo_en_curso_finalizado",
											e.optInt("jornada_actual") > e.optInt("tot_jornadas"));
									i.putExtra("torneo_in_main_torneo_id", e.optString("id"));
									new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php",
											"accion=clasificacion&id_torneo=" + e.optString("id"), Connect_Holder.MODE_ACTIVITY, i, true, null));
								}
							});
				} else {
					enCursoCapas(v, true);

					// jor_actual is the next match day. Both parseInt calls throw on missing or
					// non-numeric values.
					int jor_actual = Integer.parseInt(e.optString("jornada_actual")) + 1;
					int tot_jornadas = Integer.parseInt(e.optString("tot_jornadas"));
					// Fraction of match days played: jornada_actual 3 of 10 gives jor_actual 4 and
					// porcion 0.3.
					float porcion = (jor_actual - 1f) / tot_jornadas;
					// 271 is the progress bar's full width in pixels; 0.3 gives 81.3, truncated to
					// 81. With both counts 0, porcion is NaN and the cast gives 0.
					int cantidad = (int) (271f * porcion);
					ViewGroup.LayoutParams p = ((ImageView) v
							.findViewById(R.id.item_torneo_main_en_curso_progreso)).getLayoutParams();
					// The label below puts the played count in place of "$$$" and appends the
					// total, for example 3 and " 10".
					p.width = cantidad;
					((ImageView) v.findViewById(R.id.item_torneo_main_en_curso_progreso)).setLayoutParams(p);
					((TextView) v.findViewById(R.id.item_torneo_main_en_curso_jornada)).setText(Database.db.getTextoDB(
							"torneos", "jornadas_completadas").replace("$$$", (jor_actual - 1) + "")
							+ " " + tot_jornadas);
					((TextView) v.findViewById(R.id.item_torneo_main_en_curso_abandonar_torneo)).setText(Database.db
							.getTextoDB("torneos", "abandonar_torneo"));
					((TextView) v.findViewById(R.id.item_torneo_main_en_curso_abandonar_torneo))
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// CAPA Y LISTENER PARA ABANDONAR EL TORNEO
									findViewById(R.id.dlg_ll_borrar_general).setVisibility(View.VISIBLE);
									((TextView) findViewById(R.id.inc_dlg_borrar_general_cancelar))
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													findViewById(R.id.dlg_ll_borrar_general).setVisibility(View.GONE);
												}
											});
									((TextView) findViewById(R.id.inc_dlg_borrar_general_aceptar))
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													// Confirming sends "baja" with this tournament's id.
													// Each opening of the dialog replaces the cancel and
													// accept listeners, so accept always acts on the
													// page last tapped.
													new ConnectToServerAsyncTask().execute(new Connect_Holder(
															"torneos_android.php", "accion=baja&id_torneo="
																	+ e.optString("id"), Connect_Holder.MODE_NORMAL, null, true,
															new Runnable() {

																@Override
																public void run() {
																	// Hides the confirmation first, then shows the
																	// server text in the alert with the same 3-second
																	// auto close.
																	findViewById(R.id.dlg_ll_borrar_general)
																			.setVisibility(View.GONE);
																	JSONObject error = receivedData
																			.optJSONObject("error");
																	((TextView) findViewById(R.id.inc_dlg_alert_texto))
																			.setText(error.optString("texto"));
																	((LinearLayout) findViewById(R.id.inc_dlg_alert_raiz))
																			.getChildAt(0)
																			.startAnimation(
																					AnimationUtils.loadAnimation(
																							context,
																							R.anim.zoom_in_center));

																	((LinearLayout) findViewById(R.id.inc_dlg_alert_raiz))
																			.setVisibility(View.VISIBLE);
																	((LinearLayout) findViewById(R.id.inc_dlg_alert_raiz))
																			.setOnClickListener(new View.OnClickListener() {

																				@Override
																				public void onClick(View v) {
																					quitarAlert();
																				}
																			});
																	handler.postDelayed(new Runnable() {

																		@Override
																		public void run() {
																			quitarAlert();
																		}
																	}, 3000);

																	// Re-picks the tab from the refreshed data; after
																	// leaving the only tournament in progress, the view
																	// moves to available or locked.
																	tabConTorneos();
																	populateList();
																}
															}));
												}
											});

								}
							});
					((TextView) v.findViewById(R.id.item_torneo_main_en_curso_entrar_torneo)).setText(Database.db
							.getTextoDB("torneos", "entrar_torneo"));
					((TextView) v.findViewById(R.id.item_torneo_main_en_curso_entrar_torneo))
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Match-day screen intent with name and id, handed to the
									// "jornadas" request.
									Intent i = new Intent(getApplicationContext(), TorneoInMain.class);
									i.putExtra(TorneoClasificacion.TORNEO_CLASIFICACION_NOMBRE, e.optString("nombre"));
									i.putExtra("torneo_in_main_torneo_id", e.optString("id"));
									new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php",
											"accion=jornadas&id_torneo=" + e.optString("id"), Connect_Holder.MODE_ACTIVITY, i, true, null));
								}
							});
				}
				parent.addView(v);
			}
		}
	}

	/**
	 * habilitar true shows the progress row ll_2 and the action row ll_3 and hides ll_4; false
	 * shows only ll_4 with the finished message.
	 */
	private void enCursoCapas(View v, boolean habilitar) {
		if (habilitar) {
			((LinearLayout) v.findViewById(R.id.ll_2)).setVisibility(View.VISIBLE);
			((LinearLayout) v.findViewById(R.id.ll_3)).setVisibility(View.VISIBLE);
			((LinearLayout) v.findViewById(R.id.ll_4)).setVisibility(View.GONE);
		} else {
			((LinearLayout) v.findViewById(R.id.ll_2)).setVisibility(View.GONE);
			((LinearLayout) v.findViewById(R.id.ll_3)).setVisibility(View.GONE);
			((LinearLayout) v.findViewById(R.id.ll_4)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks the first tab with entries, in the order in progress, available, then locked, and
	 * applies it with updateTabs. For example, empty "en_curso" and two "disponible" entries give
	 * tab 1.
	 */
	private void tabConTorneos() {
		// Keeps the earlier snapshot if the reply has no "torneos"; receivedData itself must be
		// non-null here.
		if (receivedData.optJSONObject("torneos") != null) {
			torneos = receivedData.optJSONObject("torneos");
		}
		JSONArray enCurso, disponible;
		enCurso = torneos.optJSONArray("en_curso");
		disponible = torneos.optJSONArray("disponible");

		// Both arrays must exist in torneos, since their length is read without a null check.
		if (enCurso.length() > 0) {
			nextTab = 0;
			tabSelected = 0;
		} else {
			if (disponible.length() > 0) {
				nextTab = 1;
				tabSelected = 1;
			} else {
				nextTab = 2;
				tabSelected = 2;
			}
		}
		updateTabs(tabSelected);
	}

	/**
	 * Closes the alert with a zoom-out and hides it once the animation ends.
	 */
	private void quitarAlert() {
		final LinearLayout dlg = (LinearLayout) findViewById(R.id.inc_dlg_alert_raiz);

		// Returns early while a close is running or once the alert is hidden, because both a tap
		// and the 3-second timer call this.
		if (animacionEnCurso || dlg.getVisibility() == View.GONE) {
			return;
		}

		animacionEnCurso = true;
		// Removes the tap listener so taps during the animation cannot start it again; the next
		// alert sets a new listener.
		dlg.setOnClickListener(null);

		Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.zoom_out_center);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				dlg.setVisibility(View.GONE);
				animacionEnCurso = false;
			}
		});
		// The animation runs on the alert's first child, the same view the zoom-in used, while the
		// root stays visible until onAnimationEnd.
		dlg.getChildAt(0).startAnimation(anim1);
	}

	/**
	 * Handles results from the tournament screens. An update or all-finished result refreshes the
	 * list from the server, and a closed result shows the disabled message.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Sends "accion=torneos"; the callback re-picks the tab and rebuilds exactly as onCreate
		// does.
		if (resultCode == TorneoInMain.TORNEO_ACTUALIZAR_IN_MAIN || resultCode == TorneoInMain.TORNEO_TODO_TERMINADO) {
			new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php", "accion=torneos", Connect_Holder.MODE_NORMAL, null,
					true, new Runnable() {

						@Override
						public void run() {
							// Same tab defaults as onCreate; tabConTorneos below replaces them
							// while goToTab is -1.
							nextTab = goToTab != -1 ? goToTab : 1;
							tabSelected = nextTab;
							if (receivedData != null && receivedData.optInt("torneos_abierto", 0) == 0) {
								((HorizontalPager) findViewById(R.id.torneo_main_scroll)).setVisibility(View.GONE);
								((TextView) findViewById(R.id.torneo_main_no_torneos)).setText(Database.db
										.getTextoDB("torneos", "torneos_desactivados"));
								((TextView) findViewById(R.id.torneo_main_no_torneos)).setVisibility(View.VISIBLE);
								((RelativeLayout) findViewById(R.id.tienda_barra_tabs))
										.setVisibility(View.INVISIBLE);
							} else {
								if (goToTab != -1) {
									tabSelected = nextTab = goToTab;
								} else {
									tabConTorneos();
								}
								actualizarDatos(receivedData);
								populateList();
							}
						}
					}));
		} else if (resultCode == TorneoInMain.TORNEO_CERRADO) {
			((HorizontalPager) findViewById(R.id.torneo_main_scroll)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setText(Database.db.getTextoDB("torneos",
					"torneos_desactivados"));
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.tienda_barra_tabs)).setVisibility(View.INVISIBLE);
		}
		// Runs for every result code: if the data still held says tournaments are closed, the
		// disabled message replaces the list.
		if (receivedData != null && receivedData.optInt("torneos_abierto", 0) == 0) {
			((HorizontalPager) findViewById(R.id.torneo_main_scroll)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setText(Database.db.getTextoDB("torneos",
					"torneos_desactivados"));
			((TextView) findViewById(R.id.torneo_main_no_torneos)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.tienda_barra_tabs)).setVisibility(View.INVISIBLE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stops the countdowns when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Copies the values into lists before cancelling them, then clears the map.
		List<TorneoTimerTask> l = new ArrayList<TorneoMain.TorneoTimerTask>(mt.values());
		for (int i = 0; i < l.size(); i++) {
			l.get(i).cancel();
		}
		mt.clear();
		List<Timer> lt = new ArrayList<Timer>(mtt.values());
		for (int i = 0; i < lt.size(); i++) {
			// Cancelling each Timer discards every task scheduled on it, including tasks added on
			// rebuilds that are not kept in mt; purge then drops the cancelled ones.
			lt.get(i).cancel();
			lt.get(i).purge();
		}
		mtt.clear();
	}

	/**
	 * Counts down the seconds until a tournament's sign-up opens. When the count runs out it swaps
	 * the waiting row for the sign-up row.
	 */
	protected class TorneoTimerTask extends TimerTask {
		private TextView tvTime = null;
		private LinearLayout llInscribir = null;
		private LinearLayout llContador = null;
		private int mkTime = 0;
		/**
		 * Remaining seconds, copied between tasks through getRestante and setRestante when a page
		 * is rebuilt.
		 */
		private int tiempoAct = 0;
		/**
		 * True while the count is still running; once false, the next tick swaps the rows.
		 */
		private boolean decrementando = true;
		private String id_torneo;

		/**
		 * Takes the sign-up row (ll_3), the waiting row (ll_4), the countdown label and the
		 * tournament object, whose comienza_en gives the starting seconds.
		 */
		TorneoTimerTask(LinearLayout inscribir, LinearLayout contador, TextView tvTiempo, JSONObject obj) {
			tvTime = tvTiempo;
			mkTime = obj.optInt("comienza_en");
			decrementando = true;
			tiempoAct = obj.optInt("comienza_en");
			id_torneo = obj.optString("id");
			llInscribir = inscribir;
			llContador = contador;
		}

		public int getRestante() {
			return tiempoAct;
		}

		public void setRestante(int restante) {
			tiempoAct = restante;
		}

		/**
		 * Runs on the Timer's thread every second, so the view work is posted as a Runnable to the
		 * handler's thread.
		 */
		@Override
		public void run() {
			me.handler.post(new Runnable() {
				public void run() {
					if (tvTime != null) {
						tvTime.setText("98d 98h 98m 98s");
						String cad = "";
						if (decrementando) {
							int time = tiempoAct;
							int d, h, m, s;

							// Splits the seconds into days, hours, minutes and seconds: 93784
							// gives 1 day, 2 hours, 3 minutes and 4 seconds.
							d = time / (3600 * 24);
							// Horas restantes dentro del dia en curso
							h = (time % (3600 * 24)) / 3600;
							// Removing whole hours from the total leaves 184 in the example, which
							// gives 3 minutes and 4 seconds.
							time = time % 3600;
							m = time / 60;
							s = time % 60;

							// Each part gets a leading zero below 10, followed by its localized
							// unit from Database.db, giving "01", "02", "03", "04" with the unit
							// texts.
							cad += (d < 10 ? "0" : "") + d + Database.db.getTextoDB("comun", "p_dia");
							cad += " " + (h < 10 ? "0" : "") + h + Database.db.getTextoDB("comun", "p_hora");
							cad += " " + (m < 10 ? "0" : "") + m + Database.db.getTextoDB("comun", "p_min");
							cad += " " + (s < 10 ? "0" : "") + s + Database.db.getTextoDB("comun", "p_seg");
							tvTime.setText(cad);

							// A value of 0 is shown once and then stops the count instead of going
							// negative.
							if (tiempoAct > 0) {
								tiempoAct--;
							} else {
								decrementando = false;
							}
						} else {
							// When the count has ended, the countdown row is hidden and sign-up is
							// shown; later ticks apply the same swap again until the Timer is
							// cancelled.
							llContador.setVisibility(View.GONE);
							llInscribir.setVisibility(View.VISIBLE);
						}
						// Recomputed after every tick: from 1 the tick shows 1 second, drops to 0
						// and sets false, so the next tick swaps the rows.
						decrementando = tiempoAct > 0;
					}
				}
			});
		}
	}

}
