/*
 * Shows the club member counts and routes the members button by login type. loginFb, read from the
 * session variable login_fb, chooses the button text, whether the request image is visible, and
 * which server page and activity the button opens. actualizarDatos copies the counts from a JSON
 * object into the labels. onCreate calls it with receivedData, and it passes the same object on to
 * the superclass. onStart and onStop handle the Flurry session.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import org.json.JSONObject;

public class Socios extends CommonActivity {
	
	TextView tvSociosTot = null;
	TextView tvSociosFb = null;
	TextView tvSociosOtros = null;
	FrameLayout botSociosFb = null;
	TextView botCampanya = null;
	/**
	 * True only when the session variable login_fb equals 1; the default 0 means not a Facebook
	 * login.
	 */
	boolean loginFb = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        currentLayout = R.layout.socios;
        currentHelpPage = "portada&ancla=socios";
        currentConsejero = new String[] {
				Database.db.getTextoDB("consejos", "txt_socios")
		};
        
        super.onCreate(savedInstanceState);
        
        FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);
        
		actualizarTextosSocios();
		
		// Read after actualizarTextosSocios, so the button text set next replaces the generic
		// socios_fb text set there.
		loginFb = (Database.db.getVarSessionInt("login_fb", 0) == 1);
		
		tvSociosTot = (TextView)findViewById(R.id.soc_tv_socios);
		tvSociosFb = (TextView)findViewById(R.id.soc_tv_socios_fb);
		tvSociosOtros = (TextView)findViewById(R.id.soc_tv_socios_otros);
		TextView tv_soc_bot_socios = (TextView)findViewById(R.id.soc_tv_bot);
		tv_soc_bot_socios.setText(loginFb ?
				Database.db.getTextoDB("socios", "socios_fb")
			:
				Database.db.getTextoDB("socios", "socios_android")
		);
		
		botCampanya = (TextView)findViewById(R.id.soc_bot_captacion_socios);
		botSociosFb = (FrameLayout)findViewById(R.id.soc_bot_socios);
		
		// The request image is hidden for Facebook logins and shown otherwise; the same rule is
		// applied again after the listeners are set.
		findViewById(R.id.socios_num_img).setVisibility(loginFb ? View.GONE : View.VISIBLE);
		
		botSociosFb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A Facebook login posts the friend ids to socios_fb_android.php and targets
				// SociosFB. Otherwise ver_amigos=1 goes to socios_iphone_android.php and targets
				// SociosIPH, both in MODE_ACTIVITY.
				if(loginFb)
					(new ConnectToServerAsyncTask())
					.execute(new Connect_Holder(
							"socios_fb_android.php",
							"amigos="+Database.db.getFriendsIds(),
							Connect_Holder.MODE_ACTIVITY,
							new Intent(Socios.context,SociosFB.class),
							true,
							null
							
							));
				else
					(new ConnectToServerAsyncTask())
					.execute(new Connect_Holder(
							"socios_iphone_android.php",
							"ver_amigos=1",
							Connect_Holder.MODE_ACTIVITY,
							new Intent(Socios.context,SociosIPH.class),
							true,
							null
							
							));
			}
		});
		
		botCampanya.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
    			// The campaign button hands off to startActivityMasSocios with no argument.
    			startActivityMasSocios(null);
			}
		});
		
		findViewById(R.id.socios_num_img).setVisibility(!loginFb ? View.VISIBLE : View.GONE);
		
		// Fills the counters right away from receivedData, the data this activity already holds.
		actualizarDatos(receivedData);
        
   }

	@Override
	protected void actualizarDatos(JSONObject jData) {
		// optInt returns 0 for a missing key, so each absent count shows as 0, never as blank
		// text.
		tvSociosTot.setText(""+jData.optInt("socios_total"));
		tvSociosOtros.setText(""+jData.optInt("socios_otros"));
		tvSociosFb.setText(""+jData.optInt("socios_amigos"));

		// actualizar num socios
        TextView tv_socios_num_txt = (TextView)findViewById(R.id.socios_num_txt);
        tv_socios_num_txt.setText(""+jData.optInt("request"));
		
		// The superclass then gets the same data for its own update.
		super.actualizarDatos(jData);
	}
	
	private void actualizarTextosSocios() {
		// socios
		((TextView)findViewById(R.id.socios_socios_socios_total)).setText(Database.db.getTextoDB("socios", "socios_total"));
		((TextView)findViewById(R.id.soc_tv_bot)).setText(Database.db.getTextoDB("socios", "socios_fb"));
		((TextView)findViewById(R.id.socios_socios_socios_otros)).setText(Database.db.getTextoDB("socios", "socios_otros"));
		((TextView)findViewById(R.id.soc_bot_captacion_socios)).setText(Database.db.getTextoDB("comun", "conseguir_mas"));
		
		// cabecera
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
		((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
		((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		
		// de otros sitios
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		// configure session
		FlurryAgent.setContinueSessionMillis(30000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// start session
		try {
			FlurryAgent.onStartSession(getApplicationContext(),
					FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	


}
