/*
 * Shows a list of prizes from the "premios" array of receivedData. The first element only supplies
 * the header title; each later element becomes a row with an image loaded through setImageCache, a
 * title, a description and a button that opens Ayuda with url "bases". If no data arrives, the
 * screen finishes. Analytics sessions open in onStart and close in onStop, as in the other
 * screens.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class Premios extends CommonActivity  {

	LinearLayout contenedor = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.premios;
		currentConfLayout = R.layout.premios_conf;
		currentHelpPage = "portada&ancla=premios";
		
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);

		actualizarTextosPremios();
		
		int array[] = Compatibility.getScreenSize(this);
		// The ad wrapper is hidden only when getScreenSize reports exactly 240 by 320.
		if(array[0] == 240 && array[1] == 320) {
			findViewById(R.id.admob_wrapper).setVisibility(View.GONE);
		}
		
		contenedor = (LinearLayout) findViewById(R.id.lista_contenedor);

		// Procesamos los datos y poblamos
		actualizarDatos(receivedData);

	}
	

	@Override
	protected void actualizarDatos(JSONObject data) {
		// With null data the screen calls myFinish instead of building rows.
		if(data != null) {
			JSONArray array = data.optJSONArray("premios");
			if(array != null) {
				LayoutInflater inflate = LayoutInflater.from(context);
				View view;
				ImageView iview;
				JSONObject item;
				int size = array.length();
				String file;
				for(int i = 0;i<size;i++) {
					item = array.optJSONObject(i);
					// Example: a four-element array gives the header title from element 0 and
					// three prize rows; this title replaces the localized header text set in
					// actualizarTextosPremios.
					if(i == 0) {
						((TextView)findViewById(R.id.prem_head)).setText(item.optString("titulo"));
					}
					else {
						view = inflate.inflate(R.layout.item_prizes, contenedor, false);
						
						iview = (ImageView) view.findViewById(R.id.iprz_img);
						file = item.optString("imagen");
						// The URL is the session CDN path followed by imagen and ".png"; imagen
						// alone is also passed as the second argument.
						setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+file+".png", file, new String[1], iview);

						((TextView)view.findViewById(R.id.iprz_tit)).setText(item.optString("titulo"));
						((TextView)view.findViewById(R.id.iprz_desc)).setText(item.optString("desc"));
						
						// Every row's button shares one listener, so all of them open the same
						// help page.
						view.findViewById(R.id.iprz_bot_bases).setOnClickListener(oclBases);
						contenedor.addView(view);
					}
				}
			}
		} else {
			myFinish();
		}
		super.actualizarDatos(data);
	}
	
	private View.OnClickListener oclBases = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens Ayuda with the extra "url" set to "bases".
			Intent intent = new Intent(me, Ayuda.class);
			intent.putExtra("url", "bases");
			startActivity(intent);
		}
	};

	private static final String ayudaUrl[] = {
		null, "premio1", "premio2", "premio3", "premio4", "premio5", "premio6"
	}; 
	
	/**
	 * Fills the header, the top bar labels and the back button with localized texts from Database.
	 */
	private void actualizarTextosPremios() {
		((TextView) findViewById(R.id.prem_head)).setText(Database.db.getTextoDB("premios_v2", "txt_cab"));
		
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		// Sets a 30000 ms window for continuing the analytics session; a failure starting it is
		// printed, not rethrown.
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
		// Closes the timed event opened in onCreate under the same name, then ends the analytics
		// session.
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

}
