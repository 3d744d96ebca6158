/*
 * Covers the money screens (market, training, facilities, jobs, bank and partners) by opening them
 * from a stored playing session and checking screen texts against the requests the inherited
 * server recorded. open() resets the server after the screen loads, so every later server.last or
 * post() sees only requests caused by the test's own clicks, and a null result proves a click was
 * refused locally. Figures asserted across steps follow the server's default replies: a budget of
 * 2,545,000, 12 shields and 20 energy, each changed by every purchase or job. Countdown tests
 * build screens through ActivityController so they can pause and resume the lifecycle.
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
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtavo.fantasymanager.fcbarcelona.Inicio;
import com.valtavo.utils.Database;
import com.valtavo.utils.InstInfo;

import gameserver.GameServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class EconomyTest extends ScreenTest {

	@Test
	public void marketListsPlayersBuysForShieldsAndRefreshes() {
		Fichajes market = open(inGame(), 0, null, R.id.mm_bot_fichajes, Fichajes.class);
		ListView list = (ListView) market.findViewById(R.id.lista);
		// Seven players in the default market; the first row is a limited player and shows his
		// units left.
		assertEquals(7, list.getCount());
		assertEquals("3 units", text(row(list, 0), R.id.fjug_tv_unidades));
		// The pattern accepts minutes 00 or 01 and any two-digit seconds, so the check holds
		// whichever second the clock shows.
		assertTrue(text(market, R.id.fic_tv_remaining).matches("02h 0[01]min \\d\\ds"));
		// fic_iv_juggk filters the list to 6 rows; a second click restores the full list before
		// rows are read by index.
		click(market, R.id.fic_iv_juggk);
		assertEquals(6, list.getCount());
		click(market, R.id.fic_iv_juggk);

		// Row 3 costs 14 shields against 12 owned, so the plusx panel opens and no request is
		// sent.
		click(row(list, 3), R.id.fjug_ll_escudos);
		assertTrue("14 shields, 12 owned", shown(market, R.id.plusx));
		assertNull(server.last("mercado_android.php"));

		click(row(list, 2), R.id.fjug_ll_escudos);
		assertEquals("Do you want to sign Ryan Doyle?", dialogText());
		// The purchase is sent with tipo 1 for shields and with no players sold.
		confirm();
		waitFor("the signing notice", () -> shown(market, R.id.nfic_layout));
		assertEquals("jugador=201 tipo=1 venta1=0 venta2=0", post("mercado_android.php", "jugador", "tipo", "venta1", "venta2"));
		assertEquals("You have signed \"Ryan Doyle\"", text(market, R.id.nfic_txt));
		// The signed player leaves the list, going from 7 rows to 6, and 12 shields minus his 4
		// leaves 8.
		assertEquals(6, list.getCount());
		assertEquals("8", text(market, R.id.mm_tv_escudos));

		click(row(list, 0), R.id.fjug_ll_escudos);
		confirm();
		// Row 0 is the limited player 301, and limited signings are sent with tipo 3.
		waitFor("the limited signing", () -> "301".equals(post("mercado_android.php", "jugador")));
		assertEquals("3", post("mercado_android.php", "tipo"));

		// Reloading the market costs shields, which the request marks with recarga_escudos 1. The
		// new list and the shield count of 10 come from the reply.
		click(market, R.id.fic_bot_recargar);
		waitFor("the new market", () -> "Oscar Lind".equals(text(row(list, 2), R.id.fjug_tv_nombrejug)));
		assertEquals("1", post("mercado_android.php", "recarga_escudos"));
		assertEquals("10", text(market, R.id.mm_tv_escudos));
	}

	@Test
	public void marketBuysForMoneySellingOnlyThePickedPlayers() {
		Fichajes market = open(inGame(), 0, null, R.id.mm_bot_fichajes, Fichajes.class);
		ListView list = (ListView) market.findViewById(R.id.lista);
		// Row 4 costs 3,200,000 against a budget of 2,545,000 with no sale picked, so plusx opens
		// and nothing is sent.
		click(row(list, 4), R.id.fjug_ll_dinero);
		assertEquals("3,200,000€", text(market, R.id.fichar_preciofinal));
		click(market, R.id.fichar_bot_aceptar);
		assertTrue("3,200,000 over a budget of 2,545,000", shown(market, R.id.plusx));
		assertNull(server.last("mercado_android.php"));
		click(market, R.id.fichar_bot_close);

		click(row(list, 5), R.id.fjug_ll_dinero);
		// fichar_nombre2 opens the squad list for the second sale slot. Entry 2 sells Dan Webb and
		// brings the final price down to 680,000, while slot one stays None.
		click(market, R.id.fichar_nombre2);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
		assertEquals("None", text(market, R.id.fichar_nombre1));
		assertEquals("Dan Webb 680,000€", text(market, R.id.fichar_nombre2) + " " + text(market, R.id.fichar_preciofinal));
		click(market, R.id.fichar_bot_aceptar);
		waitFor("the signing notice", () -> shown(market, R.id.nfic_layout));
		// venta2 carries the sold player's id 109 and venta1 is 0 for the empty slot; tipo 2 marks
		// a money purchase.
		assertEquals("jugador=204 tipo=2 venta1=0 venta2=109", post("mercado_android.php", "jugador", "tipo", "venta1", "venta2"));
		assertEquals("You have signed \"Jake Moss\"", text(market, R.id.nfic_txt));
		// The budget falls by the net price: 2,545,000 minus 680,000 is 1,865,000.
		assertEquals("1,865,000€", text(market, R.id.mm_tv_dinero));
	}

	@Test
	public void marketBuysWhenTheSaleBringsInMoreThanThePriceAndTheBudget() {
		server.reply("mercado_android", "{\"jugadores\":{\"delanteros\":[{\"id\":204,\"nombre\":\"Jake Moss\",\"posicion\":4,\"precio\":900000,\"escudos\":9}]},"
				+ "\"plantilla\":[{\"nombre\":\"None\",\"precio_venta\":0},{\"nombre\":\"Ian Price\",\"precio_venta\":4000000,\"id_jugador\":105}],\"mis_jug\":17,\"session\":{}}");
		// The scripted market has one 900,000 player and a squad whose second entry sells for
		// 4,000,000.
		Fichajes market = open(inGame(), 0, null, R.id.mm_bot_fichajes, Fichajes.class);
		click(row((ListView) market.findViewById(R.id.lista), 0), R.id.fjug_ll_dinero);
		click(market, R.id.fichar_nombre1);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		// Selling Ian Price brings in 4,000,000 against a price of 900,000, so the final figure
		// shows the 3,100,000 surplus marked with an asterisk.
		assertEquals("3,100,000€ *", text(market, R.id.fichar_preciofinal));
		click(market, R.id.fichar_bot_aceptar);
		// No plusx panel appears, because the sale covers the price, and the purchase is sent with
		// venta1 set to Ian's id 105.
		assertFalse(shown(market, R.id.plusx));
		waitFor("the purchase", () -> "204".equals(post("mercado_android.php", "jugador")));
		assertEquals("tipo=2 venta1=105", post("mercado_android.php", "tipo", "venta1"));
	}

	@Test
	public void aSoldOutLimitedPlayerLeavesTheMarketWhenHisTimeRunsOut() {
		// Scripted market with two limited players and one keeper: Marco has 3 units and 9000
		// seconds left, and Hugo is sold out with 1 second left.
		server.reply("mercado_android", "{\"jugadores\":{\"limited\":[" + limited(301, "Marco Bellini", 3, 9000) + "," + limited(302, "Hugo Lemaire", 0, 1)
				+ "],\"porteros\":[{\"id\":201,\"nombre\":\"Ryan Doyle\",\"posicion\":1,\"precio\":450000,\"escudos\":4}]},\"mis_jug\":17,\"mercado_change\":600,\"session\":{}}");
		Fichajes market = open(inGame(), 0, null, R.id.mm_bot_fichajes, Fichajes.class);
		ListView list = (ListView) market.findViewById(R.id.lista);
		// Hugo's row view is bound while he is still listed. Once his second runs out, that view
		// must read 0s and the list must shrink from 3 rows to 2.
		View hugo = row(list, 1);
		waitFor("Hugo's row to go", () -> list.getCount() == 2);
		assertTrue(text(hugo, R.id.fjug_tv_unidades).endsWith(" 0s"));
		// Waiting 600 ms more lets further ticks run; afterwards the order must still be Marco
		// then the keeper, with Hugo gone for good.
		long end = System.currentTimeMillis() + 600;
		waitFor("a few more ticks", () -> System.currentTimeMillis() > end);
		assertEquals("Marco Bellini Ryan Doyle", text(row(list, 0), R.id.fjug_tv_nombrejug) + " " + text(row(list, 1), R.id.fjug_tv_nombrejug));
	}

	@Test
	public void trainingRaisesFitnessSpendsEnergyOrShowsTheServersError() {
		Entrenamiento training = open(inGame(), R.id.mm_bot_equipo, Equipo.class, R.id.eq_bot_fisico, Entrenamiento.class);
		// The attack, defense and fitness averages and their bonuses come from the default
		// training reply.
		assertEquals("74 (+18) 71 (+9) 89%", text(training, R.id.ali_tv_media_attack) + " " + text(training, R.id.ali_tv_media_attack_suma) + " "
				+ text(training, R.id.ali_tv_media_defense) + " " + text(training, R.id.ali_tv_media_defense_suma) + " " + text(training, R.id.ali_tv_media_fisico));
		ListView list = (ListView) training.findViewById(R.id.lista);
		assertEquals(8, list.getCount());
		// ent_jugdf filters the 8 players down to 6; a second click restores all 8.
		click(training, R.id.ent_jugdf);
		assertEquals(6, list.getCount());
		click(training, R.id.ent_jugdf);

		assertEquals("Owen Pike 78%", text(row(list, 5), R.id.ient_nombre) + " " + text(row(list, 5), R.id.ient_percent));
		// Training Owen Pike, player 110, raises him by 10 points from 78% to 88% and leaves 15
		// energy.
		click(row(list, 5), R.id.ient_coste);
		waitFor("the training result", () -> shown(training, R.id.dlg_trained));
		assertEquals("110", post("entrenamiento_android.php", "jugador"));
		assertEquals("+10%", text(training, R.id.trained_amount));
		assertEquals("88%", text(row(list, 5), R.id.ient_percent));
		assertEquals("15", text(training, R.id.mm_tv_energia));

		// This scripted error applies to the next training. The server's text appears in a dialog,
		// and the transition overlay must be hidden again.
		server.reply("entrenamiento_android", "{\"error\":{\"tipo\":1,\"texto\":\"Tom Hale is injured and cannot train.\"}}");
		click(row(list, 0), R.id.ient_coste);
		waitFor("the error", () -> ShadowDialog.getLatestDialog() != null);
		assertEquals("Tom Hale is injured and cannot train.", dialogText());
		assertFalse(shown(training, R.id.all_transicion));
	}

	@Test
	public void aTiredCoachIsSentToTheShopsEnergyTab() {
		Entrenamiento training = open(inGame(), R.id.mm_bot_equipo, Equipo.class, R.id.eq_bot_fisico, Entrenamiento.class);
		// Energy 3 is below the training cost, so EstasCansado opens without any request being
		// sent.
		Database.db.setVarSession("energia", "3");
		click(row((ListView) training.findViewById(R.id.lista), 0), R.id.ient_coste);
		EstasCansado tired = next(training, EstasCansado.class);
		assertNull(server.last("entrenamiento_android.php"));
		click(tired, R.id.cans_bot_recargar);
		// The recharge button opens Tienda on tab 0 with item 2, sends a junta_directiva request
		// and closes the tired screen.
		Intent shop = started(tired, Tienda.class);
		assertEquals(0, shop.getIntExtra("tab", -1));
		assertEquals(2, shop.getIntExtra("item_id", -1));
		assertNotNull(server.last("junta_directiva_android.php"));
		assertTrue(tired.isFinishing());
	}

	@Test
	public void facilitiesMapShowsAPickPerFacilityAndTheMapModes() {
		Facilities fac = facilities();
		assertTrue(((ImageView) fac.findViewById(R.id.fc_map)).getDrawable() instanceof BitmapDrawable);
		// The pick values of facilities 0 to 6 are compared as space-joined strings; each map mode
		// shows a different set for the same facilities.
		assertEquals("0 -1 4 4 3 -1 1", picks(fac, 0, 1, 2, 3, 4, 5, 6));
		assertEquals(1, ((ViewGroup) fac.findViewById(R.id.fc_estadio_01)).getChildCount());

		click(fac, R.id.fac_bot_mantenim);
		assertEquals("1 1 4 4 3 1 1", picks(fac, 0, 1, 2, 3, 4, 5, 6));
		// In maintenance mode the park shows its bar.
		assertTrue(fac.findViewById(R.id.fc_park_02).findViewById(R.id.barra).isShown());
		click(fac, R.id.fac_bot_remaining);
		assertEquals("0 2 4 4 3 2 2", picks(fac, 0, 1, 2, 3, 4, 5, 6));
		// The park's countdown starts at 1h 30min. The pattern accepts 1h 30min 0s or any second
		// of 1h 29min, meaning at most one minute has passed.
		waitFor("the park's countdown", () -> text(fac.findViewById(R.id.fc_park_02), R.id.txt).matches("1h (29min [0-5]?\\d|30min 0)s"));
	}

	@Test
	public void facilityCountdownsTickAgainAfterComingBack() {
		// Built through a controller so the test can pause, stop, restart and resume the same
		// instance.
		ActivityController<Facilities> ctl = openController(0, null, R.id.mm_bot_instalaciones, Facilities.class);
		Facilities fac = ctl.get();
		waitFor("the map", () -> !shown(fac, R.id.all_transicion_loading));
		click(fac, R.id.fac_bot_remaining);
		waitFor("the countdown", () -> !text(fac.findViewById(R.id.fc_park_02), R.id.txt).isEmpty());
		// The text is read after stopping. It must change again after resuming, which fails if the
		// countdown does not restart.
		ctl.pause().stop();
		String before = text(fac.findViewById(R.id.fc_park_02), R.id.txt);
		ctl.restart().start().resume();
		waitFor("the countdown to tick again", () -> !text(fac.findViewById(R.id.fc_park_02), R.id.txt).equals(before));
	}

	@Test
	public void buyingAFacilityBuildsItOrAsksForWhatIsMissing() {
		Facilities fac = facilities();
		click(fac, R.id.fc_monument_03);
		assertTrue(shown(fac, R.id.fc_ll_buynew));
		assertEquals("Statue 150,000€", text(fac, R.id.fcbn_nombre) + " " + text(fac, R.id.fcbn_bot_dinero_txt));
		click(fac, R.id.fcbn_bot_dinero_bgr);
		// The statue costs 150,000. Buying it sends comprar 1 for item 10, and instal[2].now
		// switching to 1 marks it as built.
		waitFor("the statue", () -> fac.instal[2].now == 1);
		assertEquals("comprar=1 item=10", post("instalaciones_android.php", "comprar", "item"));
		assertFalse(shown(fac, R.id.fc_ll_buynew));
		assertEquals("You have built the Statue. It earns 2,000 every 30 minutes.", text(fac, R.id.plusx_txt1));

		// Icons are indexed by error type; entries 0 and 1 only pad the array so that types 2 to 4
		// can index it directly.
		int[] icons = { 0, 0, R.drawable.extrabigbudget, R.drawable.extrabigshield, R.drawable.extrabigenergy };
		// Each pass scripts error type 2, 3 or 4 for the theatre slot (item 14, priced 6) and
		// expects the matching budget, shield or energy icon.
		for (int tipo = 2; tipo <= 4; tipo++) {
			server.reply("instalaciones_android", "{\"error\":{\"tipo\":" + tipo + "}}");
			click(fac, R.id.fc_theater_04);
			assertEquals("6", text(fac, R.id.fcbn_bot_dinero_txt));
			click(fac, R.id.fcbn_bot_dinero_bgr);
			int icon = icons[tipo];
			waitFor("the plus dialog " + tipo, () -> icon == shadowOf(((ImageView) fac.findViewById(R.id.plusx_icon)).getDrawable()).getCreatedFromResId());
			assertEquals("14", post("instalaciones_android.php", "item"));
		}
	}

	@Test
	public void aFacilityShowsItsBonusIsCollectedAndRepaired() {
		Facilities fac = facilities();
		click(fac, R.id.fc_estadio_01);
		assertEquals("Town stadium", text(fac, R.id.fcvw_nombre));
		click(fac, R.id.fcvw_benefbotbonus);
		// 340 members times a 10€ bonus gives 3,400€.
		assertEquals("340 x 10€ = 3,400€", text(fac, R.id.fcbonus_totalsocios) + " " + text(fac, R.id.fcbonus_totalbonus) + text(fac, R.id.fcbonus_totalrecibido));
		click(fac, R.id.fcbonus_cerrar);

		click(fac, R.id.fcvw_botrecaudar);
		waitFor("the takings", () -> shown(fac, R.id.fc_ll_collect));
		// Collecting from stadium group 1 pays 15,400 and restarts its timer, which now shows more
		// than 3,500 seconds.
		assertEquals("recoger=1 id_grupo_recoger=1", post("instalaciones_android.php", "recoger", "id_grupo_recoger"));
		assertEquals("+15,400", text(fac, R.id.collect_amount));
		assertTrue(fac.instal[0].getRemainingTime() > 3500);

		click(fac, R.id.fc_estadio_01);
		// The repair costs 8,000€ and 2 energy; afterwards the facility's mantenim value is 1.
		assertEquals("8,000€ 2", text(fac, R.id.fcvw_botmantener_money) + " " + text(fac, R.id.fcvw_botmantener_energy));
		click(fac, R.id.fcvw_botmantener);
		waitFor("the repair", () -> shown(fac, R.id.fc_ll_maint));
		assertEquals("mantener=1 id_grupo_mantener=1", post("instalaciones_android.php", "mantener", "id_grupo_mantener"));
		assertEquals(1f, fac.instal[0].mantenim, 0f);
	}

	@Test
	public void instInfoReadsTheLevelsOfAFacility() throws Exception {
		// The stored socios value of 340 feeds getCurrentBonus below.
		storeSession("socios", "340");
		// Four levels in order: estado 2; the current estado 1 at index 1; a level for sale at
		// 300,000; and an estado 3 level with min_nivel 9.
		InstInfo hotel = new InstInfo(4, new JSONArray("[{\"estado\":2,\"id\":17},{\"estado\":1,\"id\":18,\"nombre\":\"Guest house\",\"imagen\":\"hotel\","
				+ "\"bonus\":20,\"bonus_max\":4000,\"mantenimiento\":0.5,\"diferencia_tiempo\":100},{\"estado\":0,\"id\":19,\"imagen_venta\":\"hotel_sale_2\","
				+ "\"coste\":300000},{\"estado\":3,\"id\":20,\"imagen_venta\":\"hotel_sale_3\",\"min_nivel\":9}]"));
		// The per-level arrays are indexed by position, so index 2 holds id 19 and price 300,000
		// from the third entry.
		assertEquals("4 1 hotel_5_1 hotel_sale_2 19 300000", hotel.numFases + " " + hotel.now + " " + hotel.img_path + " " + hotel.rutasImg[2] + " " + hotel.bdId[2] + " " + hotel.precio[2]);
		assertFalse(hotel.locked[2] || hotel.isLocked);
		assertTrue(hotel.locked[3]);
		assertEquals(0.5f, hotel.mantenim, 0f);
		// The bonus is members times bonus, 340 x 20 = 6,800, capped at the bonus_max of 4,000.
		assertEquals("340 x 20 capped at 4000", 4000, hotel.getCurrentBonus());
		// The remaining time is diferencia_tiempo, 100 seconds counted from now, with one second
		// of slack.
		assertEquals(100, hotel.getRemainingTime(System.currentTimeMillis() / 1000), 1);

		// A plot whose first entry has estado 4 gives now 0 and isLocked; its locked image and
		// member count come from the second entry.
		InstInfo plot = new InstInfo(4, new JSONArray("[{\"estado\":4,\"imagen\":\"plot\"},{\"estado\":3,\"imagen_venta\":\"hotel_sale_1\",\"socios_user\":50}]"));
		assertEquals("0 plot_5 hotel_sale_1 50", plot.now + " " + plot.img_path + " " + plot.img_path_bloqueada + " " + plot.socios_user);
		assertTrue(plot.isLocked);
		// With both flags false, a locked facility's pick becomes PICK_LOCK.
		plot.updatePickIcon(false, false);
		assertEquals(InstInfo.PICK_LOCK, plot.pick);
	}

	@Test
	public void worksListJobsAndDoingOnePaysAndStartsItsCooldown() {
		Works works = open(inGame(), R.id.mm_bot_club, Club.class, R.id.cl_bot_trabajos, Works.class);
		ListView list = (ListView) works.findViewById(R.id.lista);
		// Four jobs: row 0 costs 2 energy and pays 1,500 and 15 experience; row 1 is cooling down,
		// so it shows a counter instead of a cost; row 3 needs level 12.
		assertEquals(4, list.getCount());
		assertEquals("Hand out flyers 2 1,500 15", text(row(list, 0), R.id.iwrk_tv_nombre) + " " + text(row(list, 0), R.id.iwrk_coste) + " "
				+ text(row(list, 0), R.id.iwrk_tv_dinero) + " " + text(row(list, 0), R.id.iwrk_tv_exp));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.iwrk_coste).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.iwrk_contador).getVisibility());
		assertEquals("Level 12", text(row(list, 3), R.id.iwrk_tv_requisitos));

		// Row 2 costs 25 energy with only 20 left, so plusx opens and no request is sent.
		click(row(list, 2), R.id.iwrk_coste);
		assertTrue("25 energy, 20 left", shown(works, R.id.plusx));
		assertNull(server.last("trabajos_realizar_android.php"));

		click(row(list, 0), R.id.iwrk_coste);
		waitFor("the pay", () -> shown(works, R.id.dlg_worked));
		assertEquals("1", post("trabajos_realizar_android.php", "trabajo"));
		View worked = works.findViewById(R.id.dlg_worked);
		assertEquals("+1,500€ +15", text(worked, R.id.iwrk_tv_dinero) + " " + text(worked, R.id.iwrk_tv_exp));
		// The budget of 2,545,000 plus 1,500 gives 2,546,500, and energy 20 minus 2 gives 18; the
		// experience figure comes from the reply.
		assertEquals("2,546,500€ 8415 18", text(works, R.id.mm_tv_dinero) + " " + text(works, R.id.mm_tv_experiencia) + " " + text(works, R.id.mm_tv_energia));
		assertFalse(shown(works, R.id.ll_subirnivel));
		// The finished job starts its own cooldown, so its counter becomes visible.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iwrk_contador).getVisibility());

		// The second tab reloads the list by sending trabajos_android with tipo 1.
		click(works, R.id.wrk_tv_tab2);
		waitFor("the money jobs", () -> "Sell match programmes".equals(text(row(list, 0), R.id.iwrk_tv_nombre)));
		assertEquals("1", post("trabajos_android.php", "tipo"));
	}

	@Test
	public void aJobThatRaisesTheLevelShowsItsPanel() {
		Works works = open(inGame(), R.id.mm_bot_club, Club.class, R.id.cl_bot_trabajos, Works.class);
		// This scripted reply carries sube_nivel 1, which makes the level-up panel appear.
		server.reply("trabajos_realizar_android", "{\"trabajos\":{\"presupuesto\":2546500,\"experiencia\":9015,\"energia\":18},\"error\":{\"tipo\":0},"
				+ "\"session\":{\"sube_nivel\":1,\"nivel\":7,\"sube_nivel_txt\":\"You can now build a cinema\",\"sube_nivel2_partidos\":\"3\",\"ener_max_regalo\":\"+5 maximum energy\"}}");
		click(row((ListView) works.findViewById(R.id.lista), 0), R.id.iwrk_coste);
		waitFor("the level-up panel", () -> shown(works, R.id.ll_subirnivel));
		// The sube_nivel2_partidos value of 3 is shown with an X prefix, as X3.
		assertEquals("You can now build a cinema X3 +5 maximum energy", text(works, R.id.lvlup_tv_desbloqueo) + " "
				+ text(works, R.id.lvlup_tv_conseguido_partidos) + " " + text(works, R.id.lvlup_tv_conseguido_siempre));
		click(works, R.id.lvlup_bot_skip);
		assertFalse(shown(works, R.id.ll_subirnivel));
	}

	@Test
	public void jobCountdownsTickAgainAfterComingBack() {
		ActivityController<Works> ctl = openController(R.id.mm_bot_club, Club.class, R.id.cl_bot_trabajos, Works.class);
		// Row 1 is on cooldown, so its counter is ticking.
		View youth = row((ListView) ctl.get().findViewById(R.id.lista), 1);
		waitFor("the countdown", () -> !text(youth, R.id.iwrk_contador).isEmpty());
		// The counter is read after stopping and must change again once the screen resumes.
		ctl.pause().stop();
		String before = text(youth, R.id.iwrk_contador);
		ctl.restart().start().resume();
		waitFor("the countdown to tick again", () -> !text(youth, R.id.iwrk_contador).equals(before));
	}

	@Test
	public void bankChecksTheAmountThenMovesMoney() {
		Banco bank = open(inGame(), R.id.mm_bot_club, Club.class, R.id.cl_bot_banco, Banco.class);
		// By default there is 500,000 in the bank and 2,545,000 in the budget.
		assertEquals("500,000€ 2,545,000€", text(bank, R.id.bnk_tv_enbanco) + " " + text(bank, R.id.bnk_tv_disponible));
		// Each amount must be refused with its message and no request sent. 3,000,000 exceeds the
		// budget, 500 is under the 1,000 minimum, 600,000 exceeds the 500,000 in the bank, and an
		// empty amount is invalid.
		String[][] mistakes = {
				{ "ingresar", "ten", "You don't have 2,147,483,647 in your budget." },
				{ "ingresar", "3000000", "You don't have 3,000,000 in your budget." },
				{ "ingresar", "500", "The minimum amount is 1,000." },
				{ "retirar", "600000", "You don't have 600,000 in the bank." },
				{ "retirar", "", "Please enter a valid amount." } };
		for (String[] m : mistakes) {
			move(bank, m[0], m[1]);
			// The amount doubles as the assertion message, so a failure names its case.
			assertEquals(m[1], m[2], dialogText());
		}
		assertNull(server.last("banco_android.php"));

		move(bank, "ingresar", "100000");
		// Depositing 100,000 takes the full amount from the budget, 2,545,000 down to 2,445,000,
		// while the bank shows 590,000, not 600,000. The deposit field is cleared afterwards.
		waitFor("the deposit", () -> "590,000€".equals(text(bank, R.id.bnk_tv_enbanco)));
		assertEquals("ingreso=1 mete=100000", post("banco_android.php", "ingreso", "mete"));
		assertEquals("2,445,000€ ", text(bank, R.id.bnk_tv_disponible) + " " + text(bank, R.id.bnk_et_ingresar));
		// Withdrawing 50,000 moves the full amount: the bank goes from 590,000 to 540,000 and the
		// budget from 2,445,000 to 2,495,000.
		move(bank, "retirar", "50000");
		waitFor("the withdrawal", () -> "540,000€".equals(text(bank, R.id.bnk_tv_enbanco)));
		assertEquals("retirar=1 saca=50000", post("banco_android.php", "retirar", "saca"));
		assertEquals("2,495,000€", text(bank, R.id.bnk_tv_disponible));
	}

	@Test
	public void partnersWithFacebookListFriendsAndOpenTheirTeam() {
		MainMenu menu = inGame();
		// login_fb set to 1 plus a friends file with two ids sends Socios down its Facebook
		// branch.
		Database.db.setVarSession("login_fb", "1");
		Database.db.saveFriendsFile("{\"data\":[{\"id\":\"9001\"},{\"id\":\"9002\"}]}");
		Socios partners = open(menu, R.id.mm_bot_club, Club.class, R.id.cl_bot_socios, Socios.class);
		// The 340 members split into 310 others and 30 from Facebook, and 2 matches the two friend
		// ids.
		assertEquals("340 310 30 2", text(partners, R.id.soc_tv_socios) + " " + text(partners, R.id.soc_tv_socios_otros) + " "
				+ text(partners, R.id.soc_tv_socios_fb) + " " + text(partners, R.id.socios_num_txt));
		// The recruitment button opens Tienda on tab 0 with item 4.
		click(partners, R.id.soc_bot_captacion_socios);
		Intent shop = started(partners, Tienda.class);
		assertEquals("0 4", shop.getIntExtra("tab", -1) + " " + shop.getIntExtra("item_id", -1));

		click(partners, R.id.soc_bot_socios);
		SociosFB friends = next(partners, SociosFB.class);
		// The friend ids are sent comma-joined in amigos.
		assertEquals("9001,9002", post("socios_fb_android.php", "amigos"));
		ListView list = (ListView) friends.findViewById(R.id.lista);
		assertEquals("Laura Finch 7 120º", text(row(list, 0), R.id.isocfb_nombre) + " " + text(row(list, 0), R.id.isocfb_lvl) + " " + text(row(list, 0), R.id.isocfb_rnk));
		click(row(list, 0), R.id.isocfb_bg);
		started(friends, TeamFile.class);
		// Opening a friend's row starts TeamFile and requests the team file of user 2107 from the
		// reply.
		assertEquals("2107", post("ficha_equipo_android.php", "id_usuario_ficha"));
	}

	@Test
	public void partnersWithoutFacebookInviteAcceptAndReject() {
		Socios partners = open(inGame(), R.id.mm_bot_club, Club.class, R.id.cl_bot_socios, Socios.class);
		click(partners, R.id.soc_bot_socios);
		// Without login_fb, the members button opens SociosIPH, which asks for friends with
		// ver_amigos 1 and hides pie_boton_mou.
		SociosIPH iph = next(partners, SociosIPH.class);
		assertFalse(shown(iph, R.id.pie_boton_mou));
		assertEquals("1", post("socios_iphone_android.php", "ver_amigos"));
		ListView list = (ListView) iph.findViewById(R.id.lista);
		assertEquals("Laura Finch 7", text(row(list, 0), R.id.isoci_nombre) + " " + text(row(list, 0), R.id.isoci_lvl));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.isoci_right_teamfile).getVisibility());

		click(iph, R.id.soci_tv_tab2);
		// Tab 2 shows the club's own invitation code.
		assertEquals("Your code: CS1001", text(iph, R.id.isoci_txt_info));
		invite(iph, "NB2115");
		// A successful invitation shows nothing: after 500 ms there is still no dialog.
		long end = System.currentTimeMillis() + 500;
		waitFor("its reply", () -> System.currentTimeMillis() > end);
		assertNull("no word when sent", ShadowDialog.getLatestDialog());
		// This scripted error applies to the next invitation. Its text appears in a dialog, and
		// the reset afterwards restores the default replies.
		server.reply("socios_iphone_android", "{\"error\":{\"tipo\":1,\"texto\":\"No club has the code ZZ0000.\"}}");
		invite(iph, "ZZ0000");
		waitFor("the error", () -> ShadowDialog.getLatestDialog() != null);
		assertEquals("No club has the code ZZ0000.", dialogText());
		server.reset();

		click(iph, R.id.soci_tv_tab3);
		waitFor("the sent invitations", () -> list.getCount() == 3);
		assertEquals("Pending Rejected Accepted", text(row(list, 0), R.id.isoci_right_status) + " " + text(row(list, 1), R.id.isoci_right_status) + " "
				+ text(row(list, 2), R.id.isoci_right_status));
		click(iph, R.id.soci_tv_tab4);
		waitFor("the received invitations", () -> list.getCount() == 2 && text(row(list, 1), R.id.isoci_nombre).equals("Carlos Vidal"));
		// Rejecting id 2116 removes that row, so the list goes from 2 rows to 1.
		click(row(list, 1), R.id.isoci_bot_ko);
		waitFor("the rejection", () -> list.getCount() == 1);
		assertEquals("rechazar=1 id=2116", post("socios_iphone_android.php", "rechazar", "id"));
		// Level 3 is stored before accepting, so the invite tab later shows the level 5
		// requirement.
		Database.db.setVarSession("nivel", "3");
		click(row(list, 0), R.id.isoci_bot_ok);
		// Accepting id 2115 brings back the friend list with three rows, the last with a team-file
		// link.
		waitFor("the new friend", () -> list.getCount() == 3);
		assertEquals("aceptar=1 id=2115", post("socios_iphone_android.php", "aceptar", "id"));
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.isoci_right_teamfile).getVisibility());
		click(iph, R.id.soci_tv_tab2);
		assertEquals("You need level 5 to invite members.", text(iph, R.id.isoci_txt_info));
	}

	private static MainMenu inGame() {
		// Stores a playing session and goes straight from the start screen to MainMenu.
		storeSession("login_i", "1", "jugando", "1", "email", "coach@example.com", "nombre", "Coach Smith");
		return next(start(Inicio.class, null), MainMenu.class);
	}

	/** The main menu, or the hub that its hub button opens. */
	private static Activity caller(MainMenu menu, int hubButton, Class<? extends Activity> hub) {
		// A null hub means the button sits on the main menu itself, and hubButton is then ignored.
		if (hub == null) return menu;
		menu.findViewById(hubButton).performClick();
		return next(menu, hub);
	}

	/** The screen that the button of the menu or hub starts; the requests seen so far are forgotten. */
	private static <T extends Activity> T open(MainMenu menu, int hubButton, Class<? extends Activity> hub, int button, Class<T> type) {
		Activity from = caller(menu, hubButton, hub);
		from.findViewById(button).performClick();
		T screen = next(from, type);
		// Forgetting the requests made while the screen loaded is what lets tests assert null, or
		// read post(), for their own actions only.
		server.reset();
		return screen;
	}

	private static <T extends Activity> ActivityController<T> openController(int hubButton, Class<? extends Activity> hub, int button, Class<T> type) {
		Activity from = caller(inGame(), hubButton, hub);
		from.findViewById(button).performClick();
		// The activity is built from the intent the caller started, which gives a controller whose
		// lifecycle the test steps through by hand.
		return Robolectric.buildActivity(type, started(from, type)).setup();
	}

	/** The row at the position, bound by the list's adapter. */
	private static View row(ListView list, int pos) {
		// Binds the row on demand with no convertView, so a row outside the visible area can be
		// read as well.
		return list.getAdapter().getView(pos, null, list);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void click(View v, int id) {
		v.findViewById(id).performClick();
	}

	private static void confirm() {
		// Presses the positive button of the latest dialog, which must contain a
		// dialog_boton_positivo view.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_boton_positivo).performClick();
	}

	/** The fields of the last request to the page, "name=value" joined by spaces (one field: its value). */
	private static String post(String page, String... names) {
		GameServer.Request r = server.last(page);
		// With no request the result is null. One name gives its raw value, for example "3" for
		// tipo. Several names give text such as "tipo=2 venta1=105", and a missing field prints as
		// null.
		if (r == null || names.length == 1) return r == null ? null : r.fields.get(names[0]);
		StringBuilder out = new StringBuilder();
		for (String n : names) out.append(out.length() > 0 ? " " : "").append(n).append('=').append(r.fields.get(n));
		return out.toString();
	}

	private static void invite(SociosIPH iph, String code) {
		((EditText) iph.findViewById(R.id.isoci_et_codigo)).setText(code);
		click(iph, R.id.isoci_bot_invitar);
		// Waits until the last request carries this code, so a request from an earlier invitation
		// is not taken for this one.
		waitFor("the invitation", () -> code.equals(post("socios_iphone_android.php", "codigo_amigo")));
	}

	/** The facilities screen, once its map is composed. */
	private static Facilities facilities() {
		Facilities fac = open(inGame(), 0, null, R.id.mm_bot_instalaciones, Facilities.class);
		waitFor("the map", () -> !shown(fac, R.id.all_transicion_loading));
		return fac;
	}

	private static String picks(Facilities fac, int... ids) {
		StringBuilder out = new StringBuilder();
		// Joins the pick of each requested facility index in order, for example "0 -1 4 4 3 -1 1".
		for (int i : ids) out.append(out.length() > 0 ? " " : "").append(fac.instal[i].pick);
		return out.toString();
	}

	private static String limited(int id, String name, int units, int seconds) {
		// fecha_limited takes the seconds argument; for example, limited(302, "Hugo Lemaire", 0,
		// 1) is sold out with one second left. Every entry has position 4 and costs 8 shields.
		return "{\"id\":" + id + ",\"nombre\":\"" + name + "\",\"posicion\":4,\"limited\":1,\"escudos\":8,\"unidades\":" + units + ",\"fecha_limited\":" + seconds + "}";
	}

	/** Types the amount into the deposit ("ingresar") or withdrawal ("retirar") field and presses its button. */
	private static void move(Banco bank, String which, String amount) {
		// Any value other than "ingresar" selects the withdrawal field and button.
		boolean in = which.equals("ingresar");
		((EditText) bank.findViewById(in ? R.id.bnk_et_ingresar : R.id.bnk_et_retirar)).setText(amount);
		bank.findViewById(in ? R.id.bnk_bot_ingresar : R.id.bnk_bot_retirar).performClick();
	}
}
