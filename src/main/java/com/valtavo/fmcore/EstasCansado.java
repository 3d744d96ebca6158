/*
 * Shows a "not enough energy" prompt, opened from Entrenamiento when session energy is below what
 * training needs. Cancel just finishes it; recharge calls startActivityMasEnergia with a Runnable
 * that finishes this screen and turns off the closing transition. Labels come from the localized
 * database, and analytics sessions open in onStart and close in onStop as on the other screens.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

public class EstasCansado extends CommonActivity {
    TextView cans_bot_recargar = null;
    TextView cans_bot_cancelar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        currentLayout = R.layout.estas_cansado_dlg;

        super.onCreate(savedInstanceState);

        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Activity: " + getLocalClassName());

        actualizarTextosEstasCansado();

        cans_bot_recargar = (TextView) findViewById(R.id.cans_bot_recargar);
        cans_bot_cancelar = (TextView) findViewById(R.id.cans_bot_cancelar);

        cans_bot_cancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EstasCansado.this.finish();
            }
        });

        cans_bot_recargar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The Runnable handed over closes this prompt; the 0, 0 transition makes it close
                // without an animation.
                startActivityMasEnergia(new Runnable(){
                    @Override
                    public void run() {
                        me.finish();
                        Compatibility.Activity_overridePendingTransition(me, 0, 0);
                    }
                });
            }
        });
    }

    /**
     * Sets the prompt's title, message and both button labels from localized texts.
     */
    private void actualizarTextosEstasCansado() {
        ((TextView) findViewById(R.id.estas_cansado_dlg_comun_estas_cansado)).setText(Database.db.getTextoDB("comun", "estas_cansado"));
        ((TextView) findViewById(R.id.estas_cansado_dlg_comun_no_suficiente_energia)).setText(Database.db.getTextoDB("comun", "no_suficiente_energia"));
        ((TextView) findViewById(R.id.estas_cansado_dlg_comun_recarga_ahora)).setText(Database.db.getTextoDB("comun", "recarga_ahora"));
        ((TextView) findViewById(R.id.cans_bot_recargar)).setText(Database.db.getTextoDB("comun", "btn_aceptar"));
        ((TextView) findViewById(R.id.cans_bot_cancelar)).setText(Database.db.getTextoDB("comun", "btn_cancelar"));
    }


	/**
	 * Opens the analytics session with the same settings as the other screens; a failure to start
	 * it is only printed.
	 */
	protected void onStart() {
		super.onStart();

		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30000);
        FlurryAgent.setCaptureUncaughtExceptions(true);

        try {
			FlurryAgent.onStartSession(getApplicationContext(), CommonActivity.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Closes the analytics session before the base onStop.
	 */
	protected void onStop() {
        FlurryAgent.endTimedEvent("Activity: " + getLocalClassName());
		FlurryAgent.onEndSession(this);

		super.onStop();
	}
}
