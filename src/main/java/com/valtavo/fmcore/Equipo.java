/*
 * Runs the team hub screen: six buttons, each set up by inicializaBoton with a target screen and a
 * server script (none for the points table), plus localized labels. animateOn makes the button
 * groups slide in on the first resume after creation and on each return from a screen that
 * delivers a result. onActivityResult sets the flag, and onResume, which follows it, plays the
 * animation once and clears it.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

public class Equipo extends CommonActivity {
    RelativeLayout rlIconEquipo = null;
    RelativeLayout rlIconPlantilla = null;
    RelativeLayout rlIconAlineacion = null;
    RelativeLayout rlIconFisico = null;
    RelativeLayout rlIconTabla = null;
    RelativeLayout rlIconFichajes = null;

    boolean animateOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        currentLayout = R.layout.equipo;

        currentHelpPage = "portada";

        super.onCreate(savedInstanceState);

        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);

        actualizarTextosEquipo();

        // Each call pairs a button and its label with the screen it opens and the script named for
        // it; the fitness button leads to Entrenamiento.
        rlIconEquipo = (RelativeLayout) inicializaBoton(R.id.eq_bot_convocatoria, R.id.eq_bot_convocatoria_txt, TeamFile.class, "ficha_equipo_android.php");
        rlIconPlantilla = (RelativeLayout) inicializaBoton(R.id.eq_bot_plantilla, R.id.eq_bot_plantilla_txt, Plantilla.class, "plantilla_android.php");
        rlIconAlineacion = (RelativeLayout) inicializaBoton(R.id.eq_bot_alineacion, R.id.eq_bot_alineacion_txt, Alineacion.class, "alineacion_android.php");
        rlIconFisico = (RelativeLayout) inicializaBoton(R.id.eq_bot_fisico, R.id.eq_bot_fisico_txt, Entrenamiento.class, "plantilla2_android.php");
        rlIconTabla = (RelativeLayout) inicializaBoton(R.id.eq_bot_tabla, R.id.eq_bot_tabla_txt, TablaPtos.class, (String) null);
        rlIconFichajes = (RelativeLayout) inicializaBoton(R.id.eq_bot_fichajes, R.id.eq_bot_fichajes_txt, Fichajes.class, "mercado_android.php");

        // Set last, so the first onResume after creation plays the entry animation.
        animateOn = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the parents of the first and fourth buttons are animated, from the left and from
        // the right, each for 500 ms, overriding the duration in the animation resources.
        if (animateOn) {
            Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
            Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);

            anim1.setDuration(500);
            anim2.setDuration(500);

            ((View) rlIconEquipo.getParent()).startAnimation(anim1);
            ((View) rlIconFisico.getParent()).startAnimation(anim2);

            animateOn = false;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before super so the onResume that follows a returning screen replays the slide-in.
        animateOn = true;

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the six button labels, then the shared header and back-button texts, from the
     * localized database.
     */
    private void actualizarTextosEquipo() {
        ((TextView) findViewById(R.id.eq_bot_convocatoria_txt)).setText(Database.db.getTextoDB("comun", "cab_ficha"));
        ((TextView) findViewById(R.id.eq_bot_plantilla_txt)).setText(Database.db.getTextoDB("comun", "cab_plantilla"));
        ((TextView) findViewById(R.id.eq_bot_alineacion_txt)).setText(Database.db.getTextoDB("comun", "cab_alineacion"));
        ((TextView) findViewById(R.id.eq_bot_fisico_txt)).setText(Database.db.getTextoDB("comun", "fisico"));
        ((TextView) findViewById(R.id.eq_bot_tabla_txt)).setText(Database.db.getTextoDB("comun", "tabla_pts"));
        ((TextView) findViewById(R.id.eq_bot_fichajes_txt)).setText(Database.db.getTextoDB("comun", "cab_fichajes"));

        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
        ((TextView) findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
        ((TextView) findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));

        ((TextView) findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
    }

	protected void onStart() {
		super.onStart();

		// Analytics set-up matches the other screens: version name, a 30000 ms session
		// continuation window, and reporting of uncaught exceptions.
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);
        FlurryAgent.setCaptureUncaughtExceptions(true);

        // A failure to start the analytics session is printed and otherwise ignored.
        try {
			FlurryAgent.onStartSession(getApplicationContext(), CommonActivity.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Ends the timed page event, then closes the analytics session before the base onStop.
	 */
	protected void onStop() {
        FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);

		super.onStop();
	}
}
