/*
 * Checks every ESPA input every 30 seconds and restarts the whole application when a port that has
 * shown a heartbeat no longer has one. A port is watched only after its first heartbeat is seen,
 * which is tracked by port name in a set. Ports that have never had a heartbeat are just logged on
 * each round. Each check reads the current input list from EspaControlService again, so a list
 * rebuilt by init or restart is picked up on the next round.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.espa.ESPAInput;
import de.jaldavo.ioespa.services.ioespa.EspaControlService;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("espa")
public class ESPAHeartbeatAnalyzerService {

    private final EspaControlService espaControlService;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private ScheduledExecutorService executorService;

    /**
     * Names of ports seen with a heartbeat since the analyzer was last started. Once a name is in
     * this set, a lost heartbeat on that port leads to a restart.
     */
    private final Set<String> hadAtLeastOneHeartbeat = new HashSet<>();

    @Autowired
    @Lazy
    public ESPAHeartbeatAnalyzerService(final EspaControlService espaControlService) {
        this.espaControlService = espaControlService;
    }

    public void startHeartbeatAnalyzer() {
        // Starting again replaces the scheduler and clears the set, so every port has to show a
        // heartbeat again before it is watched.
        if (executorService != null) {
            executorService.shutdown();
        }
        executorService = Executors.newScheduledThreadPool(1);
        hadAtLeastOneHeartbeat.clear();

        final int HEARTBEAT_IN_SECONDS = 30;
        logger.info("Start heartbeat analyzer every {} seconds...", HEARTBEAT_IN_SECONDS);
        // The first check runs 30 seconds after the start and then every 30 seconds. If one run of
        // checkHeartbeat throws, scheduleAtFixedRate suppresses all later runs.
        executorService.scheduleAtFixedRate(this::checkHeartbeat, HEARTBEAT_IN_SECONDS, HEARTBEAT_IN_SECONDS,
                TimeUnit.SECONDS);
    }

    private void checkHeartbeat() {
        final List<ESPAInput> inputs = espaControlService.getInputs();
        logger.debug("Check last heartbeat for {} inputs...", inputs.size());

        inputs.stream().forEach(input -> {
            String name = input.getPort().getName();

            boolean hadHeartbeat = hadAtLeastOneHeartbeat.contains(name);
            logger.debug("hadAtLeastOneHeartbeat for {} = {}", name, hadHeartbeat);
            // Does never had at least one heartbeat
            if (!hadHeartbeat) {
                if (input.hasEspaHeartbeat()) {
                   hadAtLeastOneHeartbeat.add(name);
                    logger.info("Port {} finally has heartbeat (total={})!", name, hadAtLeastOneHeartbeat.size());
                } else {
                    logger.debug("Port {} does not yet have any heartbeat!", name);
                }
            } else {
                /*
                 * We only monitor the heartbeat if we have had a heartbeat
                 * in the past. So if the input had a heartbeat and does not have one anymore,
                 * restart the application.
                 */
                if (input.hasEspaHeartbeat()) {
                    logger.debug("Port {} still has heartbeat! Nothing to do", name);
                } else {
                    // The last heartbeat is read as epoch milliseconds and is used only for the
                    // log message.
                    Date timestamp = new Date(input.getLastHeartbeat());
                    logger.error("Port {} has no heartbeat anymore. Last heartbeat {}", name, timestamp);
                    logger.error("Restart IOespa!!");
                    IOEspaApplication.restart();
                }
            }
        });
    }

}
