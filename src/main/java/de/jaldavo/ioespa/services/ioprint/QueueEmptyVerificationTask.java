/*
 * Runnable that, on whatever thread runs it, waits TIMEOUT (20) seconds and then restarts CUPS
 * through ExecuteCommandHelper.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class QueueEmptyVerificationTask implements Runnable {
    public static final int TIMEOUT = 20;
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final ExecuteCommandHelper executeCommandHelper;

    @Override
    public void run() {
        logger.info("Delaying queue empty verification...");
        try {
            // An interrupt here skips the restart; interruption and restart failure are both only
            // logged, never rethrown.
            TimeUnit.SECONDS.sleep(TIMEOUT);
            logger.info("Restart CUPS to ensure everything works as expected");
            executeCommandHelper.restartCups();
        } catch (InterruptedException | IOException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }
}
