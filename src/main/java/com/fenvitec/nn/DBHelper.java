/*
 * Creates the SQLite database "nastynoises" at version 1, with one table made on first open.
 * NoisesManager.saveWebID adds rows to it through MainMenu.dbHelper.
 */
package com.fenvitec.nn;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the table webnoisesstats: a row for each noise installed from the server.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		super(context, "nastynoises", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite fills id itself. webid and name have no unique constraint, so saving the same
		// noise twice adds a second row.
		db.execSQL("create table webnoisesstats (id integer primary key autoincrement, webid integer, name text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
