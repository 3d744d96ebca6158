/*
 * Entry screen of this app build: fills the server URL and the SDK keys from string resources,
 * then runs Login's start-up.
 */
package com.valtavo.fantasymanager.fcbarcelona;

import android.os.Bundle;

import com.valtavo.fmcore.Login;
import com.valtavo.fmcore.R;

/**
 * Pantalla de inicio: toma la URL del servidor y las claves de los SDK de los ajustes y sigue como Login.
 */
public class Inicio extends Login {

	@Override
	public void onCreate(Bundle instanceState) {
		gameURL = getString(R.string.game_url);
		FB_APP_KEY = getString(R.string.fb_app_key);
		ADMOB_API_KEY = getString(R.string.admob_api_key);
		FLURRY_API_KEY = getString(R.string.flurry_api_key);
		TAPJOY_API_KEY = getString(R.string.tapjoy_api_key);
		TAPJOY_API_ID = getString(R.string.tapjoy_api_id);
		// The fields are set first so they already hold these values when Login's onCreate runs.
		super.onCreate(instanceState);
	}
}
