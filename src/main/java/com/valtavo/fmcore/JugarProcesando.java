/*
 * Shows an animated waiting screen while a match is settled, then moves on to the result screen.
 * When opened from a tournament matchday, it takes the last match's output from the tournament
 * data in the intent and opens JugarResultado after five seconds. Otherwise it sends one challenge
 * request to the server with the user, the rival player id and the rival game id. On success it
 * either returns the server's JSON to its caller or opens JugarResultado, sharing the response
 * through lastReceivedData. A server error shows a dialog and then closes the screen.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.JSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class JugarProcesando extends CommonActivity {
	private int jugador_id,juego_id;
	private boolean fromResult;
	/**
	 * These keys name both the incoming intent extras and the saved-state entries, so both sources
	 * are read the same way.
	 */
	public static final String PARAM_JUGID="jugador_id",PARAM_JUEGO="juego_id",PARAM_FROMRESULT="fromResult";
	/**
	 * Kept in a field so onPause can cancel the delayed hand-off before it runs.
	 */
	private Runnable pendingRunnable=null;
	/**
	 * Frames of the waiting animation passed to startImgAnim; the first is also set as the
	 * starting background.
	 */
	private static final int[] imgAnim={
		R.drawable.animacion_partidos1,
		R.drawable.animacion_partidos2,
		R.drawable.animacion_partidos3,
		R.drawable.animacion_partidos4};
	private ImageView ivAnim=null;
	private boolean fromDisputarJornada;
	/**
	 * Ensures the challenge request is sent once per instance, even though onResume runs again
	 * after a pause.
	 */
	private boolean retoLanzado=false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout=R.layout.jugar_procesando;
		super.onCreate(savedInstanceState);
		/* FLURRY */
		FlurryAgent.onPageView();
		// Timed event, closed in onStop under the same name.
		FlurryAgent.logEvent("Activity: "+getLocalClassName(),true);
		/* FIN FLURRY */		
		fromDisputarJornada=getIntent().getBooleanExtra(TorneoDisputarJornada.FROMDISPUTARJORNADA, false);
		actualizarTextosJugarProcesando();
		
		// Saved state takes priority; on a first launch the intent extras are used instead, and if
		// both are absent the ids stay 0.
		if (savedInstanceState==null) savedInstanceState=getIntent().getExtras();
		if (savedInstanceState!=null){
			jugador_id=savedInstanceState.getInt(PARAM_JUGID);
			juego_id=savedInstanceState.getInt(PARAM_JUEGO);
			fromResult=savedInstanceState.getBoolean(PARAM_FROMRESULT, false); 
		};
		ivAnim=(ImageView) findViewById(R.id.anim);
		ivAnim.setBackgroundResource(R.drawable.animacion_partidos1);
		startImgAnim(ivAnim, imgAnim, 100, true);
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		// Any error path that runs this closes the screen as cancelled, with no data.
		runAfterError=new Runnable(){
			public void run(){
				myFinish(RESULT_CANCELED, null);
			}
		};
		
		if (fromDisputarJornada){
			pendingRunnable=new Runnable(){
				public void run(){
					// Takes the last entry of partidos (with three matches, index 2) and its
					// datos_partido.salida object, which becomes JugarResultado's
					// torneo_received_data.
					JSONArray jaPartidos=JSON.parse(getIntent().getStringExtra("torneo_received_data")).optJSONArray("partidos");
					JSONObject joSalida=jaPartidos.optJSONObject(jaPartidos.length()-1).optJSONObject("datos_partido").optJSONObject("salida");

					Intent jugarResultado=new Intent(context,JugarResultado.class);
					jugarResultado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					jugarResultado.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					jugarResultado.putExtra(TorneoDisputarJornada.FROMDISPUTARJORNADA, true);
					jugarResultado.putExtra("torneo_received_data", joSalida.toString());
					jugarResultado.putExtra("torneo_in_main_torneo_id", getIntent().getStringExtra("torneo_in_main_torneo_id"));
					jugarResultado.putExtra(TorneoClasificacion.TORNEO_CLASIFICACION_NOMBRE, getIntent().getStringExtra(TorneoClasificacion.TORNEO_CLASIFICACION_NOMBRE));
					lastReceivedData=receivedData;
					myStartActivity(jugarResultado);
				}
			};
			// Five-second wait before the hand-off; onPause cancels it and onResume posts it
			// again, so coming back restarts the full wait.
			handler.postDelayed(pendingRunnable,5000);
		}else if (!retoLanzado){
			retoLanzado=true;
			//Lanza el reto contra el rival
			new ConnectToServerAsyncTask().execute(new Connect_Holder(
					"partidos_lanzar_reto_android.php",
					"id_usuario1="+Database.db.getVarSession("user_rm")
					+"&id_usuario2="+jugador_id
					+"&juego_rival="+juego_id,
					Connect_Holder.MODE_NORMAL,
					null,
					true,
					new Runnable(){
						public void run(){
							// A nonzero error shows error_txt and closes on dismissal; if the
							// dialog itself throws, the screen closes at once.
							if (receivedData.optInt("error")!=0){
								try{
									showDialog(receivedData.optString("error_txt"),new Runnable(){
										public void run(){
											finish();
										}
									});						
								}catch(Exception e){
									finish();
									e.printStackTrace();
								}
							}else{
								// When a caller expects a result, the raw response is returned
								// under json_result with RESULT_OK instead of opening the result
								// screen.
								if (fromResult){
									Intent r=new Intent();
									r.putExtra("json_result",receivedData.toString());
									myFinish(RESULT_OK,r);
								}else{
									Intent jugarResultado=new Intent(context,JugarResultado.class);
									jugarResultado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									jugarResultado.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									lastReceivedData=receivedData;
									myStartActivity(jugarResultado);									
								}
							}
						}
					})
			);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(PARAM_JUGID,jugador_id);
		outState.putInt(PARAM_JUEGO,juego_id);
		outState.putBoolean(PARAM_FROMRESULT, fromResult);
		super.onSaveInstanceState(outState);
	}
	
	private void actualizarTextosJugarProcesando(){
		((TextView)findViewById(R.id.jugar_procesando_enfrentamientos_txt_anim)).setText(Database.db.getTextoDB("enfrentamientos", "txt_anim"));
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		/* FLURRY */
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);//30 seconds delay between sessions
		FlurryAgent.setCaptureUncaughtExceptions(true);//Captura excepciones no capturadas			
		try{
			// A failure to start the analytics session is printed and does not stop the activity.
			FlurryAgent.onStartSession(getApplicationContext(),FLURRY_API_KEY);
		}catch (Exception e){
			e.printStackTrace();
		}
		/* FIN FLURRY */
	}
	
	@Override
	protected void onStop() {
    	/* FLURRY */
		FlurryAgent.endTimedEvent("Activity: "+getLocalClassName());
    	FlurryAgent.onEndSession(this);
    	/* FIN FLURRY */    	
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result from a child activity is forwarded as this activity's result, and the waiting
		// screen closes.
		setResult(resultCode);
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Cancels the pending tournament hand-off so it cannot fire while the screen is not in
		// front.
		handler.removeCallbacks(pendingRunnable);
		pendingRunnable=null;
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The first back press is consumed, so the waiting screen cannot be left with it; only
	    // repeat events reach default handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount()==0)){
	    	return true;
	    }else{
	        return super.onKeyDown(keyCode, event);	    	
	    }
	}	
}
