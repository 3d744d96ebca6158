/*
 * Drives the account screens end to end under Robolectric. Each test starts from a stored session
 * or from the login screen, clicks through real activities, and checks both what is displayed and
 * the form fields of the requests the inherited server recorded. The helpers at the bottom wrap
 * the recurring interactions: typing through the overlay editor, choosing a date and picking a
 * context-menu entry. Each helper waits or idles the main looper so asynchronous replies arrive
 * before the assertions run. A reply scripted with server.reply replaces a page's answer until
 * server.reset, which also forgets the recorded requests.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.valtavo.fantasymanager.fcbarcelona.Inicio;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends ScreenTest {

	@Test
	public void newGameSignsUpAndOpensTheTeamSetUp() {
		LoginName alta = newGame();
		type(alta, R.id.log_edittext, "Sam Rivers");
		type(alta, R.id.et_login_newgame_email, "sam.rivers@example.com");
		Calendar hoy = Calendar.getInstance();
		// Calendar months are zero-based, so this is 1 June ten years back. That date is under 18,
		// so it must raise the age dialog.
		pickDate(alta, R.id.login_newgame_fecha, hoy.get(Calendar.YEAR) - 10, 5, 1);
		assertEquals("You must be 18 or over to play.", dialogText());
		// Month index 2 is March, so the field shows 1990-03-07, and the same string is later sent
		// as fecNac_user.
		pickDate(alta, R.id.login_newgame_fecha, 1990, 2, 7);
		assertEquals("1990-03-07", text(alta, R.id.login_newgame_fecha));
		pick(alta, R.id.login_newgame_nacionalidad, "Trinidad & Tobago");
		assertEquals("Trinidad & Tobago", text(alta, R.id.login_newgame_nacionalidad));

		// Clicking new game before accepting the terms only shows the dialog; server.last
		// returning null proves that no sign-up request was sent.
		alta.findViewById(R.id.log_bot_new_game).performClick();
		assertEquals("You must accept the legal notice and the privacy policy.", dialogText());
		assertNull(server.last("alta_android.php"));

		// Clicking the tv_login_newgame_acepto view records the acceptance, after which the same
		// new-game button sends the sign-up and opens ConfMenu.
		alta.findViewById(R.id.tv_login_newgame_acepto).performClick();
		alta.findViewById(R.id.log_bot_new_game).performClick();
		ConfMenu menu = next(alta, ConfMenu.class);
		GameServer.Request sent = server.last("alta_android.php");
		assertEquals("Sam Rivers", sent.fields.get("entrenador"));
		assertEquals("sam.rivers@example.com", sent.fields.get("email"));
		assertEquals("1990-03-07", sent.fields.get("fecNac_user"));
		assertEquals("Trinidad & Tobago", sent.fields.get("pais_user"));
		// A successful sign-up leaves login_i set to "1" in the session. This is the same flag the
		// other tests store to appear already logged in.
		assertEquals("1", Database.db.getVarSession("login_i"));

		// With a random squad the game starts, and the main menu shows the coach who signed up.
		menu.findViewById(R.id.cfmn_bot1).performClick();
		menu.findViewById(R.id.confauto_botok).performClick();
		ConfCompleto done = next(menu, ConfCompleto.class);
		done.findViewById(R.id.ccmp_bot_skip).performClick();
		assertEquals("Sam Rivers", text(next(done, MainMenu.class), R.id.mm_tv_player));
	}

	@Test
	public void legalLinksOpenTheHelpPageAndComeBack() throws Exception {
		LoginName alta = newGame();
		alta.findViewById(R.id.tv_login_newgame_aviso_legal).performClick();
		// The intent is read before next() so it can be handed back to receiveResult later, since
		// Robolectric delivers no activity result on its own.
		Intent abierto = shadowOf(alta).peekNextStartedActivity();
		Ayuda ayuda = next(alta, Ayuda.class);
		assertEquals(helpUrl("aviso"), shadowOf((WebView) ayuda.findViewById(R.id.hlp_content)).getLastLoadedUrl());
		// A real HTTP request to the same URL checks that the server answers the help page with
		// status 200 and an HTML content type.
		HttpURLConnection page = (HttpURLConnection) new URL(helpUrl("aviso")).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(page.getContentType().startsWith("text/html"));
		ayuda.findViewById(R.id.hlp_bot_close).performClick();
		assertTrue(ayuda.isFinishing());
		// Feeds Ayuda's result code back to the form by hand. The form must still be open
		// afterwards instead of finishing along with the help page.
		shadowOf(alta).receiveResult(abierto, shadowOf(ayuda).getResultCode(), null);
		assertFalse(alta.isFinishing());

		// Back on the help page returns to the form as well.
		alta.findViewById(R.id.tv_login_newgame_politica_privacidad).performClick();
		abierto = shadowOf(alta).peekNextStartedActivity();
		ayuda = next(alta, Ayuda.class);
		ayuda.onBackPressed();
		shadowOf(alta).receiveResult(abierto, shadowOf(ayuda).getResultCode(), null);
		assertFalse(alta.isFinishing());
	}

	@Test
	public void facebookSignInOfANewUserSignsUp() {
		Inicio login = loginScreen();
		// With no reply scripted for index_android, the Facebook sign-in leads to ConfMenu. It
		// sends a sign-up carrying the Facebook name, id and e-mail, and sets login_fb to "1".
		login.findViewById(R.id.log_bot_fb_connect).performClick();
		next(login, ConfMenu.class);
		GameServer.Request sent = server.last("alta_android.php");
		assertEquals("Pruebas Entrenador", sent.fields.get("entrenador"));
		assertEquals("100000000000001", sent.fields.get("id_fb"));
		assertEquals("entrenador@example.com", sent.fields.get("email"));
		assertEquals("1", Database.db.getVarSession("login_fb"));
	}

	@Test
	public void facebookSignInOfAKnownUserEntersTheGame() {
		Inicio login = loginScreen();
		// A session reply with user_rm 1001 and jugando 1 makes the Facebook user count as known
		// and playing. So MainMenu opens, no sign-up is sent, and user_rm is stored.
		server.reply("index_android", "{\"session\":{\"user_rm\":1001,\"jugando\":1}}");
		login.findViewById(R.id.log_bot_fb_connect).performClick();
		next(login, MainMenu.class);
		assertNull(server.last("alta_android.php"));
		assertEquals("1001", Database.db.getVarSession("user_rm"));
	}

	@Test
	public void loyaltyRewardShowsTheGiftAndStartsTheSetUp() {
		// No birth date or country is chosen here, yet the sign-up still goes through, and it
		// lands on Fidelity1 instead of ConfMenu.
		LoginName alta = newGame();
		type(alta, R.id.log_edittext, "Old Hand");
		type(alta, R.id.et_login_newgame_email, "veteran@example.com");
		alta.findViewById(R.id.tv_login_newgame_acepto).performClick();
		alta.findViewById(R.id.log_bot_new_game).performClick();
		Fidelity1 bienvenida = next(alta, Fidelity1.class);
		bienvenida.findViewById(R.id.fid1_boton).performClick();
		Fidelity2 regalo = next(bienvenida, Fidelity2.class);
		assertEquals("25", text(regalo, R.id.fid2_2txt));
		// formatearDinero builds the expected text, so the assertion follows the app's own money
		// formatting for 120,000,000.
		assertEquals(CommonActivity.formatearDinero(120000000), text(regalo, R.id.fid2_3txt));
		// Waits for the team image request so the gift screen has finished loading before play is
		// pressed.
		waitFor("the team's image", () -> server.last("escudo_2011.png") != null);

		regalo.findViewById(R.id.fid2_botplay).performClick();
		next(regalo, ConfMenu.class);
	}

	@Test
	public void missingEmailIsAskedForBeforeTheGame() {
		// An empty stored e-mail makes the start screen route to RecogidaEmail instead of
		// MainMenu.
		inGame("");
		Inicio login = start(Inicio.class, null);
		RecogidaEmail recogida = next(login, RecogidaEmail.class);
		// The country list arrives by request; waiting for it first keeps pick from looping on an
		// empty menu.
		waitFor("the countries", () -> server.last("obtener_paises_android.php") != null);
		type(recogida, R.id.et_recogida_email_email, "manager@example.com");
		pick(recogida, R.id.recogida_nacionalidad, "Spain");
		// Month index 0 is January, which is why fecNac_user is later 1985-01-20.
		pickDate(recogida, R.id.recogida_fecha, 1985, 0, 20);
		recogida.findViewById(R.id.tv_recogida_email_acepto).performClick();

		// This scripted error makes the submit fail with the server's text, and RecogidaEmail must
		// stay open.
		server.reply("mi_cuenta_email_android", "{\"error\":{\"tipo\":1,\"texto\":\"That e-mail is already taken.\"}}");
		recogida.findViewById(R.id.tv_recogida_email_aceptar_bt).performClick();
		waitFor("the server's message", () -> "That e-mail is already taken.".equals(dialogText()));
		assertFalse(recogida.isFinishing());

		// Reset drops both the scripted error and the recorded requests. The retry therefore gets
		// the default success reply, and server.last sees only the new request.
		server.reset();
		recogida.findViewById(R.id.tv_recogida_email_aceptar_bt).performClick();
		RecogidaEmailOk ok = next(recogida, RecogidaEmailOk.class);
		GameServer.Request sent = server.last("mi_cuenta_email_android.php");
		assertEquals("manager@example.com", sent.fields.get("email_user"));
		assertEquals("Spain", sent.fields.get("pais_user"));
		assertEquals("1985-01-20", sent.fields.get("fecNac_user"));
		assertEquals("manager@example.com", Database.db.getVarSession("email"));
		ok.findViewById(R.id.tv_recogida_email_ok_aceptar_bt).performClick();
		next(ok, MainMenu.class);
	}

	@Test
	public void myAccountChangesTheDataAndDeletesTheGame() {
		inGame("coach@example.com");
		MiCuenta cuenta = myAccount();
		assertEquals("coach@example.com", text(cuenta, R.id.micuenta_email));
		assertEquals("1988-04-12", text(cuenta, R.id.micuenta_fecnac));
		assertEquals("England", text(cuenta, R.id.micuenta_nacionalidad));
		assertEquals("English", text(cuenta, R.id.myac_lang));
		// Level 6 (session "nivel") shows the friend code.
		assertEquals("FM-48213", text(cuenta, R.id.myac_code));

		// The language menu sends new_idioma "es" for Español. The label changes only after the
		// reply, hence the wait.
		pick(cuenta, R.id.myac_bot_lang, "Español");
		waitFor("the language", () -> "Español".equals(text(cuenta, R.id.myac_lang)));
		assertEquals("es", server.last("mi_cuenta_android.php").fields.get("new_idioma"));

		pick(cuenta, R.id.micuenta_bt_cambiar_nacionalidad, "Spain");
		waitFor("the country", () -> "Spain".equals(text(cuenta, R.id.micuenta_nacionalidad)));
		// Month index 5 is June, so the label becomes 1985-06-20. Date changes go to
		// mi_cuenta_email_android with accion "fecha", not to mi_cuenta_android.
		pickDate(cuenta, R.id.micuenta_bt_cambiar_fecnac, 1985, 5, 20);
		waitFor("the date", () -> "1985-06-20".equals(text(cuenta, R.id.micuenta_fecnac)));
		assertEquals("fecha", server.last("mi_cuenta_email_android.php").fields.get("accion"));

		// The first click opens the inline e-mail field; the second click, after the text is set,
		// submits it. The wait covers both the new value and the label being shown again.
		cuenta.findViewById(R.id.micuenta_bt_cambiar_email).performClick();
		((EditText) cuenta.findViewById(R.id.micuenta_et_cambiar_email)).setText("manager@example.com");
		cuenta.findViewById(R.id.micuenta_bt_cambiar_email).performClick();
		waitFor("the e-mail", () -> "manager@example.com".equals(text(cuenta, R.id.micuenta_email)) && shown(cuenta, R.id.micuenta_email));

		// Clicking myac_bot_fb here shows the dlg_ll_borrarcuenta panel. Accepting it deletes the
		// game: a baja request is sent, login_i is cleared, and Login opens with its new-game
		// button.
		cuenta.findViewById(R.id.myac_bot_fb).performClick();
		assertTrue(shown(cuenta, R.id.dlg_ll_borrarcuenta));
		cuenta.findViewById(R.id.entdlg_bot_aceptar).performClick();
		Login login = next(cuenta, Login.class);
		assertEquals("Start a new game", text(login, R.id.log_bot_new_game));
		assertNull(Database.db.getVarSession("login_i"));
		assertNotNull(server.last("baja_android.php"));
	}

	@Test
	public void privacyPolicyShowsTheHelpPagesInTabs() {
		inGame("coach@example.com");
		MiCuenta cuenta = myAccount();
		cuenta.findViewById(R.id.micuenta_bt_politica).performClick();
		Bases bases = next(cuenta, Bases.class);
		WebView web = (WebView) bases.findViewById(R.id.bases_webview);
		// Bases opens on the politica page. The bases_rl_aviso tab reloads the same WebView with
		// the aviso page, and bases_tv_acepto closes the screen.
		assertEquals(helpUrl("politica"), shadowOf(web).getLastLoadedUrl());
		bases.findViewById(R.id.bases_rl_aviso).performClick();
		assertEquals(helpUrl("aviso"), shadowOf(web).getLastLoadedUrl());
		bases.findViewById(R.id.bases_tv_acepto).performClick();
		assertTrue(bases.isFinishing());
	}

	@Test
	public void logoutFromTheHeaderClearsTheSession() {
		inGame("coach@example.com");
		// With login_fb set, the e-mail row of MiCuenta stays hidden, which the first assertion
		// checks.
		Database.db.setVarSession("login_fb", "1");
		MiCuenta cuenta = myAccount();
		assertFalse(shown(cuenta, R.id.ll_micuenta_email));
		cuenta.findViewById(R.id.cab_bot_logout).performClick();
		// Logout asks for confirmation first; the dialog's positive button sends the logout
		// request and returns to Login.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_boton_positivo).performClick();
		next(cuenta, Login.class);
		assertNotNull(server.last("logout_android.php"));
		// The session is cleared after the logout reply, not on the click, so the test waits for
		// it.
		waitFor("the session to be cleared", () -> Database.db.getVarSession("login_fb") == null);
	}

	@Test
	public void advisorPagesThroughItsTips() {
		// No screen is started first, so the database is initialized here before its texts are
		// read.
		Database.initialize(RuntimeEnvironment.getApplication());
		String consejo = Database.db.getTextoDB("consejos", "txt_partidos");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Consejero.class);
		// Three tips are passed, so three page dots are expected: tips_pto3 is visible and
		// tips_pto4 is hidden.
		intent.putExtra(Consejero.PARAM_TEXTS, new String[] {consejo, "Sign a keeper before the next match.", "Collect your facilities' money every day."});
		Consejero consejero = start(Consejero.class, intent);
		// The first tip is shown as its title from the consejos table, a blank line, then the
		// text.
		assertEquals(Database.db.getTextoDB("consejos", "tit_partidos") + "\n\n" + consejo, text(consejero, R.id.tips_txt));
		assertTrue(shown(consejero, R.id.tips_pto3));
		assertFalse(shown(consejero, R.id.tips_pto4));

		// A DPAD_LEFT key-up moves to the next tip. The change is awaited rather than asserted at
		// once.
		consejero.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		waitFor("the second tip", () -> "Sign a keeper before the next match.".equals(text(consejero, R.id.tips_txt)));
		consejero.findViewById(R.id.tips_bot_close).performClick();
		assertTrue(consejero.isFinishing());
	}

	@Test
	public void birthDateMustBeEighteenYearsAgoOrEarlier() {
		// Only the validation method is used, so the activity is built without setup and is never
		// created.
		CommonActivity screen = Robolectric.buildActivity(LoginName.class).get();
		Calendar hoy = Calendar.getInstance();
		int y = hoy.get(Calendar.YEAR), m = hoy.get(Calendar.MONTH), d = hoy.get(Calendar.DAY_OF_MONTH);
		// Exactly 18 years before today passes and the day after fails, so the boundary is
		// inclusive. 31 December 1990 passes, and 1 January seventeen years back fails.
		assertTrue(screen.validarFechaNacimiento(y - 18, m, d));
		assertFalse(screen.validarFechaNacimiento(y - 18, m, d + 1));
		assertTrue(screen.validarFechaNacimiento(1990, 11, 31));
		assertFalse(screen.validarFechaNacimiento(y - 17, 0, 1));
	}

	// ------------------------------------------------------------------ steps

	private static Inicio loginScreen() {
		Inicio login = start(Inicio.class, null);
		// Returns only once the new-game button is shown, so callers can click it at once.
		waitFor("the login buttons", () -> shown(login, R.id.log_bot_new_game));
		return login;
	}

	private static LoginName newGame() {
		Inicio login = loginScreen();
		login.findViewById(R.id.log_bot_new_game).performClick();
		LoginName alta = next(login, LoginName.class);
		// The sign-up form requests the country list when it opens; waiting for that request lets
		// nationality picks find their entries.
		waitFor("the countries", () -> server.last("obtener_paises_android.php") != null);
		return alta;
	}

	/** A stored session of a user who is playing. */
	private static void inGame(String email) {
		// The arguments alternate key and value, giving five session entries, including the given
		// e-mail, which may be empty.
		storeSession("login_i", "1", "jugando", "1", "user_rm", "1001", "nombre", "Coach Smith", "email", email);
	}

	private static MiCuenta myAccount() {
		Inicio login = start(Inicio.class, null);
		MainMenu menu = next(login, MainMenu.class);
		menu.findViewById(R.id.mm_boton_micuenta).performClick();
		return next(menu, MiCuenta.class);
	}

	private static String helpUrl(String page) {
		// The expected URL includes the stored session language; for example, page aviso gives
		// ayuda_android.php?url=aviso&lng= followed by the stored idioma.
		return CommonActivity.gameURL + "/help_iphone/ayuda_android.php?url=" + page + "&lng=" + Database.db.getVarSession("idioma");
	}

	/** Types into a form field through the screen's overlay editor, ending with Enter. */
	private static void type(Activity a, int field, String text) {
		// Clicking the field opens the shared editor inc_et_visor. Enter commits its text back to
		// the field and must hide the editor panel inc_et_ll_raiz.
		a.findViewById(field).performClick();
		EditText visor = (EditText) a.findViewById(R.id.inc_et_visor);
		visor.setText(text);
		visor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(shown(a, R.id.inc_et_ll_raiz));
		assertEquals(text, text(a, field));
	}

	private static void pickDate(Activity a, int field, int y, int m, int d) {
		a.findViewById(field).performClick();
		// The click is expected to open a DatePickerDialog; if any other dialog is the latest, the
		// cast fails with ClassCastException.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The DatePicker is found by walking the dialog's view tree, and the month is zero-based
		// as in Calendar.
		find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(y, m, d);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the screen's date callback run, including any age dialog, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an entry of the context menu that the view opens (it fills once the screen has its list). */
	private static void pick(Activity a, int button, String item) {
		// One-element arrays let the lambda write its results, because it may capture only
		// effectively final locals.
		ListView[] menu = {null};
		int[] pos = {-1};
		waitFor(item + " in the menu", () -> {
			// Each attempt clears the recorded dialogs, so getLatestDialog returns only the menu
			// opened by this click.
			ShadowDialog.reset();
			a.findViewById(button).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			menu[0] = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
			for (int i = 0; menu[0] != null && i < menu[0].getCount(); i++) {
				// Titles are compared as strings; when two titles match, the last matching
				// position wins.
				if (item.equals(String.valueOf(((MenuItem) menu[0].getItemAtPosition(i)).getTitle()))) pos[0] = i;
			}
			// A menu without the item is dismissed before the next attempt, so unused menus do not
			// pile up while the list fills.
			if (pos[0] < 0 && d != null) d.dismiss();
			return pos[0] >= 0;
		});
		// Clicks the found position with no row view; the id passed equals the position.
		menu[0].performItemClick(null, pos[0], pos[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> V find(View v, Class<V> type) {
		// Searches depth-first, including the view itself, and returns the first match in child
		// order, or null when nothing matches.
		if (type.isInstance(v)) return (V) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}
}
