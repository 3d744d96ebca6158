/*
 * Drives the team set-up flow screen by screen: a session with no team opens ConfMenu, and from
 * there each test takes one route, random, official or custom, and checks what reaches the server
 * and what the next screen shows. Helpers taken from ScreenTest start activities, wait for
 * asynchronous work and read the requests the GameServer records. The tests rely on that server's
 * prepared replies for names, counts and ids such as league 228, team 16 and player 311. The last
 * test calls ConfLista.checkPlantilla directly, setting its static squad counts and the session
 * budget for each case.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtavo.fantasymanager.fcbarcelona.Inicio;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The team set-up screens (ConfMenu, ConfLista, ConfBuscar, ConfAdvBuscar, ConfCompleto) against the stand-in, on a
 * screen tall enough for their lists to lay out rows and reuse them.
 */
@Config(qualifiers = "w320dp-h1000dp")
public class TeamSetupTest extends ScreenTest {

	/** Enters the game from the launcher with a session that has no team yet (jugando 0). */
	private static ConfMenu confMenu() {
		// The session is stored before Inicio starts so the launcher reads it, and next hands back
		// the ConfMenu it opens.
		storeSession("login_i", "1", "login_fb", "1", "jugando", "0", "email", "coach@example.com");
		return next(start(Inicio.class, null), ConfMenu.class);
	}

	/** Taps "publish" on ConfCompleto and returns what went to the sign-in stand-in's feed dialog. */
	private static Bundle publish(ConfCompleto done) {
		// The capture array is taken before the click so the dialog the click opens can fill it,
		// and sent[0] is read only afterwards.
		Bundle[] sent = feedDialog();
		// performClick fires even on a hidden view, so the button's visibility is asserted first.
		assertTrue(shown(done, R.id.ccmp_bot_facebook));
		done.findViewById(R.id.ccmp_bot_facebook).performClick();
		return sent[0];
	}

