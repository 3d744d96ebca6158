/*
 * Wraps one SQLiteOpenHelper with three tables: sesion and variables, each a key/value map that
 * get and put read and upsert, and textos, keyed by section and key. Screens reach it through the
 * static db field once initialize swaps the in-memory placeholder for the file-backed store; rows
 * written to the placeholder are not carried over. The session is merged from the server's JSON,
 * read one key or all at once, and cleared whole or all but the user id; texts fall back to string
 * resources.
 */
package com.valtavo.utils;

import java.util.Iterator;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's store, kept in SQLite so that it survives restarts: the session that travels with
 * every request (string keys and values), the texts that the server sends, and a few variables.
 */
public class Database extends SQLiteOpenHelper {
	private static final String DB_NAME = "fmcore.db";
	private static final int DB_VERSION = 1;
	/**
	 * Session key that session_ClearExceptUserID keeps.
	 */
	private static final String USER_ID = "user_rm";
	/**
	 * Variables key under which saveFriendsFile keeps the friends reply.
	 */
	private static final String FRIENDS = "friends_file";

	/**
	 * The store that every screen uses. Until initialize gives it the app's context it is an empty
	 * store in memory, so a screen whose field initialisers read texts before its onCreate (after a
	 * restart straight into it) gets "" instead of a NullPointerException.
	 */
	public static Database db = new Database(null, null);

	/**
	 * null for the in-memory placeholder; getTextoDB then skips the resource fallback.
	 */
	private final Context context;

