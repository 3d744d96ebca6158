/*
 * Shows a screen whose header and footer labels and a collapsible points table all take their text
 * from Database.db.getTextoDB, keyed by section and key. The table panel llTabla starts hidden.
 * One button shows it, and the close button or the back key hides it. A third button opens the
 * Ayuda screen at a help anchor. Each visit logs a Flurry page view and a timed event. That event
 * is opened in onCreate and closed in onStop under the same name, and the session is started in
 * onStart.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

public class TablaPtos extends CommonActivity {
	/**
	 * Stays null until onCreate looks it up. The click listeners and onKeyDown all toggle its
	 * visibility through this reference.
	 */
	LinearLayout llTabla = null;
    public void onCreate(Bundle savedInstanceState) {
		// Both fields are assigned before super.onCreate so they already hold this screen's values
		// when the base class's onCreate runs.
		currentLayout = R.layout.tabla_ptos;
	    currentHelpPage = "portada&ancla=equipo";
        super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		// The true flag makes this a timed event. onStop ends it by building the same "Activity: "
		// + class-name string, so the two strings must stay identical.
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
        
        // Looks up views by id, so it relies on the layout being in place by this point, after
        // super.onCreate.
        actualizarTextosTablaPtos();

        llTabla = (LinearLayout)findViewById(R.id.ll_dlg_tabla);
        findViewById(R.id.tabla_bot_close).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				llTabla.setVisibility(View.GONE);
				
			}
		});
        findViewById(R.id.iv_more_info).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Opens the help screen at a different anchor from currentHelpPage ("ejemplo"
				// instead of "equipo"), passed through the "url" extra.
				Intent first = new Intent(me, Ayuda.class);
				first.putExtra("url", "portada&ancla=ejemplo");
				myStartActivity(first);
				
			}
		});
        findViewById(R.id.tabla_botvertabla).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				llTabla.setVisibility(View.VISIBLE);
				
			}
		});
        // Hides the table on every creation, so it appears only after the user taps the show-table
        // button.
        llTabla.setVisibility(View.GONE);
        findViewById(R.id.pie_boton_info).setVisibility(View.GONE);
	           
    }
    /**
     * Back first closes an open table and consumes the key by returning true, which keeps the user
     * on this screen. With the table hidden, or for any other key, the base class handles the
     * event and its result is returned.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && llTabla.getVisibility() == View.VISIBLE) {
    		llTabla.setVisibility(View.GONE);
    		result = true;
    	}else{
    		result = super.onKeyDown(keyCode, event);
    	}
    	return result;
    }
    /**
     * Fills every label with text from Database.db.getTextoDB(section, key). Several labels share
     * one key: "portero", "defensa", "medio" and "delantero" are each loaded into three labels,
     * and "tit_jugar" into two. Editing one database entry therefore changes every copy. The
     * show-table button's caption also comes from here ("tabla_pts").
     */
    private void actualizarTextosTablaPtos(){
        
        //tabla pts
        ((TextView)findViewById(R.id.tabla_ptos_comun_tabla_pts_1)).setText(Database.db.getTextoDB("comun", "tabla_pts_1"));
        ((TextView)findViewById(R.id.tabla_ptos_comun_tabla_pts_2)).setText(Database.db.getTextoDB("comun", "tabla_pts_2"));
        ((TextView)findViewById(R.id.tabla_ptos_comun_tabla_pts_3)).setText(Database.db.getTextoDB("comun", "tabla_pts_3"));
        
        ((TextView)findViewById(R.id.tabla_botvertabla)).setText(Database.db.getTextoDB("comun", "tabla_pts"));
        
        //cabecera iphone
        ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		 ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		 ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		 ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		 ((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		 ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		 ((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
		 
		 //Tabla
		 ((TextView)findViewById(R.id.inc_dlg_tabla_comun_tit_jugar)).setText(Database.db.getTextoDB("comun", "tit_jugar"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_tit_jugar2)).setText(Database.db.getTextoDB("comun", "tit_jugar"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_jugar_titular)).setText(Database.db.getTextoDB("comun", "jugar_titular"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_ganar)).setText(Database.db.getTextoDB("comun", "ganar"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_empatar)).setText(Database.db.getTextoDB("comun", "empatar"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_tit_goles)).setText(Database.db.getTextoDB("comun", "tit_goles"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_delantero)).setText(Database.db.getTextoDB("comun", "delantero"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_medio)).setText(Database.db.getTextoDB("comun", "medio"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_defensa)).setText(Database.db.getTextoDB("comun", "defensa"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_portero)).setText(Database.db.getTextoDB("comun", "portero"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_tit_propia)).setText(Database.db.getTextoDB("comun", "tit_propia"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_cualquier_pos)).setText(Database.db.getTextoDB("comun", "cualquier_pos"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_encajadef2)).setText(Database.db.getTextoDB("comun", "encajadef2"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_portero2)).setText(Database.db.getTextoDB("comun", "portero"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_defensa2)).setText(Database.db.getTextoDB("comun", "defensa"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_medio2)).setText(Database.db.getTextoDB("comun", "medio"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_delantero2)).setText(Database.db.getTextoDB("comun", "delantero"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_tit_goles2)).setText(Database.db.getTextoDB("comun", "tit_goles2"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_portero3)).setText(Database.db.getTextoDB("comun", "portero"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_defensa3)).setText(Database.db.getTextoDB("comun", "defensa"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_medio3)).setText(Database.db.getTextoDB("comun", "medio"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_delantero3)).setText(Database.db.getTextoDB("comun", "delantero"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_tit_expul)).setText(Database.db.getTextoDB("comun", "tit_expul"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_jugador_expul)).setText(Database.db.getTextoDB("comun", "jugador_expul"));
	        ((TextView)findViewById(R.id.inc_dlg_tabla_comun_tabla_expl)).setText(Database.db.getTextoDB("comun", "tabla_expl"));
	        
	        
    }

    
    protected void onStart() {
		super.onStart();

		// The version name, session timeout and crash capture are set before onStartSession so
		// they apply to the session being opened. 30000 ms is 30 seconds.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);

		// If starting the session throws, only the stack trace is printed and the activity carries
		// on without analytics.
		try {
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onStop() {
		// Closes the timed event opened in onCreate, then the Flurry session, and only then lets
		// the base class stop.
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);

		super.onStop();
	}
	
}
