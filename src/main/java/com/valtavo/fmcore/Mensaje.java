/*
 * Shows a single message taken from receivedData. onCreate fills the static labels from the text
 * database, binds the views and wires the delete button, then passes receivedData to
 * actualizarDatos. actualizarDatos writes the sender, date, title and body, and picks the sender
 * icon and whether the delete button shows. Deleting posts the message id to the server and hands
 * over a Runnable that closes the screen with myFinish. onStart and onStop open and close the
 * analytics session, and onStop ends the timed event that onCreate opened under the same
 * "Activity: " name.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import org.json.JSONObject;

public class Mensaje extends CommonActivity {
	
	/**
	 * Indexed by sender id minus one: sender 1 gets president, 2 gets minisellplayer and 3 gets
	 * miniball.
	 */
	private static final int [] rRemitIcon = {R.drawable.president,R.drawable.minisellplayer,R.drawable.miniball};

	TextView tvRemitente=null;
	TextView tvFecha=null;
	TextView tvTitulo=null;
	TextView tvTexto=null;
	TextView botEliminar=null;
	ImageView iv_icono=null;
	ImageView iv_msg_ico=null;


	public void onCreate(Bundle icicle) {
		 // Assigned before super.onCreate because this class never sets its own content view, yet
		 // the findViewById calls below expect the layout to be in place.
		 currentLayout=R.layout.mensaje;	        
	     currentHelpPage=null;
	     super.onCreate(icicle);

	     FlurryAgent.onPageView();		  
		 FlurryAgent.logEvent("Activity: " +this.getLocalClassName(), true);

		 // Runs before the fields are bound; the system label it puts on msg_remitente is replaced
		 // by the sender name once actualizarDatos gets data.
		 actualizarTextosMensaje();
		 tvRemitente = (TextView) findViewById(R.id.msg_remitente);
		 tvFecha = (TextView) findViewById(R.id.msg_fecha);
		 tvTitulo = (TextView) findViewById(R.id.msg_titulo);
		 tvTexto = (TextView) findViewById(R.id.msg_mensaje);
		 botEliminar = (TextView) findViewById(R.id.msg_bot_borrar);
		 iv_icono=(ImageView)findViewById(R.id.iv_ball);
		 iv_msg_ico=(ImageView)findViewById(R.id.iv_msg_ico);

		
		botEliminar.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View v) {
				// Sends id_mensajes=-1 when receivedData is null or has no "id"; the Runnable
				// given to the request closes the screen.
				new ConnectToServerAsyncTask().execute(new Connect_Holder("mensajes_eliminar_android.php","id_mensajes="+(receivedData != null ? receivedData.optInt("id", -1) : -1) ,Connect_Holder.MODE_NORMAL,null,
						new Runnable(){
							public void run() {
								myFinish();
							}
				}));
			}
		});


		actualizarDatos(receivedData);
	
	}


	@Override
	protected void actualizarDatos(JSONObject data) {
		if (data !=null){
			// A missing id_remitente counts as 1, so such messages show no delete button. For
			// example, sender 1 hides the button and sender 2 shows it.
			int id_remitente = data.optInt("id_remitente", 1);
			tvRemitente.setText("   "+data.optString("remitente"));
			tvFecha.setText(data.optString("fecha"));
			tvTitulo.setText(data.optString("titulo"));
			tvTexto.setText(data.optString("desc"));
			if (id_remitente==1){
				myLog("ERIC","Mensaje.java: Ocultar botón");
				botEliminar.setVisibility(View.GONE);
			}else{
				myLog("ERIC","Mensaje.java: Mostrar botón");
				botEliminar.setVisibility(View.VISIBLE);
			}
			// Senders beyond the table, such as 4, keep the layout's default icon.
			if (id_remitente-1 < rRemitIcon.length){
				iv_msg_ico.setImageResource(rRemitIcon[id_remitente-1]);
			}
				
			
		}
		super.actualizarDatos(data);
	}


	/**
	 * Actualiza los textos
	 */
	private void actualizarTextosMensaje() {
		((TextView)findViewById(R.id.mensaje_mensajes_remitente)).setText(Database.db.getTextoDB("mensajes", "remitente"));//Remitente
		((TextView)findViewById(R.id.msg_remitente)).setText(Database.db.getTextoDB("comun", "cab_sistema"));//Sistema
		((TextView)findViewById(R.id.msg_bot_borrar)).setText(Database.db.getTextoDB("mensajes", "eliminar"));//Borrar
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));//PRES
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));//EXP
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));//ESC
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));//SOC
		((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));//Energia
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));//Nivel
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));//Atras
		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try{
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// Must use exactly the name passed to logEvent in onCreate, or the timed event is not
		// closed.
		FlurryAgent.endTimedEvent("Activity: "+this.getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	
}
