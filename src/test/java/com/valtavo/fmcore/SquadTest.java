/*
 * Walks through the team and club hubs, the squad list, the player card, the lineup steps and the
 * points table. Every test begins from a stored session and the launcher, and clicks its way to
 * the screen under test. It sets server replies before the click that triggers their request, then
 * waits on the main looper for the outcome. Replies set with reply() stay in place until
 * server.reset(), which is why some tests reset before clicking again. List rows are read by
 * building them through the adapter, so off-screen rows are found too.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtavo.fantasymanager.fcbarcelona.Inicio;
import com.valtavo.utils.Database;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SquadTest extends ScreenTest {

	/** The squad that the server sends after the dismissal (two players left, to tell it from the first one). */
	private static final String SQUAD_AFTER_DISMISSAL = "{\"plantilla\":{\"porteros\":[{\"id_jugador\":101,\"nombre\":\"Tom Hale\",\"posicion\":1,\"ef\":92}],"
			+ "\"medios\":[{\"id_jugador\":108,\"nombre\":\"Alex Reed\",\"posicion\":3,\"ef\":88}]},\"session\":{\"max_jug_plantilla\":25}}";

	@Test
	@SuppressWarnings("unchecked")
	public void teamAndClubHubsOpenEachScreenWithItsPage() {
		// Each row holds a button id, the screen it must open, and the page that screen must
		// request; null means no PHP request at all.
		Object[][] buttons = {
				{ R.id.eq_bot_convocatoria, TeamFile.class, "ficha_equipo_android.php" },
				{ R.id.eq_bot_plantilla, Plantilla.class, "plantilla_android.php" },
				{ R.id.eq_bot_alineacion, Alineacion.class, "alineacion_android.php" },
				{ R.id.eq_bot_fisico, Entrenamiento.class, "plantilla2_android.php" },
				{ R.id.eq_bot_tabla, TablaPtos.class, null },
				{ R.id.eq_bot_fichajes, Fichajes.class, "mercado_android.php" },
				{ R.id.cl_bot_trabajos, Works.class, "trabajos_android.php" },
				{ R.id.cl_bot_socios, Socios.class, "socios_android.php" },
				{ R.id.cl_bot_banco, Banco.class, "banco_android.php" },
				{ R.id.cl_bot_ranking, Ranking.class, "ranking_android.php" },
				{ R.id.cl_bot_premios, Premios.class, "premios_android.php" },
				{ R.id.cl_bot_sprint, Sprints.class, "sprints_android.php" } };
		MainMenu menu = inGame();
		Activity hub = null;
		for (Object[] b : buttons) {
			// The hubs are opened when the first button of each group comes up, and both are
			// opened from the same menu.
			if (b[0].equals(R.id.eq_bot_convocatoria)) hub = openHub(menu, R.id.mm_bot_equipo, Equipo.class);
			if (b[0].equals(R.id.cl_bot_trabajos)) hub = openHub(menu, R.id.mm_bot_club, Club.class);
			// Resetting before each click means the checks see only requests made by the newly
			// opened screen.
			server.reset();
			hub.findViewById((Integer) b[0]).performClick();
			Activity screen = next(hub, (Class<? extends Activity>) b[1]);
			assertFalse(screen.getClass().getSimpleName(), screen.isFinishing());
			if (b[2] == null) assertTrue(server.requests().stream().noneMatch(r -> r.page.endsWith(".php")));
			else assertNotNull((String) b[2], server.last((String) b[2]));
		}
	}

	@Test
	public void squadListsPlayersByPositionAndIconsHideAGroup() {
		Plantilla squad = openSquad();
		// 17 is the sum of the icon counts 2+5+6+4, and 25 is the session's squad limit.
		assertEquals("17/25", text(squad, R.id.plan_tv_contador));
		assertEquals("x2 x5 x6 x4", text(squad, R.id.plan_num_jug1) + " " + text(squad, R.id.plan_num_jug2) + " "
				+ text(squad, R.id.plan_num_jug3) + " " + text(squad, R.id.plan_num_jug4));
		ListView list = (ListView) squad.findViewById(R.id.lista);
		// The adapter has one extra row at position 0 ahead of the players.
		assertEquals(1 + 17, list.getAdapter().getCount());
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("Tom Hale", text(first, R.id.ipln_nombre));
		assertEquals("1 14 92%", text(first, R.id.ipln_ataque) + " " + text(first, R.id.ipln_defensa) + " " + text(first, R.id.ipln_efisico));
		assertEquals(R.drawable.lineuplineup, shadowOf(((ImageView) first.findViewById(R.id.ipln_alineacion)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.lineupbench, shadowOf(((ImageView) row(list, "Sam Ortiz").findViewById(R.id.ipln_alineacion)).getDrawable()).getCreatedFromResId());

		// The goalkeeper icon hides that group of two, leaving 15 rows; the counter still shows
		// the full squad. A second click brings the group back.
		squad.findViewById(R.id.plan_iv_juggk).performClick();
		assertEquals(1 + 15, list.getAdapter().getCount());
		assertEquals("Leo Grant", text(list.getAdapter().getView(1, null, list), R.id.ipln_nombre));
		assertEquals("17/25", text(squad, R.id.plan_tv_contador));
		squad.findViewById(R.id.plan_iv_juggk).performClick();
		assertEquals(1 + 17, list.getAdapter().getCount());

		// The card opens with the player's id sent as ident.
		row(list, "Owen Pike").findViewById(R.id.ipln_bg).performClick();
		FichaJugador card = next(squad, FichaJugador.class);
		assertEquals("110", server.last("plantilla_ficha_jug_android.php").fields.get("ident"));
		assertEquals("Owen Pike", text(card, R.id.fich_nombre));
	}

	@Test
	public void refreshDeliveredToTheOpenSquadShowsTheServersError() {
		// The reply holds only an error, which is shown when the screen opens. The dialog is
		// dismissed so that the one shown after the new intent can be told apart.
		server.reply("plantilla_android", "{\"plantilla\":{},\"error_txt\":\"Your squad is over the limit.\"}");
		ActivityController<Plantilla> squad = openSquadController();
		ShadowDialog.getLatestDialog().dismiss();
		squad.newIntent(new Intent(squad.get(), Plantilla.class));
		assertEquals("Your squad is over the limit.", dialogText());
	}

	@Test
	public void trainingShowsTheErrorOrTheNewFitnessAndSpendsEnergy() {
		FichaJugador card = openCard("Owen Pike");
		assertEquals("78%", text(card, R.id.fich_efisico));
		// While the error reply is set, the fitness stays at 78% and no transition view appears.
		server.reply("entrenamiento_android", "{\"error\":{\"tipo\":1,\"texto\":\"Not enough energy to train.\"}}");
		card.findViewById(R.id.fich_bot_entrenar).performClick();
		waitFor("the error", () -> "Not enough energy to train.".equals(dialogText()));
		assertEquals("78%", text(card, R.id.fich_efisico));
		assertFalse(shown(card, R.id.all_transicion));
		ShadowDialog.getLatestDialog().dismiss();

		// The reset drops the error reply, so the default training reply applies.
		server.reset();
		card.findViewById(R.id.fich_bot_entrenar).performClick();
		// 78% to 88% shows as +10%, and the energy goes from the stored 20 to 15, both on screen
		// and in the session.
		waitFor("the new fitness", () -> "88%".equals(text(card, R.id.fich_efisico)));
		assertEquals("110", server.last("entrenamiento_android.php").fields.get("jugador"));
		assertEquals("+10%", text(card, R.id.trained_amount));
		waitFor("the energy spent", () -> "15".equals(text(card, R.id.mm_tv_energia)));
		assertEquals("15", Database.db.getVarSession("energia"));

		// A second training in the same visit gains from the new fitness.
		server.reply("entrenamiento_android", "{\"ef\":96,\"energia\":5}");
		card.findViewById(R.id.fich_bot_entrenar).performClick();
		waitFor("the second fitness", () -> "96%".equals(text(card, R.id.fich_efisico)));
		assertEquals("+8%", text(card, R.id.trained_amount));
	}

	@Test
	public void dismissingAPlayerReturnsToTheRefreshedSquad() {
		FichaJugador card = openCard("Owen Pike");
		card.findViewById(R.id.fich_bot_despedir).performClick();
		assertTrue(dialogText().endsWith("Owen Pike (1.200.000€)?"));
		// The reply is set before confirming so that the squad reopened afterwards shows the
		// smaller list.
		server.reply("plantilla_android", SQUAD_AFTER_DISMISSAL);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_boton_positivo).performClick();
		waitFor("the server's message", () -> dialogText().startsWith("The player has left"));
		assertEquals("110", server.last("despedir_jug_android.php").fields.get("ident"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_boton_neutral).performClick();
		Plantilla squad = next(card, Plantilla.class);
		// Two players remain out of the reply's max_jug_plantilla of 25.
		assertEquals("2/25", text(squad, R.id.plan_tv_contador));
	}

	@Test
	public void legendShowsItsCountdownAndCannotBeDismissed() {
		FichaJugador card = openCard("Victor Salas");
		// The button is disabled, so clicking it opens no confirm dialog.
		assertFalse(card.findViewById(R.id.fich_bot_despedir).isEnabled());
		assertEquals("Legends cannot be sold: he stays until his time is up.", text(card, R.id.fich_despedir));
		waitFor("the countdown", () -> text(card, R.id.ficha_jugador_tv_contador).matches("\\d+ d\\. \\d+ h\\. \\d+ min\\."));
		card.findViewById(R.id.fich_bot_despedir).performClick();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void lineupIsChangedInTwoStepsAndShownAgain() {
		Alineacion lineup = openLineup();
		assertEquals("74 (+18) 86%", text(lineup, R.id.ali_tv_media_attack) + " " + text(lineup, R.id.ali_tv_media_attack_suma) + " " + text(lineup, R.id.ali_tv_media_fisico));
		assertEquals("Nick Ford", text(lineup, R.id.ali_tv_f4j1));
		assertFalse(shown(lineup, R.id.ali_ll_f4j3));
		assertEquals("Sam Ortiz", text(lineup, R.id.aliban_nombre1));

		lineup.findViewById(R.id.ali_bot_modificar).performClick();
		Alineacion2 starters = next(lineup, Alineacion2.class);
		ListView list = (ListView) starters.findViewById(R.id.lista);
		// Too few starters: the server refuses and the screen stays.
		row(list, "Eddie Lowe").findViewById(R.id.iali2_bg).performClick();
		server.reply("alineacion_mod2_android", "{\"exito\":false,\"msg\":\"You need eleven starters.\"}");
		starters.findViewById(R.id.ali2_bot_modificar).performClick();
		waitFor("the refusal", () -> "You need eleven starters.".equals(dialogText()));
		assertEquals("[101,103,104,105,106,108,109,110,111,113]", server.last("alineacion_mod2_android.php").fields.get("titulares"));
		assertNull(shadowOf(starters).getNextStartedActivity());
		ShadowDialog.getLatestDialog().dismiss();

		// Selecting the player again restores eleven starters, and the reset drops the refusal
		// reply.
		row(list, "Eddie Lowe").findViewById(R.id.iali2_bg).performClick();
		server.reset();
		starters.findViewById(R.id.ali2_bot_modificar).performClick();
		// The controller is kept so that the screen can be recreated.
		ActivityController<Alineacion3> benchControl = Robolectric.buildActivity(Alineacion3.class, started(starters, Alineacion3.class)).setup();
		Alineacion3 bench = benchControl.get();
		assertEquals("74 (+18)", text(bench, R.id.ali_tv_media_attack) + " " + text(bench, R.id.ali_tv_media_attack_suma));
		// The header survives a recreation of the screen.
		bench = benchControl.recreate().get();
		assertEquals("74 (+18) 86%", text(bench, R.id.ali_tv_media_attack) + " " + text(bench, R.id.ali_tv_media_attack_suma) + " " + text(bench, R.id.ali_tv_media_fisico));

		ListView benchList = (ListView) bench.findViewById(R.id.lista);
		View top = benchList.getAdapter().getView(0, null, benchList);
		assertEquals(View.INVISIBLE, top.findViewById(R.id.iali3_arrowup).getVisibility());
		// The first row's Up word hides with its arrow.
		assertEquals(View.INVISIBLE, ((View) top.findViewById(R.id.iali3_arrowup).getParent()).getVisibility());
		// Moving the top row down swaps it with the next one, so another name comes first.
		top.findViewById(R.id.iali3_arrowdown).performClick();
		assertEquals("Joe Marsh", text(benchList.getAdapter().getView(0, null, benchList), R.id.iali3_nombre));
		bench.findViewById(R.id.ali3_bot_modificar).performClick();
		Intent again = started(bench, Alineacion.class);
		// The bench ids are sent in their new order.
		assertEquals("[107,102,112,117,115,116]", server.last("alineacion_mod_android.php").fields.get("suplentes"));
		// Only the clear-top bit is checked; other flags may also be set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Alineacion shownAgain = start(Alineacion.class, again);
		assertEquals("Nick Ford", text(shownAgain, R.id.ali_tv_f4j1));
	}

	@Test
	public void starterSelectionCountsAndSumsByPosition() {
		// The existing numbers work out as 4*1 + 4*2 + 2*3 = 18.
		Alineacion2 starters = openStarters();
		assertEquals("x1 x4 x4 x2", iconNumbers(starters));
		// Attack 74 with bonuses 0/1/2/3 by position: 4 defenders, 4 midfielders, 2 strikers give +18.
		assertEquals("74 (+18) 95 (+17) 86%", header(starters));
		ListView list = (ListView) starters.findViewById(R.id.lista);
		// Dropping a striker takes off 3, so the bonus goes from 18 to 15.
		row(list, "Nick Ford").findViewById(R.id.iali2_bg).performClick();
		assertEquals("x1 x4 x4 x1", iconNumbers(starters));
		assertEquals("61 (+15) 93 (+16) 86%", header(starters));
		row(list, "Pat Kerr").findViewById(R.id.iali2_bg).performClick();
		assertEquals("x1 x4 x4 x2", iconNumbers(starters));
		assertEquals("72 (+18) 94 (+17) 87%", header(starters));

		// The forward icon only filters the list; the selection and its counts stay the same.
		starters.findViewById(R.id.ali2_iv_jugfw).performClick();
		assertEquals(13, list.getAdapter().getCount());
		assertEquals("x1 x4 x4 x2", iconNumbers(starters));

		starters.findViewById(R.id.ali2_ayuda_alineacion).performClick();
		Alineacion2Dlg help = next(starters, Alineacion2Dlg.class);
		help.findViewById(R.id.alidlg_bot_close).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void pointsTableOpensClosesAndLeadsToTheHelp() {
		Equipo team = openHub(inGame(), R.id.mm_bot_equipo, Equipo.class);
		team.findViewById(R.id.eq_bot_tabla).performClick();
		TablaPtos table = next(team, TablaPtos.class);
		assertFalse(shown(table, R.id.ll_dlg_tabla));
		table.findViewById(R.id.tabla_botvertabla).performClick();
		assertTrue(shown(table, R.id.ll_dlg_tabla));
		table.findViewById(R.id.tabla_bot_close).performClick();
		assertFalse(shown(table, R.id.ll_dlg_tabla));
		table.findViewById(R.id.tabla_botvertabla).performClick();
		// Back is consumed to close the open table, and the screen does not finish.
		assertTrue(table.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(shown(table, R.id.ll_dlg_tabla));
		assertFalse(table.isFinishing());

		table.findViewById(R.id.iv_more_info).performClick();
		// The help screen is given its page as the url extra.
		assertEquals("portada&ancla=ejemplo", started(table, Ayuda.class).getStringExtra("url"));
	}

	// ------------------------------------------------------------------ the way in

	private static MainMenu inGame() {
		// Energy 20 of 30 is the starting value that the training test sees drop to 15.
		storeSession("login_i", "1", "jugando", "1", "email", "coach@example.com", "energia", "20", "energia_maxima", "30");
		return next(start(Inicio.class, null), MainMenu.class);
	}

	private static <T extends Activity> T openHub(MainMenu menu, int button, Class<T> hub) {
		menu.findViewById(button).performClick();
		return next(menu, hub);
	}

	/**
	 * Returns the controller so that a test can deliver a new intent to the running squad screen.
	 */
	private static ActivityController<Plantilla> openSquadController() {
		Equipo team = openHub(inGame(), R.id.mm_bot_equipo, Equipo.class);
		team.findViewById(R.id.eq_bot_plantilla).performClick();
		return Robolectric.buildActivity(Plantilla.class, started(team, Plantilla.class)).setup();
	}

	private static Plantilla openSquad() {
		Equipo team = openHub(inGame(), R.id.mm_bot_equipo, Equipo.class);
		team.findViewById(R.id.eq_bot_plantilla).performClick();
		return next(team, Plantilla.class);
	}

	private static FichaJugador openCard(String name) {
		Plantilla squad = openSquad();
		row((ListView) squad.findViewById(R.id.lista), name).findViewById(R.id.ipln_bg).performClick();
		return next(squad, FichaJugador.class);
	}

	private static Alineacion openLineup() {
		Equipo team = openHub(inGame(), R.id.mm_bot_equipo, Equipo.class);
		team.findViewById(R.id.eq_bot_alineacion).performClick();
		return next(team, Alineacion.class);
	}

	private static Alineacion2 openStarters() {
		Alineacion lineup = openLineup();
		lineup.findViewById(R.id.ali_bot_modificar).performClick();
		return next(lineup, Alineacion2.class);
	}

	// ------------------------------------------------------------------ reading the screens

	/** The row of the list that shows the player's name (the list's rows are built as the list would). */
	private static View row(ListView list, String name) {
		// Builds each row through the adapter, so off-screen rows are found too; a missing name
		// fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(name)) return row;
		}
		throw new AssertionError(name + " not in the list");
	}

	private static String iconNumbers(Activity a) {
		return text(a, R.id.ali2_num_jug1) + " " + text(a, R.id.ali2_num_jug2) + " " + text(a, R.id.ali2_num_jug3) + " " + text(a, R.id.ali2_num_jug4);
	}

	/**
	 * The order is attack, attack bonus, defense, defense bonus, fitness, matching the expected
	 * strings.
	 */
	private static String header(Activity a) {
		return text(a, R.id.ali_tv_media_attack) + " " + text(a, R.id.ali_tv_media_attack_suma) + " " + text(a, R.id.ali_tv_media_defense) + " "
				+ text(a, R.id.ali_tv_media_defense_suma) + " " + text(a, R.id.ali_tv_media_fisico);
	}
}
