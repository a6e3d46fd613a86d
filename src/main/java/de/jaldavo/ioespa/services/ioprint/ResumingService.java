/*
 * Periodically resumes printers that have gone offline, but only after enableResuming has been
 * called. The constructor starts a one-thread scheduler that first calls schedule after 1 minute
 * and then every resumingInterval minutes. Each run lists the offline printers through the command
 * helper and asks it to resume each one.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Sometimes printers go to "Paused" state and don't start to print again.
 * Once resuming is enabled, ResumingService checks every 2 minutes for
 * offline printers and tries to resume them.
 */
@Profile("print")
@Service
public class ResumingService {
    private final Logger logger = LoggerHelper.getLogger(getClass());
    /**
     * Period in minutes for scheduleAtFixedRate; the first run is delayed by a separate fixed 1
     * minute.
     */
    private final Long resumingInterval = 2L;
    private final ScheduledExecutorService executorService;
    private final ExecuteCommandHelper commandHelper;

    /**
     * Read and written by the scheduler thread in schedule and set by enableResuming from callers.
     */
    private boolean resumingEnabled = false;

    public ResumingService(ConfigHolder configHolder, ExecuteCommandHelper commandHelper) {
        this.commandHelper = commandHelper;
        executorService = Executors.newScheduledThreadPool(1);
        executorService.scheduleAtFixedRate(this::schedule, 1L, resumingInterval, TimeUnit.MINUTES);
    }

    public void enableResuming() {
        resumingEnabled = true;
    }

    private void schedule() {
        if (!resumingEnabled) {
            logger.trace("schedule ResumingService disabled");
            return;
        }

        logger.debug("schedule ResumingService run");
        List<String> printers = commandHelper.getOfflinePrintersList();
        // The flag stays set only when no printer was offline. After a run that finds printers to
        // resume, later runs return at once until enableResuming is called again.
        resumingEnabled = printers.isEmpty();

        printers.forEach(commandHelper::resumePrinter);
    }

}
