/*
 * Records purchases in a SQLite file through SQLiteOpenHelper, which creates the purchases table
 * on first open; ResponseHandler opens it, inserts one row per paid purchase and closes it.
 */
package com.valtavo.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtavo.billing.Consts.PurchaseState;

/**
 * The purchases the store answered, one row each.
 */
public class PurchaseDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;

	public PurchaseDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id numbers the rows; state holds the enum's name and purchase_time the milliseconds the
		// caller passes.
		db.execSQL("CREATE TABLE purchases (_id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT, state TEXT, purchase_time INTEGER, developer_payload TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only one.
	}

	void insertPurchase(String productId, PurchaseState state, long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put("product_id", productId);
		values.put("state", state.name());
		values.put("purchase_time", purchaseTime);
		values.put("developer_payload", developerPayload);
		// Opens or creates the file on first use; every call adds a row, so the same product
		// bought twice gives two rows.
		getWritableDatabase().insert("purchases", null, values);
	}
}
