/*
 * Shows the confirmation screen after the e-mail is registered, with texts taken from Database.db.
 * The single button opens MainMenu and finishes this activity. onStart and onStop open and close a
 * Flurry session around a timed page event.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

//////////////////////// ACTIVITY
public class RecogidaEmailOk extends CommonActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		currentLayout = R.layout.recogida_email_ok;
		currentHelpPage = null;
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		// The true flag makes this a timed event, which onStop ends under the same name.
		FlurryAgent.logEvent("Activity: " + getLocalClassName(), true);

		actualizarTextosRecogidaEmailOk();
		
		TextView tv_aceptar = (TextView)findViewById(R.id.tv_recogida_email_ok_aceptar_bt);
		tv_aceptar.setOnClickListener(oclAceptar);

	}
	
	View.OnClickListener oclAceptar = new View.OnClickListener() { //Aceptar
		public void onClick(View v) {
			// Finishing after starting MainMenu removes the confirmation screen from the back
			// stack.
			Intent i = new Intent(RecogidaEmailOk.this, MainMenu.class);
            myStartActivity(i);
            RecogidaEmailOk.this.finish();

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so the default key handling does not
		// run.
		return false;
	}

	private void actualizarTextosRecogidaEmailOk() {
		
		((TextView)findViewById(R.id.tv_recogida_email_ok_felicidades)).setText(Database.db.getTextoDB("email", "felicidades"));
		((TextView)findViewById(R.id.tv_recogida_email_ok_registrado)).setText(Database.db.getTextoDB("email", "email_ok"));
		((TextView)findViewById(R.id.tv_recogida_email_ok_recuerda)).setText(Database.db.getTextoDB("email", "recuerda"));
		((TextView)findViewById(R.id.tv_recogida_email_ok_aceptar_bt)).setText(Database.db.getTextoDB("email", "btn_aceptar_ganar"));
		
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
