/*
 * Exercises the shop and shields screens against the game server. Each test reaches the screens
 * from the main menu, clicks rows or buttons, and then checks the fields of the purchase request
 * that the server recorded. It also checks the dialogs and views that the reply produced. The
 * private helpers share one pattern: purchase waits for the request and its answer, then resets
 * the server so the next purchase starts fresh. Payments that leave the app are replaced by a
 * bound billing service, by a captured browser intent, or by a cleared payment service.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.fantasymanager.fcbarcelona.Inicio;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.time.Duration;
import java.util.Map;

import mms.billing.wac.MMSBillingEngine;
import net.cysarex.napi.android.WacNapiContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A tall screen, so that the shop's list shows all its rows. */
@Config(qualifiers = "w360dp-h1600dp")
public class ShopTest extends ScreenTest {

	@Test
	public void shopFromTheMenuListsTheBoardAndBuysWithShieldsOrMoneyAndMoreShieldsOpensTheShieldsShop() {
		Tienda shop = shop();
		// 12 is the shield count in the session after the menu loads.
		assertEquals("12", text(shop, R.id.shp_tv_escudos));
		assertTrue(row(shop, "Sponsor deal").findViewById(R.id.ishp_newitem).isShown());
		assertFalse(row(shop, "Energy drink").findViewById(R.id.ishp_newitem).isShown());
		View locked = row(shop, "Extra squad place");
		assertTrue(locked.findViewById(R.id.ishp_locked).isShown());
		assertEquals("Unlocked at level 8", text(locked, R.id.ishp_locked_txt));
		View members = row(shop, "Members campaign");
		assertEquals(CommonActivity.formatearDinero(150000), text(members, R.id.ishp_bot_money_txt));
		assertFalse(members.findViewById(R.id.ishp_bot_escud).isShown());

		// The first purchase with shields sends envio 1 and zona 2, and no modo_compra.
		row(shop, "Energy drink").findViewById(R.id.ishp_bot_escud).performClick();
		Map<String, String> buy = purchase("junta_directiva_android.php");
		assertEquals("1", buy.get("envio"));
		assertEquals("2", buy.get("zona"));
		assertNull(buy.get("modo_compra"));
		// The message comes from the server's reply. The next wait checks that the list was
		// rebuilt from that reply, since the new badge is gone.
		waitFor("the reply's message", () -> dialogText().equals("Done! Your purchase is in your club."));
		waitFor("the list of the reply", () -> !row(shop, "Sponsor deal").findViewById(R.id.ishp_newitem).isShown());

		// purchase() reset the server after the previous buy, so last() sees only this request.
		row(shop, "Members campaign").findViewById(R.id.ishp_bot_money).performClick();
		assertEquals("4", purchase("junta_directiva_android.php").get("zona"));

		shop.findViewById(R.id.shp_bot_mas).performClick();
		next(shop, Escudos.class);
		assertTrue(server.last("escudos_android.php") != null);
	}

	@Test
	public void tooFewShieldsOrTooLittleMoneyOpensThePlusXDialogAndBuysNothing() {
		Tienda shop = shop();
		// The balances are lowered after the shop has loaded, and the server is reset so that any
		// request from here on would show.
		Database.db.setVarSession("escudos", "2");
		Database.db.setVarSession("presupuesto_actual_usuario", "1000");
		server.reset();
		row(shop, "Members campaign").findViewById(R.id.ishp_bot_money).performClick();
		assertTrue(shown(shop, R.id.plusx));
		// Money and shields use different rows of rPlusXtxt, so the second click changes the
		// dialog's text.
		assertEquals(CommonActivity.rPlusXtxt[1][1], text(shop, R.id.plusx_txt2));
		row(shop, "Energy drink").findViewById(R.id.ishp_bot_escud).performClick();
		assertEquals(CommonActivity.rPlusXtxt[2][1], text(shop, R.id.plusx_txt2));
		// Advancing one second of looper time lets any delayed request go out before checking that
		// none did.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(server.last("junta_directiva_android.php"));
		shop.findViewById(R.id.plusx_bot_aceptar).performClick();
		next(shop, Escudos.class);
	}

