/*
 * Shared statics: a mutable APK download URL, null until assigned, and the update-check path.
 */
package com.sysalix.ota.common;

public class Utils {

	public static String APK_DOWNLOAD_URL = null;
	public static final String UPDATE_CHECK_API = "/api/CheckUpdate";
}
