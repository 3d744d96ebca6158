/*
 * Shows a placeholder "coming soon" screen for tournaments. Its labels are filled from
 * Database.db.getTextoDB, and it calls actualizarDatos with no payload. Flurry logging follows the
 * same pattern as the other screens: a page view and timed event in onCreate, session start in
 * onStart, and event and session end in onStop.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

public class Torneo extends CommonActivity {
	
    public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.proximamente;
	    // No help page is set for this screen.
	    currentHelpPage = null;
        super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
        
        actualizarTextosTorneo();
        // Passes null because this screen receives no data of its own to show.
        actualizarDatos(null);
        
	           
    }
    
    /**
     * Sets the "proximamente" message plus the shared header labels and back-button caption, each
     * by section and key from the database.
     */
    private void actualizarTextosTorneo(){

    	 //proximamente
        ((TextView)findViewById(R.id.proximamente_comun_proximamente)).setText(Database.db.getTextoDB("comun", "proximamente"));
        
        //cabecera iphone
        ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		 ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		 ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		 ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		 ((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		 ((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		 ((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
	             
    }

   

    protected void onStart() {
		super.onStart();

		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);

		try {
			// Passes the activity itself as context here, where the other screens pass
			// getApplicationContext().
			FlurryAgent.onStartSession(this, FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onStop() {
		// Must repeat the exact event name used in onCreate for the timed event to close.
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);

		super.onStop();
	}

}
