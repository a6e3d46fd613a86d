/*
 * Starts the print profile of the application: it refreshes a service file from a bundled
 * template, restarts CUPS, recreates the printer when none is listed and schedules heartbeats once
 * an MQTT configuration exists. A background thread started during init later either restarts CUPS
 * again, when MQTT is connected, or prints a test page with network info on the enabled printers.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.exceptions.GenericException;
import de.jaldavo.ioespa.services.FileService;
import de.jaldavo.ioespa.services.FrpService;
import de.jaldavo.ioespa.services.HeartbeatService;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.StarterService;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("print")
public class StarterServicePrint implements StarterService {

    private final MqttConfig config;
    private final HeartbeatService heartbeatService;
    private final FrpService frpService;
    private final ConfigurationService configurationService;
    private final PrinterService printerService;
    private final TestService testService;
    private final MqttService mqttService;
    private final FileService fileService;

    public static final int CHECK_MQTT_SLEEP = 30;
    private final Logger logger = LoggerHelper.getLogger(getClass());
    @Value("${ioPrintServiceFileTemplateResource}")
    private String ioPrintServiceFileTemplateResource;
    @Value("${ioPrintServicePath}")
    private String ioPrintServicePath;
    public static final int WAIT_REBOOT = 60;


    @Autowired
    public StarterServicePrint(ConfigHolder configHolder, HeartbeatService heartbeatService, FrpService frpService,
                               ConfigurationService configurationService, PrinterService printerService, TestService testService, MqttService mqttService,
                               FileService fileService) {
        this.config = configHolder.getMqttConfig();
        this.heartbeatService = heartbeatService;
        this.frpService = frpService;
        this.configurationService = configurationService;
        this.printerService = printerService;
        this.testService = testService;
        this.mqttService = mqttService;
        this.fileService = fileService;
    }

    @Override
    public void init() throws GenericException {
        // Null arguments leave both the starting-error flag and the watchdog untouched.
        init(null);
    }

    @Override
    public void init(String[] args) throws GenericException {
        if (args != null && args.length > 0) {
            logger.info("Started args {}", String.join(", ", args));
            // Any non-empty argument list marks the start as erroneous; an empty array sets no
            // flag but still starts the watchdog below.
            configurationService.setStartingError(true);
        }
        // Only the first start gets the arguments (restart calls init()), so the watchdog starts once.
        if (args != null) {
            WatchdogService.start();
        }

        configurationService.updatingStarted(false);
        Optional<String> resourceFile = fileService.readResourceAsString(this.ioPrintServiceFileTemplateResource);
        Optional<String> oldFile = fileService.readFile(ioPrintServicePath);

        // The template replaces the file only when both are readable, neither is blank and they
        // differ; a missing or identical file takes the else branch, and nothing is written or
        // created.
        if (resourceFile.isPresent() && oldFile.isPresent() && !StringUtils.isAnyBlank(resourceFile.get(), oldFile.get())
                && !resourceFile.get().equals(oldFile.get())) {
            logger.info("Overwriting file {}", ioPrintServicePath);
            fileService.writeFile(ioPrintServicePath, resourceFile.get());
            logger.info("SECOND Reboot IOprint after updating started");
            // If the reboot command reports success, this thread sleeps WAIT_REBOOT (60) seconds
            // before continuing; otherwise startup goes on at once. An interrupt during the sleep
            // ends init with a GenericException.
            if (getExecuteCommandHelper().systemReboot()) {
                try {
                    TimeUnit.SECONDS.sleep(WAIT_REBOOT);
                } catch (InterruptedException e) {
                    throw new GenericException(e);
                }
            }
        } else {
            logger.info("Overwriting file {} skipped because file {} not exist, empty or identical", ioPrintServicePath,
                    ioPrintServiceFileTemplateResource);
        }

        frpService.stopFrpAndScheduler();
        printerService.restartCups();
        // An empty status list means the helper listed no printers, or listing failed, which
        // PrinterService turns into an empty list; all printers are then removed and one is
        // created from the USB URL, and an empty result from createPrinter is ignored.
        if (printerService.getPrinterStatusList().isEmpty()) {
            printerService.removeAllPrinters();
            printerService.createPrinter();
        }

        // Runs on its own thread so init does not wait CHECK_MQTT_SLEEP seconds; it starts before
        // the config check, so it also runs without MQTT configuration, and then always prints the
        // test page.
        new Thread(this::printTestPageIfMqttNotConnectedOrRestartCups).start();
        // Without MQTT configuration the heartbeat is not scheduled; the steps above have already
        // run.
        if (config == null) {
            logger.warn("Keine Konfiguration gefunden, Anwendung wird nicht vollst\u00e4ndig gestartet, bitte in Weboberfl\u00e4che Konfiguration hinterlegen");
            return;
        }
        heartbeatService.scheduleHeartbeat();
    }

    /**
     * Waits 30 seconds, then restarts CUPS when MQTT is connected, otherwise prints one copy of
     * the test page; an interrupt during the wait ends the method with neither action.
     */
    private void printTestPageIfMqttNotConnectedOrRestartCups() {
        try {
            TimeUnit.SECONDS.sleep(CHECK_MQTT_SLEEP);
        } catch (InterruptedException e) {
            logger.error(e.getLocalizedMessage(), e);
            return;
        }
        if (config != null && mqttService.isConnected()) {
            printerService.restartCups();
            return;
        }
        logger.info("MqttService is not connected. Try to print test page with Network info");
        try {
            File testPdf = testService.getTestPdf(true);
            logger.debug("Test Pdf successfully created");
            // Throws GenericException when no printer is enabled, which the generic handler below
            // only logs.
            printerService.print(testPdf, 1);
        } catch (JRException | IOException e) {
            logger.error("Error creating test page.", e);
        } catch (Exception e) {
            logger.error("Error printing test page.", e);
        }
    }

    /**
     * Looks up the helper bean from the application context on each call rather than holding an
     * injected reference.
     */
    private ExecuteCommandHelper getExecuteCommandHelper() {
        return IOEspaApplication.getApplicationContext().getBean(ExecuteCommandHelper.class);
    }

}
