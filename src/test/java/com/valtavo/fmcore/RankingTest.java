/*
 * Tests the club screens (ranking, its search, prizes, sprints and messages) by driving real
 * activities from the launcher. Before each test a logged-in session is stored. fromClub and home
 * rebuild the chain launcher, main menu, club, target screen, so every test starts from fresh
 * activities. Where a test needs a different answer, server.reply is set before the screen opens.
 * sent then checks what the screen posted, reading only the latest request to a page.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valtavo.fantasymanager.fcbarcelona.Inicio;
import com.valtavo.utils.Database;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Ranking, its search, prizes, sprints and messages, run from the launcher against the stand-in server. */
public class RankingTest extends ScreenTest {

	/**
	 * Runs before each test, so every launcher start sees a session with jugando 1 and own id
	 * 1001.
	 */
	@Before
	public void inGame() {
		storeSession("login_i", "1", "jugando", "1", "email", "coach@example.com", "user_rm", "1001");
	}

	/** The launcher goes on to the main menu by itself (session with jugando 1). */
	private static MainMenu home() {
		Inicio login = start(Inicio.class, null);
		return next(login, MainMenu.class);
	}

	/**
	 * Each call starts a new launcher and main menu. button is the club button to press, and
	 * screen is the activity class expected to start from it.
	 */
	private static <T extends Activity> T fromClub(int button, Class<T> screen) {
		MainMenu home = home();
		home.findViewById(R.id.mm_bot_club).performClick();
		Club club = next(home, Club.class);
		club.findViewById(button).performClick();
		return next(club, screen);
	}

	private static Map<String, String> sent(String page) {
		// server.last returns null when a page has had no request, so this throws
		// NullPointerException then. Tests poll server.last(...) != null before calling it for
		// requests sent asynchronously.
		return server.last(page).fields;
	}

	@Test
	public void rankingShowsRowsFlagsPrizesFriendsAndOpensSheets() {
		// The friends file lists ids 7001 and 7002. The friends tab must send them comma-joined as
		// amigos.
		Database.db.saveFriendsFile("{\"data\":[{\"id\":\"7001\"},{\"id\":\"7002\"}]}");
		Ranking ranking = fromClub(R.id.cl_bot_ranking, Ranking.class);
		LinearLayout lista = ranking.findViewById(R.id.lista);
		assertEquals(5, lista.getChildCount());
		assertEquals(Arrays.asList("1º", "Riverside Rovers", "98450"), texts(lista.getChildAt(0)));
		assertNotNull(((ImageView) lista.getChildAt(0).findViewById(R.id.irnk_bandera)).getDrawable());
		// The row at index 4 has country 0, which must leave its flag ImageView without a
		// drawable, while row 0 gets one.
		assertNull("country 0 has no flag", ((ImageView) lista.getChildAt(4).findViewById(R.id.irnk_bandera)).getDrawable());
		assertEquals("152º", text(ranking, R.id.rnk_tv_tupos));
		assertTrue(texts(ranking.findViewById(R.id.rnk_sh_scroll)).containsAll(Arrays.asList("1st place", "Top 10", "Top 100")));

		ranking.findViewById(R.id.rnk_tv_tab2).performClick();
		waitFor("the friends' ranking", () -> texts(lista).contains("Harbour Town"));
		assertEquals("1", sent("ranking_android_new.php").get("am"));
		assertEquals("7001,7002", sent("ranking_android_new.php").get("amigos"));
		// In the friends ranking, the own team is the second row, and its irs mark must be
		// VISIBLE.
		assertEquals("my own row is marked", View.VISIBLE, lista.getChildAt(1).findViewById(R.id.irnk_mark).getVisibility());

		ranking.findViewById(R.id.rnk_tv_tab1).performClick();
		waitFor("the general ranking", () -> texts(lista).contains("Riverside Rovers"));
		assertEquals("1", sent("ranking_android_new.php").get("seccion"));
		// Going back to the general tab sends seccion 1 and keeps pais 1, the own country.
		assertEquals("my country is kept after a tab load", "1", sent("ranking_android_new.php").get("pais"));

		ranking.findViewById(R.id.rnk_sh_scroll).findViewById(R.id.irnkp_botmas).performClick();
		assertNotNull(next(ranking, Premios.class));

		// Pressing the second general row sends a sheet request for id 502 before the TeamFile
		// screen starts, so the test waits for the request first.
		lista.getChildAt(1).performClick();
		waitFor("the team sheet request", () -> server.last("ficha_equipo_android.php") != null);
		assertEquals("502", sent("ficha_equipo_android.php").get("id_usuario_ficha"));
		assertNotNull(next(ranking, TeamFile.class));
	}

