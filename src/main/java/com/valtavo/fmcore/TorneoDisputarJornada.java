/*
 * Plays out one tournament round on screen, showing its matches one at a time from the "partidos"
 * array in the JSON passed as torneo_received_data. animarCapa adds a single row to the layer and
 * starts a Runnable on the shared handler, which calls cambiarResultado every 3000 ms.
 * partidoActual is the index the two share, and it advances after each match is drawn. Other
 * matches show their score, while the player's own match shows "VS" and a continue button that
 * opens JugarProcesando with the tournament extras. The loop stops at the first missing or empty
 * entry or in onDestroy, and the back key is swallowed.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.JSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorneoDisputarJornada extends CommonActivity 
{
	public static String FROMDISPUTARJORNADA = "vengo_de_disputar_jornada";

	/**
	 * Index into partidos of the next match to draw; only cambiarResultado advances it.
	 */
	private int partidoActual = 0;
	private String jornadaADisputar = "";
	/**
	 * Kept in a field so that cambiarResultado and onDestroy remove the same instance from the
	 * handler.
	 */
	private Runnable repeticion;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		currentLayout= R.layout.torneo_disputar_jornada;
		currentHelpPage = null;
    	super.onCreate(savedInstanceState);
    	FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: "+getLocalClassName(), true);
    	
    	// The round label is optional; without it the header shows the localized text followed by
    	// a blank.
    	if (getIntent().getStringExtra("torneo_in_main_torneo_jornada_actual")!=null)
    	{
    		jornadaADisputar = getIntent().getStringExtra("torneo_in_main_torneo_jornada_actual");   	
    	}
    	receivedData =  JSON.parse(getIntent().getStringExtra("torneo_received_data"));
		
		actualizarTextosTorneoDisputarJornada();
		actualizarDatos(receivedData);
		
		partidoActual = 0;
		animarCapa();
    }

	 private void actualizarTextosTorneoDisputarJornada()
	 {
		 ((TextView) findViewById(R.id.torneo_disputar_jornada_jornada)).setText(Database.db.getTextoDB("torneos", "jornada")+" "+jornadaADisputar);
	 }
	 
	 private void actualizarTextosTorneoJornada()
	 {
		 
	 }
	
	@Override
	protected void actualizarDatos(JSONObject data)
	{
		super.actualizarDatos(data);
	}

	private void animarCapa() 
	{
		final RelativeLayout parent=(RelativeLayout) findViewById(R.id.torneo_disputar_jornada_capa);

		// Without the layer neither the row nor the loop is created, so the screen stays static.
		if (parent != null) 
		{
			partidoActual =  0;
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated with attachToRoot false and then added by hand; every later match is drawn
			// into this one row.
			View v = inflater.inflate(R.layout.item_torneo_disputar_jornada_fila, parent, false);
        	parent.addView(v);
        	
        	Animation animacion=AnimationUtils.loadAnimation(this,R.anim.fade_in);
            animacion.setDuration(2500);
            parent.startAnimation(animacion);
        	
            repeticion = new Runnable()
            {
        		public void run()
        		{
        			// Reposts itself every 3000 ms before drawing, so the removeCallbacks that
        			// cambiarResultado makes after the last match ends the loop.
        			handler.postDelayed(this, 3000);
        			cambiarResultado(parent);
        		}
            };
    		// Calling run directly draws the first match at once; with three matches they appear
    		// at 0, 3 and 6 s, and the tick at 9 s finds index 3 empty and stops.
    		repeticion.run();
		}
	}
	
	private void cambiarResultado(View v)
	{
		JSONArray partidos = receivedData.optJSONArray("partidos");
		
    	// With no array neither branch runs, so the runnable keeps reposting until onDestroy
    	// removes it.
    	if (partidos!=null)
    	{    		
			// optJSONObject returns null for an index past the end, which sends the walk to the
			// else branch below.
			JSONObject pActual = partidos.optJSONObject(partidoActual);
			
			if (pActual!= null && pActual.length()!=0)
			{
				Animation animacion=AnimationUtils.loadAnimation(this,R.anim.fade_in);
	            animacion.setDuration(2500);
	            v.startAnimation(animacion);
	            
				// Any nonzero mi_partido marks the player's match.
				boolean miPartido = (pActual.optInt("mi_partido")==0 ? false : true);
				
				// The continue button stays visible only while the player's match is on screen;
				// the next tick's else branch hides it again as INVISIBLE.
				if (miPartido)
				{
					((RelativeLayout) findViewById(R.id.item_torneo_disputar_jornada_fila_logo)).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.item_torneo_disputar_jornada_fila_fondo)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.item_torneo_disputar_jornada_fila_logo_texto)).setText(Database.db.getTextoDB("torneos", "tu_partido"));
					((LinearLayout) findViewById(R.id.torneo_disputar_jornada_continuar)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.torneo_disputar_jornada_continuar)).startAnimation(animacion);
					
					((TextView) findViewById(R.id.torneo_disputar_jornada_continuar_bt)).setText(Database.db.getTextoDB("comun", "continuar"));
				    ((TextView) findViewById(R.id.torneo_disputar_jornada_continuar_bt)).setOnClickListener(oclContinuar);
				    
				    ((TextView) v.findViewById(R.id.item_torneo_disputar_jornada_fila_res)).setText("VS");
				}
				else
				{
					((RelativeLayout) findViewById(R.id.item_torneo_disputar_jornada_fila_logo)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.item_torneo_disputar_jornada_fila_fondo)).setVisibility(View.GONE);
					((LinearLayout) findViewById(R.id.torneo_disputar_jornada_continuar)).setVisibility(View.INVISIBLE);
				    
					((TextView) v.findViewById(R.id.item_torneo_disputar_jornada_fila_res)).setText(
				    		pActual.optString("equipo1_resultado")+" - "+pActual.optString("equipo2_resultado"));
				}
					
			    ((TextView) v.findViewById(R.id.item_torneo_disputar_jornada_eq1_nombre)).setText(pActual.optString("equipo1_nombre"));
			    setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+pActual.optString("equipo1_imagen"), pActual.optString("equipo1_imagen"),"",
				(ImageView) findViewById(R.id.item_torneo_disputar_jornada_eq1_iv), true, 1);
			    
			    ((TextView) v.findViewById(R.id.item_torneo_disputar_jornada_eq2_nombre)).setText(pActual.optString("equipo2_nombre"));
			    setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+pActual.optString("equipo2_imagen"), pActual.optString("equipo2_imagen"),"",
				(ImageView) findViewById(R.id.item_torneo_disputar_jornada_eq2_iv), true, 1);
			    
			    partidoActual++;
			}
			else
			{
				handler.removeCallbacks(repeticion);
			}
    	}
	}

	
	@Override
	protected void onStart(){
		
		super.onStart();
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		
		 try{
		        FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
	    	}
	    	catch (Exception e){
	    		e.printStackTrace();
	    	}
	}
	
	@Override
	protected void onStop(){
		
		FlurryAgent.endTimedEvent("Activity: "+getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data ){
		// The result code that comes back is passed on to this screen's caller and this screen
		// closes, so the round is not shown again.
		setResult(resultCode);
		finish();
		
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(repeticion);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first press is consumed, which keeps the user from leaving mid-round; repeated
	    // key events still reach the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	View.OnClickListener oclContinuar = new View.OnClickListener() 
	{

		@Override
		public void onClick(View v) 
		{
			// Forwards the received data, tournament id and classification name unchanged, with
			// FROMDISPUTARJORNADA set to true.
			Intent intent = new Intent(TorneoDisputarJornada.this, JugarProcesando.class);
    		intent.putExtra(FROMDISPUTARJORNADA, true);
    		intent.putExtra("torneo_received_data", getIntent().getStringExtra("torneo_received_data"));
			intent.putExtra("torneo_in_main_torneo_id", getIntent().getStringExtra("torneo_in_main_torneo_id"));
			intent.putExtra(TorneoClasificacion.TORNEO_CLASIFICACION_NOMBRE, getIntent().getStringExtra(TorneoClasificacion.TORNEO_CLASIFICACION_NOMBRE));
			
    		myStartActivity(intent);

            new LiberarMemoriaAT().execute((View) findViewById(R.id.raiz));
		}
	};
}
