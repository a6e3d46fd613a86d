/*
 * Runs a first-run setup wizard for the print profile. Each public action (saving an uploaded
 * configuration, printing a local test page, requesting a test print over MQTT, changing the
 * password) records its outcome and the next step number through ConfigurationService.
 * setupProgress reads that stored state back and adds live printer and MQTT status. It then may
 * advance or fail steps based on the connection state and elapsed time. The stored step number is
 * the shared state that checkMQTT and setupProgress branch on, so steps must be recorded in wizard
 * order.
 */
package de.jaldavo.ioespa.services.ioprint;

import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.jaldavo.firemergency.ioprint.responses.IOPrintMqttTestPrintRequest;
import de.jaldavo.ioespa.data.config.EWizardResponseStatus;
import de.jaldavo.ioespa.data.config.EWizardStep;
import de.jaldavo.ioespa.data.config.SetupWizardConfig;
import de.jaldavo.ioespa.data.mqtt.ESubTopic;
import de.jaldavo.ioespa.helper.Base64ConfigHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.requests.PasswordChangeRequest;
import de.jaldavo.ioespa.rest.requests.PasswordValidator;
import de.jaldavo.ioespa.rest.requests.StringConfigRequest;
import de.jaldavo.ioespa.rest.responses.ioprint.SetupWizard;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.PasswordService;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import net.sf.jasperreports.engine.JRException;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("print")
public class WizardService {

    /**
     * Seconds after the recorded FE2 send time before setupProgress marks a test print that was
     * never received as failed.
     */
    public static final int MAX_DELAY_IF_ALARM_IS_TOO_OLD = 20;
    /**
     * Seconds that checkMQTT blocks the calling request thread, but only while the stored step is
     * MQTT_CHECK.
     */
    public static final int CHECK_MQTT_SLEEP = 10;
    /**
     * Milliseconds localTestChecked waits after handing the test page to the printer, before it
     * records the result.
     */
    private static final int FIRST_PRINT_SLEEP_IN_MS = 15000;
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final PrinterService printerService;
    private final ConfigurationService configurationService;
    private final TestService testService;
    private final PasswordService passwordService;
    private final MqttService mqttService;
    private final JsonMapper mapper;


    public WizardService(PrinterService printerService, ConfigurationService configurationService, TestService testService, PasswordService passwordService, MqttService mqttService) {
        this.printerService = printerService;
        this.configurationService = configurationService;
        this.testService = testService;
        this.passwordService = passwordService;
        this.mqttService = mqttService;

        // JavaTimeModule is registered so the OffsetDateTime held by the FE2 test print request
        // can be written as JSON.
        mapper = JsonMapper.builder()
                .addModule(new JavaTimeModule())
                .build();
    }

    public boolean isSetUpFinished(){
        SetupWizardConfig setupWizardConfig = configurationService.loadAppSetupWizard();
        return setupWizardConfig.isFinish();
    }


    /**
     * Stores only the step number and leaves all result flags and messages as they were.
     */
    public void updateStep(EWizardStep step) {
        configurationService.updateAppSetupWizardStep(step.getStep());
    }

    public int getStep() {
        return configurationService.loadAppSetupWizard().getStep();
    }

    public void finish() {
        configurationService.updateAppSetupWizardFinish();
    }

