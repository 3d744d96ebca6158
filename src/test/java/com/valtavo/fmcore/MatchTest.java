/*
 * Runs the match flow end to end under Robolectric. Each test stores a logged-in session, follows
 * the launcher to the main menu and opens the play screen, then clicks through opponent rows, the
 * processing screen and the result screen. It checks both the rendered views and the form fields
 * the app posted, which the inherited server records. The helpers at the bottom build that chain,
 * so each test starts from fresh activities with the same session. Checks that use server.last
 * read only the most recent request to a page, so each one must follow the action that sends it
 * and come before any later request to that page.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.fantasymanager.fcbarcelona.Inicio;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MatchTest extends ScreenTest {

	/**
	 * The first load must send este_juego 0 with cambia_juego 1. Picking another league reloads
	 * the list and sends that game's id, 22, which later reaches the rival sheet request as
	 * juego_rival.
	 */
	@Test
	public void playScreenShowsTheTeamAndTheOpponentsAndItsButtonsOpenTheirScreens() {
		JugarPartido play = openPlay();
		assertEquals("0", server.last("partidos_android.php").fields.get("este_juego"));
		assertEquals("1", server.last("partidos_android.php").fields.get("cambia_juego"));
		// The six jp_tv_* values are joined with single spaces, so one assertion checks all of
		// them and their order: both values with their bonus, then the percentage and the count.
		assertEquals("74 (+18) 95 (+17) 86% 3", text(play, R.id.jp_tv_ataque) + " " + text(play, R.id.jp_tv_ataque_vg) + " "
				+ text(play, R.id.jp_tv_defensa) + " " + text(play, R.id.jp_tv_defensa_vg) + " " + text(play, R.id.jp_tv_fisico) + " "
				+ text(play, R.id.jp_tv_estimulos));
		assertEquals("Any league", text(play, R.id.jp_desp_text));
		ListView list = (ListView) play.findViewById(R.id.lista);
		// Row 0 is read from a fresh getView call with no recycled view. Its coste of 5 is what
		// makes an energia of 4 too little in the energy test below.
		assertEquals(4, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Harbour Town", text(first, R.id.ijp_nombre));
		assertEquals("Level: 7 " + CommonActivity.formatearDinero(1250000) + " 60% 5", text(first, R.id.ijp_tv_level) + " "
				+ text(first, R.id.ijp_dinero) + " " + text(first, R.id.ijp_win) + " " + text(first, R.id.ijp_coste));
		// Row 3 is the last of the four rows. The challenge test further down uses this same row
		// to get an error answer.
		assertEquals("0%", text(list.getAdapter().getView(3, null, list), R.id.ijp_win));

		play.findViewById(R.id.jp_desplegable).performClick();
		// The dropdown click posts its work to the main looper. Idling the looper runs that work,
		// so the AlertDialog exists before getLatestDialog reads it.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog games = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("[Any league, Blue league, Red league]", texts(games.getWindow().getDecorView()).toString());
		// clickOnItem(2) picks the third entry, "Red league". The list reloads asynchronously, so
		// waitFor polls until the adapter count drops from 4 to 2 rather than asserting right
		// away.
		shadowOf(games).clickOnItem(2);
		waitFor("the other game's opponents", () -> list.getAdapter().getCount() == 2);
		// cambia_juego stays 1 on a league change too. Only este_juego changes, from 0 to 22.
		assertEquals("1", server.last("partidos_android.php").fields.get("cambia_juego"));
		assertEquals("22", server.last("partidos_android.php").fields.get("este_juego"));
		assertEquals("Red league", text(play, R.id.jp_desp_text));

		play.findViewById(R.id.jp_bot_estimulos).performClick();
		// started returns the intent the play screen launched. The shop must open on tab 2 with
		// item_id 1.
		Intent shop = started(play, Tienda.class);
		assertEquals(2, shop.getIntExtra("tab", -1));
		assertEquals(1, shop.getIntExtra("item_id", -1));

		// Row 1's info button opens that rival's sheet. The request carries the rival's id and the
		// league chosen above, so this step only passes after the league change.
		list.getAdapter().getView(1, null, list).findViewById(R.id.ijp_info).performClick();
		started(play, TeamFile.class);
		assertEquals("2109", server.last("ficha_equipo_android.php").fields.get("id_usuario_ficha"));
		assertEquals("22", server.last("ficha_equipo_android.php").fields.get("juego_rival"));
	}

	@Test
	public void notEnoughEnergyOpensTheTiredScreenAndSendsNoChallenge() {
		JugarPartido play = openPlay();
		// The energy is lowered after the screen has loaded, so the check must happen when the row
		// is pressed. At 4 against the row's cost of 5, no challenge request may exist, which
		// server.last shows by returning null.
		Database.db.setVarSession("energia", "4");
		playRow(play, 0);
		started(play, EstasCansado.class);
		assertNull(server.last("partidos_lanzar_reto_android.php"));
	}

	@Test
	public void aChallengeErrorShowsItsTextAndReturns() {
		JugarPartido play = openPlay();
		// Row 3's challenge gets an error answer. Pressing the dialog's neutral button must finish
		// the processing screen without starting a result screen.
		playRow(play, 3);
		JugarProcesando match = next(play, JugarProcesando.class);
		// The error arrives asynchronously after the processing screen starts, so the test polls
		// for a dialog instead of reading it at once.
		waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("Westfield Athletic is playing another match right now. Pick another opponent.", text(dlg.findViewById(R.id.dialog_text)));
		dlg.findViewById(R.id.dialog_boton_neutral).performClick();
		waitFor("the match screen to close", match::isFinishing);
		assertNull(shadowOf(match).getNextStartedActivity());
	}

	@Test
	public void comingBackToTheMatchScreenSendsNoSecondChallenge() {
		JugarPartido play = openPlay();
		playRow(play, 0);
		// The processing screen runs under a lifecycle controller, so it can be paused, stopped
		// and restarted after it has already started the result screen.
		ActivityController<JugarProcesando> match = Robolectric.buildActivity(JugarProcesando.class, started(play, JugarProcesando.class)).setup();
		started(match.get(), JugarResultado.class);
		match.pause().stop().restart().start().resume();
		// waitForAnswers lets any request sent by the restart arrive before counting. The filter
		// counts every recorded challenge request, not just the last, so a second send would give
		// 2.
		waitForAnswers();
		assertEquals(1, server.requests().stream().filter(r -> r.page.equals("partidos_lanzar_reto_android.php")).count());
	}

	@Test
	public void aWinShowsScoreLineupsSummaryAndLevelUpPublishesAndOffersAnotherOpponent() {
		JugarPartido play = openPlay();
		// With login_fb set to 1, the publish button is used later. published is fetched before
		// that click and only read after it.
		Database.db.setVarSession("login_fb", "1");
		JugarResultado result = playAndSee(play, 0);
		Bundle[] published = feedDialog();
		// The fields in order are the own id 1001 (the user_rm that inGame stores), the row-0
		// rival 2107 and its game 22. The league was never changed in this test.
		assertEquals("1001 2107 22", server.last("partidos_lanzar_reto_android.php").fields.get("id_usuario1") + " "
				+ server.last("partidos_lanzar_reto_android.php").fields.get("id_usuario2") + " "
				+ server.last("partidos_lanzar_reto_android.php").fields.get("juego_rival"));
		assertEquals("Victory", text(result, R.id.jres_titulo));
		// getCreatedFromResId tells which drawable the background was built from, so the win
		// picture is checked without comparing pixels.
		assertEquals(R.drawable.resultyouwin, shadowOf(result.findViewById(R.id.jres_titulo).getBackground()).getCreatedFromResId());
		assertEquals("3 - 1 Coach United Harbour Town", text(result, R.id.jres_marcador) + " " + text(result, R.id.jres_name1) + " "
				+ text(result, R.id.jres_name2));
		assertEquals("+" + CommonActivity.formatearDinero(45000) + " +12", text(result, R.id.jres_gdinero) + " " + text(result, R.id.jres_gexp));
		assertEquals("Tom Hale", text(result, R.id.ali_tv_f1j1));
		// Lineup slot f2j5 is hidden and slot f3j3 shows the substitution icon. Together they
		// check that empty slots and changes are drawn from the result data.
		assertFalse(shown(result, R.id.ali_ll_f2j5));
		assertTrue(shown(result, R.id.ali_iv_chng_f3j3));
		assertEquals("Carl Vance", text(result, R.id.ali_tv_b2));
		LinearLayout summary = (LinearLayout) result.findViewById(R.id.jres_ll_resumen);
		// The summary holds four rows. Row 1's irs_ll_me is INVISIBLE rather than GONE, so it
		// keeps its space in the row.
		assertEquals(4, summary.getChildCount());
		assertEquals("Jack Stone", text(summary.getChildAt(1), R.id.irs_nombre));
		assertEquals(View.INVISIBLE, summary.getChildAt(1).findViewById(R.id.irs_ll_me).getVisibility());
		assertEquals("Pro boots", text(((LinearLayout) result.findViewById(R.id.jres_ll_equipam)).getChildAt(0), R.id.ifee_nombre));
		result.findViewById(R.id.jres_iv_masinfo).performClick();
		// Idling the looper for three seconds lets the delayed work started by the more-info click
		// finish before the visibility of the summary and team views is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shown(result, R.id.jres_sv_resumen));
		assertFalse(shown(result, R.id.jr_ll_equipo));

		// The level-up panel comes first. Skipping it must reveal the winnings panel, so these
		// checks depend on the skip order.
		assertTrue(shown(result, R.id.ll_subirnivel));
		assertEquals("X3 You can now build the museum", text(result, R.id.lvlup_tv_conseguido_partidos) + " " + text(result, R.id.lvlup_tv_desbloqueo));
		result.findViewById(R.id.lvlup_bot_skip).performClick();
		assertFalse(shown(result, R.id.ll_subirnivel));
		assertTrue(shown(result, R.id.ll_hasganado));
		// The winnings panel writes experience as "+ 12" with a space, while the header above
		// shows "+12".
		assertEquals("+ 12 +" + CommonActivity.formatearDinero(45000), text(result, R.id.jpro_exp_ganada) + " " + text(result, R.id.jpro_dinero_ganado));
		result.findViewById(R.id.jpro_bot_skip).performClick();
		assertFalse(shown(result, R.id.ll_hasganado));

		result.findViewById(R.id.jres_iv_masinfo).performClick();
		// The second tab reacts to a touch-down event at (10, 10) rather than to performClick. It
		// switches the lineup and equipment lists to the rival's.
		result.findViewById(R.id.jres_tab2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals("Rob Finch", text(result, R.id.ali_tv_f1j1));
		assertEquals("Training cones", text(((LinearLayout) result.findViewById(R.id.jres_ll_equipam)).getChildAt(0), R.id.ifee_nombre));
		assertTrue(result.findViewById(R.id.jres_iv_masinfo).isClickable());

		result.findViewById(R.id.jres_bot_fb).performClick();
		assertEquals("Coach United won a match", published[0].getString("name"));
		assertTrue(published[0].getString("picture").endsWith("muro_partido.png"));

		// reset clears the recorded requests. The request read next can only come from the
		// other-opponent click, and unlike the first load it carries no cambia_juego field.
		server.reset();
		result.findViewById(R.id.jres_bot_otro_adv).performClick();
		Intent again = started(result, JugarPartido.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings back a play screen already in the task and closes the
		// screens above it, instead of stacking a new one.
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertNull(server.last("partidos_android.php").fields.get("cambia_juego"));
		// The relaunched play screen loads the full list of four opponents again.
		JugarPartido refreshed = start(JugarPartido.class, again);
		assertEquals(4, ((ListView) refreshed.findViewById(R.id.lista)).getAdapter().getCount());
	}

	@Test
	public void aDrawShowsTheDrawPictureAndNoLevelUp() {
		// Row 1's match ends 2 - 2. The winnings panel still shows, but the level-up panel does
		// not.
		JugarResultado result = playAndSee(openPlay(), 1);
		assertEquals("Draw", text(result, R.id.jres_titulo));
		assertEquals(R.drawable.resultyoudraw, shadowOf(result.findViewById(R.id.jres_titulo).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.match_youdraw, shadowOf(result.findViewById(R.id.jpro_imagen).getBackground()).getCreatedFromResId());
		assertEquals("2 - 2", text(result, R.id.jres_marcador));
		assertTrue(shown(result, R.id.ll_hasganado));
		assertFalse(shown(result, R.id.ll_subirnivel));
	}

	@Test
	public void aLossShowsTheLossPictureAndTheMoneyInRed() {
		// Row 2's match is lost. The money is shown with a minus sign both in the header and in
		// the winnings panel.
		JugarResultado result = playAndSee(openPlay(), 2);
		assertEquals("Defeat", text(result, R.id.jres_titulo));
		assertEquals(R.drawable.resultyoulose, shadowOf(result.findViewById(R.id.jres_titulo).getBackground()).getCreatedFromResId());
		assertEquals("-" + CommonActivity.formatearDinero(20000), text(result, R.id.jres_gdinero));
		TextView money = (TextView) result.findViewById(R.id.jpro_dinero_ganado);
		assertEquals("-" + CommonActivity.formatearDinero(20000), money.getText().toString());
		// 0xFFFF0000 is opaque red in ARGB. getCurrentTextColor returns the color in that same
		// form.
		assertEquals(0xFFFF0000, money.getCurrentTextColor());
		// The publish button is only hidden (INVISIBLE), so the layout keeps its space.
		assertEquals(View.INVISIBLE, result.findViewById(R.id.jres_bot_fb).getVisibility());
	}

	@Test
	public void aNewIntentShowsItsOwnTournamentResult() throws Exception {
		JugarPartido play = openPlay();
		playRow(play, 0);
		JugarProcesando match = next(play, JugarProcesando.class);
		// The result screen runs under a controller so newIntent can deliver a second intent to
		// the same, already shown instance.
		ActivityController<JugarResultado> result = Robolectric.buildActivity(JugarResultado.class, started(match, JugarResultado.class)).setup();
		assertEquals("Victory", text(result.get(), R.id.jres_titulo));
		Intent round = new Intent(RuntimeEnvironment.getApplication(), JugarResultado.class);
		round.putExtra(TorneoDisputarJornada.FROMDISPUTARJORNADA, true);
		// With goles1 and goles2 both 1, the reused screen must switch from Victory to Draw. Empty
		// equipo1 and equipo2 objects must not stop it from drawing the title and score.
		round.putExtra("torneo_received_data", "{\"match_state\":0,\"general\":{\"goles1\":1,\"goles2\":1,\"nom_equipo2\":\"Castle Park\"},"
				+ "\"equipo1\":{},\"equipo2\":{}}");
		result.newIntent(round);
		assertEquals("Draw 1 - 1 Castle Park", text(result.get(), R.id.jres_titulo) + " " + text(result.get(), R.id.jres_marcador) + " "
				+ text(result.get(), R.id.jres_name2));
		result.get().findViewById(R.id.jres_bot_otro_adv).performClick();
		// On a tournament result, the other-opponent button sets result code 701 on this screen.
		assertEquals(701, shadowOf(result.get()).getResultCode());
	}

	@Test
	public void ownTeamSheetShowsEachTabAndItsShopButtons() {
		MainMenu menu = inGame();
		menu.findViewById(R.id.mm_bot_equipo).performClick();
		Equipo team = next(menu, Equipo.class);
		team.findViewById(R.id.eq_bot_convocatoria).performClick();
		ActivityController<TeamFile> controller = Robolectric.buildActivity(TeamFile.class, started(team, TeamFile.class)).setup();
		TeamFile sheet = controller.get();
		// The own sheet is requested without id_usuario_ficha, unlike a rival's sheet, which sends
		// the rival's id.
		assertNull(server.last("ficha_equipo_android.php").fields.get("id_usuario_ficha"));
		assertEquals("Coach United Level: 6 64% " + CommonActivity.formatearDinero(2500000), text(sheet, R.id.tfile_playername) + " "
				+ text(sheet, R.id.tfile_playerlevel) + " " + text(sheet, R.id.tfile_winpct) + " " + text(sheet, R.id.tfile_budget));
		// The timer text must match a form like "(2d 04h 05min 09s)": days without padding and the
		// other units with two digits. The wait allows for the first tick arriving after setup.
		waitFor("the countdown", () -> text(sheet, R.id.tfile_timer).matches("\\(\\d+d \\d\\dh \\d\\dmin \\d\\ds\\)"));
		// Tab 5 is hidden on the own sheet. The rival test below shows it with the facility map.
		assertFalse(shown(sheet, R.id.tfile_tab5));

		sheet.findViewById(R.id.tfile_tab2).performClick();
		ListView list = (ListView) sheet.findViewById(R.id.lista);
		// Written as 1 + 4: one row at position 0 plus four players. Pressing that first row opens
		// the transfer screen.
		assertEquals(1 + 4, list.getAdapter().getCount());
		View keeper = list.getAdapter().getView(1, null, list);
		assertEquals("Tom Hale 1 14 92%", text(keeper, R.id.ifee_nombre) + " " + text(keeper, R.id.ifee_eq_atck) + " "
				+ text(keeper, R.id.ifee_eq_def) + " " + text(keeper, R.id.ifee_eq_ef));
		list.getAdapter().getView(0, null, list).performClick();
		started(sheet, Fichajes.class);

		sheet.findViewById(R.id.tfile_tab3).performClick();
		list = (ListView) sheet.findViewById(R.id.lista);
		// On the equipment tab, row 0 opens the shop on tab 1, and the boost button further down
		// opens it on tab 2.
		assertEquals("Pro boots", text(list.getAdapter().getView(1, null, list), R.id.ifee_nombre));
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(1, started(sheet, Tienda.class).getIntExtra("tab", -1));

		sheet.findViewById(R.id.tfile_tab4).performClick();
		assertEquals("Boosts last 3 matches", text(sheet, R.id.tfile_est_text));
		sheet.findViewById(R.id.tfile_est_boton).performClick();
		assertEquals(2, started(sheet, Tienda.class).getIntExtra("tab", -1));

		sheet.findViewById(R.id.tfile_tab6).performClick();
		assertEquals(2, ((LinearLayout) sheet.findViewById(R.id.inc_teamfile_trofeos_trofeos)).getChildCount());
		assertTrue(texts(sheet.findViewById(R.id.inc_teamfile_trofeos_trofeos)).contains("League champions"));
		// The gold filter removes "League champions" but keeps "Cup runners-up". Switching to tab1
		// then leaves only the runner-up entry and its count, [League runners-up, x1].
		sheet.findViewById(R.id.inc_teamfile_trofeos_filtro_oro).performClick();
		assertFalse(texts(sheet.findViewById(R.id.inc_teamfile_trofeos_trofeos)).contains("League champions"));
		assertTrue(texts(sheet.findViewById(R.id.inc_teamfile_trofeos_trofeos)).contains("Cup runners-up"));
		sheet.findViewById(R.id.inc_teamfile_trofeos_tv_tab1).performClick();
		assertEquals("[League runners-up, x1]", texts(sheet.findViewById(R.id.inc_teamfile_trofeos_trofeos)).toString());
		controller.pause().stop().destroy();
	}

	@Test
	public void aRivalsSheetShowsTheFacilityMapAndStaysTheRivalsAfterAChildScreen() {
		JugarPartido play = openPlay();
		ListView rows = (ListView) play.findViewById(R.id.lista);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.ijp_info).performClick();
		ActivityController<TeamFile> controller = Robolectric.buildActivity(TeamFile.class, started(play, TeamFile.class)).setup();
		TeamFile sheet = controller.get();
		assertEquals("Harbour Town", text(sheet, R.id.tfile_playername));
		// The rival sheet hides tabs 3 and 4, and the player rows show "??" in place of the stat
		// values.
		assertFalse(shown(sheet, R.id.tfile_tab3));
		assertFalse(shown(sheet, R.id.tfile_tab4));

		sheet.findViewById(R.id.tfile_tab2).performClick();
		ListView list = (ListView) sheet.findViewById(R.id.lista);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("?? ??", text(list.getAdapter().getView(0, null, list), R.id.ifee_eq_atck) + " "
				+ text(list.getAdapter().getView(0, null, list), R.id.ifee_eq_def));

		sheet.findViewById(R.id.tfile_tab5).performClick();
		// The facility map image loads asynchronously, so the test polls until the ImageView has a
		// drawable.
		waitFor("the facility map", () -> ((ImageView) sheet.findViewById(R.id.tfile_map)).getDrawable() != null);

		sheet.findViewById(R.id.pie_boton_info).performClick();
		Intent help = started(sheet, Ayuda.class);
		server.reset();
		LinearLayout tab = (LinearLayout) sheet.findViewById(R.id.tab_content);
		// The first child of the tab content is captured before the result arrives. waitFor
		// compares by identity, so a replaced view shows that the sheet was fetched and rebuilt.
		View map = tab.getChildAt(0);
		// The help screen returning RESULT_OK makes the sheet fetch again. The new request must
		// still name rival 2107 and game 22, not the own team.
		shadowOf(sheet).receiveResult(help, Activity.RESULT_OK, null);
		waitFor("the sheet to be fetched again", () -> tab.getChildAt(0) != map);
		assertEquals("2107", server.last("ficha_equipo_android.php").fields.get("id_usuario_ficha"));
		assertEquals("22", server.last("ficha_equipo_android.php").fields.get("juego_rival"));
		waitFor("the map again", () -> ((ImageView) sheet.findViewById(R.id.tfile_map)).getDrawable() != null);
		sheet.findViewById(R.id.tfile_tab1).performClick();
		// Tab 1 still shows the rival's name after the refetch.
		assertEquals("Harbour Town", text(sheet, R.id.tfile_playername));
		controller.pause().stop().destroy();
	}

	/** The main menu of a player who is in the game, opened from the launcher. */
	private static MainMenu inGame() {
		// Arguments alternate key and value. user_rm 1001 is the id later posted as id_usuario1,
		// and jugando 1 lets the launcher go on to the main menu.
		storeSession("login_i", "1", "jugando", "1", "email", "coach@example.com", "user_rm", "1001");
		return next(start(Inicio.class, null), MainMenu.class);
	}

	/** The play screen, opened with the main menu's play button. */
	private static JugarPartido openPlay() {
		MainMenu menu = inGame();
		menu.findViewById(R.id.mm_tv_playgame).performClick();
		return next(menu, JugarPartido.class);
	}

	/**
	 * The row view is built fresh by getView with no recycled view, so the play button's listener
	 * must be bound inside getView for this click to reach it.
	 */
	private static void playRow(JugarPartido play, int row) {
		ListView list = (ListView) play.findViewById(R.id.lista);
		list.getAdapter().getView(row, null, list).findViewById(R.id.ijp_bot_jugarpartido).performClick();
	}

	private static JugarResultado playAndSee(JugarPartido play, int row) {
		playRow(play, row);
		// Follows two hops: the play screen starts the processing screen, which then starts the
		// result screen.
		return next(next(play, JugarProcesando.class), JugarResultado.class);
	}

	private static String text(View v) {
		// The cast fails with ClassCastException if the view is not a TextView. It is used for
		// bare views such as the dialog's text.
		return ((TextView) v).getText().toString();
	}
}
