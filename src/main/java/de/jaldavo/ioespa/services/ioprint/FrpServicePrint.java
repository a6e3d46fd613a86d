/*
 * Starts and stops the system service named frp and records its state in files so that a planned
 * stop survives a restart. startFrp writes or clears a start-time file, fills the config template
 * with the server IP and a user id, starts the service, waits, and verifies that it runs. It then
 * optionally schedules stopFrp, seven days later by default. rescheduleStopping reads the
 * start-time file to schedule a stop for the remaining time or to stop at once, and stopFrp clears
 * that file. Another file receives a shell snippet that reflects whether the service runs.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.exceptions.GenericException;
import de.jaldavo.ioespa.services.FileService;
import de.jaldavo.ioespa.services.FrpService;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("print")
public class FrpServicePrint implements FrpService {

    /**
     * With TIME_UNIT_TO_WORK this gives the default lifetime of seven days, used both for the
     * initial schedule and for computing the end time in rescheduleStopping.
     */
    public static final int TIME_TO_WORK = 7; // dayes
    public static final ChronoUnit TIME_UNIT_TO_WORK = ChronoUnit.DAYS;

    /**
     * Seconds to wait after starting the service before checking whether it runs.
     */
    public static final int WAIT_SERVICE_RUNNING_SEC = 10;

    private final Logger logger = LoggerHelper.getLogger(getClass());

    private final FileService fileService;
    private final ConfigurationService configurationService;
    /**
     * Replaced by startStopSchedule, so only the latest stop timer exists. A fresh, never-used
     * executor counts as working in isSchedulerWork.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @Value("${frp.frpFileTemplateResource}")
    private String frpFileTemplateResource;

    @Value("${frp.configFilePath}")
    private String frpFilePath;

    @Value("${updating.frpRunningPath}")
    private String frpRunningPath;

    @Value("${frp.frpServerIP}")
    private String frpServerIP;

    @Value("${frp.frpRunningTimePath}")
    private String frpRunningTimePath;

    private final ExecuteCommandHelper commandHelper;

    /**
     * The same pattern writes the start time in startFrp and parses it in rescheduleStopping, so
     * the stored text round-trips; 'z' stores a zone name.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss z");

    /**
     * Computed lazily once and then reused for the lifetime of this bean.
     */
    private String userId;

    /**
     * One of these two snippets is written to frpRunningPath, depending on whether the service
     * runs.
     */
    private static final String FRP_START_RUNNING_COMMAND =
            "echo \"FRP service start\" \n" +
                    "sudo service frp start ";


    private static final String FRP_NOT_START_RUNNING_COMMAND = "echo \"FRP service did not start\"";


    public FrpServicePrint(FileService fileService, ConfigurationService configurationService, ExecuteCommandHelper commandHelper) {
        this.fileService = fileService;
        this.configurationService = configurationService;
        this.commandHelper = commandHelper;
    }

    public void writeFrpRunningFile() {
        this.writeFrpRunningFile(commandHelper.isServiceRunning("frp"));
    }

    public void writeFrpRunningFile(boolean isRun) {
        if(isRun) {
            logger.debug("FRP service started, write service run file");
            this.fileService.writeFile(frpRunningPath, FRP_START_RUNNING_COMMAND);
        } else {
            logger.debug("FRP service did not start, clean service run file");
            this.fileService.writeFile(frpRunningPath, FRP_NOT_START_RUNNING_COMMAND);
        }
    }

    @Override
    public String getFrpRunningTime() {
        logger.trace("start getFrpRunningTime()");
        Optional<String> frpRunningTime = fileService.readFile(frpRunningTimePath);
        // A missing file yields an empty string; rescheduleStopping treats blank as no planned
        // stop and stops the service.
        String time = frpRunningTime.orElse("");
        logger.debug("FRP Running Time '{}'", time);
        return time;
    }

    /**
     * Throws after clearing the start time and writing the not-running snippet, so a failed start
     * leaves no pending restart behind.
     */
    private void startService() throws GenericException {
        commandHelper.startService("frp", false);

        try {
            // An interrupted wait is logged and the running check still happens.
            TimeUnit.SECONDS.sleep(WAIT_SERVICE_RUNNING_SEC);
        } catch (InterruptedException e) {
            logger.warn("Error waiting service running", e);
        }

        if (isFrpRunning()) {
            logger.info("FRP successfully started");
            writeFrpRunningFile(true);
        } else {
            logger.error("FRP not started");
            fileService.writeFile(frpRunningTimePath, "");
            logger.debug("Service FRP file '{}' is clean", frpRunningTimePath);
            writeFrpRunningFile(false);
            throw new GenericException("FRP not started");
        }
    }

    @Override
    public boolean isFrpRunning() {
        return commandHelper.isServiceRunning("frp");
    }

    /**
     * The template is a format string: the first placeholder receives the server IP and the second
     * the user id, in that order. The user id is returned to the caller.
     */
    private String prepareConfigFile() throws GenericException {
        Optional<String> frpFile = fileService.readResourceAsString(frpFileTemplateResource);

        if (frpFile.isEmpty()) {
            logger.error("FRP not run, ini file template not found");
            throw new GenericException("FRP not run, ini file template not found");
        }
        String frpUserId = this.getFrpUserId();
        logger.debug("FRP service has userId {}", frpUserId);
        logger.debug("FRP service has frpServerIP {}", frpServerIP);

        String frpConfig = String.format(frpFile.get(), frpServerIP, frpUserId);

        this.fileService.writeFile(frpFilePath, frpConfig);

        logger.debug("FRP Configuration File '{}' successfully  wrote", frpFilePath);
        logger.debug("FRP Configuration File '{}' contains data: '{}'", frpFilePath, frpConfig);
        return frpUserId;
    }

    /**
     * shutdownNow cancels any pending stop. A new executor is needed because a shut-down executor
     * rejects new tasks.
     */
    private void startStopSchedule(long delay, TimeUnit  timeUnit){
        this.scheduler.shutdownNow();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.scheduler.schedule(this::stopFrp, delay, timeUnit);
        logger.info("FRP Schedule successfully started");
    }

    @Override
    public String startFrp(boolean withStopScheduler) throws GenericException {
        logger.info("START FRP...");
        if(withStopScheduler) {
            String startTime = ZonedDateTime.now().format(formatter);
            logger.debug("Service FRP starting time {}", startTime);
            this.fileService.writeFile(frpRunningTimePath, startTime);
            logger.debug("Service FRP starting time {} wrote in file '{}'", startTime, frpRunningTimePath);
        } else {
            this.fileService.writeFile(frpRunningTimePath, "");
            logger.debug("Service FRP file '{}' is clean", frpRunningTimePath);
        }

        return startFrp(  withStopScheduler, TIME_TO_WORK, TimeUnit.of(TIME_UNIT_TO_WORK) );
    }

    /**
     * Order is config, start, then schedule. If startService throws, no stop is scheduled, but the
     * caller may already have written the start time.
     */
    public String startFrp(boolean withStopScheduler, long delay, TimeUnit  timeUnit) throws GenericException {

        String frpUserId = prepareConfigFile();

        startService();

        if(withStopScheduler) {
            startStopSchedule(delay, timeUnit);
        } else {
            logger.info("FRP must not stopped");
        }

        return frpUserId;
    }

    @Override
    public String getFrpUserId() {
        // Falls back to a random UUID when there is no MAC address; that UUID is not stored, so it
        // changes after a restart.
        if(this.userId == null)
        {
            this.userId = this.configurationService.getMacAddress().orElse(UUID.randomUUID().toString());
        }
        return this.userId;
    }

    /**
     * Clears the start time, stops the service, then rewrites the running file from the service's
     * actual state.
     */
    public void stopFrp() {
        logger.info("RUN FRP stopping...");
        this.fileService.writeFile(frpRunningTimePath, "");
        logger.debug("FRP Config file '{}' successfully  clean", frpRunningTimePath);
        this.commandHelper.stopService("frp", false);
        logger.info("{} Service STOPPED", "frp");
        writeFrpRunningFile();
    }

    @Override
    public void stopFrpAndScheduler()
    {
        stopFrp();
        this.scheduler.shutdownNow();
        logger.debug("FRP Scheduler STOPPED");
    }

    @Override
    public boolean isSchedulerWork() {
        return !this.scheduler.isShutdown();
    }

    @Override
    public void rescheduleStopping() {
        String frpRunningTime = getFrpRunningTime();

        if(StringUtils.isBlank(frpRunningTime)) {
            stopFrpAndScheduler();
            return;
        }

        try {
            ZonedDateTime startingTime = ZonedDateTime.parse(frpRunningTime.trim(), this.formatter);
            ZonedDateTime endingTime = startingTime.plus(TIME_TO_WORK, TIME_UNIT_TO_WORK);
            ZonedDateTime now = ZonedDateTime.now();

            if(now.isBefore(endingTime)) {
                // remaining time until the planned stop
                long diff = ChronoUnit.SECONDS.between(now, endingTime);

                try {
                    this.startFrp(true, diff, TimeUnit.SECONDS);
                }catch (Exception e) {
                    logger.error("Can not start FRP", e);
                }
                return;
            }

        } catch (Exception e){
            logger.error("Starting Time can not be parsed", e);
        }
        stopFrpAndScheduler();
    }
}
