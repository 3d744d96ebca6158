/*
 * Shows the description of one tournament, read from a JSON string that the launching intent
 * passes under TORNEO_DESCRIPCION: its name, image, type text, participant count and description,
 * plus a localized information label. The activity closes itself when the intent has no extras or
 * the string does not parse, and tapping the close image also finishes it. Flurry analytics wrap
 * the lifecycle: a timed event opens in onCreate and a session in onStart, and onStop ends both.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.JSON;

import org.json.JSONObject;

public class TorneoDescripcion extends CommonActivity 
{
	public static String TORNEO_DESCRIPCION = "torneo_descripcion_contenido";

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Both fields are set before super.onCreate so that the superclass already has this
		// screen's layout and no help page when it runs.
		currentLayout = R.layout.item_torneo_descripcion;
		currentHelpPage = null;
		
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: "+getLocalClassName(), true);
		
		if (getIntent().getExtras() == null)	//si no tengo datos --> volver
		{
			// finish only schedules the close, so the return is what stops the views below from
			// being filled.
			finish();
			return;
		}
    	
    	Intent intent = getIntent();
    	Bundle info =intent.getExtras();
    	
    	JSONObject datos=JSON.parse(info.getString(TorneoDescripcion.TORNEO_DESCRIPCION));
    	
    	if (datos==null)
    	{
    		finish();
    		return;
    	}

		((TextView) findViewById(R.id.item_torneo_descripcion_nombre)).setText(datos.optString("nombre"));
		
		ImageView bt2=(ImageView) this.findViewById(R.id.torneo_descripcion_close);
		bt2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
			});
		
		
		// The image URL is the CDN path held in the session variable with the image name appended,
		// and the bare name is passed as well.
		setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+datos.optString("imagen"),datos.optString("imagen")
				,"", (ImageView) findViewById(R.id.item_torneo_descripcion_iv), true ,2);

		((TextView) findViewById(R.id.item_torneo_descripcion_tv_tipo_txt)).setText(datos.optString("tipo_txt"));
		((TextView) findViewById(R.id.item_torneo_descripcion_tv_num_rivales)).setText(""+(Integer.parseInt(datos.optString("num_rivales"))+1));
		((TextView) findViewById(R.id.item_torneo_descripcion_desc)).setText(datos.optString("descripcion"));
		
		actualizarTextosTorneoDescripcion();
	}
	
	private void actualizarTextosTorneoDescripcion()
	{
		((TextView) findViewById(R.id.item_torneo_descripcion_informacion)).setText(Database.db.getTextoDB("torneos", "informacion"));
	}
		
		
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		
		 try
		 {
			 FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
	    	} catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	}
	
	@Override
	protected void onStop()
	{
		FlurryAgent.endTimedEvent("Activity: "+getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
