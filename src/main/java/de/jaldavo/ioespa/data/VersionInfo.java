/*
 * Immutable holder for a version string, app name and mac value, set once in the constructor and
 * read through getters.
 */
package de.jaldavo.ioespa.data;

public class VersionInfo {
	private final String version;
	private final String app;
	private final String mac;
	
	public VersionInfo(String version, String app, String mac) {
		this.version = version;
		this.app = app;
		this.mac = mac;
	}

	public String getVersion() {
		return version;
	}

	public String getApp() {
		return app;
	}

	public String getMac() {
		return mac;
	}
}
