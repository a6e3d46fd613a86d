package de.jaldavo.ioespa.services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class StartupListener {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final EspaControlService espaControlService;

    private final HeartbeatService heartbeatService;

    private final ESPAHeartbeatAnalyzerService espaHeartbeatAnalyzerService;

    @Autowired
    public StartupListener(final EspaControlService espaControlService, final HeartbeatService heartbeatService,
            final ESPAHeartbeatAnalyzerService espaHeartbeatAnalyzerService) {
        this.espaControlService = espaControlService;
        this.heartbeatService = heartbeatService;
        this.espaHeartbeatAnalyzerService = espaHeartbeatAnalyzerService;
    }

    @EventListener
    public void onApplicationEvent(ContextRefreshedEvent event) {
        logger.info("onApplicationEvent()");
        logger.debug(event.toString());
        espaControlService.init();
        heartbeatService.scheduleHeartbeat();
        espaHeartbeatAnalyzerService.startHeartbeatAnalyzer();
    }
}
