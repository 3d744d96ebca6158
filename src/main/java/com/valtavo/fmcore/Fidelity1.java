/*
 * Takes a flag, a budget, a shield count and an image name from saved state or, failing that, from
 * the intent extras, then fills the screen with fixed localized texts. When the button is tapped,
 * it passes the budget, shields and image on to Fidelity2. onSaveInstanceState stores the same
 * values again. Key presses are left unhandled, and an analytics session is opened in onStart and
 * closed in onStop.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

public class Fidelity1 extends CommonActivity {

	//variables de fidelizacion
	private boolean usuario2011 = false;
	/**
	 * The defaults 90000000 and 15 apply when neither saved state nor extras supply the values.
	 */
	private int presupuesto_2011 = 90000000;
	private int escudos_2011 = 15;
	private String imagen_2011 = null;
	
	private TextView tv_nombre_equipo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		currentLayout = R.layout.fidelity_1;
		currentHelpPage = null;

		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);

		actualizarTextosFidelity1();

		//Primero buscaremos en el savedInstanceState y si hay algo lo recuperaremos
		if (savedInstanceState != null) {
			myLog("NORA", "Extraemos datos de restaurar Fidelity1");
			usuario2011 = savedInstanceState.getBoolean("usuario2011", false);
			presupuesto_2011 = savedInstanceState.getInt("presupuesto_defecto", 90000000);
			escudos_2011 = savedInstanceState.getInt("escudos_defecto", 15);
			imagen_2011 = savedInstanceState.getString("imagen_defecto");
		} else {
			//Y si no, buscaremos en el bundle
			Bundle bundle = getIntent().getExtras();
			// With no extras, the field defaults stay.
			if (bundle != null){
				usuario2011 = bundle.getBoolean("usuario2011", false);
				presupuesto_2011 = bundle.getInt("presupuesto_defecto", 90000000);
				escudos_2011 = bundle.getInt("escudos_defecto", 15);
				imagen_2011 = bundle.getString("imagen_defecto");
			}
		}
		
		// Configurando los OnClickListener
		findViewById(R.id.fid1_boton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the budget, shields and image are forwarded; usuario2011 is not.
				Intent intent = new Intent(getApplicationContext(), Fidelity2.class);
				
				Bundle bundle = new Bundle();
				bundle.putInt("presupuesto_defecto", presupuesto_2011);
				bundle.putInt("escudos_defecto", escudos_2011);
				bundle.putString("imagen_defecto", imagen_2011);
				intent.putExtras(bundle);
				
				myStartActivity(intent);
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the same keys that onCreate reads back from savedInstanceState.
		outState.putBoolean("usuario2011", usuario2011);
		outState.putInt("presupuesto_defecto", presupuesto_2011);
		outState.putInt("escudos_defecto", escudos_2011);
		outState.putString("imagen_defecto", imagen_2011);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling the superclass, so the activity does not act
		// on key presses such as Back.
		return false;
	}

	private void actualizarTextosFidelity1() {
		
		((TextView)findViewById(R.id.fidelity_1_recompensa_txt_bienvenido_2011)).setText(Database.db.getTextoDB("recompensa", "txt_bienvenido_2011"));
		((TextView)findViewById(R.id.tv_nombre_equipo)).setText(Database.db.getTextoDB("recompensa", "txt_detectado_2011"));
		((TextView)findViewById(R.id.fidelity_1_recompensa_txt_detectado2_2011)).setText(Database.db.getTextoDB("recompensa", "txt_detectado2_2011"));
		((TextView)findViewById(R.id.fid1_boton)).setText(Database.db.getTextoDB("recompensa", "btn_detectado_2011"));
		
	}		

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		// configure Flurry
		FlurryAgent.setContinueSessionMillis(30000);
		// enable the crash report feature
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			// Errors starting the analytics session are printed and ignored.
			FlurryAgent.onStartSession(this.getApplicationContext(), FLURRY_API_KEY);
		} catch( Exception e ) {	
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		// end Flurry session
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}	

}
