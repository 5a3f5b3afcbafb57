/*
 * Holds one registered app's package name, version and webshop id, set by the constructor and only
 * read afterwards; DatabaseHelper builds one per row.
 */
package com.sysalix.ota;

public class AppInfoGetSet {

	private String packageName;
	private String version;
	private String webshopId;

	public AppInfoGetSet(String packageName, String version, String webshopId) {
		this.packageName = packageName;
		this.version = version;
		this.webshopId = webshopId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getVersion() {
		return version;
	}

	public String getWebshopId() {
		return webshopId;
	}
}
