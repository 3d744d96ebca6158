/*
 * Drives the main menu and the screens it opens through the inherited start, next, started,
 * waitFor and text helpers, while the server records each request and answers a page with any
 * reply set for it. Most tests enter the game through the launcher after storing a player session.
 * The header test opens the menu directly so the launcher's timer stays out of the shared energy
 * countdown. Statics such as MainMenu.showNewspaper, CommonActivity.facebook and the Database
 * session carry state across screens, so each test sets what it needs before starting.
 * server.reset clears the recorded requests, so later checks see only what one click caused.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.google.ads.AdView;
import com.valtavo.fantasymanager.fcbarcelona.Inicio;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class MainMenuTest extends ScreenTest {

	@Test
	@SuppressWarnings("unchecked")
	public void menuShowsTheCoachAndBadgesAndEachButtonOpensItsScreenWithItsPage() {
		// Each row holds the button id, the screen it must start, the page that click must request
		// (null when none) and an optional name=value field expected in that request.
		Object[][] buttons = {
				{ R.id.mm_bot_equipo, Equipo.class, null, null },
				{ R.id.mm_bot_club, Club.class, null, null },
				{ R.id.mm_bot_fichajes, Fichajes.class, "mercado_android.php", null },
				{ R.id.mm_bot_instalaciones, Facilities.class, "instalaciones_android.php", null },
				{ R.id.mm_bot_tienda, Tienda.class, "junta_directiva_android.php", null },
				{ R.id.mm_boton_micuenta, MiCuenta.class, "mi_cuenta_android.php", null },
				{ R.id.mm_bot_mensajes, MensajeList.class, "mensajes_android.php", null },
				{ R.id.mm_tv_playgame, JugarPartido.class, "partidos_android.php", "cambia_juego=1" },
				{ R.id.mm_tv_playtournament, TorneoMain.class, "torneos_android.php", "accion=torneos" },
				{ R.id.mm_boton_bases, Bases.class, null, null } };
		MainMenu menu = inGame();
		waitFor("the badges", () -> shown(menu, R.id.mm_num_msg_img));
		assertEquals("Coach Smith", text(menu, R.id.mm_tv_player));
		assertEquals("2", text(menu, R.id.mm_num_msg_txt));
		assertEquals("1", text(menu, R.id.mm_num_instal_txt));
		ViewGroup ads = (ViewGroup) menu.findViewById(R.id.adViewParent);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		// The ad view is placed in its parent but holds no child views here.
		assertEquals(0, ((ViewGroup) ads.getChildAt(0)).getChildCount());
		for (Object[] b : buttons) {
			// Clearing first means pages() lists only the requests this one click made.
			server.reset();
			menu.findViewById((Integer) b[0]).performClick();
			Intent intent = started(menu, (Class<? extends Activity>) b[1]);
			// A row with no page expects no request at all, so the click may not reach the server.
			assertEquals(b[2] == null ? Collections.emptyList() : Collections.singletonList(b[2]), pages());
			if (b[3] != null) {
				// For example "cambia_juego=1" splits into the field name cambia_juego and the
				// expected value 1.
				String[] field = ((String) b[3]).split("=");
				assertEquals(field[1], server.last((String) b[2]).fields.get(field[0]));
			}
			// Starting the target with the intent the click produced shows that the intent carries
			// enough for the screen not to finish at once.
			assertFalse(start((Class<? extends Activity>) b[1], intent).isFinishing());
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void aLongCoachNameShowsOverTheSixTilesThatStayAboveTheFooter() {
		// The long name tests the layout at a small 360x640 dp screen.
		storeSession("login_i", "1", "jugando", "1", "email", "coach@example.com", "nombre", "Alexander Montgomery-Richardson");
		MainMenu menu = start(MainMenu.class, null);
		waitForAnswers();
		// Element 1 of at() is the vertical position, so this is the footer's top edge; each
		// tile's bottom must not pass it.
		int footer = at(menu, R.id.pie_boton_atras)[1];
		TextView name = (TextView) menu.findViewById(R.id.mm_tv_player);
		assertEquals("Alexander Montgomery-Richardson", name.getText().toString());
		// A zero width would make the one-line check pass trivially, so both are required.
		assertTrue(name.getWidth() > 0 && name.getLineCount() == 1);
		for (int id : new int[] { R.id.mm_bot_equipo, R.id.mm_bot_club, R.id.mm_bot_fichajes, R.id.mm_bot_instalaciones, R.id.mm_bot_mensajes, R.id.mm_bot_tienda }) {
			View tile = menu.findViewById(id);
			assertTrue(tile.isShown() && tile.getHeight() > 0 && at(menu, id)[1] + tile.getHeight() <= footer);
		}
	}

	@Test
	public void obsoleteVersionShowsTheClosedPanelWhoseButtonOpensTheStore() {
		// With version_obsoleta set, the closed panel shows the upgrade view instead of the closed
		// text.
		server.reply("index_android", "{\"session\":{\"version_obsoleta\":1}}");
		MainMenu menu = menu();
		waitFor("the closed panel", () -> shown(menu, R.id.inc_login_closed));
		assertTrue(shown(menu, R.id.closed_upgrade));
		assertFalse(shown(menu, R.id.closed_tv_closed));
		menu.findViewById(R.id.closed_bot_closed).performClick();
		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + menu.getPackageName(), store.getDataString());
		// The store button also finishes the menu.
		assertTrue(menu.isFinishing());
	}

	@Test
	public void headerShowsTheSessionAndTheEnergyCountdownAddsAPointAtZero() {
		// Experience 30 of 60 for the next level is what the bar width below is checked against.
		server.reply("index_android", "{\"session\":{\"presupuesto\":1250000,\"experiencia\":30,\"siguiente_nivel\":60,\"escudos\":12,"
				+ "\"socios\":340,\"energia\":5,\"energia_maxima\":30,\"nivel\":4,\"config_energia_time\":0.05,\"countdown_energia\":2}}");
		MainMenu menu = menu();
		waitFor("the header", () -> text(menu, R.id.mm_tv_level).equals("4"));
		assertEquals(CommonActivity.formatearDinero(1250000), text(menu, R.id.mm_tv_dinero));
		assertEquals(Color.WHITE, ((TextView) menu.findViewById(R.id.mm_tv_dinero)).getCurrentTextColor());
		assertEquals("30", text(menu, R.id.mm_tv_experiencia));
		float density = menu.getResources().getDisplayMetrics().density;
		// 30 * 82 / 60 gives 41, multiplied by the screen density and truncated to an int.
		assertEquals((int) (30 * 82.f / 60 * density), menu.findViewById(R.id.mm_iv_experiencia).getLayoutParams().width);
		assertEquals("12", text(menu, R.id.mm_tv_escudos));
		assertEquals("340", text(menu, R.id.mm_tv_socios));
		assertEquals("/30", text(menu, R.id.mm_tv_energia_max));
		// Energy and its countdown are shared statics that the header timers of earlier tests' screens still tick: no exact sequence.
		waitFor("the countdown", () -> text(menu, R.id.mm_tv_energia_text).matches("  00:0[0-3]"));
		waitFor("the refilled point", () -> Integer.parseInt(text(menu, R.id.mm_tv_energia)) > 5);
	}

	@Test
	public void headerButtonsOpenTheShopTabAndTheShieldsScreen() {
		MainMenu menu = inGame();
		menu.findViewById(R.id.cab_bot_budget).performClick();
		Tienda shop = next(menu, Tienda.class);
		assertNotNull(server.last("junta_directiva_android.php"));
		// The budget button opens the shop on tab 0 with item 3 selected.
		assertEquals(0, shop.getIntent().getIntExtra("tab", -1));
		assertEquals(3, shop.getIntent().getIntExtra("item_id", -1));
		shop.findViewById(R.id.cab_bot_shields).performClick();
		next(shop, Escudos.class);
		assertNotNull(server.last("escudos_android.php"));
	}

	@Test
	public void footerGoesBackHomeAndToHelpAndTheAdvisorAndTheMenuExitsTheGame() {
		MainMenu menu = inGame();
		menu.findViewById(R.id.pie_boton_info).performClick();
		assertEquals("portada", next(menu, Ayuda.class).getIntent().getStringExtra("url"));
		menu.findViewById(R.id.pie_boton_mou).performClick();
		Consejero advisor = next(menu, Consejero.class);
		assertEquals(menu.getString(R.string.consejos__txt_portada), advisor.getIntent().getStringArrayExtra("text")[0]);

		// The options item leads to the Login screen, which finishes as soon as it is created.
		shadowOf(menu).clickMenuItem(101101);
		Intent exit = shadowOf(menu).getNextStartedActivity();
		assertEquals(Login.class.getName(), exit.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(Login.class, exit).create().get().isFinishing());

		menu.findViewById(R.id.mm_bot_tienda).performClick();
		Tienda shop = next(menu, Tienda.class);
		shop.findViewById(R.id.pie_boton_home).performClick();
		Intent home = shadowOf(shop).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), home.getComponent().getClassName());
		// Home reuses the main menu already on the stack instead of stacking a new one.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		shop.findViewById(R.id.pie_boton_atras).performClick();
		assertTrue(shop.isFinishing());
	}

	@Test
	public void newspaperShowsTheNewsWithItsMarkerAndEachTipoOpensItsScreen() {
		// Set before the menu starts, so the newspaper dialog opens on arrival.
		MainMenu.showNewspaper = true;
		MainMenu menu = inGame();
		waitFor("the newspaper", () -> shown(menu, R.id.dlg_ll_periodico));
		ViewGroup pages = (ViewGroup) ((ViewGroup) menu.findViewById(R.id.inc_dlg_periodico_scroll_noticias)).getChildAt(0);
		// The default news reply holds three items, and the page marker shows one dot per item.
		assertEquals(3, pages.getChildCount());
		assertEquals("Spring Cup sign-up is open", text(pages.getChildAt(0), R.id.item_periodico_noticia_titulo));
		ViewGroup marker = (ViewGroup) menu.findViewById(R.id.inc_dlg_periodico_separador);
		assertEquals(3, marker.getChildCount());
		assertEquals(R.drawable.puntito_blanco, shadowOf(((ImageView) marker.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// The first item's image opens the tournaments screen and closes the newspaper; the banner
		// opens the match screen.
		pages.getChildAt(0).findViewById(R.id.item_periodico_noticia_imagen).performClick();
		next(menu, TorneoMain.class);
		assertEquals("torneos", server.last("torneos_android.php").fields.get("accion"));
		waitFor("the newspaper to close", () -> !shown(menu, R.id.dlg_ll_periodico));

		menu.findViewById(R.id.boton_newspaper).performClick();
		waitFor("the newspaper again", () -> shown(menu, R.id.dlg_ll_periodico));
		menu.findViewById(R.id.inc_dlg_periodico_banner).performClick();
		next(menu, JugarPartido.class);
		assertEquals("1", server.last("partidos_android.php").fields.get("cambia_juego"));

		menu.findViewById(R.id.boton_newspaper).performClick();
		waitFor("the newspaper once more", () -> shown(menu, R.id.dlg_ll_periodico));
		menu.findViewById(R.id.inc_dlg_periodico_close).performClick();
		waitFor("the newspaper to close", () -> !shown(menu, R.id.dlg_ll_periodico));
	}

	@Test
	public void dailyBonusClaimShowsThePrizeAndTheLevelUpWhichPublishesAndThenContinues() {
		MainMenu menu = inGame();
		// The session's login_fb is set to 1 before the level-up panel's Facebook button is
		// pressed.
		Database.db.setVarSession("login_fb", "1");
		assertTrue(shown(menu, R.id.dailybonus_root));
		assertEquals("3 days in a row", text(menu, R.id.db_titulo));
		assertEquals("Claim today's prize to keep your streak going.", text(menu, R.id.db_texto));
		assertEquals("5,000", text(menu.findViewById(R.id.db_day1), R.id.idb_text));
		assertEquals("Special", text(menu.findViewById(R.id.db_day3), R.id.idb_cover));
		assertEquals("?", text(menu.findViewById(R.id.db_day4), R.id.idb_cover));

		menu.findViewById(R.id.db_trofeo).performClick();
		waitFor("the prize", () -> shown(menu, R.id.db_win));
		// The trophy click sends the bonus claim with bonus_day 1.
		assertEquals("1", server.last("daily_android.php").fields.get("bonus_day"));
		assertFalse(shown(menu, R.id.db_trofeo));
		// The prize text keeps two trailing spaces.
		assertEquals("+ 10,000  ", text(menu, R.id.db_wintxt));
		assertEquals("3 days in a row", text(menu, R.id.db_titulo));
		assertTrue(shown(menu, R.id.ll_subirnivel));
		assertEquals("You have reached level 7", text(menu, R.id.lvlup_hassubido));
		assertEquals("You can now sign players from the second division", text(menu, R.id.lvlup_tv_desbloqueo));
		assertEquals("X3", text(menu, R.id.lvlup_tv_conseguido_partidos));

		Bundle[] published = new Bundle[1];
		// Replacing the shared facebook object captures the parameters the button passes to dialog
		// and completes the listener at once, so the caption can be read.
		CommonActivity.facebook = new Facebook("stand-in") {
			@Override
			public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
				published[0] = parameters;
				listener.onComplete(new Bundle());
			}
		};
		menu.findViewById(R.id.lvlup_bot_facebook).performClick();
		assertEquals("I have reached level 7!", published[0].getString("caption"));
		menu.findViewById(R.id.lvlup_bot_skip).performClick();
		assertFalse(shown(menu, R.id.ll_subirnivel));

		// Clearing here leaves only the index request made when the prize panel closes.
		server.reset();
		menu.findViewById(R.id.db_winbot).performClick();
		waitFor("the bonus panel to close", () -> !shown(menu, R.id.dailybonus_root));
		assertNotNull(server.last("index_android.php"));
	}

	@Test
	public void dailyReplyWithoutSessionShowsThePrizeWithoutLevelUp() {
		// This daily reply has no session object, so no level-up panel follows the prize.
		server.reply("daily_android", "{\"diff_db\":1,\"day_inRow\":1,\"imagen_db\":\"bonus_money.png\",\"cantidad_db\":500,"
				+ "\"titulo_db\":\"First day\",\"conseguidos_db\":[{\"imagen\":\"bonus_money.png\",\"cantidad\":\"500\"}]}");
		MainMenu menu = inGame();
		menu.findViewById(R.id.db_trofeo).performClick();
		waitFor("the prize", () -> shown(menu, R.id.db_win));
		assertEquals("First day", text(menu, R.id.db_titulo));
		assertFalse(shown(menu, R.id.ll_subirnivel));
	}

	@Test
	public void newsImagesComeFromTheStandInAndThenFromTheCache() {
		MainMenu.showNewspaper = true;
		MainMenu menu = inGame();
		ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) menu.findViewById(R.id.inc_dlg_periodico_scroll_noticias)).getChildAt(0))
				.getChildAt(0).findViewById(R.id.item_periodico_noticia_imagen);
		waitFor("the news image", () -> picture(image));
		assertNotNull(server.last("news_torneo.png"));
		// The cached file name is the requested name with .png added, so news_torneo.png is stored
		// as news_torneo.png.png.
		assertTrue(new File(CommonActivity.dcache.getCachePath(), "news_torneo.png.png").exists());

		// After clearing, reopening the newspaper must show the image without any new image
		// request, so it comes from the cache.
		server.reset();
		menu.findViewById(R.id.boton_newspaper).performClick();
		ImageView again = (ImageView) ((ViewGroup) ((ViewGroup) menu.findViewById(R.id.inc_dlg_periodico_scroll_noticias)).getChildAt(0))
				.getChildAt(0).findViewById(R.id.item_periodico_noticia_imagen);
		assertTrue(picture(again));
		assertNull(server.last("news_torneo.png"));
	}

	@Test
	public void numberHelpersKeepDigitsAndSignsAndFormatWithGrouping() {
		// Only digits and a leading minus are kept: "1.250.000€" gives 1250000 and "-350 €" gives
		// -350.
		assertEquals(1250000, CommonActivity.limpiaNumero("1.250.000€"));
		assertEquals(-350, CommonActivity.limpiaNumero("-350 €"));
		// A minus sign that is not leading, or a value past the int range, gives 0.
		assertEquals(0, CommonActivity.limpiaNumero("1-2"));
		assertEquals(0, CommonActivity.limpiaNumero("99999999999"));
		// The default locale is restored afterwards because the formatters follow it and other
		// tests depend on it.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.UK);
			assertEquals("1,250,000", CommonActivity.formatearNumero(1250000));
			assertEquals("-5,000€", CommonActivity.formatearDinero(-5000));
			Locale.setDefault(new Locale("es", "ES"));
			assertEquals("1.250.000€", CommonActivity.formatearDinero(1250000));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void requestFlagsChooseWhereTheReplyGoesAndSkipTheSessionOrTheDialog() {
		MainMenu menu = inGame();
		// Waits until the menu's own three startup requests have arrived so they do not mix with
		// the probe requests.
		waitFor("the menu's refresh", () -> pages().size() == 3);
		server.reset();
		server.reply("probe_android", "{\"session\":{\"escudos\":99},\"msg\":\"Welcome back\"}");
		boolean[] ran = new boolean[3];

		// The probe reply carries 99 shields and a message, but these flags keep the session's
		// shields at 12 and show no dialog; the callback still runs.
		menu.new ConnectToServerAsyncTask().execute(menu.new Connect_Holder("probe_android.php", "a=1",
				CommonActivity.Connect_Holder.MODE_NORMAL | CommonActivity.Connect_Holder.FLAG_DONTUPDATESESSION
						| CommonActivity.Connect_Holder.FLAG_DONTSHOWDIALOG, null, () -> ran[0] = true));
		waitFor("the first reply", () -> ran[0]);
		assertEquals("12", Database.db.getVarSession("escudos"));
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("1", server.last("probe_android.php").fields.get("a"));

		// Without those flags the same reply updates the session to 99, shows the message in a
		// dialog and starts the given Bases intent.
		menu.new ConnectToServerAsyncTask().execute(menu.new Connect_Holder("probe_android.php", null,
				CommonActivity.Connect_Holder.MODE_ACTIVITY, new Intent(menu, Bases.class), () -> ran[1] = true));
		waitFor("the second reply", () -> ran[1]);
		assertEquals("99", Database.db.getVarSession("escudos"));
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("Welcome back", ((TextView) dlg.findViewById(R.id.dialog_text)).getText().toString());
		assertNotNull(started(menu, Bases.class));

		// A page with no reply ends in the connection-error dialog, and the callback never runs.
		menu.new ConnectToServerAsyncTask().execute(menu.new Connect_Holder("missing_android.php", null,
				CommonActivity.Connect_Holder.MODE_NORMAL, null, () -> ran[2] = true));
		waitFor("the connection error", () -> ShadowDialog.getLatestDialog() != dlg);
		assertEquals("The server does not answer. Try again later.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
		assertFalse(ran[2]);
		// After the failed request, escudos is no longer in the session.
		assertNull(Database.db.getVarSession("escudos"));
	}

	@Test
	public void closingAScreenLeavesTheImageLoaderToTheScreenBelow() {
		session();
		// The order below has the team screen stop and destroy only after the menu has resumed, so
		// the shared image cache has to survive the screen on top closing.
		ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class).setup();
		menu.get().findViewById(R.id.mm_bot_equipo).performClick();
		ActivityController<Equipo> team = Robolectric.buildActivity(Equipo.class, started(menu.get(), Equipo.class)).setup();
		menu.pause().stop();
		team.pause();
		menu.restart().start().resume();
		team.stop().destroy();
		assertTrue(CommonActivity.dcache.isAlive());
	}

	/** In the game with a session as the launcher leaves it, on the main menu it opens. */
	private static MainMenu inGame() {
		session();
		// Going through the launcher also leaves its header timer running, which the header test
		// avoids.
		return next(start(Inicio.class, null), MainMenu.class);
	}

	/** The main menu alone, as after the launcher has stopped: the launcher's header timer would tick the shared countdown too. */
	private static MainMenu menu() {
		session();
		return start(MainMenu.class, null);
	}

	/** A player in the game. */
	private static void session() {
		storeSession("login_i", "1", "jugando", "1", "email", "coach@example.com", "nombre", "Coach Smith");
	}

	/** The pages the app asked for since the last reset, leaving out the images. */
	private static List<String> pages() {
		List<String> out = new ArrayList<String>();
		for (GameServer.Request r : server.requests()) {
			// Image requests such as news_torneo.png end in other extensions and are left out.
			if (r.page.endsWith(".php")) out.add(r.page);
		}
		return out;
	}

	/** A bitmap shows (an image view given no bitmap holds an empty drawable). */
	private static boolean picture(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
	}

}