	@Test
	public void searchRunsOnTheRankingAndAnEmptyOneDoesNot() {
		Ranking ranking = fromClub(R.id.cl_bot_ranking, Ranking.class);
		ranking.findViewById(R.id.rnk_tv_tab2).performClick();
		waitFor("the friends' ranking", () -> texts(ranking.findViewById(R.id.lista)).contains("Harbour Town"));
		ranking.findViewById(R.id.rnk_bot_jugador).performClick();
		Intent toSearch = shadowOf(ranking).getNextStartedActivity();
		// The search screen receives the current country, 1, even after a tab load.
		assertEquals("my country after a tab load", "1", toSearch.getStringExtra("pais"));

		RankingBuscar empty = start(RankingBuscar.class, toSearch);
		empty.findViewById(R.id.ranking_buscar_bot_buscar).performClick();
		assertTrue(empty.isFinishing());
		// An empty search finishes at once with RESULT_NOSEARCH and no result intent.
		assertEquals(RankingBuscar.RESULT_NOSEARCH, shadowOf(empty).getResultCode());
		// The request count is taken before the result is delivered and compared after the looper
		// idles. Equal counts prove the ranking sent nothing.
		int requests = server.requests().size();
		shadowOf(ranking).receiveResult(toSearch, RankingBuscar.RESULT_NOSEARCH, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("no search is sent", requests, server.requests().size());

		ranking.findViewById(R.id.rnk_bot_jugador).performClick();
		toSearch = shadowOf(ranking).getNextStartedActivity();
		RankingBuscar buscar = start(RankingBuscar.class, toSearch);
		buscar.findViewById(R.id.rnk_bt_cualquiera).performClick();
		// Context item 1002 labels the country button Spain. The search then sends pais 2 together
		// with the typed name.
		buscar.onContextItemSelected(new RoboMenuItem(1002));
		assertEquals("Spain", text(buscar, R.id.rnk_bt_cualquiera));
		((EditText) buscar.findViewById(R.id.rnk_et_name_position)).setText("Coach");
		buscar.findViewById(R.id.ranking_buscar_bot_buscar).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(buscar).getResultCode());
		// The search's own result intent is passed to the ranking, which reloads its list from it.
		shadowOf(ranking).receiveResult(toSearch, Activity.RESULT_OK, shadowOf(buscar).getResultIntent());
		waitFor("the search's list", () -> texts(ranking.findViewById(R.id.lista)).contains("Castle Park"));
		assertEquals("Coach", sent("ranking_android_new.php").get("nombre"));
		assertEquals("2", sent("ranking_android_new.php").get("pais"));
	}

	@Test
	public void lockedCountrySearchOffersTheShop() {
		// pais "false" in the ranking answer locks the country choice. Pressing the country button
		// then shows the unlock dialog instead of the menu.
		server.reply("ranking_android", "{\"pais\":\"false\",\"paises\":[],\"ranking\":[]}");
		Ranking ranking = fromClub(R.id.cl_bot_ranking, Ranking.class);
		ranking.findViewById(R.id.rnk_bot_jugador).performClick();
		RankingBuscar buscar = next(ranking, RankingBuscar.class);
		buscar.findViewById(R.id.rnk_bt_cualquiera).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(texts(dialog).contains(RuntimeEnvironment.getApplication().getString(R.string.ranking__rank_desblo)));
		// The positive button leads to a board shop request, which is waited for because it is
		// sent asynchronously.
		dialog.findViewById(R.id.dialog_boton_positivo).performClick();
		waitFor("the board shop", () -> server.last("junta_directiva_android.php") != null);
	}

