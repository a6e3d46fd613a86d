/*
 * Starts the ESPA profile in a fixed order: open the serial inputs, schedule the outgoing
 * heartbeat, then start the analyzer that watches the inputs' heartbeats. Both init variants do
 * the same work, and the arguments are not used.
 */
package de.jaldavo.ioespa.services.ioespa;

import de.jaldavo.ioespa.services.ESPAHeartbeatAnalyzerService;
import de.jaldavo.ioespa.services.HeartbeatService;
import de.jaldavo.ioespa.services.StarterService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("espa")
public class StarterServiceEspa implements StarterService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final EspaControlService espaControlService;

    private final HeartbeatService heartbeatService;

    private final ESPAHeartbeatAnalyzerService espaHeartbeatAnalyzerService;

    @Autowired
    public StarterServiceEspa(final EspaControlService espaControlService, final HeartbeatService heartbeatService,
            final ESPAHeartbeatAnalyzerService espaHeartbeatAnalyzerService) {
        this.espaControlService = espaControlService;
        this.heartbeatService = heartbeatService;
        this.espaHeartbeatAnalyzerService = espaHeartbeatAnalyzerService;
    }

    @Override
    public void init() {
        init(null);
    }

    @Override
    public void init(String[] args) {
        logger.info("init()");
        espaControlService.init();
        heartbeatService.scheduleHeartbeat();
        // The analyzer reads the input list on each check, and the first check runs 30 seconds
        // from now.
        espaHeartbeatAnalyzerService.startHeartbeatAnalyzer();
    }
}
