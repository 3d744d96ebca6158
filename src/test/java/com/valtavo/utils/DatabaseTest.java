package com.valtavo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.valtavo.fmcore.R;

/** The rules of the app's store that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Database.initialize(app);
	}

	@Test
	public void sessionUpdateMergesTheServerSession() throws Exception {
		Database.db.setVarSession("idioma", "es");
		Database.db.session_Update(new JSONObject("{\"escudos\":5,\"nombre\":\"Ana\"}"));
		Database.db.session_Update(new JSONObject("{\"escudos\":\"7\"}"));
		Database.db.session_Update(null);
		assertEquals("es", Database.db.getVarSession("idioma"));
		assertEquals("Ana", Database.db.getVarSession("nombre"));
		assertEquals(7, Database.db.getVarSessionInt("escudos", 0));
	}

	@Test
	public void absentOrNonNumericValuesGiveTheDefault() {
		Database.db.setVarSession("session_ts", "1700000000");
		Database.db.setVarSession("config_energia_time", " 2.5");
		Database.db.setVarSession("disponible", "1.000€");
		assertNull(Database.db.getVarSession("nada"));
		assertEquals("0", Database.db.getVarSession("nada", "0"));
		assertEquals(3, Database.db.getVarSessionInt("nada", 3));
		assertEquals(3, Database.db.getVarSessionInt("disponible", 3));
		assertEquals(1700000000L, Database.db.getVarSessionLong("session_ts", 0));
		assertEquals(2.5, Database.db.getVarSessionDouble("config_energia_time", 1), 0);
		assertEquals(1, Database.db.getVarSessionDouble("disponible", 1), 0);
	}

	@Test
	public void sessionGetAllRoundTrips() throws Exception {
		Database.db.session_Update(new JSONObject("{\"user_rm\":42,\"nombre\":\"Ana & Luis\"}"));
		JSONObject all = new JSONObject(Database.db.session_GetAll());
		assertEquals("42", all.get("user_rm"));
		Database.db.session_ClearAll();
		assertEquals("{}", Database.db.session_GetAll());
		Database.db.session_Update(all);
		assertEquals(all.toString(), new JSONObject(Database.db.session_GetAll()).toString());
	}

	@Test
	public void clearExceptUserIdKeepsOnlyTheUserId() {
		Database.db.setVarSession("user_rm", "42");
		Database.db.setVarSession("escudos", "5");
		Database.db.session_ClearExceptUserID();
		assertEquals("{\"user_rm\":\"42\"}", Database.db.session_GetAll());
	}

	@Test
	public void textsComeFromTheServerThenTheResourcesElseEmpty() {
		String resource = app.getString(R.string.comun__btn_aceptar);
		assertEquals(resource, Database.db.getTextoDB("comun", "btn_aceptar"));
		Database.db.saveLanguage("{\"comun\":{\"btn_aceptar\":\"Vale\"},\"torneos\":{\"titulo\":\"Torneos\"}}");
		assertEquals("Vale", Database.db.getTextoDB("comun", "btn_aceptar"));
		assertEquals("Torneos", Database.db.getTextoDB("torneos", "titulo"));
		assertEquals("", Database.db.getTextoDB("torneos", "nada"));
		Database.db.deleteLang();
		assertEquals(resource, Database.db.getTextoDB("comun", "btn_aceptar"));
		assertEquals("", Database.db.getTextoDB("torneos", "titulo"));
	}

	@Test
	public void dataSurvivesInitializeAndARestart() {
		Database.db.setVarSession("email", "a@b.example");
		Database.db.saveLanguage("{\"comun\":{\"salir\":\"Salir\"}}");
		Database before = Database.db;
		Database.initialize(app);
		assertSame(before, Database.db);
		// A context of its own stands for the next process: the store is opened again from its file.
		Database.initialize(new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return this;
			}
		});
		assertEquals("a@b.example", Database.db.getVarSession("email"));
		assertEquals("Salir", Database.db.getTextoDB("comun", "salir"));
	}
}