	@Test
	public void prizesShowHeadingRowsImagesAndRules() {
		Premios premios = fromClub(R.id.cl_bot_premios, Premios.class);
		assertEquals("Season prizes", text(premios, R.id.prem_head));
		LinearLayout rows = premios.findViewById(R.id.lista_contenedor);
		assertEquals(3, rows.getChildCount());
		// The first row's texts are, in order, its title, its description and the rules button
		// label.
		assertEquals(Arrays.asList("Champion", "The first team in the general ranking wins a season ticket and 500 shields.", "Rules"),
				texts(rows.getChildAt(0)));
		// The prize images are fetched through the same server, so a request for premio_bronce.png
		// shows the images were asked for.
		waitFor("the prize images", () -> server.last("premio_bronce.png") != null);
		rows.getChildAt(0).findViewById(R.id.iprz_bot_bases).performClick();
		Intent help = shadowOf(premios).getNextStartedActivity();
		assertEquals(Ayuda.class.getName(), help.getComponent().getClassName());
		// The rules button opens the help screen with url "bases".
		assertEquals("bases", help.getStringExtra("url"));
	}

	@Test
	public void sprintsShowStateCountdownSectionsRankingAndSearch() {
		Sprints sprints = fromClub(R.id.cl_bot_sprint, Sprints.class);
		assertEquals("Friday sprint", text(sprints, R.id.sprn_title));
		assertEquals("In progress", text(sprints, R.id.sprn_orange_txt1));
		assertEquals("01:30:00", text(sprints, R.id.sprn_orange_txt2));
		// Idling the looper for one second turns 01:30:00 into 01:29:59, so the countdown ticks
		// once per second on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("01:29:59", text(sprints, R.id.sprn_orange_txt2));
		assertEquals(2, ((LinearLayout) sprints.findViewById(R.id.sprn_histcontainer)).getChildCount());

		sprints.findViewById(R.id.sprn_tv_tab2).performClick();
		waitFor("the weekly sprint", () -> shown(sprints, R.id.sprn_rankcontainer));
		// The weekly tab sends seccion 1, and the later position and search requests keep that
		// section.
		assertEquals("1", sent("sprints_android.php").get("seccion"));
		assertEquals("Weekly prize", text(sprints, R.id.sprn_titulo));
		assertEquals("10/03/2025", text(sprints, R.id.sprn_inicio));
		assertEquals("3º", text(sprints, R.id.sprn_tv_tupos));
		LinearLayout rank = sprints.findViewById(R.id.sprn_rankcontainer);
		assertEquals(Arrays.asList("1º", "Lago Blu FC", "6210"), texts(rank.getChildAt(0)));

		sprints.findViewById(R.id.sprn_bot_posicion).performClick();
		// The position button asks for the ranking at the own position. It is 3º here, so posicion
		// 3 is sent.
		waitFor("the ranking at my position", () -> "3".equals(sent("sprints_android.php").get("posicion")));

		sprints.findViewById(R.id.sprn_bot_jugador).performClick();
		RankingBuscar buscar = next(sprints, RankingBuscar.class);
		// The search uses its second tab with the text "3". The result must come back as posicion
		// 3 in the sprint request.
		buscar.findViewById(R.id.rnk_tv_tab2).performClick();
		((EditText) buscar.findViewById(R.id.rnk_et_name_position)).setText("3");
		buscar.findViewById(R.id.ranking_buscar_bot_buscar).performClick();
		shadowOf(sprints).receiveResult(buscar.getIntent(), Activity.RESULT_OK, shadowOf(buscar).getResultIntent());
		// Waiting until the latest request carries pais tells the search request apart from the
		// earlier position request.
		waitFor("the search", () -> sent("sprints_android.php").containsKey("pais"));
		assertEquals("3", sent("sprints_android.php").get("posicion"));
		assertEquals("1", sent("sprints_android.php").get("seccion"));

		// Pressing the top sprint row sends a sheet request for id 503.
		rank.getChildAt(0).performClick();
		waitFor("the team sheet request", () -> server.last("ficha_equipo_android.php") != null);
		assertEquals("503", sent("ficha_equipo_android.php").get("id_usuario_ficha"));
	}

