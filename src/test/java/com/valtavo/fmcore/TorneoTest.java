/*
 * Drives the tournament screens reached from MainMenu. openLobby stores a session that is already
 * playing and follows the launcher to MainMenu. It then builds TorneoMain through an
 * ActivityController kept in lobby, so tests can pause, stop, restart and destroy it. Every
 * request goes to one page, and fields() reads the last one so tests can check the "accion" and
 * ids sent; server.reply changes the next answer to produce errors or other lists. Lobby
 * tournaments are child views found by name with page(), while rounds and standings are ListViews
 * whose rows are built with getView. Results go back up with backTo, and idle advances the main
 * looper to run the screens' timers.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtavo.fantasymanager.fcbarcelona.Inicio;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TorneoTest extends ScreenTest {

	/**
	 * Replies are set on the bare page name, while fields() adds ".php" to read the recorded
	 * request.
	 */
	private static final String PAGE = "torneos_android";

	/**
	 * Kept so each test's lobby can be torn down afterwards; it stays null when a test never opens
	 * it.
	 */
	private ActivityController<TorneoMain> lobby;

	/**
	 * The pause, stop, destroy order follows the lifecycle the controller must step through.
	 */
	@After
	public void closeLobby() {
		// onDestroy cancels the lobby's countdown timers.
		if (lobby != null) lobby.pause().stop().destroy();
	}

	@Test
	public void lobbyOpensOnTheFirstTabWithTournamentsAndSwitchesTabs() {
		TorneoMain main = openLobby();
		// Opening the lobby sends accion "torneos"; with tournaments in progress it shows the
		// first tab.
		assertEquals("torneos", fields().get("accion"));
		assertEquals("In progress", text(main, R.id.shp_tv_tab1));
		// Spring Cup is running, so its page has leave, enter and standings buttons and the rival
		// count. Autumn Trophy is over and offers the reward instead.
		View running = page(main, "Spring Cup");
		assertEquals("Round 2 of 3", text(running, R.id.item_torneo_main_en_curso_jornada));
		assertTrue(texts(running).containsAll(List.of("Leave", "Enter", "Standings", "4")));
		View over = page(main, "Autumn Trophy");
		assertTrue(texts(over).containsAll(List.of("This tournament is over.", "Claim reward")));
		assertFalse(shown(main, R.id.torneo_main_no_torneos));

		main.findViewById(R.id.shp_tv_tab2).performClick();
		// Budget costs are shown with thousands separators; a shield cost shows the bigshield icon
		// instead.
		assertEquals("250,000", text(page(main, "Coastal Cup"), R.id.item_torneo_main_coste_presupuesto));
		assertEquals("5", text(page(main, "Mountain Shield"), R.id.item_torneo_main_coste_presupuesto));
		assertEquals(R.drawable.bigshield, drawable(page(main, "Mountain Shield"), R.id.item_torneo_main_iv_coste_presupuesto));

		main.findViewById(R.id.shp_tv_tab3).performClick();
		// The locked tab shows the level needed and holds only this one page.
		assertTrue(texts(page(main, "Champions Trophy")).contains("Reach level 12 to unlock this tournament"));
		assertEquals(1, pages(main).getChildCount());
	}

	@Test
	public void closedTournamentsShowTheDisabledView() {
		// With torneos_abierto 0 the lobby shows the server's disabled text in place of the pages.
		server.reply(PAGE, "{\"torneos_abierto\":0,\"textos\":{\"torneos\":{\"torneos_desactivados\":\"Tournaments are closed for now.\"}}}");
		TorneoMain main = openLobby();
		assertEquals("Tournaments are closed for now.", text(main, R.id.torneo_main_no_torneos));
		assertTrue(shown(main, R.id.torneo_main_no_torneos));
		assertFalse(shown(main, R.id.torneo_main_scroll));
		// The tab bar is made invisible rather than gone, so it keeps its space.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tienda_barra_tabs).getVisibility());
	}

	@Test
	public void rowOpensItsRewardTiersAndItsDetailsAfterTheLobbyWasStopped() {
		TorneoMain main = openLobby();
		main.findViewById(R.id.shp_tv_tab2).performClick();
		// The reward button sends accion "recompensas" with the row's id and opens
		// TorneoRecompensa.
		page(main, "Coastal Cup").findViewById(R.id.item_torneo_main_bt_recompensa).performClick();
		TorneoRecompensa rewards = next(main, TorneoRecompensa.class);
		assertEquals("recompensas", fields().get("accion"));
		assertEquals("42", fields().get("id_torneo"));
		assertEquals("Gold Silver Bronze", text(rewards, R.id.item_torneo_recompensa_oro_nombre) + " "
				+ text(rewards, R.id.item_torneo_recompensa_plata_nombre) + " " + text(rewards, R.id.item_torneo_recompensa_bronce_nombre));
		assertEquals("500,000€ 250,000€ 100,000€", text(rewards, R.id.item_torneo_recompensa_oro_pre) + " "
				+ text(rewards, R.id.item_torneo_recompensa_plata_pre) + " " + text(rewards, R.id.item_torneo_recompensa_bronce_pre));
		assertEquals("Golden boots", text(rewards, R.id.item_torneo_recompensa_vg_nombre));
		// Silver's shield reward is shown while bronze's is hidden.
		assertTrue(shown(rewards, R.id.item_torneo_recompensa_tv_plata_esc));
		assertFalse(shown(rewards, R.id.item_torneo_recompensa_tv_bronce_esc));

		// The host stops the lobby while the rewards cover it, and restarts it when they close.
		lobby.pause().stop();
		// Closing only finishes the rewards screen. After the restart the lobby's rows must still
		// respond, which the details button proves.
		rewards.findViewById(R.id.torneo_descripcion_close).performClick();
		assertTrue(rewards.isFinishing());
		lobby.restart().resume();
		page(main, "Coastal Cup").findViewById(R.id.item_torneo_main_bt_descripcion).performClick();
		TorneoDescripcion details = next(main, TorneoDescripcion.class);
		assertEquals("Coastal Cup", text(details, R.id.item_torneo_descripcion_nombre));
		assertEquals("4", text(details, R.id.item_torneo_descripcion_tv_num_rivales));
		assertEquals("Clubs from the coast meet in a three-round league.", text(details, R.id.item_torneo_descripcion_desc));
	}

	@Test
	public void signUpShowsTheServersTextAndLeavingAsksFirst() {
		// The reply has only one available tournament and nothing in progress, and the server
		// supplies the sign-up text.
		server.reply(PAGE, "{\"torneos_abierto\":1,\"textos\":{\"torneos\":{\"empezar_torneo\":\"Sign up\"}},\"torneos\":{\"en_curso\":[],"
				+ "\"disponible\":[{\"id\":\"42\",\"nombre\":\"Coastal Cup\",\"num_rivales\":\"3\",\"comienza_en\":0,\"coste_escudos\":\"0\","
				+ "\"coste_presupuesto\":\"250000\"}],\"bloqueado\":[]}}");
		TorneoMain main = openLobby();
		// Nothing in progress: the lobby opens on the available tab.
		assertEquals("Sign up", text(page(main, "Coastal Cup"), R.id.item_torneo_main_bt_empezar_torneo));
		// Cleared so that fields() afterwards reads the sign-up request and not the lobby load.
		server.reset();

		page(main, "Coastal Cup").findViewById(R.id.item_torneo_main_bt_empezar_torneo).performClick();
		waitFor("the sign-up reply", () -> shown(main, R.id.inc_dlg_alert_raiz));
		assertEquals("alta", fields().get("accion"));
		assertEquals("42", fields().get("id_torneo"));
		assertEquals("You have signed up for the tournament. Good luck!", text(main, R.id.inc_dlg_alert_texto));
		// After signing up the row changes to its in-progress form with an enter button.
		assertNotNull(page(main, "Coastal Cup").findViewById(R.id.item_torneo_main_en_curso_entrar_torneo));
		assertEquals(3, pages(main).getChildCount());

		page(main, "Spring Cup").findViewById(R.id.item_torneo_main_en_curso_abandonar_torneo).performClick();
		// The leave button only asks first: no request is sent until the dialog is accepted, so
		// accion is still "alta".
		assertTrue(shown(main, R.id.dlg_ll_borrar_general));
		assertEquals("alta", fields().get("accion"));
		main.findViewById(R.id.inc_dlg_borrar_general_aceptar).performClick();
		waitFor("the leave reply", () -> "You have left the tournament.".equals(text(main, R.id.inc_dlg_alert_texto)));
		assertEquals("baja", fields().get("accion"));
		// Leaving sends "baja" for Spring Cup, whose id is 41, and the confirm dialog closes.
		assertEquals("41", fields().get("id_torneo"));
		assertFalse(shown(main, R.id.dlg_ll_borrar_general));
		assertEquals(1, pages(main).getChildCount());
	}

	@Test
	public void signUpWithoutEnoughMoneyOffersMore() {
		TorneoMain main = openLobby();
		main.findViewById(R.id.shp_tv_tab2).performClick();
		// Error type 2 brings up the more-money offer with the budget icon in place of the plain
		// alert.
		server.reply(PAGE, "{\"torneos_abierto\":1,\"error\":{\"tipo\":2,\"texto\":\"Not enough money\"}}");
		page(main, "Coastal Cup").findViewById(R.id.item_torneo_main_bt_empezar_torneo).performClick();
		waitFor("the more-money offer", () -> shown(main, R.id.plusx));
		assertEquals(R.drawable.extrabigbudget, drawable(main, R.id.plusx_icon));
		assertFalse(shown(main, R.id.inc_dlg_alert_raiz));
	}

	@Test
	public void laterTournamentCountsDownAndThenOffersSignUp() {
		TorneoMain main = openLobby();
		main.findViewById(R.id.shp_tv_tab2).performClick();
		View night = page(main, "Night Cup");
		// ll_4 holds the countdown and ll_3 the sign-up button. The countdown shows first and
		// gives way to the sign-up once it runs out.
		assertTrue(night.findViewById(R.id.ll_4).isShown());
		assertFalse(night.findViewById(R.id.ll_3).isShown());
		// The countdown text shows days, hours, minutes and seconds, with two digits each.
		waitFor("the countdown", () -> text(night, R.id.item_torneo_main_cuenta_atras).matches("00d 00h 00min 0[1-3]s"));
		waitFor("the sign-up", () -> night.findViewById(R.id.ll_3).isShown());
		assertFalse(night.findViewById(R.id.ll_4).isShown());
		night.findViewById(R.id.item_torneo_main_bt_empezar_torneo).performClick();
		waitFor("the sign-up reply", () -> shown(main, R.id.inc_dlg_alert_raiz));
		// The sign-up that follows the countdown sends the id of Night Cup.
		assertEquals("45", fields().get("id_torneo"));
	}

	@Test
	public void roundsCanBeBrowsedAndAFailedPlayKeepsThem() {
		TorneoInMain rounds = openRounds();
		// Entering a tournament sends accion "jornadas"; round 2 of 3 is the current one, so the
		// play button names it.
		assertEquals("jornadas", fields().get("accion"));
		assertEquals("Spring Cup", text(rounds, R.id.torneo_in_main_empieza));
		assertEquals("Round 2 of 3", text(rounds, R.id.torneo_in_main_jornada_activa));
		assertEquals("Play round - 2", text(rounds, R.id.torneo_in_main_disputar_jornada));
		// The second row of the current round uses the away cell.
		assertEquals(R.drawable.torneo_cell_vs_visitante, drawable(row(rounds, 1), R.id.item_torneo_in_main_fila_cell));

		rounds.findViewById(R.id.torneo_in_main_anterior).performClick();
		assertEquals("Round 1 of 3", text(rounds, R.id.torneo_in_main_jornada_activa));
		assertEquals("2 - 1", text(row(rounds, 0), R.id.item_torneo_in_main_fila_res_txt));
		// A past round shows its results and hides the lower layer.
		assertFalse(shown(rounds, R.id.torneo_in_main_rl_capa_inferior));
		rounds.findViewById(R.id.torneo_in_main_siguiente).performClick();

		// Error type 1 shows the server's text in the plain alert; the request still carried
		// accion "partidos" for round 2.
		server.reply(PAGE, "{\"torneos_abierto\":1,\"error\":{\"tipo\":1,\"texto\":\"This round is not open yet.\"}}");
		rounds.findViewById(R.id.torneo_in_main_disputar_jornada).performClick();
		waitFor("the error text", () -> shown(rounds, R.id.inc_dlg_alert_raiz));
		assertEquals("This round is not open yet.", text(rounds, R.id.inc_dlg_alert_texto));
		assertEquals("partidos", fields().get("accion"));
		assertEquals("2", fields().get("jornada"));
		// Round 1 still lists its two matches after the failure, and the play button still names
		// round 2, so the failed play left the loaded rounds in place.
		rounds.findViewById(R.id.torneo_in_main_anterior).performClick();
		assertEquals(2, ((ListView) rounds.findViewById(R.id.torneo_in_main_lista)).getAdapter().getCount());
		assertEquals("Play round - 2", text(rounds, R.id.torneo_in_main_disputar_jornada));

		// Error type 4 brings up the more-energy offer with its own icon.
		server.reply(PAGE, "{\"torneos_abierto\":1,\"error\":{\"tipo\":4,\"texto\":\"Not enough energy\"}}");
		rounds.findViewById(R.id.torneo_in_main_siguiente).performClick();
		rounds.findViewById(R.id.torneo_in_main_disputar_jornada).performClick();
		waitFor("the more-energy offer", () -> shown(rounds, R.id.plusx));
		assertEquals(R.drawable.extrabigenergy, drawable(rounds, R.id.plusx_icon));
	}

	@Test
	public void playedRoundShowsTheResultsThenTheMatchAndLeadsToTheStandings() {
		TorneoInMain rounds = openRounds();
		rounds.findViewById(R.id.torneo_in_main_disputar_jornada).performClick();
		TorneoDisputarJornada results = next(rounds, TorneoDisputarJornada.class);
		assertEquals("Round 2", text(results, R.id.torneo_disputar_jornada_jornada));
		assertEquals("2 - 2", text(results, R.id.item_torneo_disputar_jornada_fila_res));
		assertFalse(shown(results, R.id.torneo_disputar_jornada_continuar));
		// After three seconds the result line gives way to "VS" with the rival's name, and the
		// continue button appears.
		idle(3);
		assertEquals("VS", text(results, R.id.item_torneo_disputar_jornada_fila_res));
		assertEquals("Coach United", text(results, R.id.item_torneo_disputar_jornada_eq2_nombre));
		assertTrue(shown(results, R.id.torneo_disputar_jornada_continuar));
		// Four more seconds let the loop run out; the check below proves no task is left scheduled
		// far ahead.
		idle(4);
		// The 3-second loop has ended: nothing is left scheduled that far ahead.
		assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 1000);

		results.findViewById(R.id.torneo_disputar_jornada_continuar_bt).performClick();
		JugarProcesando playing = next(results, JugarProcesando.class);
		// Five seconds let the processing screen move on to the match result.
		idle(5);
		JugarResultado match = next(playing, JugarResultado.class);
		assertEquals("3 - 1", text(match, R.id.jres_marcador));
		assertEquals("Northgate Albion", text(match, R.id.jres_name2));
		assertEquals("Continue", text(match, R.id.jres_bot_otro_adv));
		// Cleared so that fields() below reads the standings request.
		server.reset();
		match.findViewById(R.id.jres_bot_otro_adv).performClick();

		// The same result code is passed up each level, from match result to processing to round
		// results. The rounds screen then opens the standings.
		assertEquals(701, backTo(playing, match));
		assertEquals(701, backTo(results, playing));
		assertEquals(701, backTo(rounds, results));
		TorneoClasificacion standings = next(rounds, TorneoClasificacion.class);
		assertEquals("clasificacion", fields().get("accion"));
		assertEquals("41", fields().get("id_torneo"));
		assertEquals("Spring Cup", text(standings, R.id.torneo_clasificacion_empieza));
		// Round 2 of 3 was played: the tournament goes on, so there is no reward to claim yet.
		assertFalse(shown(standings, R.id.ll_4));
		// The standings list four rows.
		assertEquals(4, ((ListView) standings.findViewById(R.id.torneo_clasificacion_lista)).getAdapter().getCount());
	}

	@Test
	public void finishedTournamentStandingsClaimTheRewardAndReturnToARefreshedLobby() {
		TorneoMain main = openLobby();
		page(main, "Autumn Trophy").findViewById(R.id.item_torneo_main_en_curso_obtener_recompensa).performClick();
		TorneoClasificacion standings = next(main, TorneoClasificacion.class);
		assertEquals("44", fields().get("id_torneo"));
		ListView table = (ListView) standings.findViewById(R.id.torneo_clasificacion_lista);
		View first = table.getAdapter().getView(0, null, table);
		// The first row reads the position with "º", the name and the value in column 01.
		assertEquals("1º Coach United 9", text(first, R.id.item_torneo_clasificacion_fila_posicion) + " "
				+ text(first, R.id.item_torneo_clasificacion_fila_name) + " " + text(first, R.id.item_torneo_clasificacion_fila_01));
		// The first row uses the selected background and the second row the plain one.
		assertEquals(R.drawable.torneo_clasificacion_fila_sel, drawable(first, R.id.item_torneo_clasificacion_iv_fondo));
		assertEquals(R.drawable.torneo_clasificacion_fila, drawable(table.getAdapter().getView(1, null, table), R.id.item_torneo_clasificacion_iv_fondo));
		assertEquals("Claim reward", text(standings, R.id.item_torneo_main_en_curso_obtener_recompensa));

		standings.findViewById(R.id.item_torneo_main_en_curso_obtener_recompensa).performClick();
		TorneoObtenerRecompensa reward = next(standings, TorneoObtenerRecompensa.class);
		// Claiming sends accion "finalizar" for tournament 44.
		assertEquals("finalizar", fields().get("accion"));
		assertEquals("44", fields().get("id_torneo"));
		assertEquals("Autumn Trophy", text(reward, R.id.torneo_obtener_recompensa_nombre));
		assertEquals("You finished 1st of 4", text(reward, R.id.torneo_obtener_recompensa_has_quedado));
		assertTrue(shown(reward, R.id.torneo_obtener_recompensa_oro));
		assertEquals("500,000€", text(reward, R.id.torneo_obtener_recompensa_oro_pre));
		// The level-up panel shows over the reward, and its skip button hides it.
		assertTrue(shown(reward, R.id.ll_subirnivel));
		reward.findViewById(R.id.lvlup_bot_skip).performClick();
		assertFalse(shown(reward, R.id.ll_subirnivel));

		// The claimed tournament is no longer in the lobby's reply.
		server.reply(PAGE, "{\"torneos_abierto\":1,\"torneos\":{\"en_curso\":[{\"id\":\"41\",\"nombre\":\"Spring Cup\",\"num_rivales\":\"3\","
				+ "\"jornada_actual\":\"2\",\"tot_jornadas\":\"3\"}],\"disponible\":[],\"bloqueado\":[]}}");
		// Closing the reward returns 703, which is handed back through the standings to the lobby.
		// The lobby reloads and gets the reply set above.
		reward.findViewById(R.id.torneo_obtener_recompensa_close).performClick();
		assertEquals(703, backTo(standings, reward));
		assertEquals(703, backTo(main, standings));
		// The reload is asynchronous, so the test waits until only Spring Cup's page is left.
		waitFor("the refreshed lobby", () -> pages(main).getChildCount() == 1);
		assertEquals("torneos", fields().get("accion"));
		assertNotNull(page(main, "Spring Cup"));
	}

	/** In the game: the launcher goes on to the main menu, whose button opens the lobby. */
	private TorneoMain openLobby() {
		// A "jugando" of "1" sends the launcher to MainMenu.
		storeSession("login_i", "1", "jugando", "1", "email", "coach@example.com", "user_rm", "1001");
		MainMenu menu = next(start(Inicio.class, null), MainMenu.class);
		menu.findViewById(R.id.mm_tv_playtournament).performClick();
		// started(menu, TorneoMain.class) supplies the intent that MainMenu used. The lobby is
		// rebuilt from it through a controller, and setup() takes it through create, start and
		// resume.
		lobby = Robolectric.buildActivity(TorneoMain.class, started(menu, TorneoMain.class)).setup();
		return lobby.get();
	}

	private TorneoInMain openRounds() {
		TorneoMain main = openLobby();
		// Spring Cup is the tournament in progress, so its enter button opens the rounds.
		page(main, "Spring Cup").findViewById(R.id.item_torneo_main_en_curso_entrar_torneo).performClick();
		return next(main, TorneoInMain.class);
	}

	/** Hands the finished child's result to the screen that started it, as the host does. */
	private static int backTo(Activity parent, Activity child) {
		// The child must have finished first; only the result code is passed, with no data intent.
		assertTrue(child.getClass().getSimpleName() + " finishes", child.isFinishing());
		int code = shadowOf(child).getResultCode();
		shadowOf(parent).receiveResult(child.getIntent(), code, null);
		return code;
	}

	private static void idle(int seconds) {
		// Runs the main looper's tasks due within that many seconds and moves its clock forward,
		// which drives the screens' timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static Map<String, String> fields() {
		// Reads the last request recorded for the tournament page, so each check sees only the
		// latest call.
		return server.last(PAGE + ".php").fields;
	}

	private static ViewGroup pages(TorneoMain main) {
		// The scroll view's single child holds one page per tournament.
		return (ViewGroup) ((ViewGroup) main.findViewById(R.id.torneo_main_scroll)).getChildAt(0);
	}

	private static View page(TorneoMain main, String name) {
		ViewGroup pages = pages(main);
		for (int i = 0; i < pages.getChildCount(); i++) {
			// Pages are matched by their name text; a miss fails with every text in the pages
			// listed.
			if (name.equals(text(pages.getChildAt(i), R.id.item_torneo_main_tv_nombre))) return pages.getChildAt(i);
		}
		throw new AssertionError("no page " + name + " in " + texts(pages));
	}

	private static View row(TorneoInMain rounds, int pos) {
		ListView list = (ListView) rounds.findViewById(R.id.torneo_in_main_lista);
		// A null convertView makes the adapter build a fresh row for any position.
		return list.getAdapter().getView(pos, null, list);
	}

	private static int drawable(Activity a, int id) {
		// getCreatedFromResId gives the resource id the image was loaded from, so tests can
		// compare it with R.drawable ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int drawable(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
