package de.jaldavo.ioespa.services.config;

import de.jaldavo.ioespa.data.config.AppConfig;

/**
 * Notified by ConfigurationService after a new AppConfig has been stored.
 */
public interface IAppConfigChangedListener {

    /**
     * Called after the new config was stored, so the file already holds it.
     */
    void appConfigChanged(AppConfig appConfig);
}
