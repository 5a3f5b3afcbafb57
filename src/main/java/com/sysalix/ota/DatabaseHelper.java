/*
 * Stores registered apps in an SQLite table, one row per package name, and reads them back as
 * AppInfoGetSet objects sorted by package name; getAppInfo reuses that full read.
 */
package com.sysalix.ota;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_APPS = "apps";

	public DatabaseHelper(Context context) {
		// Opens or creates ota.db at schema version 1.
		super(context, "ota.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_APPS
				+ " (package_name TEXT PRIMARY KEY, version TEXT, webshop_id TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public int getAppInfoCount() {
		// queryNumEntries returns a long, which is narrowed to int.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_APPS);
	}

	public List<AppInfoGetSet> getAllAppsInfo() {
		List<AppInfoGetSet> apps = new ArrayList<AppInfoGetSet>();
		// Rows are sorted as text, so com.example.0 comes before com.example.a; an empty table
		// yields an empty list, never null.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT package_name, version, webshop_id FROM "
				+ TABLE_APPS + " ORDER BY package_name", null);
		while (cursor.moveToNext()) {
			apps.add(new AppInfoGetSet(cursor.getString(0), cursor.getString(1),
					cursor.getString(2)));
		}
		cursor.close();
		return apps;
	}

	public AppInfoGetSet getAppInfo(String packageName) {
		// Loads and scans the whole table on each call, and returns null when no package matches.
		for (AppInfoGetSet app : getAllAppsInfo()) {
			if (app.getPackageName().equals(packageName)) {
				return app;
			}
		}
		return null;
	}
}
