/*
 * Shows a loyalty-reward screen with a shield count, a budget and a team image, then lets the user
 * continue into the game. The three values come from the saved instance state when the activity is
 * recreated, and otherwise from the launching intent's extras. The play button posts device and
 * session details to index_android.php through ConnectToServerAsyncTask, and its callback opens
 * ConfMenu. onStart opens a Flurry session that onStop closes, and onCreate starts a timed event
 * that onStop ends.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.net.URLEncoder;

/*****************************************************
 * Clase que muestra la actividad de fidelización 2
 * (Fidelity2).
 *
 *****************************************************/
public class Fidelity2 extends CommonActivity {

	/*
	 * TAG id nombres de parametros para pasarlos entre estados
	 */
	public static final String PARAM_2011_USUARIO = "usuario2011";
	/**
	 * Bundle keys shared by onCreate and onSaveInstanceState, so a value written on save is read
	 * back under the same key after recreation.
	 */
	public static final String PARAM_2011_PRESUPUESTO = "presupuesto_defecto";
	public static final String PARAM_2011_ESCUDOS = "escudos_defecto";
	public static final String PARAM_2011_IMAGEN = "imagen_defecto";
	private int presupuesto_2011; // Presupuesto
	private int escudos_2011; // Escudos
	private String imagen_2011; // Imagen por defecto del equipo de 2011

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before calling super.onCreate, so the values are already in place while the base
		// class's onCreate runs.
		currentLayout = R.layout.fidelity_2;
		currentHelpPage = null;
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + this.getLocalClassName(), true);

		actualizarTextosFidelity2();

		if (savedInstanceState != null) {
			// getInt without a default yields 0 if a key is missing from the saved bundle.
			presupuesto_2011 = savedInstanceState.getInt(PARAM_2011_PRESUPUESTO);
			escudos_2011 = savedInstanceState.getInt(PARAM_2011_ESCUDOS);
			imagen_2011 = savedInstanceState.getString(PARAM_2011_IMAGEN);
		} else {
			Bundle p = getIntent().getExtras();
			if (p != null) {
				// The defaults 90000000 and 15 apply only when extras exist but lack the key; with
				// no extras at all the fields keep 0, 0 and null.
				presupuesto_2011 = p.getInt(PARAM_2011_PRESUPUESTO, 90000000);
				escudos_2011 = p.getInt(PARAM_2011_ESCUDOS, 15);
				imagen_2011 = p.getString(PARAM_2011_IMAGEN);
			}
		}

		((TextView) findViewById(R.id.fid2_2txt)).setText("" + escudos_2011);
		((TextView) findViewById(R.id.fid2_3txt)).setText(formatearDinero(presupuesto_2011));

		ImageView _v = (ImageView) findViewById(R.id.fid2_1img);
		// Clears any earlier bitmap before setImageCache loads the team image from the CDN path
		// plus the file name.
		_v.setImageBitmap(null);
		setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")
				+ imagen_2011, imagen_2011, "", _v);

		findViewById(R.id.fid2_botplay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Form-style body of key=value pairs joined by "&"; the email goes through
				// URLEncoder because characters such as "@" or "+" would otherwise be read as
				// separators or spaces.
				final String postLogin = 
						"deviceuid=" + Compatibility.getUniqueUserID(context)
						+ "&deviceuid2=" + Compatibility.getUserIMSI(context)
						+ "&deviceuid3=" + Compatibility.getDeviceAndroID(context)
						+ "&appversion=" + Compatibility.getAppVersionName(context)
						+ "&devicemaker=" + Compatibility.getDeviceManufacturer()
						+ "&devicemodel=" + Compatibility.getDeviceModel()
						+ "&deviceversion=" + Compatibility.versionName()
						+ "&devicescreen=" + Compatibility.getScreenSizeString(me)

						+ "&email=" + URLEncoder.encode(Database.db.getVarSession("email", ""))
						+ "&idioma=" + getCurrentLang()

						+ "&num_version=" + Compatibility.getAppVersionName(context);
				myLog("ERIC", "PostLogin: " + postLogin);
				// The Runnable runs once the server has answered; it reads the base class's
				// receivedData field, which the task fills.
				new ConnectToServerAsyncTask().execute(new Connect_Holder(
						"index_android.php", postLogin, Connect_Holder.MODE_NORMAL, null, new Runnable() {
							public void run() {
								myLog("ERIC", "Tama\u00f1o: " + receivedData.length());
								myLog("ERIC", "Contenido: " + receivedData.toString());
								
								// Opens ConfMenu, loading plantilla_conf_android.php with
								// FLAG_DONTUPDATESESSION.
								myStartActivity(ConfMenu.class, "plantilla_conf_android.php", Connect_Holder.FLAG_DONTUPDATESESSION);
							}
						}));
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores exactly the three values that the restore branch in onCreate reads back.
		outState.putInt(PARAM_2011_PRESUPUESTO, presupuesto_2011);
		outState.putInt(PARAM_2011_ESCUDOS, escudos_2011);
		outState.putString(PARAM_2011_IMAGEN, imagen_2011);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returns false for every key without delegating to super, so none of the base class's key
		// handling runs from here.
		return false;
	}

	/**
	 * Fills the static labels with localized texts looked up in Database by section and key.
	 */
	private void actualizarTextosFidelity2() {
		((TextView) findViewById(R.id.fidelity_2_recompensa_txt_fidelidad_1))
				.setText(Database.db.getTextoDB("recompensa", "txt_fidelidad_1"));
		((TextView) findViewById(R.id.fidelity_2_recompensa_txt_fidelidad_2))
				.setText(Database.db.getTextoDB("recompensa", "txt_fidelidad_2"));
		((TextView) findViewById(R.id.fidelity_2_recompensa_txt_fidelidad_3))
				.setText(Database.db.getTextoDB("recompensa", "txt_fidelidad_3"));
		((TextView) findViewById(R.id.fid2_botplay)).setText(Database.db.getTextoDB(
				"plantilla_conf", "comenzar_a_jugar"));
		((TextView) findViewById(R.id.fidelity_2_recompensa_txt_regalo_minimo))
				.setText(Database.db.getTextoDB("recompensa", "txt_regalo_minimo"));
	}
	
	/**
	 *FLURRY: Inicializamos flurry en esta ruta.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		// configure Flurry
		FlurryAgent.setContinueSessionMillis(30000);
		// enable automatic crash reporting
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// start Flurry
		try {
			// Wrapped so that a failure to start the analytics session only prints a trace and
			// does not stop the activity.
			FlurryAgent.onStartSession((this.getApplicationContext()), FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *FLURRY: Terminamos la sesion.
	 */
	@Override
	protected void onStop() {
		// The name must match the timed event logged in onCreate for Flurry to close it.
		FlurryAgent.endTimedEvent("Activity: " + this.getLocalClassName());
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