	@Test
	public void countryAndFacilityAreBoughtWithTheEntryPickedFromTheirMenus() {
		Tienda shop = shop();
		row(shop, "Summer tour").findViewById(R.id.ishp_bot_escud).performClick();
		// The tour opens a menu, and the chosen entry is sent as pais.
		pick("Italy");
		Map<String, String> tour = purchase("junta_directiva_android.php");
		assertEquals("17", tour.get("zona"));
		assertEquals("2", tour.get("pais"));

		TextView facility = (TextView) row(shop, "Facility upgrade").findViewById(R.id.ishp_desc);
		// Clicking the description opens the facility menu. Picking an entry only changes the
		// label and sends nothing until the money button is pressed.
		facility.performClick();
		pick("Training ground");
		assertEquals("Training ground", facility.getText().toString());
		assertNull(server.last("junta_directiva_android.php"));
		row(shop, "Facility upgrade").findViewById(R.id.ishp_bot_money).performClick();
		Map<String, String> upgrade = purchase("junta_directiva_android.php");
		assertEquals("19", upgrade.get("zona"));
		assertEquals("2", upgrade.get("par"));
	}

	@Test
	public void equipmentTabShowsBonusesAndLimitedItemsAndBuysByItemWithShieldsOrMoney() {
		Tienda shop = shop();
		// The second tab loads its list from a separate page, so the wait is on a row of that
		// list.
		shop.findViewById(R.id.shp_tv_tab2).performClick();
		waitFor("the equipment", () -> row(shop, "Speed boots") != null);
		assertTrue(server.last("junta_equipamiento_android.php") != null);
		View boots = row(shop, "Speed boots");
		assertEquals("+2", text(boots, R.id.ishp_atack));
		assertEquals("10", text(boots, R.id.ishp_partidos));
		assertTrue(row(shop, "Golden kit").findViewById(R.id.ishp_limited).isShown());
		// The seconds keep ticking, so only the hours and minutes are fixed.
		waitFor("the countdown", () -> text(row(shop, "Golden kit"), R.id.ishp_limited_remain).matches(" 23h 59min \\d+s"));
		assertEquals("25units", text(row(shop, "Signed shin pads"), R.id.ishp_limited_remain));

		boots.findViewById(R.id.ishp_bot_escud).performClick();
		// Equipment purchases carry modo_compra and the item's vg instead of zona.
		Map<String, String> shields = purchase("junta_equipamiento_android.php");
		assertEquals("escudos", shields.get("modo_compra"));
		assertEquals("31", shields.get("vg"));
		assertNull(shields.get("zona"));
		// The reply's list no longer contains this limited item.
		waitFor("the list of the reply", () -> row(shop, "Golden kit") == null);
		row(shop, "Keeper gloves").findViewById(R.id.ishp_bot_money).performClick();
		Map<String, String> money = purchase("junta_equipamiento_android.php");
		assertEquals("dinero", money.get("modo_compra"));
		assertEquals("32", money.get("vg"));
	}