	private Database(Context context, String name) {
		super(context, name, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * Called on every screen. The store is opened once per application context; later calls keep
	 * it and its data.
	 */
	public static void initialize(Context context) {
		Context app = context.getApplicationContext();
		// Comparing application contexts makes repeat calls do nothing: the first real call closes
		// the placeholder, which drops its in-memory rows, and opens fmcore.db.
		if (db.context != app) {
			db.close();
			db = new Database(app, DB_NAME);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase sql) {
		sql.execSQL("CREATE TABLE sesion (clave TEXT PRIMARY KEY, valor TEXT)");
		sql.execSQL("CREATE TABLE textos (seccion TEXT, clave TEXT, texto TEXT, PRIMARY KEY (seccion, clave))");
		sql.execSQL("CREATE TABLE variables (clave TEXT PRIMARY KEY, valor TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase sql, int oldVersion, int newVersion) {
		// Version 1 is the only one.
	}

	private String get(String table, String key) {
		// Shared by sesion and variables, which both have clave and valor columns; clave is their
		// primary key, so at most one row matches.
		Cursor c = getReadableDatabase().query(table, new String[] {"valor"}, "clave=?", new String[] {key}, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private void put(String table, String key, String value) {
		ContentValues values = new ContentValues();
		values.put("clave", key);
		values.put("valor", value);
		// CONFLICT_REPLACE makes put an upsert: a row with the same clave is deleted and the new
		// one inserted.
		getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ---------------------------------------------------------------- Session

	/** Merges the server's session object: its keys replace stored ones, the others stay. */
	public void session_Update(JSONObject session) {
		if (session == null) {
			return;
		}
		// put asks the helper again and gets this same open database, so its writes join the
		// transaction and land all together or not at all.
		SQLiteDatabase sql = getWritableDatabase();
		sql.beginTransaction();
		try {
			for (Iterator<String> keys = session.keys(); keys.hasNext();) {
				String key = keys.next();
				// optString stores non-string values as their text, e.g. 3 as "3".
				put("sesion", key, session.optString(key));
			}
			sql.setTransactionSuccessful();
		} finally {
			sql.endTransaction();
		}
	}

	/** null when the key is absent. */
	public String getVarSession(String key) {
		return get("sesion", key);
	}

	public String getVarSession(String key, String def) {
		String value = getVarSession(key);
		return value == null ? def : value;
	}

	/** def when the key is absent or its value is not a whole number. */
	public int getVarSessionInt(String key, int def) {
		return getVarSessionNumber(key, def, Integer::parseInt);
	}

	public long getVarSessionLong(String key, long def) {
		return getVarSessionNumber(key, def, Long::parseLong);
	}

	public double getVarSessionDouble(String key, double def) {
		return getVarSessionNumber(key, def, Double::parseDouble);
	}

	/** def when the key is absent or parse refuses its value. */
	private <T> T getVarSessionNumber(String key, T def, Function<String, T> parse) {
		String value = getVarSession(key);
		try {
			// The value is trimmed first, so " 42 " gives 42, while "4.5" read as an int gives
			// def.
			return value == null ? def : parse.apply(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void setVarSession(String key, String value) {
		put("sesion", key, value);
	}

	/** The whole session as the text of a JSON object with string values (posted as misesion). */
	public String session_GetAll() {
		JSONObject session = new JSONObject();
		Cursor c = getReadableDatabase().query("sesion", new String[] {"clave", "valor"}, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				// org.json removes a key whose value is null, so a key stored with a null valor is
				// left out of the text.
				session.put(c.getString(0), c.getString(1));
			}
		} catch (JSONException e) {
			// A key is never null here, so put does not throw.
		} finally {
			c.close();
		}
		return session.toString();
	}

	public void session_ClearAll() {
		getWritableDatabase().delete("sesion", null, null);
	}

	/** Clears the session but keeps the user id (user_rm). */
	public void session_ClearExceptUserID() {
		// Deletes every row whose clave differs from user_rm.
		getWritableDatabase().delete("sesion", "clave<>?", new String[] {USER_ID});
	}

	// ---------------------------------------------------------------- Texts

	/**
	 * Keeps the server's texts, {"section":{"key":"text"}}. A text replaces the stored one with
	 * the same section and key; the others stay until deleteLang.
	 */
	public void saveLanguage(String json) {
		JSONObject textos;
		try {
			// Text that is not a JSON object saves nothing and leaves the stored texts as they
			// are.
			textos = new JSONObject(json);
		} catch (JSONException e) {
			return;
		}
		SQLiteDatabase sql = getWritableDatabase();
		// The whole reply is written in one transaction, so a failure leaves the earlier texts
		// unchanged.
		sql.beginTransaction();
		try {
			for (Iterator<String> sections = textos.keys(); sections.hasNext();) {
				String section = sections.next();
				JSONObject texts = textos.optJSONObject(section);
				// A section whose value is not an object is skipped.
				if (texts == null) {
					continue;
				}
				for (Iterator<String> keys = texts.keys(); keys.hasNext();) {
					String key = keys.next();
					ContentValues values = new ContentValues();
					values.put("seccion", section);
					values.put("clave", key);
					values.put("texto", texts.optString(key));
					sql.insertWithOnConflict("textos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			sql.setTransactionSuccessful();
		} finally {
			sql.endTransaction();
		}
	}

	public void deleteLang() {
		getWritableDatabase().delete("textos", null, null);
	}

	/**
	 * The text the server sent, else the string resource named section__key, else "". Never null.
	 */
	public String getTextoDB(String section, String key) {
		Cursor c = getReadableDatabase().query("textos", new String[] {"texto"}, "seccion=? AND clave=?", new String[] {section, key}, null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getString(0);
			}
		} finally {
			c.close();
		}
		if (context != null) {
			// Example: section "login" and key "title" look up the string resource login__title;
			// getIdentifier gives 0 when there is none.
			int id = context.getResources().getIdentifier(section + "__" + key, "string", context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return "";
	}

	// ---------------------------------------------------------------- Variables

	public void setVariable(String key, String value) {
		put("variables", key, value);
	}

	/** null when the key is absent. */
	public Object getVariable(String key) {
		// Always a String or null, as get returns.
		return get("variables", key);
	}

	/** Keeps the Graph reply that lists the user's friends, {"data":[{"id":..},..]}. */
	public void saveFriendsFile(String response) {
		put("variables", FRIENDS, response);
	}

	/** The ids of the saved friends, comma-separated; "" when none were saved. */
	public String getFriendsIds() {
		StringBuilder ids = new StringBuilder();
		String response = get("variables", FRIENDS);
		if (response != null) {
			try {
				// Example: {"data":[{"id":"1"},{"name":"x"},{"id":"2"}]} gives "1,2"; entries
				// without an id are skipped.
				JSONArray data = new JSONObject(response).optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++) {
					JSONObject friend = data.optJSONObject(i);
					if (friend != null && friend.has("id")) {
						// The comma goes before every id but the first.
						ids.append(ids.length() > 0 ? "," : "").append(friend.optString("id"));
					}
				}
			} catch (JSONException e) {
				// Not a JSON object: no friends.
			}
		}
		return ids.toString();
	}
}
