/*
 * Starts the launcher screen and checks what the server's index reply makes it show: the new-game
 * and Facebook buttons when the game is open, or only the closed panel when the reply sets the
 * open flag to 0.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtavo.compat.Compatibility;
import com.valtavo.fantasymanager.fcbarcelona.Inicio;

import org.junit.Test;

public class LoginTest extends ScreenTest {

	@Test
	public void launcherShowsTheLoginButtonsWithTheServersTexts() {
		Inicio login = start(Inicio.class, null);
		waitFor("the index reply", () -> shown(login, R.id.log_bot_new_game));
		assertEquals("Start a new game", text(login, R.id.log_bot_new_game));
		assertTrue(shown(login, R.id.log_bot_fb_connect));
		assertFalse(shown(login, R.id.inc_login_closed));
		// The launcher's index request carries the app's version name in its num_version field.
		assertEquals(Compatibility.getAppVersionName(login), server.last("index_android.php").fields.get("num_version"));
	}

	@Test
	public void closedGameShowsTheClosedPanel() {
		server.reply("index_android", "{\"session\":{\"config_android_abierto\":0}}");
		Inicio login = start(Inicio.class, null);
		waitFor("the closed panel", () -> shown(login, R.id.inc_login_closed));
		assertFalse(shown(login, R.id.log_bot_new_game));
		assertFalse(shown(login, R.id.log_bot_fb_connect));
	}
}
