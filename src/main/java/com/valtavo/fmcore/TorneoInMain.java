/*
 * Shows one round of a tournament at a time as a list of matches and lets the user step between
 * rounds, play the active round or go strengthen the team. Round data comes from the JSON in
 * receivedData: an object "jornadas" keyed by round number, each round keyed "p1", "p2" and so on.
 * The screen talks to torneos_android.php through ConnectToServerAsyncTask, and every reply is
 * checked for "torneos_abierto" equal to 0, which closes the screen with TORNEO_CERRADO. Results
 * from child screens in onActivityResult decide whether to open the standings, pass completion
 * upward or reload the rounds.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.ArrayList;

import org.json.JSONObject;

public class TorneoInMain extends CommonActivity
{
	/* Identificadores de clases */
	public final static String TORNEO_ID = "torneo_in_main_torneo_id";
	/**
	 * Intent extra keys shared with the tournament screens; the current round travels as a string,
	 * not an int.
	 */
	public final static String TORNEO_JORNADA_ACTUAL = "torneo_in_main_torneo_jornada_actual";
	public final static String TORNEO_EN_CURSO_FINALIZADO = "torneo_en_curso_finalizado";
	/**
	 * Carries the whole server reply as JSON text to the match-playing screen.
	 */
	public final static String TORNEO_RECEIVED = "torneo_received_data";
	
	/* Identificadores unicos */
	// Resultado al volver atras desde esta pantalla
	public final static int TORNEO_ACTUALIZAR_IN_MAIN = 700;
	
	// Al recibirlo se pide la clasificacion del torneo
	public final static int TORNEO_ACTUALIZAR_IN_MAIN_CLASIFICACION = 701;
	
	public final static int TORNEO_FINALIZADO = 702;
	
	// Ya no quedan jornadas por disputar
	public final static int TORNEO_TODO_TERMINADO = 703;
	
	// El torneo ya no esta abierto (torneos_abierto == 0)
	public final static int TORNEO_CERRADO = 704;
	
	/* Varibables de clase */
	private String torneoId;
	private ListView lst = null;
	private SeccionesAdapter adapter = null;
	/**
	 * jornadaActiva is the round the server marks as next to play, while jornadaActual is the
	 * round being shown; they differ only after the user browses with the arrows.
	 */
	private int jornadaActiva = 1;
	private int jornadaActual = 1;
	/**
	 * Number of keys in the "jornadas" object, so a tournament of five rounds gives 5 here.
	 */
	private int jornadasTotales = 0;
	private int costeJornada = 0;
	private String nombreTorneo = "";

	/* Listener */
	OnClickListener oclReforzar = new OnClickListener() {
		public void onClick(View v) {
			startActivityMasEquipamiento(null);
		}
	};
	
	OnClickListener oclSiguienteJornada = new OnClickListener() {
		
		public void onClick(View v) {
			// Bounded by jornadasTotales, so with 5 rounds the arrow does nothing once round 5 is
			// shown.
			if (jornadaActual < jornadasTotales) {
				jornadaActual++;
				
				// populateList rebuilds rows for the new jornadaActual before the texts and
				// toolbar are refreshed for it.
				populateList();
				actualizarTextosTorneoInMain();
				toolBar();
				
				Animation anim1 = AnimationUtils.loadAnimation(TorneoInMain.this, R.anim.slide_in_right);	
				((RelativeLayout)findViewById(R.id.contenido)).startAnimation(anim1);
			}
		}
	};
	
	OnClickListener oclAnteriorJornada = new OnClickListener() {
		
		public void onClick(View v) {
			// Rounds are numbered from 1, matching the string keys "1", "2"... of the "jornadas"
			// object.
			if (jornadaActual > 1) {
				jornadaActual--;
				
				populateList();
				actualizarTextosTorneoInMain();
				toolBar();
				
				Animation anim1 = AnimationUtils.loadAnimation(TorneoInMain.this, R.anim.slide_in_left);
				((RelativeLayout)findViewById(R.id.contenido)).startAnimation(anim1);
			}
		}
	};
	
	OnClickListener oclDisputarJornada = new OnClickListener() {
		
		public void onClick(View v) {
			// Keeps the rounds JSON from before the request, since the reply to "accion=partidos"
			// takes its place in receivedData.
			final JSONObject datosJornadas = receivedData;
			// Asks the server to play the shown round; the Runnable runs afterward and reads the
			// reply from receivedData.
			new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php", "accion=partidos&id_torneo="+torneoId+"&jornada="+jornadaActual, Connect_Holder.MODE_NORMAL, null, true, new Runnable() {
				
				public void run() {
					
					if (receivedData != null && receivedData.optInt("torneos_abierto", 0) == 0) {
						TorneoInMain.this.setResult(TORNEO_CERRADO);
						TorneoInMain.this.finish();
						
					} else {
						JSONObject error = receivedData.optJSONObject("error");
						
						// A missing "error" object or a "tipo" of 0 counts as success and falls
						// through to opening the match screen.
						if (error != null && error.optInt("tipo") != 0) {
							// The rounds stay browsable: the reply replaced them in receivedData.
							receivedData = datosJornadas;
							
							// Error type 4 opens showPlusXDialog(PLUSX_ENERGY) instead of the text alert.
							if (error.optInt("tipo") == 4) {
								TorneoInMain.this.showPlusXDialog(PLUSX_ENERGY);
								
							} else {
								((TextView)TorneoInMain.this.findViewById(R.id.inc_dlg_alert_texto)).setText(error.optString("texto"));
								
								// Ejecutamos la animacion la primera vez que se abre el Alert
								((LinearLayout)TorneoInMain.this.findViewById(R.id.inc_dlg_alert_raiz)).getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_in_center));
								((LinearLayout)TorneoInMain.this.findViewById(R.id.inc_dlg_alert_raiz)).setVisibility(View.VISIBLE);
								((LinearLayout)TorneoInMain.this.findViewById(R.id.inc_dlg_alert_raiz)).setOnClickListener(new OnClickListener() {
									
									public void onClick(View v) {
										quitarAlert();
									}
								});
								
								// The alert closes by itself after 3000 ms unless a tap closed it
								// first; quitarAlert guards against closing twice.
								handler.postDelayed(new Runnable() {
									public void run() {
										quitarAlert();
									}}, 3000);
							}
						} else {
							// Passes the reply itself along, so the match screen receives the
							// results without asking the server again.
							Intent i = new Intent(TorneoInMain.this, TorneoDisputarJornada.class);
							i.putExtra(TORNEO_ID, torneoId);
							i.putExtra(TORNEO_JORNADA_ACTUAL, ""+jornadaActual);
							i.putExtra(TorneoClasificacion.TORNEO_CLASIFICACION_NOMBRE, nombreTorneo);
							i.putExtra(TORNEO_RECEIVED, receivedData.toString());
							myStartActivity(i);
						}
					}
				}
			}));
		}
	};
	
	/* Animación - Controlamos que no se ejecute el alert 2 veces */
	boolean animacionEnCurso = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Assigned before super.onCreate runs, so they are already in place during it.
		currentLayout = R.layout.torneo_in_main;
		currentHelpPage = null;
		
		super.onCreate(savedInstanceState);
		
		FlurryAgent.onPageView();
		// Starts a timed event with this activity's name; onStop ends the same event by the same
		// name.
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
		
		// A tournament that is no longer open returns TORNEO_CERRADO at once and none of the views
		// are wired up.
		if (receivedData != null && receivedData.optInt("torneos_abierto", 0) == 0) {
			setResult(TORNEO_CERRADO);
			finish();
		} else {
			
			findViewById(R.id.pie_boton_atras).setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					// Tells the caller to refresh its tournament data on return.
					setResult(TORNEO_ACTUALIZAR_IN_MAIN);
					finish();
				}
			});
			
			// Datos del torneo recibidos en el intent
			if (getIntent().getStringExtra(TorneoClasificacion.TORNEO_CLASIFICACION_NOMBRE) != null) {
				nombreTorneo = getIntent().getStringExtra(TorneoClasificacion.TORNEO_CLASIFICACION_NOMBRE); 
				// torneoId is only read when the name extra is present; otherwise it stays null.
				torneoId = getIntent().getStringExtra(TORNEO_ID);
			}
			
			((ImageView)findViewById(R.id.torneo_in_main_siguiente)).setOnClickListener(oclSiguienteJornada);
			((ImageView)findViewById(R.id.torneo_in_main_anterior)).setOnClickListener(oclAnteriorJornada);
			((TextView)findViewById(R.id.torneo_in_main_disputar_jornada)).setOnClickListener(oclDisputarJornada);
			
			// Lista
			lst = (ListView) findViewById(R.id.torneo_in_main_lista);		
			adapter = new SeccionesAdapter();
			lst.setAdapter(adapter);
			
			// Opens on the active round, so both counters start equal and the play toolbar applies
			// to the shown round.
			jornadaActiva = receivedData.optInt("jornada_activa");
			jornadaActual = jornadaActiva;
			// Counting the keys of "jornadas" gives the total; a reply of three rounds yields 3.
			jornadasTotales = receivedData.optJSONObject("jornadas").length();
			costeJornada = receivedData.optInt("coste_jornada");
			
			int[] res = Compatibility.getScreenSize(this);

			// On a 240 by 320 screen the ad wrapper view is removed from the layout.
			if (res[0] == 240 && res[1] == 320) {
				findViewById(R.id.admob_wrapper).setVisibility(View.GONE);
			}
			
			actualizarTextosTorneoInMain();
			// The alert overlay starts hidden; quitarAlert only animates it out while it is not
			// GONE.
			findViewById(R.id.inc_dlg_alert_raiz).setVisibility(View.GONE);
			actualizarDatos(receivedData);
			populateList();
			
			((TextView)findViewById(R.id.torneo_in_main_reforzar_equipo)).setOnClickListener(oclReforzar);
		}
	}
	
	/**
	 * Refreshes header labels and round texts from the text database. The round label fills "$$$"
	 * of the "jornada_de" text with jornadaActual and appends the total, so round 2 of 5 shows the
	 * text with 2 followed by " 5"; the play button shows its label, a dash and costeJornada.
	 */
	private void actualizarTextosTorneoInMain() {
		
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
		
		((TextView)findViewById(R.id.torneo_in_main_empieza)).setText(nombreTorneo);
		((TextView)findViewById(R.id.torneo_in_main_jornada_activa)).setText(Database.db.getTextoDB("torneos", "jornada_de").replace("$$$", ""+jornadaActual)+" "+jornadasTotales);
		
		((TextView)findViewById(R.id.torneo_in_main_reforzar_equipo)).setText(Database.db.getTextoDB("torneos", "reforzar_equipo"));
		((TextView)findViewById(R.id.torneo_in_main_disputar_jornada)).setText(Database.db.getTextoDB("torneos", "disputar_jornada")+" - "+costeJornada);
		
	}

	@Override
	protected void actualizarDatos(JSONObject data) {
		super.actualizarDatos(data);
		
	}
	
	/**
	 * Re-reads the cost and round count from receivedData, so the list and counters follow
	 * whatever reply was stored last, then rebuilds the adapter for jornadaActual.
	 */
	private void populateList() {
		
		costeJornada = receivedData.optInt("coste_jornada");
		JSONObject jornadas = receivedData.optJSONObject("jornadas");
		if (jornadas != null) {
			jornadasTotales = jornadas.length();
		}
		
		// Clears first so rows of the previously shown round never mix with the new one.
		adapter.clear();
		
		if (jornadas != null) {
			adapter.add(jornadas, jornadaActual);
		}

		// Without this call the ListView would keep drawing the old row count.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStart() {

		super.onStart();
		
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));

		// Lets a new activity of the app continue the same analytics session if it starts within
		// 30 seconds.
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		
		/* Comprobamos que nunca ocurra ningun error al llamar a Flurry: Ej.: No tenemos red por ahi */
		try {
			// Errors on session start are caught and printed so the screen still opens, for
			// instance without a network.
			FlurryAgent.onStartSession(this.getApplicationContext(), FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	protected void onStop() {
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);
		
		super.onStop();
	}
	
	/**
	 * The bottom bar holding the play and reinforce buttons shows only on the active round;
	 * browsing to any other round hides it.
	 */
	private void toolBar() {
		if (jornadaActual != jornadaActiva) {
			((RelativeLayout)findViewById(R.id.torneo_in_main_rl_capa_inferior)).setVisibility(View.GONE);
		} else {
			((RelativeLayout)findViewById(R.id.torneo_in_main_rl_capa_inferior)).setVisibility(View.VISIBLE);
		}
	}
	
	// METODO PARA QUITAR EL ALERT Y QUE NO SE EJECUTE LA ANIMACION DOS VECES A LA VEZ
	private void quitarAlert() {
		
		// Closes the alert with a zoom-out animation. The animacionEnCurso flag, set here and
		// cleared when the animation ends, plus the GONE check, ensure that the tap handler and
		// the 3000 ms timer together start at most one closing animation.
		final LinearLayout dlg = (LinearLayout)findViewById(R.id.inc_dlg_alert_raiz);
		
		if (!animacionEnCurso && dlg.getVisibility() != View.GONE) {
			animacionEnCurso = true;
			// Removing the tap listener stops further taps from re-entering while the dialog
			// shrinks.
			dlg.setOnClickListener(null);
			
			Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.zoom_out_center);
			anim2.setAnimationListener(new AnimationListener() {
				
				public void onAnimationStart(Animation animation) {}
				
				public void onAnimationRepeat(Animation animation) {}
				
				public void onAnimationEnd(Animation animation) {
					// The overlay is hidden only after the animation ends, so its child stays
					// visible while it shrinks.
					dlg.setVisibility(View.GONE);
					animacionEnCurso = false;
				}
			});
			dlg.getChildAt(0).startAnimation(anim2);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
		// Opens the standings through the server: the "accion=clasificacion" request is started in
		// MODE_ACTIVITY with the prepared Intent.
		if (resultCode == TORNEO_ACTUALIZAR_IN_MAIN_CLASIFICACION) { // Pedimos clasificacion para poder mostrar la clasificacion
			 
			Intent i = new Intent(TorneoInMain.this, TorneoClasificacion.class);
			i.putExtra(TorneoClasificacion.TORNEO_CLASIFICACION_NOMBRE, nombreTorneo);
			i.putExtra(TORNEO_ID, torneoId);
			
			// Si ya no quedan mas jornadas el torneo queda finalizado
			if (jornadaActiva+1 > jornadasTotales) {
				// Marks the tournament finished when the active round was the last, for example
				// active round 5 of 5 gives 6 > 5.
				i.putExtra(TORNEO_EN_CURSO_FINALIZADO, true);
			}
			
			new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php", "accion=clasificacion&id_torneo="+torneoId, Connect_Holder.MODE_ACTIVITY, i, true, null));
			
		} else if (resultCode == TORNEO_TODO_TERMINADO) { // Se ha jugado la ultima jornada, por lo tanto devolvemos a THE_MAIN
			
			// Forwards the all-rounds-played result to this screen's caller.
			setResult(TORNEO_TODO_TERMINADO);
			finish();
			
		} else { // Recargamos las jornadas del torneo
			// Any other result reloads the rounds with "accion=jornadas" and resets the view to
			// the new active round.
			new ConnectToServerAsyncTask().execute(new Connect_Holder("torneos_android.php", "accion=jornadas&id_torneo="+torneoId, Connect_Holder.MODE_NORMAL, null, true, new Runnable() {
				
				public void run() {
					
					if (receivedData != null && receivedData.optInt("torneos_abierto", 0) == 0) {
						TorneoInMain.this.setResult(TORNEO_CERRADO);
						TorneoInMain.this.finish();
						
					} else {
						// Actualizamos todos los valores y populateamos la lista
						jornadaActiva = receivedData.optInt("jornada_activa");
						jornadaActual = jornadaActiva;
						jornadasTotales = receivedData.optJSONObject("jornadas").length();
						costeJornada = receivedData.optInt("coste_jornada");
						
						// Quiere decir que hemos terminado todas las jornadas y solo nos queda la clasificacion
						if (jornadaActiva > jornadasTotales) {
							setResult(TORNEO_ACTUALIZAR_IN_MAIN);
							finish();
						}
						
						actualizarTextosTorneoInMain();
						actualizarDatos(receivedData);
						populateList();
					}
				}
			}));
		}	
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Only the first back press is handled, returning TORNEO_ACTUALIZAR_IN_MAIN like the
		// on-screen back button; key repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(TORNEO_ACTUALIZAR_IN_MAIN);
	        finish();
	        return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		if (adapter != null) {
			// Empties the row list when the activity is destroyed.
			adapter.clear();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Holds the matches of one round as rows; rows are display-only, since isEnabled and
	 * areAllItemsEnabled return false, and every item id is 0.
	 */
	private class SeccionesAdapter extends BaseAdapter {

		ArrayList<Holder> list = new ArrayList<Holder>();

		public SeccionesAdapter() {
		}
		public void clear(){
			list.clear();
		}
		public int getCount() {
			return list.size();
		}

		public Holder getItem(int pos) {
			return list.get(pos);
		}

		public long getItemId(int position) {
			return 0;
		}      

		public boolean isEnabled(int position) {
			return false;
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public View getView(int pos, View v, ViewGroup parent) {
			
			ViewHolder holder;
			Holder h = list.get(pos);

			// Inflates a row only when no recycled view is given and caches its views in a
			// ViewHolder tag, so reused rows skip the lookups.
			if (v == null) {
				LayoutInflater inflate = LayoutInflater.from(context);
				v = inflate.inflate(R.layout.item_torneo_in_main_fila, parent, false);
				
				holder = new ViewHolder();
				holder.iv_eq1Img = (ImageView) v.findViewById(R.id.item_torneo_in_main_fila_escudo_eq1);
				holder.tv_eq1Nombre = (TextView) v.findViewById(R.id.item_torneo_in_main_fila_nombre_eq1);
				
				holder.iv_eq2Img = (ImageView) v.findViewById(R.id.item_torneo_in_main_fila_escudo_eq2);
				holder.tv_eq2Nombre = (TextView) v.findViewById(R.id.item_torneo_in_main_fila_nombre_eq2);
				
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			// The image URL is the session CDN path plus the team image name, which is also passed
			// as the second argument.
			setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+h.eq1Img, h.eq1Img, "", holder.iv_eq1Img, 1);
			setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+h.eq2Img, h.eq2Img, "", holder.iv_eq2Img, 1);
			
			holder.tv_eq1Nombre.setText(h.eq1Nombre);
			holder.tv_eq2Nombre.setText(h.eq2Nombre);
			
			// The row background shows which side the user plays: "user_rm" matching team 1 gives
			// the local cell, matching team 2 the visitor cell, else the neutral one.
			if (Database.db.getVarSession("user_rm").equals(h.eq1Id)) {
				((ImageView)v.findViewById(R.id.item_torneo_in_main_fila_cell)).setImageResource(R.drawable.torneo_cell_vs_local);				
			} else if (Database.db.getVarSession("user_rm").equals(h.eq2Id)) {
				((ImageView)v.findViewById(R.id.item_torneo_in_main_fila_cell)).setImageResource(R.drawable.torneo_cell_vs_visitante);	
			} else {
				((ImageView)v.findViewById(R.id.item_torneo_in_main_fila_cell)).setImageResource(R.drawable.torneo_cell_vs);
			}
			
			// A result of "-" for team 1 marks an unplayed match, so the VS mark shows instead of
			// a score such as "2 - 1".
			if (!h.eq1res.equals("-")) { // Mostramos el resultado del partido, es decir, ya ha sido disputado la jornada anteriormente
				((ImageView)v.findViewById(R.id.item_torneo_in_main_fila_vs_1)).setVisibility(View.GONE);
				((RelativeLayout)v.findViewById(R.id.item_torneo_in_main_fila_vs_2)).setVisibility(View.VISIBLE);
				
				((TextView)v.findViewById(R.id.item_torneo_in_main_fila_res_txt)).setText(h.eq1res+" - "+h.eq2res);
			} else { // La jornada no ha sido disputada y mostramos el marcador VS
				((ImageView)v.findViewById(R.id.item_torneo_in_main_fila_vs_1)).setVisibility(View.VISIBLE);
				((RelativeLayout)v.findViewById(R.id.item_torneo_in_main_fila_vs_2)).setVisibility(View.GONE);
			}
			
			return v;
		}

		/**
		 * Builds one Holder per match of round jornadaActual, looked up under its number as a
		 * string key. Matches are read as "p1" up to "pN", where N is the number of keys in that
		 * round, so a round with 4 keys reads p1 to p4. Any exception is caught and printed,
		 * keeping the rows added before it.
		 */
		public void add(JSONObject jornadas, int jornadaActual) {
			if (jornadas != null)
				try {
					JSONObject jornada = jornadas.optJSONObject(jornadaActual+"");

					for (int i=0;i<jornada.length();i++) {
						
						JSONObject data = jornada.optJSONObject("p"+(i+1));
						
						Holder h = new Holder();
						h.eq1Id = data.optString("equipo1_id");	
						h.eq1Nombre = data.optString("equipo1_nombre");	
						h.eq1Img = data.optString("equipo1_imagen");	
						h.eq1res = data.optString("equipo1_resultado");	
						
						h.eq2Id = data.optString("equipo2_id");	
						h.eq2Nombre = data.optString("equipo2_nombre");	
						h.eq2Img = data.optString("equipo2_imagen");	
						h.eq2res = data.optString("equipo2_resultado");	
						
						list.add(h);
					}		
					
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		/**
		 * Plain per-match values copied from the JSON, with ids, image names, names and results
		 * kept as strings.
		 */
		private class Holder {
			String eq1Id, eq1Img, eq1Nombre, eq1res;
			String eq2Id, eq2Img, eq2Nombre, eq2res;
		}

		private class ViewHolder {
			TextView tv_eq1Nombre, tv_eq2Nombre;
			ImageView iv_eq1Img, iv_eq2Img;
		}
	}
}
