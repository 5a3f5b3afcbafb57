/*
 * Reads the APK download progress kept in default shared preferences; nothing here writes it.
 */
package com.sysalix.ota.common;

import android.content.Context;
import android.preference.PreferenceManager;

public class DownloadFileFromURL {

	/** Preference holding the APK download's progress, 0 when none runs. */
	public static final String DOWNLOAD_PROG_PREF = "CURRENT_DOWNLOAD_PROG";

	private Context mContext;

	public DownloadFileFromURL(Context context) {
		mContext = context;
	}

	public int getCurrentDownloadProg() {
		// A key that was never written gives 0, the same as no download.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
				DOWNLOAD_PROG_PREF, 0);
	}
}
