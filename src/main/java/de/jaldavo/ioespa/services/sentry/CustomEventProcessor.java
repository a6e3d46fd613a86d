package de.jaldavo.ioespa.services.sentry;

import de.jaldavo.ioespa.data.config.IOEspaConfig;

import io.sentry.EventProcessor;
import io.sentry.SentryEvent;

import org.springframework.stereotype.Service;

@Service
public class CustomEventProcessor implements EventProcessor {

	private IOEspaConfig config;
	
	/**
	 * Until this is called, config stays null and every event is dropped.
	 */
	public void setConfig(IOEspaConfig config) {
		this.config = config;
	}
	
    // Events are only passed on when Sentry reporting is enabled in the config; otherwise they are dropped
    @Override
    public SentryEvent process(SentryEvent event, Object hint) {
    	if(config != null && config.isSentryIO()) return event;
		// Also reached while no config has been set yet; returning null makes Sentry discard the
		// event.
		return null;
    }

}
