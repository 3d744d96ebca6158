/*
 * Shows the reward tiers of an open tournament, filling a fixed layout from the JSON the activity
 * receives. onCreate either closes at once with a "tournament closed" result or fills the gold,
 * silver and bronze sections, all built the same way. The gold section also describes an extra
 * player reward, and activarPosiciones highlights that player's position icons. A Flurry timed
 * event is started in onCreate and ended in onStop under the same name, and the Flurry session is
 * opened in onStart and closed in onStop.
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

public class TorneoRecompensa extends CommonActivity
{
	public static String TORNEO_RECOMPENSA="torneo_recompensa_contenido";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Both fields are assigned before super.onCreate, so they already hold these values while
		// the CommonActivity creation step runs.
		currentLayout = R.layout.item_torneo_recompensa;
		currentHelpPage = null;
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
    	FlurryAgent.logEvent("Activity: "+this.getLocalClassName(), true);
    	
    	// A missing payload, or a missing or zero "torneos_abierto", counts as closed: the caller
    	// gets the TorneoInMain.TORNEO_CERRADO result code and the activity finishes without
    	// touching any view.
    	if(receivedData == null || receivedData.optInt("torneos_abierto", 0) == 0)
		{
			setResult(TorneoInMain.TORNEO_CERRADO);
			finish();
		}
		else
		{
			ImageView botonCerrar = (ImageView) findViewById(R.id.torneo_descripcion_close);
			
			botonCerrar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			// Each tier object holds "nombre", "imagen" and a "recompensa" object with "pre",
			// "exp" and an optional "esc". The "pre" amount must be an integer string, because it
			// is parsed before formatearDinero formats it, and an empty or non-numeric value makes
			// parseInt throw. The "exp" amount is shown exactly as received.
			JSONObject config = receivedData.optJSONObject("recompensas").optJSONObject("oro");
			((TextView) findViewById(R.id.item_torneo_recompensa_oro_nombre)).setText(config.optString("nombre"));
			((TextView) findViewById(R.id.item_torneo_recompensa_oro_pre)).setText(formatearDinero(Integer.parseInt(config.optJSONObject("recompensa").optJSONObject("pre").optString("cantidad"))));
			((TextView) findViewById(R.id.item_torneo_recompensa_oro_exp)).setText(config.optJSONObject("recompensa").optJSONObject("exp").optString("cantidad"));
			// "esc" is optional. Its icon and label are shown only when the object exists and are
			// set to GONE otherwise, so they take no space in the layout.
			if(config.optJSONObject("recompensa").optJSONObject("esc")!=null)
			{
				((ImageView) findViewById(R.id.item_torneo_recompensa_iv_esc)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.item_torneo_recompensa_tv_esc)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.item_torneo_recompensa_tv_esc)).setText(config.optJSONObject("recompensa").optJSONObject("esc").optString("cantidad"));
			}
			else
			{
				((ImageView) findViewById(R.id.item_torneo_recompensa_iv_esc)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.item_torneo_recompensa_tv_esc)).setVisibility(View.GONE);
			}
			// The image URL is the session's CDN prefix followed by the tier's "imagen" value, and
			// that same value is also passed separately as the second argument.
			setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+config.optString("imagen"), config.optString("imagen"), "", (ImageView)findViewById(R.id.item_torneo_recompensa_iv_oro), true, 2);
			
			((TextView) findViewById(R.id.item_torneo_recompensa_vg_nombre)).setText(config.optJSONObject("recompensa").optJSONObject("vg").optString("nombre"));
			((TextView) findViewById(R.id.item_torneo_recompensa_vg_at)).setText(config.optJSONObject("recompensa").optJSONObject("vg").optString("at"));
			((TextView) findViewById(R.id.item_torneo_recompensa_vg_df)).setText(config.optJSONObject("recompensa").optJSONObject("vg").optString("df"));
			((TextView) findViewById(R.id.item_torneo_recompensa_vg_cantidad)).setText(config.optJSONObject("recompensa").optJSONObject("vg").optString("cantidad")+" "+Database.db.getTextoDB("comun", "partidos"));
			setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+config.optJSONObject("recompensa").optJSONObject("vg").optString("imagen"), config.optJSONObject("recompensa").optJSONObject("vg").optString("imagen"), "", (ImageView)findViewById(R.id.item_torneo_recompensa_vg_iv), true, 2);
			// Only the gold tier carries "vg". Its "pos" value picks which position icons stay
			// fully opaque, and a missing "pos" reads as 0.
			activarPosiciones(config.optJSONObject("recompensa").optJSONObject("vg").optInt("pos"));
			
			// The silver tier repeats the gold steps without the "vg" player block and writes to
			// its own plata view ids.
			config = receivedData.optJSONObject("recompensas").optJSONObject("plata");
			((TextView) findViewById(R.id.item_torneo_recompensa_plata_nombre)).setText(config.optString("nombre"));
			((TextView) findViewById(R.id.item_torneo_recompensa_plata_pre)).setText(formatearDinero(Integer.parseInt(config.optJSONObject("recompensa").optJSONObject("pre").optString("cantidad"))));
			((TextView) findViewById(R.id.item_torneo_recompensa_plata_exp)).setText(config.optJSONObject("recompensa").optJSONObject("exp").optString("cantidad"));
			if(config.optJSONObject("recompensa").optJSONObject("esc")!=null)
			{
				((ImageView) findViewById(R.id.item_torneo_recompensa_iv_plata_esc)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.item_torneo_recompensa_tv_plata_esc)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.item_torneo_recompensa_tv_plata_esc)).setText(config.optJSONObject("recompensa").optJSONObject("esc").optString("cantidad"));
			}
			else
			{
				((ImageView) findViewById(R.id.item_torneo_recompensa_iv_plata_esc)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.item_torneo_recompensa_tv_plata_esc)).setVisibility(View.GONE);
			}
			setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+config.optString("imagen"), config.optString("imagen"), "", (ImageView)findViewById(R.id.item_torneo_recompensa_iv_plata), true, 2);
			
			// The bronze tier follows the same steps as silver, using the bronce view ids.
			config = receivedData.optJSONObject("recompensas").optJSONObject("bronce");
			((TextView) findViewById(R.id.item_torneo_recompensa_bronce_nombre)).setText(config.optString("nombre"));
			((TextView) findViewById(R.id.item_torneo_recompensa_bronce_pre)).setText(formatearDinero(Integer.parseInt(config.optJSONObject("recompensa").optJSONObject("pre").optString("cantidad"))));
			((TextView) findViewById(R.id.item_torneo_recompensa_bronce_exp)).setText(config.optJSONObject("recompensa").optJSONObject("exp").optString("cantidad"));
			if(config.optJSONObject("recompensa").optJSONObject("esc")!=null)
			{
				((ImageView) findViewById(R.id.item_torneo_recompensa_iv_bronce_esc)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.item_torneo_recompensa_tv_bronce_esc)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.item_torneo_recompensa_tv_bronce_esc)).setText(config.optJSONObject("recompensa").optJSONObject("esc").optString("cantidad"));
			}
			else
			{
				((ImageView) findViewById(R.id.item_torneo_recompensa_iv_bronce_esc)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.item_torneo_recompensa_tv_bronce_esc)).setVisibility(View.GONE);
			}
			setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+config.optString("imagen"), config.optString("imagen"), "", (ImageView)findViewById(R.id.item_torneo_recompensa_iv_bronce), true, 2);
			
			// The static labels are filled last, from the localized text table, and are not part
			// of the received data.
			actualizarTextosTorneoRecompensa();
		}
	}
	
	/**
	 * Each label is read from Database.db by section and key, so the wording comes from stored
	 * texts and not from the tournament payload.
	 */
	private void actualizarTextosTorneoRecompensa()
	{
		((TextView) findViewById(R.id.item_torneo_recompensa_tv_recompensa)).setText(Database.db.getTextoDB("torneos", "recompensa"));
		((TextView) findViewById(R.id.item_torneo_recompensa_oro_duracion)).setText(Database.db.getTextoDB("directiva", "duracion"));
		((TextView) findViewById(R.id.item_torneo_recompensa_sin_encajar)).setText(Database.db.getTextoDB("torneos", "sin_encajar"));
		((TextView) findViewById(R.id.item_torneo_recompensa_sin_perder)).setText(Database.db.getTextoDB("torneos", "sin_perder"));
		((TextView) findViewById(R.id.item_torneo_recompensa_gana_torneo)).setText(Database.db.getTextoDB("torneos", "gana_torneo"));
	}
	
	/**
	 * First dims all four position icons to alpha 100 out of 255, then raises the matching ones to
	 * 255. Values 1 to 4 each light a single icon, 5 lights all four, and any other value leaves
	 * all four dimmed. For example, pos=3 lights only the midfield icon.
	 */
	private void activarPosiciones(int posicion)
	{
		((ImageView) findViewById(R.id.item_torneo_recompensa_iv_portero)).setAlpha(100);
		((ImageView) findViewById(R.id.item_torneo_recompensa_iv_defensa)).setAlpha(100);
		((ImageView) findViewById(R.id.item_torneo_recompensa_iv_medio)).setAlpha(100);
		((ImageView) findViewById(R.id.item_torneo_recompensa_iv_delantero)).setAlpha(100);
		
		if(posicion==1)
			((ImageView) findViewById(R.id.item_torneo_recompensa_iv_portero)).setAlpha(255);
		else if(posicion==2)
			((ImageView) findViewById(R.id.item_torneo_recompensa_iv_defensa)).setAlpha(255);
		else if(posicion==3)
			((ImageView) findViewById(R.id.item_torneo_recompensa_iv_medio)).setAlpha(255);
		else if(posicion==4)
			((ImageView) findViewById(R.id.item_torneo_recompensa_iv_delantero)).setAlpha(255);
		else if(posicion==5)
		{
			((ImageView) findViewById(R.id.item_torneo_recompensa_iv_portero)).setAlpha(255);
			((ImageView) findViewById(R.id.item_torneo_recompensa_iv_defensa)).setAlpha(255);
			((ImageView) findViewById(R.id.item_torneo_recompensa_iv_medio)).setAlpha(255);
			((ImageView) findViewById(R.id.item_torneo_recompensa_iv_delantero)).setAlpha(255);
		}
	}
	
	@Override
	protected void onStart()
	{
    	// Flurry is configured before the session starts: the version name, a 30000 ms window in
    	// which a return still continues the same session, and capture of uncaught exceptions.
    	super.onStart();
    	/** Se configura las preferencia de Flurry **/
    	FlurryAgent.setVersionName(Compatibility.getAppVersionName(getApplicationContext()));
    	FlurryAgent.setContinueSessionMillis(30000);
    	FlurryAgent.setCaptureUncaughtExceptions(true);
	
    	try {
    		// A failure to start the session is only printed, so the screen still works without
    		// analytics.
    		FlurryAgent.onStartSession(getApplicationContext(), FLURRY_API_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	@Override
    protected void onStop()
    {
    	// The event name must match the one built in onCreate, or the timed event begun there is
    	// never closed. The session is ended before super.onStop runs.
    	FlurryAgent.endTimedEvent("Activity: "+this.getLocalClassName());
    	FlurryAgent.onEndSession(this);
    	super.onStop();
    }
}
