/*
 * Contract for configuration objects that serialize their settings into Properties.
 */
package de.jaldavo.ioespa.data.config;

import java.util.Properties;

public interface ConfigFile {

	public Properties toProperties();
}
