/*
 * Reads a string from default shared preferences, giving an empty string when the key is missing.
 */
package com.sysalix.ota.common;

import android.content.Context;
import android.preference.PreferenceManager;

public class Prefs {

	public static String getKey(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}
}