	/** Picks an entry of the context menu that a tap opened. */
	private static void pick(String title) {
		// Both checks are needed: an older dialog may still be the latest, or an AlertDialog may
		// already be dismissed.
		waitFor("the menu", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Entries match by the text their adapter items give from toString, and the first match is
		// clicked.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				items.performItemClick(null, i, items.getAdapter().getItemId(i));
				return;
			}
		}
		// Reached only when no entry matches, so the failure names the entry that was looked for.
		throw new AssertionError("no menu entry " + title);
	}

	/** The row of a list as the list shows it. */
	private static View row(Activity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.lista);
		// With a null convertView the adapter builds a fresh row from its current data, not the
		// row on screen.
		return list.getAdapter().getView(i, null, list);
	}

	private static GameServer.Request waitForRequest(String page, String field, String value) {
		// value.equals guards against a field that is missing, and the condition is checked again
		// until the matching request arrives.
		waitFor(page + " with " + field + "=" + value, () -> server.last(page) != null && value.equals(server.last(page).fields.get(field)));
		return server.last(page);
	}

	@Test
	public void randomTeamOpensConfCompletoWhichPublishesAndGoesOnToMainMenu() {
		ConfMenu menu = confMenu();
		assertTrue(shown(menu, R.id.tips_txt));
		// The tips text shows while the row holding its first point stays hidden.
		assertFalse(((View) menu.findViewById(R.id.tips_pto1).getParent()).isShown());
		menu.findViewById(R.id.cfmn_bot1).performClick();
		assertTrue(shown(menu, R.id.confauto_root));
		menu.findViewById(R.id.confauto_botok).performClick();
		ConfCompleto done = next(menu, ConfCompleto.class);
		// The random route sends tipo_plantilla 2, and the official route below sends 3.
		assertEquals("2", server.last("plantilla_alta_android.php").fields.get("tipo_plantilla"));
		assertTrue(texts(done.getWindow().getDecorView()).contains("Your random squad has joined the club. You are ready to play!"));

		Bundle feed = publish(done);
		assertEquals("My new squad is ready for the season.", feed.getString("caption"));
		assertTrue(feed.getString("picture").endsWith("fb_plantilla.png"));

		// Clearing recorded requests makes sure the index request comes from the skip tap and not
		// from earlier screens.
		server.reset();
		done.findViewById(R.id.ccmp_bot_skip).performClick();
		next(done, MainMenu.class);
		assertTrue(server.last("index_android.php") != null);
	}

	@Test
	public void officialTeamShowsTheOfferAndAcceptingOpensConfCompletoWithTheReply() {
		ConfMenu menu = confMenu();
		menu.findViewById(R.id.cfmn_bot2).performClick();
		waitFor("the official team", () -> shown(menu, R.id.confteam_root));
		// Each shield and budget pair is one of the two prices on offer, and the budgets go
		// through the same money formatter the screen uses.
		assertEquals("20% off", text(menu, R.id.conftm_oferta));
		assertEquals("40", text(menu, R.id.conftm_shield1));
		assertEquals(CommonActivity.formatearDinero(2000000), text(menu, R.id.conftm_budget1));
		assertEquals("50", text(menu, R.id.conftm_shield2));
		assertEquals(CommonActivity.formatearDinero(2500000), text(menu, R.id.conftm_budget2));
		assertEquals(5, ((Gallery) menu.findViewById(R.id.conftm_gallery)).getAdapter().getCount());

		menu.findViewById(R.id.conftm_botok).performClick();
		ConfCompleto done = next(menu, ConfCompleto.class);
		assertEquals("3", server.last("plantilla_alta_android.php").fields.get("tipo_plantilla"));
		assertEquals("My new squad is ready for the season.", publish(done).getString("caption"));
	}

	@Test
	public void officialTeamWithoutEnoughShieldsOrMoneyOffersTheShop() {
		ConfMenu menu = confMenu();
		menu.findViewById(R.id.cfmn_bot2).performClick();
		waitFor("the official team", () -> shown(menu, R.id.confteam_root));

		// The reply is queued before the tap, so this request gets error 1 and the shields offer.
		server.reply("plantilla_alta_android", "{\"error\":1,\"error_txt\":\"Not enough shields\"}");
		menu.findViewById(R.id.conftm_botok).performClick();
		waitFor("the shields offer", () -> shown(menu, R.id.plusx));
		assertEquals("shields", text(menu, R.id.plusx_txt2));
		menu.findViewById(R.id.plusx_bot_aceptar).performClick();
		waitFor("the shields shop", () -> server.last("escudos_android.php") != null);

		// Error 2 leads instead to the budget offer, which opens the other shop page.
		server.reply("plantilla_alta_android", "{\"error\":2,\"error_txt\":\"Not enough money\"}");
		menu.findViewById(R.id.conftm_botok).performClick();
		waitFor("the money offer", () -> shown(menu, R.id.plusx) && text(menu, R.id.plusx_txt2).equals("budget"));
		menu.findViewById(R.id.plusx_bot_aceptar).performClick();
		waitFor("the shop", () -> server.last("junta_directiva_android.php") != null);
	}

	@Test
	public void customSquadSignsFromTheSearchAndStartsPlayingOnceComplete() {
		ConfMenu menu = confMenu();
		menu.findViewById(R.id.cfmn_bot3).performClick();
		ConfLista lista = next(menu, ConfLista.class);
		// The custom squad starts with four midfielders and 14 players, and "Start playing" has no
		// click listener until the squad is complete.
		assertEquals("x4", text(lista, R.id.numero_medios));
		assertEquals("14", text(lista, R.id.numero_total_jugadores));
		assertFalse(lista.findViewById(R.id.pie_bot_buscar).hasOnClickListeners());

		lista.findViewById(R.id.cnfl_tab3).performClick();
		assertEquals("Adam Novak", text(row(lista, 0), R.id.iccf_nombre));
		// The picked tab stays third and the search header stays above "Start playing".
		assertTrue(at(lista, R.id.cnfl_tab3)[0] < at(lista, R.id.cnfl_tab4)[0]);
		assertTrue(at(lista, R.id.cfct_bg)[1] < at(lista, R.id.pie_bot_buscar)[1]);
		lista.findViewById(R.id.cfct_bg).performClick();
		ConfBuscar buscar = next(lista, ConfBuscar.class);
		// The search carries the four midfielders already signed.
		assertEquals("4", server.last("plantilla_conf_busc_android.php").fields.get("medios"));
		assertEquals(3, ((ListView) buscar.findViewById(R.id.lista)).getAdapter().getCount());

		buscar.findViewById(R.id.pie_bot_buscar_1).performClick();
		pick("Coastal League");
		// Choosing a league sends liga 228 and keeps posicion 3 from the third tab.
		assertEquals("3", waitForRequest("plantilla_conf_busc_android.php", "liga", "228").fields.get("posicion"));
		buscar.findViewById(R.id.pie_bot_buscar_2).performClick();
		pick("Eastvale Rovers");
		// Choosing a team sends equipo 16 and keeps the league already picked.
		assertEquals("228", waitForRequest("plantilla_conf_busc_android.php", "equipo", "16").fields.get("liga"));

		row(buscar, 0).findViewById(R.id.iccj_boton).performClick();
		// Tapping the first result signs player 311 for the position at its cost.
		GameServer.Request signing = waitForRequest("plantilla_conf_contratar_android.php", "id_jugador", "311");
		assertEquals("3", signing.fields.get("posicion"));
		assertEquals("1100000", signing.fields.get("coste"));
		// numFichados holds one count per position, so index 2 is midfielders, going from 4 to 5.
		waitFor("the signing's reply", () -> ConfLista.numFichados[2] == 5);

		// The server's squad now has the fifth midfielder; the back key brings ConfLista up to date.
		buscar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Robolectric does not pass a finished activity's result back by itself, so ConfBuscar's
		// result is handed to ConfLista here.
		shadowOf(lista).receiveResult(buscar.getIntent(), shadowOf(buscar).getResultCode(), shadowOf(buscar).getResultIntent());
		// With 15 players the button gets its listener.
		waitFor("start playing to be allowed", () -> lista.findViewById(R.id.pie_bot_buscar).hasOnClickListeners());
		assertEquals("15", text(lista, R.id.numero_total_jugadores));
		// The new signing takes the fifth midfield row, index 4.
		assertEquals("Elias Berg", text(row(lista, 4), R.id.iccf_nombre));

		lista.findViewById(R.id.pie_bot_buscar).performClick();
		ConfCompleto done = next(lista, ConfCompleto.class);
		assertEquals("My new squad is ready for the season.", publish(done).getString("caption"));
	}

	@Test
	public void advancedSearchHandsItsFormBackAndStartsCleanForAnotherPosition() {
		ConfMenu menu = confMenu();
		menu.findViewById(R.id.cfmn_bot3).performClick();
		ConfLista lista = next(menu, ConfLista.class);
		lista.findViewById(R.id.cnfl_tab3).performClick();
		lista.findViewById(R.id.cfct_bg).performClick();
		ConfBuscar buscar = next(lista, ConfBuscar.class);
		buscar.findViewById(R.id.pie_bot_buscar_1).performClick();
		pick("Coastal League");
		buscar.findViewById(R.id.pie_bot_buscar_2).performClick();
		pick("Eastvale Rovers");
		waitForRequest("plantilla_conf_busc_android.php", "equipo", "16");

		buscar.findViewById(R.id.pie_bot_buscar_3).performClick();
		ConfAdvBuscar adv = next(buscar, ConfAdvBuscar.class);
		((EditText) adv.findViewById(R.id.cadvb_nombre)).setText("Diego Sanz");
		adv.findViewById(R.id.cadvb_coste_min).performClick();
		pick("10 M");
		adv.findViewById(R.id.cadvb_coste_max).performClick();
		pick("30 M");
		adv.findViewById(R.id.conf_advbuscar_orden_coste).performClick();
		adv.findViewById(R.id.cadvb_boton).performClick();
		// Submitting the form finishes it. The result is delivered by hand on the next line, like
		// the other screen results.
		assertTrue(adv.isFinishing());
		shadowOf(buscar).receiveResult(adv.getIntent(), shadowOf(adv).getResultCode(), shadowOf(adv).getResultIntent());
		GameServer.Request search = waitForRequest("plantilla_conf_busc_android.php", "nombre", "Diego Sanz");
		assertEquals("10", search.fields.get("costeMin"));
		assertEquals("30", search.fields.get("costeMax"));
		// The cost-order button sends orden=clausula, while the goalkeeper form below sends
		// orden=nombre.
		assertEquals("clausula", search.fields.get("orden"));
		assertEquals("3", search.fields.get("posicion"));
		assertEquals("228", search.fields.get("liga"));
		assertEquals("16", search.fields.get("equipo"));

		// The same position keeps the name, until a search with the name cleared.
		buscar.findViewById(R.id.pie_bot_buscar_3).performClick();
		ConfAdvBuscar again = next(buscar, ConfAdvBuscar.class);
		// The form fills in asynchronously, so the kept name is waited for rather than read at
		// once.
		waitFor("the kept name", () -> text(again, R.id.cadvb_nombre).equals("Diego Sanz"));
		((EditText) again.findViewById(R.id.cadvb_nombre)).setText("");
		again.findViewById(R.id.cadvb_boton).performClick();
		shadowOf(buscar).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		buscar.findViewById(R.id.pie_bot_buscar_3).performClick();
		ConfAdvBuscar cleared = next(buscar, ConfAdvBuscar.class);
		// Pending answers and the main looper are drained so any late fill of the name would
		// already have happened before the empty check.
		waitForAnswers();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(cleared, R.id.cadvb_nombre));

		// Goalkeepers next: the form keeps the league and team but not the midfielders' name, costs and order.
		buscar.findViewById(R.id.pie_boton_atras).performClick();
		// Tab 1 is goalkeepers, matching posicion=1 in the expected post.
		lista.findViewById(R.id.cnfl_tab1).performClick();
		lista.findViewById(R.id.cfct_bg).performClick();
		ConfBuscar porteros = next(lista, ConfBuscar.class);
		porteros.findViewById(R.id.pie_bot_buscar_3).performClick();
		ConfAdvBuscar adv2 = next(porteros, ConfAdvBuscar.class);
		assertEquals("", text(adv2, R.id.cadvb_nombre));
		adv2.findViewById(R.id.cadvb_boton).performClick();
		// The exact string fixes the field order and shows that nombre, costeMin and costeMax are
		// left out for the new position.
		assertEquals("busqueda=1&liga=228&equipo=16&orden=nombre&posicion=1", shadowOf(adv2).getResultIntent().getStringExtra(ConfAdvBuscar.POST));
	}

	@Test
	public void removingAPlayerPostsItAndShowsTheSquadLeft() {
		ConfMenu menu = confMenu();
		menu.findViewById(R.id.cfmn_bot3).performClick();
		ConfLista lista = next(menu, ConfLista.class);
		lista.findViewById(R.id.cnfl_tab2).performClick();
		// Row 4 is the fifth defender, and the confirmation dialog must be accepted before
		// anything is posted.
		row(lista, 4).findViewById(R.id.iccf_boton).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.dialog_boton_positivo).performClick();
		waitFor("the squad left", () -> text(lista, R.id.numero_defensas).equals("x4"));
		// The removal posts the player's id as jug, and the defenders drop from five to four.
		assertEquals("205", server.last("plantilla_conf_android.php").fields.get("jug"));
		assertEquals(4, ((ListView) lista.findViewById(R.id.lista)).getAdapter().getCount());
	}

	@Test
	public void checkPlantillaWantsTheMinimumsAPositiveBudgetAndFifteenToTwentyFivePlayers() {
		// Database must be set up before setVarSession can store the budget.
		Database.initialize(RuntimeEnvironment.getApplication());
		ImageView[] ticks = new ImageView[7];
		for (int i = 0; i < 7; i++) ticks[i] = new ImageView(RuntimeEnvironment.getApplication());
		// Each squad gives counts per position. Squad 0 (2,5,5,3, 15 players, budget 0) passes, so
		// these act as the minimums and 0 counts as a positive budget.
		int[][] squads = { { 2, 5, 5, 3 }, { 1, 5, 5, 3 }, { 2, 4, 6, 3 }, { 2, 5, 4, 4 }, { 2, 5, 5, 2 }, { 3, 8, 8, 7 }, { 2, 5, 5, 3 } };
		String[] budgets = { "0", "0", "0", "0", "0", "0", "-1" };
		// The ticks that fail, per squad: the position, then "disponible" (4), under 15 (5), over 25 (6).
		String[] failing = { "", "05", "1", "2", "35", "6", "4" };
		for (int s = 0; s < squads.length; s++) {
			// Cloning keeps checkPlantilla from changing the shared test rows through the static
			// field.
			ConfLista.numFichados = squads[s].clone();
			Database.db.setVarSession("disponible", budgets[s]);
			assertEquals("squad " + s, failing[s].isEmpty(), ConfLista.checkPlantilla(ticks));
			String ko = "";
			for (int i = 0; i < 7; i++) {
				// A tick fails when it shows buttonticko. Indices are appended in order, so the
				// string can be compared with failing[s].
				if (shadowOf(ticks[i].getDrawable()).getCreatedFromResId() == R.drawable.buttonticko) ko += i;
			}
			assertEquals("squad " + s, failing[s], ko);
		}
	}
}
