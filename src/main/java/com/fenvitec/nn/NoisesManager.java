/*
 * Reads and writes the noise catalogue in shared preferences and mirrors it into
 * MainMenu.noisesList, which the lookups search by name or id. saveNoise and renameNoise change
 * only the preferences, so loadNoises must run again before the lookups see a change. Downloaded
 * noises also get a row in the SQLite table through MainMenu.dbHelper.
 */
package com.fenvitec.nn;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the noises in the "settings" preferences as ChangeNoise, GameActivity and
 * ModifyNastyNoise do: their names in "allnoises", each ending with '|', and each record under
 * its name as sound|background|item or x|touch text|type|.
 */
public class NoisesManager {

	private final Context context;

	public NoisesManager(Context context) {
		this.context = context;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// When "allnoises" is absent the built-in list is used. Empty pieces from leading or
		// doubled '|' are dropped, so "|A||B|" yields [A, B].
		for (String name : prefs().getString("allnoises", MainMenu.constantnoises).split("\\|")) {
			if (name.length() > 0) names.add(name);
		}
		return names;
	}

	/** Fills MainMenu.noisesList from "allnoises", ids from 1 in their order. */
	public void loadNoises() {
		// Membership in this list alone makes a noise type 1, even if its stored record says
		// otherwise.
		List<String> constants = Arrays.asList(MainMenu.constantnoises.split("\\|"));
		List<NoiseValues> list = new ArrayList<NoiseValues>();
		for (String name : names()) {
			// A missing record reads as "", which splits to one field, so the type below falls
			// back to 2.
			String[] record = prefs().getString(name, "").split("\\|");
			NoiseValues nv = new NoiseValues();
			// Ids are 1-based positions in "allnoises", so reordering or removing a name shifts
			// the ids of every noise after it.
			nv.id = list.size() + 1;
			nv.name = name;
			// Type 3 needs a fifth field equal to "3". For example, "s|b|x|touch for whir|3|"
			// splits into five fields and gives 3, while a four-field record gives 2.
			nv.type = constants.contains(name) ? 1 : (record.length > 4 && record[4].equals("3")) ? 3 : 2;
			list.add(nv);
		}
		MainMenu.noisesList = list;
	}

	private NoiseValues find(String name) {
		// Linear scan; with duplicate names the first one wins, and no match returns null.
		for (NoiseValues nv : MainMenu.noisesList) {
			if (nv.getName().equals(name)) return nv;
		}
		return null;
	}

	public boolean exist(String name) {
		return find(name) != null;
	}

	public String getId(String name) {
		NoiseValues nv = find(name);
		// "0" is never a real id, because ids start at 1.
		return nv == null ? "0" : Integer.toString(nv.getId());
	}

	public String getType(String name) {
		NoiseValues nv = find(name);
		return nv == null ? "0" : Integer.toString(nv.type);
	}

	/**
	 * The name is appended at the end, so after loadNoises the new noise takes the last id. An
	 * empty item is stored as "x", and any touchmethod other than 1 is stored as "rub for whir".
	 */
	public void saveNoise(NastyNoiseValuesStorage n) {
		SharedPreferences sPref = prefs();
		sPref.edit()
			.putString("allnoises", sPref.getString("allnoises", MainMenu.constantnoises) + n.name + "|")
			.putString(n.name, n.sound + "|" + n.background + "|" + (n.item.equals("") ? "x" : n.item) + "|"
					+ (n.touchmethod == 1 ? "touch for whir" : "rub for whir") + "|" + n.type + "|")
			.commit();
	}

	/** Gives the user's own noise called name a free new name; its record and the choice follow. */
	public void renameNoise(String name) {
		SharedPreferences sPref = prefs();
		List<String> names = names();
		String newName = name;
		// Tries name, then "name 2", "name 3" and so on until a name is unused. Because name
		// itself is listed, this always renames; for example "Drip" becomes "Drip 2".
		for (int i = 2; names.contains(newName); i++) newName = name + " " + i;
		// name must be in "allnoises", or indexOf gives -1 and set throws. The renamed entry keeps
		// its position, so its id does not change.
		names.set(names.indexOf(name), newName);
		StringBuilder allnoises = new StringBuilder();
		for (String s : names) allnoises.append(s).append("|");
		// Copying the record to the new key and removing the old one go through one editor, so
		// they are committed together.
		SharedPreferences.Editor ed = sPref.edit()
			.putString("allnoises", allnoises.toString())
			.putString(newName, sPref.getString(name, ""))
			.remove(name);
		// If the renamed noise was the chosen one, "noise" is moved to the new name in the same
		// commit.
		if (name.equals(sPref.getString("noise", "none"))) ed.putString("noise", newName);
		ed.commit();
	}

	public void saveWebID(int webId, String name) {
		ContentValues cv = new ContentValues();
		cv.put("webid", webId);
		cv.put("name", name);
		// Each call opens a connection, inserts one row and closes it again.
		SQLiteDatabase db = MainMenu.dbHelper.getWritableDatabase();
		db.insert("webnoisesstats", null, cv);
		db.close();
	}

	/** Makes the noise with this id the chosen one, as a pick in ChangeNoise does. */
	public void setValues(String id) {
		// The id is compared as a string against each 1-based id. With no match, "noise" is left
		// unchanged.
		for (NoiseValues nv : MainMenu.noisesList) {
			if (Integer.toString(nv.getId()).equals(id)) {
				prefs().edit().putString("noise", nv.getName()).commit();
				return;
			}
		}
	}
}
