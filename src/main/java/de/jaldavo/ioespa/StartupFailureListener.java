/*
 * Reacts to Spring Boot's startup-failure event by logging the exception and ending the JVM with
 * status 1.
 */
package de.jaldavo.ioespa;

import de.jaldavo.ioespa.helper.LoggerHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationListener;

public class StartupFailureListener implements ApplicationListener<ApplicationFailedEvent> {
    private final Logger logger = LoggerHelper.getLogger(StartupFailureListener.class);

    @Override
    @SuppressFBWarnings("DM_EXIT")
    public void onApplicationEvent(ApplicationFailedEvent event) {
        // System.exit ends the process even if non-daemon threads started during the failed
        // startup are still running.
        logger.error("Application failed to start", event.getException());
        System.exit(1);
    }
}
