/*
 * Starts the Spring Boot application, passes the command-line arguments to StarterService.init,
 * and can later restart the whole context in place. The running context is kept in the static
 * applicationContext field: main sets it, getApplicationContext returns it and restart replaces
 * it. restart needs main to have run first, because it reads ApplicationArguments from that
 * context.
 */
package de.jaldavo.ioespa;

import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.exceptions.GenericException;
import de.jaldavo.ioespa.services.StarterService;
import de.jaldavo.ioespa.services.ioespa.EspaControlService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableScheduling;

@Slf4j
@SpringBootApplication
@EnableScheduling
@EnableRetry
public class IOEspaApplication {
    private static final Logger LOGGER = LoggerHelper.getLogger(IOEspaApplication.class);


    private static ConfigurableApplicationContext applicationContext;

    public static void main(String[] args) throws GenericException {
        // The handler is set on the main thread only, so an exception escaping startup is logged
        // with the thread name and exception type; other threads are unaffected.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Logger logger = LoggerHelper.getLogger(getClass());
                logger.error("uncaughtException(): {}: {} - {}", t.getName(), e.getClass().getSimpleName(),
                        e.getLocalizedMessage(), e);
            }
        });

        LOGGER.debug("Starting main...");

        try {
            applicationContext = SpringApplication.run(IOEspaApplication.class, args);
            LOGGER.debug("applicationContext: {}", applicationContext);
            StarterService starterService = applicationContext.getBean(StarterService.class);
            starterService.init(args);

        } catch (Exception e) {
            // Any failure while starting the context or in init ends the JVM with status 1.
            log.error(e.getLocalizedMessage(), e);
            System.exit(1);

        }
    }

    @SuppressFBWarnings("MS_EXPOSE_REP")
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static void restart() {
        // The arguments are read before closing, since beans cannot be fetched from a closed
        // context.
        final ApplicationArguments args = applicationContext.getBean(ApplicationArguments.class);

        // Stopping, closing and rerunning happen on a new thread, so restart returns at once.
        // Until SpringApplication.run finishes, getApplicationContext still returns the closed
        // context.
        Thread thread = new Thread(() -> {
            if (applicationContext.containsBean("espaControlService")) {
                applicationContext.getBean(EspaControlService.class).stop();
            }
            applicationContext.close();
            applicationContext = SpringApplication.run(IOEspaApplication.class, args.getSourceArgs());
            try {
                 // Unlike main, init is called here without the arguments, and a GenericException
                 // is only logged, leaving the new context running.
                 applicationContext.getBean(StarterService.class).init();
            } catch (GenericException e) {
                log.error(e.getLocalizedMessage(), e);
            }
        });

        // A non-daemon thread keeps the JVM alive while the old context is closed and the new one
        // starts.
        thread.setDaemon(false);
        thread.start();
    }
}