	@Test
	public void anExpiredLimitedItemGoesOnceAndCountdownsGoOnWhenTheShopComesBack() {
		// Template for a limited item with id, title and fecha_limited. The reply holds three
		// items, one of which must drop out as expired.
		String item = "{\"id\":%d,\"titulo\":\"%s\",\"escudos\":5,\"visible\":1,\"tipo_limited\":1,\"fecha_limited\":%d,\"ataque\":1,\"defensa\":1}";
		server.reply("junta_directiva_android", "{\"siguiente_nivel\":8,\"session\":{},\"datos_directiva\":["
				+ String.format(item, 41, "Last-minute kit", 1) + "," + String.format(item, 42, "Weekend boots", 7200) + ","
				+ String.format(item, 43, "Night shirt", 9000) + "]}");
		MainMenu menu = menu();
		menu.findViewById(R.id.mm_bot_tienda).performClick();
		// The controller is kept so that the screen can later be paused, stopped and restarted.
		ActivityController<Tienda> controller = Robolectric.buildActivity(Tienda.class, started(menu, Tienda.class)).setup();
		Tienda shop = controller.get();
		ListView list = (ListView) shop.findViewById(R.id.lista);
		waitFor("the expired item to go", () -> list.getAdapter().getCount() == 2);
		// About 600 ms more of ticks must not remove any further row: the expired one goes only
		// once.
		long end = System.currentTimeMillis() + 600;
		waitFor("a few more ticks", () -> System.currentTimeMillis() > end);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(row(shop, "Weekend boots") != null && row(shop, "Night shirt") != null);

		// The countdown text read while stopped has to change after restart, proving that the
		// ticking starts again.
		controller.pause().stop();
		String stopped = text(row(shop, "Weekend boots"), R.id.ishp_limited_remain);
		controller.restart().resume();
		waitFor("the countdown to go on", () -> !text(row(shop, "Weekend boots"), R.id.ishp_limited_remain).equals(stopped));
	}

