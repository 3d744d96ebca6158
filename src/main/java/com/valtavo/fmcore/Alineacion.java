/*
 * Shows a team's lineup screen. Starter slots are filled line by line (one goalkeeper, up to five
 * defenders, five midfielders and three forwards), and six bench slots are filled from a JSON
 * root. Slots with no player are hidden. onCreate sets the layout, help and advisor fields before
 * super.onCreate, localizes labels, hides both overlay panels, wires the buttons, then fills the
 * screen from receivedData. Every filled slot keeps its player JSONObject as its View tag, which
 * the shared ocl_viewJug listener reads to fill and open the player panel. A Flurry session is
 * opened in onStart and closed in onStop.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alineacion extends CommonActivity {
	/**
	 * Indexed by a player's posicion value: 1 goalkeeper, 2 defender, 3 midfielder, 4 forward,
	 * matching the values passed by actualizarDatos. Index 0 holds 0 so that 1 to 4 index the
	 * icons directly, and a posicion outside 0 to 4 throws in ocl_viewJug.
	 */
	private static final int[] posicionImg = {0, R.drawable.gk01, R.drawable.df01, R.drawable.md01, R.drawable.fw01}; 
	/**
	 * Slot container ids for each line. The array length caps how many players of that line are
	 * shown, and extra entries in the JSON array are ignored.
	 */
	private final int[] porteros = {R.id.ali_ll_f1j1};
	private final int[] defensas = {R.id.ali_ll_f2j1, R.id.ali_ll_f2j2, R.id.ali_ll_f2j3, R.id.ali_ll_f2j4, R.id.ali_ll_f2j5};
	private final int[] medios = {R.id.ali_ll_f3j1, R.id.ali_ll_f3j2, R.id.ali_ll_f3j3, R.id.ali_ll_f3j4, R.id.ali_ll_f3j5};
	private final int[] delanteros = {R.id.ali_ll_f4j1, R.id.ali_ll_f4j2, R.id.ali_ll_f4j3};
	// tv_nombre, iv_camis, iv_cara
	private final int[][] porterosIds = {{R.id.ali_tv_f1j1, R.id.ali_iv_camis_f1j1, R.id.ali_iv_cara_f1j1}};
	/**
	 * Row i belongs to slot defensas[i]. populateAlineacion reads [0] as the name, [2] as the face
	 * and [1] as the shirt, so the column order must stay as in the comment above.
	 */
	private final int[][] defensasIds = {{R.id.ali_tv_f2j1, R.id.ali_iv_camis_f2j1, R.id.ali_iv_cara_f2j1},
													{R.id.ali_tv_f2j2, R.id.ali_iv_camis_f2j2, R.id.ali_iv_cara_f2j2},
													{R.id.ali_tv_f2j3, R.id.ali_iv_camis_f2j3, R.id.ali_iv_cara_f2j3},
													{R.id.ali_tv_f2j4, R.id.ali_iv_camis_f2j4, R.id.ali_iv_cara_f2j4},
													{R.id.ali_tv_f2j5, R.id.ali_iv_camis_f2j5, R.id.ali_iv_cara_f2j5}};
	private final int[][] mediosIds = {{R.id.ali_tv_f3j1, R.id.ali_iv_camis_f3j1, R.id.ali_iv_cara_f3j1},
													{R.id.ali_tv_f3j2, R.id.ali_iv_camis_f3j2, R.id.ali_iv_cara_f3j2},
													{R.id.ali_tv_f3j3, R.id.ali_iv_camis_f3j3, R.id.ali_iv_cara_f3j3},
													{R.id.ali_tv_f3j4, R.id.ali_iv_camis_f3j4, R.id.ali_iv_cara_f3j4},
													{R.id.ali_tv_f3j5, R.id.ali_iv_camis_f3j5, R.id.ali_iv_cara_f3j5}};
	private final int[][] delanterosIds = {{R.id.ali_tv_f4j1, R.id.ali_iv_camis_f4j1, R.id.ali_iv_cara_f4j1},
			{R.id.ali_tv_f4j2, R.id.ali_iv_camis_f4j2, R.id.ali_iv_cara_f4j2},
			{R.id.ali_tv_f4j3, R.id.ali_iv_camis_f4j3, R.id.ali_iv_cara_f4j3}};
	// layout, iv_cara, iv_camis, tv_nombre
	private final int[][] rSuplentes = {{R.id.aliban_jug1, R.id.aliban_cara1, R.id.aliban_camis1, R.id.aliban_nombre1},
													{R.id.aliban_jug2, R.id.aliban_cara2, R.id.aliban_camis2, R.id.aliban_nombre2},
													{R.id.aliban_jug3, R.id.aliban_cara3, R.id.aliban_camis3, R.id.aliban_nombre3},
													{R.id.aliban_jug4, R.id.aliban_cara4, R.id.aliban_camis4, R.id.aliban_nombre4},
													{R.id.aliban_jug5, R.id.aliban_cara5, R.id.aliban_camis5, R.id.aliban_nombre5},
													{R.id.aliban_jug6, R.id.aliban_cara6, R.id.aliban_camis6, R.id.aliban_nombre6}};
	/**
	 * Bench overlay, shown and hidden by the two buttons wired in onCreate.
	 */
	RelativeLayout dlgBanquillo = null;
	/**
	 * Player detail panel, opened by ocl_viewJug and closed by ocl_closeJug.
	 */
	LinearLayout dlgJugador = null;
	TextView botModificar = null;
	TextView tv_banquillo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the base class already sees them when it runs.
		currentLayout = R.layout.alineacion;
		currentHelpPage = "portada&ancla=ajuste_alineacion";
		currentConsejero = new String[] { Database.db.getTextoDB("consejos", "txt_ajuste_alineacion") };
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);
		
		actualizarTextosAlineacion();
		
		dlgBanquillo = (RelativeLayout) findViewById(R.id.root_dlg_ali_ban);
		dlgJugador = (LinearLayout) findViewById(R.id.root_dlg_ali_jug);
		// Both overlays start hidden, so the pitch with the starters is what shows first.
		dlgBanquillo.setVisibility(View.GONE);
		dlgJugador.setVisibility(View.GONE);
		tv_banquillo = (TextView) findViewById(R.id.tv_banquillo_titulares);
		
		botModificar = (TextView) findViewById(R.id.ali_bot_modificar);
		botModificar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myStartActivity(Alineacion2.class, "alineacion_jug_android.php");
			}
		});
		
		this.findViewById(R.id.ali_bot_banquillo).setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		        // Showing the bench also hides the bench title label, and the lineup button below
		        // reverses both changes.
		        dlgBanquillo.setVisibility(View.VISIBLE);
		        tv_banquillo.setVisibility(View.GONE);
		      }
		    });
		this.findViewById(R.id.ali_bot_ali).setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		        dlgBanquillo.setVisibility(View.GONE);
		        tv_banquillo.setVisibility(View.VISIBLE);
		      }
		    });
		this.findViewById(R.id.alijug_bot_close).setOnClickListener(ocl_closeJug);
		
		// First fill uses the inherited receivedData, and later refreshes call actualizarDatos
		// again with new roots.
		actualizarDatos(receivedData);
	}
	
	/**
	 * Writes the team averages, then the four starter lines with fixed posicion 1 to 4, then the
	 * bench, then passes root on to super. optString gives an empty string for a missing key, so a
	 * label is blanked rather than failing, and the fitness label still gets "%".
	 */
	@Override
	protected void actualizarDatos(JSONObject root) {
		((TextView)findViewById(R.id.ali_tv_media_attack)).setText(root.optString("media_ataque"));
		((TextView)findViewById(R.id.ali_tv_media_attack_suma)).setText(root.optString("vg_ataque"));
		((TextView)findViewById(R.id.ali_tv_media_defense)).setText(root.optString("media_defensa"));
		((TextView)findViewById(R.id.ali_tv_media_defense_suma)).setText(root.optString("vg_defensa"));
		((TextView)findViewById(R.id.ali_tv_media_fisico)).setText(root.optString("media_ef")+"%");
		
		JSONObject data = root.optJSONObject("titulares");
		populateAlineacion(data, "porteros", porteros, porterosIds, 1);
		populateAlineacion(data, "defensas", defensas, defensasIds, 2);
		populateAlineacion(data, "medios", medios, mediosIds, 3);
		populateAlineacion(data, "delanteros", delanteros, delanterosIds, 4);
		
		JSONObject tmp = root.optJSONObject("suplentes");
		JSONArray suplentes = null;
		if (tmp != null) {
			suplentes = tmp.optJSONArray("jugadores");
		}
		JSONObject item = null;
		// The bench always has six slots. If suplentes is null, item stays null and every slot is
		// hidden. Past the end of the array, optJSONObject returns null for the remaining slots.
		for (int i=0; i < 6; i++) {
			View v = findViewById(rSuplentes[i][0]);
			if (suplentes != null) {
				item = suplentes.optJSONObject(i);
			}
			if (item == null) {
				// INVISIBLE keeps the slot's space, unlike GONE for empty starters. Removing the
				// listener stops taps on an empty slot from reading a stale tag.
				v.setVisibility(View.INVISIBLE);
				v.setOnClickListener(null);
			} else {
				v.setVisibility(View.VISIBLE);
				// Unlike starters, the posicion for a bench player comes from the item itself and
				// drives the shirt and face images.
				setCaraCamiseta(null, (ImageView)findViewById(rSuplentes[i][1]), (ImageView)findViewById(rSuplentes[i][2]), 
						item.optInt("posicion"), item.optString("id"), 
						Database.db.getVarSession("config_equipo_master"), item.optString("id_equipo_real"));
				((TextView)findViewById(rSuplentes[i][3])).setText(item.optString("nombre"));
				// ocl_viewJug reads this tag to fill the detail panel.
				v.setTag(item);
				v.setOnClickListener(ocl_viewJug);
			} 
		}
		
		super.actualizarDatos(root);
	}
	
	
	/**
	 * Slot i shows entry i of the named array, and later slots are hidden. Example: with four
	 * defenders, slots one to four are visible and the fifth is GONE. A missing array counts as
	 * empty, hiding the whole line. An exception, such as a non-object entry, ends the loop and
	 * leaves the remaining slots as they were.
	 */
	private void populateAlineacion(JSONObject root, String tag, int[] llArray, int[][] tvArray, int posicion) {
		try {
			JSONArray data = root.optJSONArray(tag);
			if (data == null) {
				data = new JSONArray();
			}
			int size = data.length();
			JSONObject item = null;
			for (int i=0; i < llArray.length; i++) {
				View v = findViewById(llArray[i]);
				if (i < size) {
					item = data.getJSONObject(i);
					((TextView)findViewById(tvArray[i][0])).setText(item.optString("nombre"));
					setCaraCamiseta(null, (ImageView)findViewById(tvArray[i][2]), (ImageView)findViewById(tvArray[i][1]), 
							posicion, item.optString("id"), 
							Database.db.getVarSession("config_equipo_master"), item.optString("id_equipo_real"));
					((LinearLayout)v).setVisibility(View.VISIBLE);
					// The player object is stored as the tag so ocl_viewJug can show its details.
					v.setTag(item);
					v.setOnClickListener(ocl_viewJug);
				} else {
					((LinearLayout)v).setVisibility(View.GONE);
					v.setOnClickListener(null);
				}
			}
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Shared by starter and bench slots. It reads the tagged player, picks the position icon from
	 * posicionImg, and fills the name, attack, defense, fitness, face and shirt of the detail
	 * panel.
	 */
	View.OnClickListener ocl_viewJug = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			JSONObject item = (JSONObject)v.getTag();
			int posicion = item.optInt("posicion");
			((ImageView)Alineacion.this.findViewById(R.id.alijug_posicion)).setImageResource(posicionImg[posicion]);
			((TextView)Alineacion.this.findViewById(R.id.alijug_nombre)).setText(item.optString("nombre"));
			((TextView)Alineacion.this.findViewById(R.id.alijug_ataque)).setText(item.optString("ataque"));
			((TextView)Alineacion.this.findViewById(R.id.alijug_defensa)).setText(item.optString("defensa"));
			((TextView)Alineacion.this.findViewById(R.id.alijug_fisico)).setText(item.optString("ef")+"%");
			
			setCaraCamiseta(null, (ImageView)Alineacion.this.findViewById(R.id.alijug_cara), (ImageView)Alineacion.this.findViewById(R.id.alijug_camis), 
					posicion, item.optString("id"), 
					Database.db.getVarSession("config_equipo_master"), item.optString("id_equipo_real"));
			
			// The panel is shown only after all its fields are filled.
			dlgJugador.setVisibility(View.VISIBLE);
		}
	};
	
	View.OnClickListener ocl_closeJug = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dlgJugador.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Fills the static labels from the localized text table by section and key. It is called once,
	 * before the data is filled.
	 */
	private void actualizarTextosAlineacion() {
		((TextView)findViewById(R.id.tv_banquillo_titulares)).setText(Database.db.getTextoDB("comun", "banquillo"));
		((TextView)findViewById(R.id.ali_bot_modificar)).setText(Database.db.getTextoDB("alineacion", "modificar_alineacion"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		
		((TextView)findViewById(R.id.inc_dlg_alineacion_banquillo_comun_banquillo)).setText(Database.db.getTextoDB("comun", "banquillo"));
		((TextView)findViewById(R.id.tv_titulares)).setText(Database.db.getTextoDB("comun", "titulares"));
		
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Flurry is configured before onStartSession. 30 * 1000L = 30000 ms, so a return within 30
		// seconds continues the same session.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30 * 1000L);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			// A failure here is only printed, so the activity keeps starting.
			FlurryAgent.onStartSession(this.getApplicationContext(), FLURRY_API_KEY);  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		// Closes the timed event opened in onCreate by logEvent(..., true). Both build the name
		// from getLocalClassName, so the strings match.
		FlurryAgent.endTimedEvent("Activity: " + this.getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