    /**
     * Once finish is set, the result carries only that flag and all other fields keep their
     * defaults. Otherwise it copies the stored flags and messages. It may also write back an MQTT
     * step advance or an FE2 timeout failure, so calling it can change the stored wizard state.
     */
    public SetupWizard setupProgress() {
        SetupWizardConfig config = configurationService.loadAppSetupWizard();

        SetupWizard setupWizard = new SetupWizard();
        setupWizard.setFinish(config.isFinish());
        if (config.isFinish()){
            return setupWizard;
        }

        setupWizard.setPrinters(printerService.getPrinterStatusList());
        // When no printer status is reported, printers are removed and created once and the list
        // is read again. If the list is still empty, it is returned as it is.
        if (setupWizard.getPrinters().isEmpty()) {
            reinstallPrinters();
            setupWizard.setPrinters(printerService.getPrinterStatusList());
        }
        setupWizard.setFe2PrintingOk(config.isFe2PrintingOk());
        setupWizard.setLocalPrintingOk(config.isLocalPrintingOk());
        setupWizard.setConfigurationOk(config.isConfigurationOk());
        setupWizard.setMqttOk(config.isMqttOk());
        setupWizard.setPasswordOk(config.isPasswordOk());
        setupWizard.setFe2PrintingMessage(config.getFe2PrintingMessage());
        setupWizard.setLocalPrintingMessage(config.getLocalPrintingMessage());
        setupWizard.setConfigurationMessage(config.getConfigurationMessage());
        setupWizard.setMqttMessage(config.getMqttMessage());
        setupWizard.setPasswordMessage(config.getPasswordMessage());

        // Rebuilds the per-rule password results that changePassword stored, without running the
        // validation again.
        PasswordValidator validatingResult = new PasswordValidator();
        validatingResult.setLength(config.isPassLengthOk());
        validatingResult.setHasCapital(config.isPassHasCapital());
        validatingResult.setHasLowerCase(config.isPassHasLowerCase());
        validatingResult.setPassEquals(config.isPassEquals());
        validatingResult.setNotEmpty(config.isPassNotEmpty());
        validatingResult.setHasDigit(config.isPassHasDigit());

        setupWizard.setPasswordValidation(validatingResult);

        setupWizard.setStep(config.getStep());
        setupWizard.setFe2PrintingAlarmError(config.getFe2PrintingAlarmError());
        setupWizard.setFe2PrintingAlarmReceived(config.getFe2PrintingAlarmReceived());
        setupWizard.setFe2PrintingAlarmParsed(config.getFe2PrintingAlarmParsed());
        setupWizard.setFe2PrintingAlarmPrinting(config.getFe2PrintingAlarmPrinting());

        // Must run after the copies above, because it overwrites mqttOk with the live state and
        // may replace the step.
        checkMQTT(config, setupWizard);

        // Applies only when the FE2 request went out but no receipt status has arrived. For
        // example, a send time of 10:00:00 checked at 10:00:25 gives 25 seconds, which is at least
        // 20, so Fail is stored and returned. The stored send time must not be null here, because
        // unboxing it into ofEpochMilli would throw.
        if (config.isFe2PrintingOk() && config.getFe2PrintingAlarmReceived().equals(EWizardResponseStatus.Unknown.name())) {
            final Long time = config.getFe2PrintingAlarmSendingTime();
            final ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
            if (ChronoUnit.SECONDS.between(zonedDateTime, ZonedDateTime.now()) >= MAX_DELAY_IF_ALARM_IS_TOO_OLD) {
                final String error = String.format("IOPrint hat keinen Druckauftrag von FE2 nach %d Sekunden erhalten.", MAX_DELAY_IF_ALARM_IS_TOO_OLD);
                configurationService.updateAppSetupWizardFe2PrintingAlarmReceived(error, EWizardResponseStatus.Fail);
                setupWizard.setFe2PrintingAlarmError(error);
                setupWizard.setFe2PrintingAlarmReceived(EWizardResponseStatus.Fail.name());
            }
        }
        return setupWizard;
    }

    /**
     * Only the wait depends on the step, and the connection check runs on every call. A connected,
     * subscribed client at NEED_RESTART or MQTT_CHECK moves the step to FE2_TEST_START, both in
     * storage and in the response. A failed check is shown in the response only and is never
     * stored.
     */
    private void checkMQTT(SetupWizardConfig setupWizardConfig, SetupWizard setupWizard) {
        if (setupWizardConfig.getStep() == EWizardStep.MQTT_CHECK.getStep()) {
            // give the MQTT connection time to come up before checking it
            try {
                TimeUnit.SECONDS.sleep(CHECK_MQTT_SLEEP);
            } catch (InterruptedException e) {
                // An interrupted wait is logged and the connection check goes ahead at once.
                logger.error(e.getLocalizedMessage(), e);
            }
        }

        setupWizard.setMqttOk(mqttService.isConnected() && mqttService.isSubscriber());
        if (setupWizard.getMqttOk() && (setupWizardConfig.getStep() == EWizardStep.NEED_RESTART.getStep() || setupWizardConfig.getStep() == EWizardStep.MQTT_CHECK.getStep())) {
            configurationService.updateAppSetupWizardMqtt(setupWizard.getMqttOk(), "", EWizardStep.FE2_TEST_START.getStep());
            setupWizard.setStep(EWizardStep.FE2_TEST_START.getStep());
        }
    }