	@Test
	public void shieldsFromTheHeaderListThePacksAndAStorePurchaseAnswersNotPaid() {
		// A one-element array so the binder's anonymous class can count the purchase requests.
		int[] purchases = new int[1];
		store(purchases);
		Escudos shields = shields();
		// Four children: the offers row at 0 followed by three packs.
		assertEquals(4, ((ViewGroup) shields.findViewById(R.id.lista)).getChildCount());
		assertEquals("Free", text(pack(shields, 0), R.id.iesc_precio));
		assertEquals("120", text(pack(shields, 2), R.id.iesc_escudos));
		assertEquals("9.99€", text(pack(shields, 2), R.id.iesc_precio));

		// The free row starts no activity.
		pack(shields, 0).findViewById(R.id.iesc_bot_buy).performClick();
		assertNull(shadowOf(shields).getNextStartedActivity());
		// Pack 3 offers no Google payment option, while pack 1 opens the payment panel with it and
		// without WAC.
		pack(shields, 3).findViewById(R.id.iesc_bot_buy).performClick();
		assertFalse(shown(shields, R.id.metp_google_on));
		pack(shields, 1).findViewById(R.id.iesc_bot_buy).performClick();
		assertTrue(shown(shields, R.id.ll_metododepago));
		assertTrue(shown(shields, R.id.metp_google_on));
		assertFalse(shown(shields, R.id.metp_rl_wac));

		// The bound store answers the purchase with the refusing code. The purchase is counted
		// once, the shields stay at 12, no payment is reported to the server, and the panel
		// closes.
		shields.findViewById(R.id.metp_google).performClick();
		waitFor("the store's answer", () -> dialogText().equals("The purchase was cancelled."));
		assertEquals(1, purchases[0]);
		assertEquals("12", Database.db.getVarSession("escudos", ""));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(server.last("pagos_envio_android.php"));
		assertFalse(shown(shields, R.id.ll_metododepago));

		pack(shields, 2).findViewById(R.id.iesc_bot_buy).performClick();
		// Back is consumed to close the open payment panel, and the screen does not finish.
		assertTrue(shields.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(shown(shields, R.id.ll_metododepago));
		assertFalse(shields.isFinishing());
	}

	@Test
	public void payPalOpensItsPageInTheBrowserWithTheItemTheAmountAndTheNotifyAddress() {
		Escudos shields = shields();
		pack(shields, 2).findViewById(R.id.iesc_bot_buy).performClick();
		shields.findViewById(R.id.metp_paypal).performClick();
		// The neutral button of the confirmation dialog opens the browser.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_boton_neutral).performClick();
		Intent browser = shadowOf(shields).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Uri url = browser.getData();
		assertEquals("www.paypal.com", url.getHost());
		assertEquals("_xclick", url.getQueryParameter("cmd"));
		assertEquals("1", url.getQueryParameter("item_number"));
		assertEquals("9.99", url.getQueryParameter("amount"));
		assertEquals("EUR", url.getQueryParameter("currency_code"));
		assertTrue(url.getQueryParameter("item_name").contains("120 shields"));
		// The notify address is built from gameURL, which in tests points at the local server.
		assertEquals(CommonActivity.gameURL + "paypal/ipn.php", url.getQueryParameter("notify_url"));
		assertTrue(CommonActivity.gameURL.startsWith("http://127.0.0.1:"));
	}

	@Test
	public void wacIsOfferedOnlyOnTheListedCarriersUpToTheirPackSizeAndTheStandInHasNoItem() {
		server.reply("escudos_android", "{\"datos_catalogo\":[{\"product\":\"\",\"escudos\":\"20\",\"precio\":\"1.99\"}],"
				+ "\"session\":{\"config_wac_abierto\":\"1\"}}");
		Tienda shop = shop();
		// Each row holds a SIM operator, an amount and whether validarOperador accepts it, then an
		// amount that must be refused, then the expected currency. Operators that are not listed
		// are refused even at 1.
		Object[][] carriers = {
				{ "21407", 42, true, 43, "EUR" }, { "310410", 100, true, 101, "USD" }, { "45005", 210, true, 211, "KRW" },
				{ "21401", 1, false, 1, "EUR" }, { "310260", 1, false, 1, "" } };
		for (Object[] c : carriers) {
			shadowOf((TelephonyManager) shop.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator((String) c[0]);
			shop.findViewById(R.id.shp_bot_mas).performClick();
			Escudos shields = next(shop, Escudos.class);
			// The message carries operator and amount, so a failing row can be identified.
			assertEquals(c[0] + " " + c[1], c[2], shields.validarOperador((Integer) c[1]));
			assertFalse(c[0] + " " + c[3], shields.validarOperador((Integer) c[3]));
			assertEquals((String) c[0], c[4], shields.moneda);
			pack(shields, 1).findViewById(R.id.iesc_bot_buy).performClick();
			// WAC is never shown for this pack, even on an accepted carrier.
			assertFalse(shown(shields, R.id.metp_rl_wac));
		}
	}

	@Test
	public void aWacFailureShowsItsMessage() {
		// The session opens WAC payments; the stand-in's service can't be set up and says why.
		shields();
		// The session opens WAC payments, and the failure message arrives asynchronously.
		waitFor("the WAC failure", () -> dialogText().equals("WAC billing is not available"));
	}

	@Test
	public void anObsoleteVersionSendsTheShieldsShopBackToLoginOnTop() {
		server.reply("escudos_android", "{\"datos_catalogo\":[],\"session\":{\"version_obsoleta\":1}}");
		Tienda shop = shop();
		shop.findViewById(R.id.shp_bot_mas).performClick();
		// The shields screen starts Login as soon as it reads the obsolete flag.
		Intent login = shadowOf(next(shop, Escudos.class)).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// The flags must match exactly, not just include clear-top.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION, login.getFlags());
	}

	@Test
	public void wacBillingActivityReturnsTheStandInFailureOrTheMissingItemToItsCaller() {
		// With no payment service the engine fails to initialise and finishes on its own later,
		// hence the wait on isFinishing.
		WacNapiContext.getInstance().setPaymentService(null);
		Intent call = new Intent(RuntimeEnvironment.getApplication(), MMSBillingEngine.class).putExtra("itemID", "shields_20")
				.putExtra("operationCode", "order-0001");
		MMSBillingEngine engine = start(MMSBillingEngine.class, call);
		waitFor("the result", engine::isFinishing);
		assertEquals(MMSBillingEngine.WAC_INIT_ERR, shadowOf(engine).getResultCode());
		Bundle data = shadowOf(engine).getResultIntent().getBundleExtra("returnData");
		assertEquals("ERROR", data.getString("retType"));
		assertEquals("WAC", data.getString("billingProvider"));
		assertEquals("order-0001", data.getString("operationCode"));
		assertTrue(data.getString("failMessage").length() > 0);

		// Without itemID the engine already finishes during setup, so no wait is needed.
		MMSBillingEngine noItem = start(MMSBillingEngine.class, new Intent(RuntimeEnvironment.getApplication(), MMSBillingEngine.class)
				.putExtra("operationCode", "order-0002"));
		assertTrue(noItem.isFinishing());
		assertEquals(MMSBillingEngine.NO_ITEMID_ERR, shadowOf(noItem).getResultCode());
		assertEquals("ERROR", shadowOf(noItem).getResultIntent().getBundleExtra("returnData").getString("retType"));
	}

	// ------------------------------------------------------------------------------------------

	/** The row of the shields list: 0 is the offers row, then the packs. */
	private static View pack(Escudos shields, int i) {
		return ((ViewGroup) shields.findViewById(R.id.lista)).getChildAt(i);
	}

	/** Waits for the purchase request to the page and for the shop to show its reply, and gives its fields; forgets it afterwards. */
	private static Map<String, String> purchase(String page) {
		// The wait needs the envio field, so a request that lacks it doesn't count. The second
		// wait makes sure the reply's handler has run before the fields are read.
		waitFor("the purchase on " + page, () -> server.last(page) != null && server.last(page).fields.containsKey("envio"));
		waitForAnswers();
		shadowOf(Looper.getMainLooper()).idle();
		Map<String, String> fields = server.last(page).fields;
		// Resetting makes the next purchase() wait for a new request instead of finding this one.
		server.reset();
		return fields;
	}

	/** Picks the entry of the context menu that the shop shows. */
	private static void pick(String entry) {
		// Assumes the latest dialog is a list AlertDialog, and matches each entry by its toString.
		// A missing entry fails the test.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(entry)) {
				shadowOf(items).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	/** A store that says billing is supported and answers every purchase unavailable: not paid. */
	private static void store(int[] purchases) {
		// Works at the parcel level. It reads the interface token, a present flag and an optional
		// request bundle. It counts REQUEST_PURCHASE calls, then writes no-exception, a present
		// flag and a bundle with RESPONSE_CODE: 2 for purchases and 0 for everything else.
		Binder binder = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				data.enforceInterface("com.android.vending.billing.IMarketBillingService");
				Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
				boolean purchase = "REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"));
				if (purchase) purchases[0]++;
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", purchase ? 2 : 0);
				reply.writeNoException();
				reply.writeInt(1);
				answer.writeToParcel(reply, 0);
				return true;
			}
		};
		// A bind to the store's billing action in that package resolves to this binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"), binder);
	}

	/** The row of the shop list with this title, or null. */
	private static View row(Tienda shop, String title) {
		// Only attached children are searched, so rows scrolled out of view aren't found; the tall
		// screen configuration keeps every row attached.
		ListView list = (ListView) shop.findViewById(R.id.lista);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(text(list.getChildAt(i), R.id.ishp_title))) return list.getChildAt(i);
		}
		return null;
	}

	private static Tienda shop() {
		MainMenu menu = menu();
		menu.findViewById(R.id.mm_bot_tienda).performClick();
		Tienda shop = next(menu, Tienda.class);
		waitFor("the rows", () -> ((ListView) shop.findViewById(R.id.lista)).getChildCount() > 0);
		return shop;
	}

	private static Escudos shields() {
		MainMenu menu = menu();
		menu.findViewById(R.id.cab_bot_shields).performClick();
		return next(menu, Escudos.class);
	}

	/** The main menu after the launcher, for a player in the game with the stand-in's 12 shields and budget. */
	private static MainMenu menu() {
		// These session values make the launcher go straight to the main menu, which then loads
		// its session with a request to index_android.php.
		storeSession("login_i", "1", "jugando", "1", "email", "coach@example.com");
		MainMenu menu = next(start(Inicio.class, null), MainMenu.class);
		waitFor("the menu's session", () -> server.last("index_android.php") != null);
		return menu;
	}
}
