/*
 * Shows a full-screen help panel without a title bar, opened from the help icon on the
 * starter-selection screen and closed by its close button. onStart and onStop open and close an
 * analytics session around its visible lifetime.
 */
package com.valtavo.fmcore;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;

public class Alineacion2Dlg extends Activity {
	ImageView ivBonClose = null;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Activity: " + getLocalClassName());
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.alineacion2dlg);
		ivBonClose = (ImageView) findViewById(R.id.alidlg_bot_close);
		ivBonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing returns to the selection screen underneath, which was left running.
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setVersionName(Compatibility.getAppVersionName(this));
		FlurryAgent.setContinueSessionMillis(30 * 1000);
		FlurryAgent.setCaptureUncaughtExceptions(true);
		try {
			// Uses the shared key from CommonActivity, since this class does not extend it; a
			// failure to start is printed and ignored.
			FlurryAgent.onStartSession(getApplicationContext(), CommonActivity.FLURRY_API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