    /**
     * The step is stored as CONFIGURATION_SAVED before decoding, so a payload that cannot be
     * decoded leaves the wizard there with a failure message. On success the MQTT subscription is
     * dropped before the new MQTT settings and ZIP password are written. The step then becomes
     * NEED_RESTART, which checkMQTT later accepts for advancing.
     */
    public void postConfig(StringConfigRequest config) {
        configurationService.updateAppSetupWizardStep(EWizardStep.CONFIGURATION_SAVED.getStep());
        final Base64ConfigHelper configHelper;
        try {
            configHelper = new Base64ConfigHelper(config.getContent());
        } catch (Exception e) {
            logger.warn("Fehler beim Verarbeiten der Konfiguration", e);
            configurationService.updateAppSetupWizardConfiguration(false, "Fehler beim Verarbeiten der Konfiguration. Bitte beachten Sie die Dokumentation.", EWizardStep.CONFIGURATION_SAVED.getStep());
            return;
        }
        mqttService.unsubscribe();
        configurationService.saveConfigToFile(configHelper.getMqttConfig());
        configurationService.saveZipPassword(configHelper.getZipPassword());
        logger.info("Einstellungen wurden aktualisiert");
        configurationService.updateAppSetupWizardConfiguration(true, "Einstellungen erfolgreich gespeichert. Das Programm muss neu gestartet werden um alle Änderungen zu übernehmen", EWizardStep.NEED_RESTART.getStep());
    }

    /**
     * Queued jobs are cancelled first so the test page is not held up by earlier jobs. The finally
     * block always stores LOCAL_TEST_FINISHED with the outcome. Errors in building the page
     * (JRException, IOException) get their own message. Any other exception, including an
     * interrupt during the 15 second wait, is reported as a printing error.
     */
    public void localTestChecked() {
        boolean success = true;
        String message = "Druckauftrag erfolgreich verschickt";
        try {
            printerService.cancelAllJobs();
            final File testPdf = testService.getTestPdf();
            printerService.print(testPdf, 1);
            Thread.sleep(FIRST_PRINT_SLEEP_IN_MS);
        } catch (JRException | IOException e) {
            logger.warn("Fehler beim Erstellen der Testseite", e);
            message = "Fehler beim Erstellen der Testseite";
            success = false;
        } catch (Exception e) {
            logger.warn("Druckfehler. Möglicherweise wurden keine aktiven Drucker gefunden.", e);
            message = "Druckfehler. Möglicherweise wurden keine aktiven Drucker gefunden.";
            success = false;
        } finally {
            configurationService.updateAppSetupWizardLocalPrinting(success, message, EWizardStep.LOCAL_TEST_FINISHED.getStep());
        }
    }

    /**
     * Earlier FE2 results are cleared before the request is published through handleAlarm on the
     * FE2TestPrintRequest subtopic. The finally block stores the current time in milliseconds as
     * the send time even when publishing failed. setupProgress measures its 20 second timeout from
     * that time, but only when success was stored.
     */
    public void fe2TestChecked() {
        boolean success = true;
        String message = "Druckanfrage erfolgreich gesendet";
        try {
            configurationService.updateAppSetupWizardCleanFe2Printing();
            printerService.cancelAllJobs();
            final IOPrintMqttTestPrintRequest ioPrintMqttTestPrintRequest = new IOPrintMqttTestPrintRequest(OffsetDateTime.now());
            final String json = mapper.writeValueAsString(ioPrintMqttTestPrintRequest);
            logger.debug("IOPrintMqttTestPrintRequest generated {}", json);
            mqttService.handleAlarm(json, ESubTopic.FE2TestPrintRequest);
        } catch (Exception e) {
            logger.warn("Fehler beim Senden der Nachricht", e);
            message = "Fehler beim Senden der Nachricht";
            success = false;
        } finally {
            configurationService.updateAppSetupWizardFe2Printing(System.currentTimeMillis(), success, message, EWizardStep.FE2_TEST_FINISHED.getStep());
        }
    }

    /**
     * When validation fails, the validator's per-rule flags are stored with step
     * CHANGE_PASSWORD_FINISHED, and setupProgress returns them so the user can retry. On success
     * only the first entry of the request is passed on, and the step becomes FINISHED. The finish
     * flag itself is set separately by finish().
     */
    public void changePassword(PasswordChangeRequest request) {
        PasswordValidator validatePass = new PasswordValidator();

        if (!validatePass.validatePass(request)) {
            configurationService.updateAppSetupWizardPassword(validatePass, EWizardStep.CHANGE_PASSWORD_FINISHED.getStep());
            return;
        }

        passwordService.changePassword(request.getFirst());
        configurationService.updateAppSetupWizardPassword(true, "Passwort erfolgreich geändert", EWizardStep.FINISHED.getStep());

    }

    public boolean isRestartingServicesDone() {
        return printerService.isRestartingServicesDone();
    }

    /**
     * Existing printers are removed before one is created. setupProgress calls this when the
     * printer status list is empty.
     */
    public void reinstallPrinters() {
        printerService.removeAllPrinters();
        printerService.createPrinter();
    }
}
