/*
 * Wraps one IOEspaConfig reference, which may be null, so the reference can be passed around and
 * replaced later through the setter.
 */
package de.jaldavo.ioespa.data.config;

public class IOEspaConfigHolder {
	private IOEspaConfig ioEspaConfig;

	public IOEspaConfigHolder(IOEspaConfig config) {
		ioEspaConfig = config;
	}

	public IOEspaConfig getIoEspaConfig() {
		return ioEspaConfig;
	}

	public void setIoEspaConfig(final IOEspaConfig ioEspaConfig) {
		this.ioEspaConfig = ioEspaConfig;
	}
}
