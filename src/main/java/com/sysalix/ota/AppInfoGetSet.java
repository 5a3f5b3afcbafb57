package com.sysalix.ota;

public class AppInfoGetSet {

	private String packegeName;
	private String version;
	private String webshopId;

	public AppInfoGetSet(String packegeName, String version, String webshopId) {
		this.packegeName = packegeName;
		this.version = version;
		this.webshopId = webshopId;
	}

	public String getPackegeName() {
		return packegeName;
	}

	public String getVersion() {
		return version;
	}

	public String getWebshopId() {
		return webshopId;
	}
}