	@Test
	public void sprintNotStartedCountsDownToItsStart() {
		// estado 1 with countdown 65 is shown as "Starts in 00:01:05", which is 65 seconds split
		// into hours, minutes and seconds.
		server.reply("sprints_android", "{\"sprint\":{\"estado\":1,\"nombre\":\"Sunday sprint\",\"countdown\":65}}");
		Sprints sprints = fromClub(R.id.cl_bot_sprint, Sprints.class);
		assertEquals("Starts in 00:01:05", text(sprints, R.id.sprn_orange_txt1));
		// Seventy seconds of looper time run past the 65 seconds left, and the text stops at
		// 00:00:00 without going negative.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		assertEquals("Starts in 00:00:00", text(sprints, R.id.sprn_orange_txt1));
	}

	@Test
	public void messagesFilterOpenDeleteAndDeleteAll() {
		MainMenu home = home();
		home.findViewById(R.id.mm_bot_mensajes).performClick();
		MensajeList inbox = next(home, MensajeList.class);
		ListView lista = inbox.findViewById(R.id.lista);
		assertEquals(3, lista.getAdapter().getCount());
		View unread = lista.getAdapter().getView(0, null, lista), read = lista.getAdapter().getView(2, null, lista);
		assertTrue(texts(unread).containsAll(Arrays.asList("Welcome to the club", "The president")));
		// The unread first message shows the ball icon, and the read third message has it GONE.
		assertEquals(View.VISIBLE, unread.findViewById(R.id.iv_ball).getVisibility());
		assertEquals(View.GONE, read.findViewById(R.id.iv_ball).getVisibility());
		assertNotNull(((ImageView) read.findViewById(R.id.msg_remitente_icon)).getDrawable());

		inbox.findViewById(R.id.msg_bot_list).performClick();
		// Context item 1002 sets the filter to Transfers, leaving one of the three messages in the
		// list.
		inbox.onContextItemSelected(new RoboMenuItem(1002));
		assertEquals("Transfers", text(inbox, R.id.msg_bot_list));
		assertEquals(1, lista.getAdapter().getCount());

		lista.performItemClick(null, 0, 0);
		Mensaje mensaje = next(inbox, Mensaje.class);
		// Opening the filtered row marks message 32 read before its screen shows.
		assertEquals("32", sent("mensajes_leer_android.php").get("mensaje"));
		assertEquals("Offer for your striker", text(mensaje, R.id.msg_titulo));
		// The next inbox answer is set before deleting, so the reload that follows lists only
		// message 31.
		server.reply("mensajes_android", "{\"mensajes\":[{\"id\":31,\"id_remitente\":1,\"titulo\":\"Welcome to the club\"}]}");
		mensaje.findViewById(R.id.msg_bot_borrar).performClick();
		waitFor("the message screen to close", mensaje::isFinishing);
		// Deleting from the message screen sends its id, 32, and then closes the screen.
		assertEquals("32", sent("mensajes_eliminar_android.php").get("id_mensajes"));
		shadowOf(inbox).receiveResult(mensaje.getIntent(), Activity.RESULT_CANCELED, null);
		// Context item 1000 changes the filter again after the message screen returns, and the
		// inbox reloads from the new answer.
		inbox.onContextItemSelected(new RoboMenuItem(1000));
		waitFor("the refreshed inbox", () -> lista.getAdapter().getCount() == 1);

		// reset clears both the recorded requests and the reply set above. The delete-all request
		// must send eliminar_mensajes 1 and leave the list empty.
		server.reset();
		inbox.findViewById(R.id.msg_bot_borrar).performClick();
		waitFor("the emptied inbox", () -> lista.getAdapter().getCount() == 0);
		assertEquals("1", sent("mensajes_android.php").get("eliminar_mensajes"));
	}
}
