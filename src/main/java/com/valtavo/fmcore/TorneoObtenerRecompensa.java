/*
 * Shows the end-of-tournament reward screen from the JSON in receivedData. onCreate picks one
 * reward tier (gold, silver or bronze), fills the tournament summary and the fixed texts, and then
 * checkSubirNivel may lay a level-up panel over the screen. Each tier method shows its own layout
 * and hides the other two, and only the gold one fills the extra reward card and the position
 * icons through activarPosiciones. Closing with the button or the back key sets the result
 * TorneoInMain.TORNEO_TODO_TERMINADO before finishing. Flurry tracks a timed event from onCreate
 * to onStop and a session from onStart to onStop.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import org.json.JSONObject;

public class TorneoObtenerRecompensa extends CommonActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both fields are assigned before super.onCreate, so they already hold this screen's
		// values while the superclass's onCreate runs.
		currentLayout = R.layout.torneo_obtener_recompensa;
		currentHelpPage = null;
		super.onCreate(savedInstanceState);
		
		
		FlurryAgent.onPageView(); 										
		// The timed event is opened with true here and closed in onStop by the same "Activity: "
		// plus class name string, so the two strings must stay identical.
		FlurryAgent.logEvent("Activity: "+this.getLocalClassName(), true);	
		
		((ImageView) findViewById(R.id.torneo_obtener_recompensa_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		((RelativeLayout) findViewById(R.id.ll_subirnivel)).setVisibility(View.GONE);
		
		// Tiers are tried in the order oro, plata, bronce, and only the first one present with at
		// least one key is shown. For example, "oro": {} with a non-empty "plata" falls through to
		// actualizarPlata. If "torneos" is missing or all three tiers are empty, every tier layout
		// is hidden.
		JSONObject torneos = receivedData.optJSONObject("torneos");
		if(torneos!=null && torneos.optJSONObject("oro")!=null && torneos.optJSONObject("oro").length()>0) {
			actualizarOro(torneos.optJSONObject("oro"));
		} else if(torneos!=null && torneos.optJSONObject("plata")!=null && torneos.optJSONObject("plata").length()>0) {
			actualizarPlata(torneos.optJSONObject("plata"));
		} else if(torneos!=null && torneos.optJSONObject("bronce")!=null && torneos.optJSONObject("bronce").length()>0) {
			actualizarBronce(torneos.optJSONObject("bronce"));
		} else {
			((LinearLayout)findViewById(R.id.torneo_obtener_recompensa_oro)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.torneo_obtener_recompensa_plata)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.torneo_obtener_recompensa_bronce)).setVisibility(View.GONE);
		}
		// Without "torneos" the summary below stays empty.
		if (torneos == null) torneos = new JSONObject();
		
		((TextView)findViewById(R.id.torneo_obtener_recompensa_informacion)).setText(Database.db.getTextoDB("torneos", "fin_torneo"));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_nombre)).setText(torneos.optString("nombre"));
		
		((ImageView)findViewById(R.id.torneo_obtener_recompensa_close)).setOnClickListener(new View.OnClickListener() {
			// This listener replaces the one set earlier on the same view. A click therefore
			// reports TORNEO_TODO_TERMINADO exactly as the back key does in onKeyDown.
			@Override
			public void onClick(View v) {
				setResult(TorneoInMain.TORNEO_TODO_TERMINADO);
				finish();
			}
		});
		
		// The image URL is the CDN base from the session variables with torneos.imagen appended,
		// and the bare name is passed as the second argument.
		setImageCache( Database.db.getVarSession("config_cdn_ruta_iphone") +
				torneos.optString("imagen"), torneos.optString("imagen"), "", (ImageView) findViewById(R.id.torneo_obtener_recompensa_iv), true, 2);
		
		((TextView) findViewById(R.id.torneo_obtener_recompensa_tv_tipo_txt)).setText( torneos.optString("tipo_txt") );
		((TextView) findViewById(R.id.torneo_obtener_recompensa_tv_num_rivales)).setText( torneos.optString("num_participantes") );
		((TextView) findViewById(R.id.torneo_obtener_recompensa_has_quedado)).setText( torneos.optString("txt_posicion") );

		
		// Must run before checkSubirNivel. It sets lvlup_hassubido to the plain MSG_FB_nivel text,
		// and checkSubirNivel then overwrites it with the level appended. Swapping the two calls
		// would drop the level number.
		actualizarTextosTorneoRecompensa();
		
		checkSubirNivel();
	}
	
	// Shows the level-up dialog when the session reports a level up
	private void checkSubirNivel() {
		
		JSONObject session = receivedData.optJSONObject("session");
		
		// The panel shows only when session.sube_nivel equals 1. A missing session or key gives 0
		// and no panel.
		boolean show_popups = (session != null && session.optInt("sube_nivel",0)==1 ? true : false);
		
		if(receivedData != null && show_popups) {
			final RelativeLayout dlg_ll_subirnivel = (RelativeLayout) findViewById(R.id.ll_subirnivel);
	
			dlg_ll_subirnivel.setVisibility(View.VISIBLE);
			
			// Each value defaults to "" when the key is absent. A JSON null comes back as the
			// string "null", which is why the later checks test for both.
			String sube_nivel_img 			= session.optString("sube_nivel_img","");
			String sube_nivel_txt 			= session.optString("sube_nivel_txt","");
			String sube_nivel2_img 			= session.optString("sube_nivel2_img","");
			String sube_nivel2_txt 			= session.optString("sube_nivel2_txt","");
			String sube_nivel2_partidos		= session.optString("sube_nivel2_partidos","");
			String ener_max_regalo 			= session.optString("ener_max_regalo","");
			
			//Implemento publicar facebook
			final TextView lvlup_bot_facebook = (TextView) findViewById(R.id.lvlup_bot_facebook);
			final TextView lvlup_bot_skip = (TextView) findViewById(R.id.lvlup_bot_skip);
			
			setImageCache( Database.db.getVarSession("config_cdn_ruta_iphone") + sube_nivel2_img, sube_nivel2_img, new String[1],(ImageView)findViewById(R.id.lvlup_iv_conseguido));
			((TextView)findViewById(R.id.lvlup_tv_desbloqueo)).setText(sube_nivel2_txt);
			
			// A count such as "3" is shown as "X3". An empty value or "null" clears the field
			// instead.
			if(sube_nivel2_partidos!=null && !sube_nivel2_partidos.equals("null") && !sube_nivel2_partidos.equals(""))
				((TextView)findViewById(R.id.lvlup_tv_conseguido_partidos)).setText("X"+sube_nivel2_partidos);
			else
				((TextView)findViewById(R.id.lvlup_tv_conseguido_partidos)).setText("");
			
			((TextView)findViewById(R.id.lvlup_hassubido)).setText(Database.db.getTextoDB("comun", "MSG_FB_nivel")+" "+cab_level);
			((TextView)findViewById(R.id.lvlup_tv_conseguido_siempre)).setText(ener_max_regalo);
			
			// The unlock row is shown only when sube_nivel_txt has real content. Otherwise the
			// whole row is hidden, including the text written at 104.
			if(sube_nivel_txt!=null && !sube_nivel_txt.equals("null") && !sube_nivel_txt.equals("")) {
				((LinearLayout)findViewById(R.id.lvlup_ll_desbloqueo)).setVisibility(View.VISIBLE);
				setImageCache( Database.db.getVarSession("config_cdn_ruta_iphone") + sube_nivel_img, sube_nivel_img, new String[1],(ImageView)findViewById(R.id.lvlup_iv_desbloqueo));
				((TextView)findViewById(R.id.lvlup_tv_desbloqueo)).setText(sube_nivel_txt);
			} else {
				((LinearLayout)findViewById(R.id.lvlup_ll_desbloqueo)).setVisibility(View.GONE);
			}
			// The wall-post button appears only when the session variable login_fb is 1.
			lvlup_bot_facebook.setVisibility(Database.db.getVarSessionInt("login_fb", 0) == 1 ? View.VISIBLE : View.GONE);
			lvlup_bot_facebook.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	// The description template's "$$$" placeholder is replaced with cab_level. For
			    	// example, with level 12 each "$$$" becomes "12".
			    	publishFacebook(" "
			      , Database.db.getVarSession("config_facebook_aplication", null)
					      , (Database.db.getTextoDB("publicaciones", "tit_user_level_up"))
					      , (Database.db.getTextoDB("publicaciones", "des_user_level_up").replace("$$$", ""+cab_level))
					      , " "
					      , Database.db.getVarSession("config_cdn_ruta_iphone")+"muro_nivel.png");	
			    }
			});
			lvlup_bot_skip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Skip only hides the overlay. The activity stays open and its result is
					// unchanged.
					dlg_ll_subirnivel.setVisibility(View.GONE);
				}
			});
			
		}
		
		try {
			// Sets sube_nivel to 0 in receivedData's session, where checkSubirNivel reads it. A
			// failed put is only printed and does not stop the screen.
			myLog("ERIC","JugarResultado.java: Ponemos receivedData sube_nivel = 0, e");
			// The reset runs whether or not the panel was shown. If "session" is missing,
			// optJSONObject gives null, the put throws, and the catch below prints it.
			receivedData.optJSONObject("session").put("sube_nivel", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the static labels of the reward screen and the level-up panel from the text table
	 * under fixed section and key pairs. It sets no data-dependent values, so it can run before or
	 * after the tier methods.
	 */
	private void actualizarTextosTorneoRecompensa() {
		((TextView)findViewById(R.id.torneo_obtener_recompensa_oro_duracion)).setText(Database.db.getTextoDB("directiva", "duracion"));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_sin_encajar)).setText(Database.db.getTextoDB("torneos", "sin_encajar"));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_sin_perder)).setText(Database.db.getTextoDB("torneos", "sin_perder"));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_gana_torneo)).setText(Database.db.getTextoDB("torneos", "gana_torneo"));
		((TextView)findViewById(R.id.inc_dlg_subir_nivel_comun_MSG_FB_nivel_titulo)).setText(Database.db.getTextoDB("comun", "MSG_FB_nivel_titulo"));
		((TextView)findViewById(R.id.lvlup_hassubido)).setText(Database.db.getTextoDB("comun", "MSG_FB_nivel"));
		((TextView)findViewById(R.id.inc_dlg_subir_nivel_publicaciones_has_obtenido)).setText(Database.db.getTextoDB("publicaciones", "has_obtenido"));
		((TextView)findViewById(R.id.inc_dlg_subir_nivel_publicaciones_has_desbloqueado)).setText(Database.db.getTextoDB("publicaciones", "has_desbloqueado"));
		((TextView)findViewById(R.id.lvlup_bot_facebook)).setText(Database.db.getTextoDB("comun", "publish_muro"));
		((TextView)findViewById(R.id.lvlup_bot_skip)).setText(Database.db.getTextoDB("comun", "continuar"));
	}
	
	/**
	 * Dims all four position icons to alpha 100 and then raises the chosen ones to 255. Values 1
	 * to 4 light one icon each, in the order portero, defensa, medio, delantero, and 5 lights all
	 * four. Any other value, including 0 from optInt when "pos" is missing, leaves all four
	 * dimmed. For example, pos 3 lights only medio.
	 */
	private void activarPosiciones(int pos) {
		((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_portero)).setAlpha(100);
		((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_defensa)).setAlpha(100);
		((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_medio)).setAlpha(100);
		((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_delantero)).setAlpha(100);
		if(pos==1) {
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_portero)).setAlpha(255);
		} else if(pos==2) {
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_defensa)).setAlpha(255);
		} else if(pos==3) {
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_medio)).setAlpha(255);
		} else if(pos==4) {
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_delantero)).setAlpha(255);
		} else if(pos==5) {
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_portero)).setAlpha(255);
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_defensa)).setAlpha(255);
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_medio)).setAlpha(255);
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_delantero)).setAlpha(255);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.setVersionName( Compatibility.getAppVersionName(this) );		
		// Sets the Flurry continue-session window to 30000 ms, so a session resumed within 30
		// seconds counts as the same one.
		FlurryAgent.setContinueSessionMillis(30000L);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		
		try {
			// A failure to start the session is printed and otherwise ignored, so the screen still
			// opens.
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}							
	}
	
	@Override
	protected void onStop() {
		// Closes the timed event opened in onCreate before the session ends, and this happens
		// before super.onStop.
		FlurryAgent.endTimedEvent("Activity: "+this.getLocalClassName());		
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	/**
	 * Expects recompensa to contain "pre", "exp" and "vg" objects, with pre.cantidad a plain
	 * integer string such as "1500" for Integer.parseInt. Unlike silver and bronze, gold also
	 * fills the "vg" card (name, at, df, match count, image) and the position icons.
	 */
	private void actualizarOro(JSONObject oro) {
		((LinearLayout)findViewById(R.id.torneo_obtener_recompensa_oro)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.torneo_obtener_recompensa_plata)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.torneo_obtener_recompensa_bronce)).setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.torneo_obtener_recompensa_oro_nombre)).setText(oro.optString("nombre"));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_oro_pre)).setText(formatearDinero(Integer.parseInt(oro.optJSONObject("recompensa").optJSONObject("pre").optString("cantidad"))));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_oro_exp)).setText(oro.optJSONObject("recompensa").optJSONObject("exp").optString("cantidad"));
		
		// "esc" is the only optional part of the reward. Its icon and amount are hidden when it is
		// absent.
		if(oro.optJSONObject("recompensa").optJSONObject("esc")!=null) {
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_esc)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.torneo_obtener_recompensa_tv_esc)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.torneo_obtener_recompensa_tv_esc)).setText(oro.optJSONObject("recompensa").optJSONObject("esc").optString("cantidad"));
		} else {
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_esc)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.torneo_obtener_recompensa_tv_esc)).setVisibility(View.GONE);
		}
		
		setImageCache( Database.db.getVarSession("config_cdn_ruta_iphone") +
				oro.optString("imagen"), oro.optString("imagen"), "", (ImageView) findViewById(R.id.torneo_obtener_recompensa_iv_oro), true, 2);
		
		((TextView)findViewById(R.id.torneo_obtener_recompensa_vg_nombre)).setText(oro.optJSONObject("recompensa").optJSONObject("vg").optString("nombre"));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_vg_at)).setText(oro.optJSONObject("recompensa").optJSONObject("vg").optString("at"));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_vg_df)).setText(oro.optJSONObject("recompensa").optJSONObject("vg").optString("df"));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_vg_cantidad)).setText(oro.optJSONObject("recompensa").optJSONObject("vg").optString("cantidad")+" "+Database.db.getTextoDB("comun", "partidos"));
		
		setImageCache( Database.db.getVarSession("config_cdn_ruta_iphone") +
				oro.optJSONObject("recompensa").optJSONObject("vg").optString("imagen"), oro.optJSONObject("recompensa").optJSONObject("vg").optString("imagen"),
				"", (ImageView) findViewById(R.id.torneo_obtener_recompensa_vg_iv), true, 2);
		
		// "pos" selects which position icons are highlighted; see activarPosiciones for the value
		// mapping.
		activarPosiciones(oro.optJSONObject("recompensa").optJSONObject("vg").optInt("pos"));
	}
	
	/**
	 * Same structure as actualizarOro without the "vg" card and positions. It needs "pre" and
	 * "exp" in recompensa and an integer pre.cantidad.
	 */
	private void actualizarPlata(JSONObject plata) {
		((LinearLayout)findViewById(R.id.torneo_obtener_recompensa_oro)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.torneo_obtener_recompensa_plata)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.torneo_obtener_recompensa_bronce)).setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.torneo_obtener_recompensa_plata_nombre)).setText(plata.optString("nombre"));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_plata_pre)).setText(formatearDinero(Integer.parseInt(plata.optJSONObject("recompensa").optJSONObject("pre").optString("cantidad"))));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_plata_exp)).setText(plata.optJSONObject("recompensa").optJSONObject("exp").optString("cantidad"));
		
		if(plata.optJSONObject("recompensa").optJSONObject("esc")!=null) {
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_plata_esc)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.torneo_obtener_recompensa_tv_plata_esc)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.torneo_obtener_recompensa_tv_plata_esc)).setText(plata.optJSONObject("recompensa").optJSONObject("esc").optString("cantidad"));
		} else {
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_plata_esc)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.torneo_obtener_recompensa_tv_plata_esc)).setVisibility(View.GONE);
		}
		
		setImageCache( Database.db.getVarSession("config_cdn_ruta_iphone") +
				plata.optString("imagen"), plata.optString("imagen"), "", (ImageView) findViewById(R.id.torneo_obtener_recompensa_iv_plata), true, 2);
	}
	
	/**
	 * Mirrors actualizarPlata, using the bronze views and the bronze layout.
	 */
	private void actualizarBronce(JSONObject bronce) {
		((LinearLayout)findViewById(R.id.torneo_obtener_recompensa_oro)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.torneo_obtener_recompensa_plata)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.torneo_obtener_recompensa_bronce)).setVisibility(View.VISIBLE);
		
		((TextView)findViewById(R.id.torneo_obtener_recompensa_bronce_nombre)).setText(bronce.optString("nombre"));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_bronce_pre)).setText(formatearDinero(Integer.parseInt(bronce.optJSONObject("recompensa").optJSONObject("pre").optString("cantidad"))));
		((TextView)findViewById(R.id.torneo_obtener_recompensa_bronce_exp)).setText(bronce.optJSONObject("recompensa").optJSONObject("exp").optString("cantidad"));
		
		if(bronce.optJSONObject("recompensa").optJSONObject("esc")!=null) {
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_bronce_esc)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.torneo_obtener_recompensa_tv_bronce_esc)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.torneo_obtener_recompensa_tv_bronce_esc)).setText(bronce.optJSONObject("recompensa").optJSONObject("esc").optString("cantidad"));
		} else {
			((ImageView)findViewById(R.id.torneo_obtener_recompensa_iv_bronce_esc)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.torneo_obtener_recompensa_tv_bronce_esc)).setVisibility(View.GONE);
		}
		
		setImageCache( Database.db.getVarSession("config_cdn_ruta_iphone") +
				bronce.optString("imagen"), bronce.optString("imagen"), "", (ImageView) findViewById(R.id.torneo_obtener_recompensa_iv_bronce), true, 2);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retorno = false;
	    // Only the first back press, with a repeat count of 0, is handled here. It finishes with
	    // the same result as the close button, and repeats or other keys go to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	setResult(TorneoInMain.TORNEO_TODO_TERMINADO);
			finish();
			retorno = true;
	    } else {
	    	retorno = super.onKeyDown(keyCode, event);
	    }
	    return retorno;
	}

}
