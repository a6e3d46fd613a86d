/*
 * Runs WizardService with mocked printer, test and MQTT services and a real ConfigurationService.
 * The service writes the wizard state to the config folder, and every assertion reads it back
 * through stored(). The wizard file is deleted before each test, so each test starts from the
 * default state. The credentials file is deleted after each test, because a successful password
 * change would otherwise outlive the test. The IOCredentials object is shared with
 * PasswordService, so checkPassword shows whether a change reached the credentials.
 */
package de.jaldavo.ioespa.printweb;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.jaldavo.ioespa.data.config.EWizardResponseStatus;
import de.jaldavo.ioespa.data.config.EWizardStep;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.data.config.SetupWizardConfig;
import de.jaldavo.ioespa.data.mqtt.ESubTopic;
import de.jaldavo.ioespa.helper.exceptions.GenericException;
import de.jaldavo.ioespa.rest.requests.PasswordChangeRequest;
import de.jaldavo.ioespa.rest.requests.StringConfigRequest;
import de.jaldavo.ioespa.rest.responses.ioprint.SetupWizard;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.PasswordService;
import de.jaldavo.ioespa.services.config.ConfigurationService;
import de.jaldavo.ioespa.services.encryption.EncryptionService;
import de.jaldavo.ioespa.services.ioprint.PrinterService;
import de.jaldavo.ioespa.services.ioprint.TestService;
import de.jaldavo.ioespa.services.ioprint.WizardService;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Step rules of the setup wizard, on the real wizard file (config/setup_wizard.properties). */
class WizardServiceTest {

    /**
     * The ConfigurationService is real, so wizard state goes to disk; only its encryption
     * dependency is mocked.
     */
    private final ConfigurationService configurationService = new ConfigurationService(mock(EncryptionService.class));
    private final PrinterService printerService = mock(PrinterService.class);
    private final TestService testService = mock(TestService.class);
    private final MqttService mqttService = mock(MqttService.class);
    private final IOCredentials credentials = new IOCredentials("admin");
    private final WizardService wizard = new WizardService(printerService, configurationService, testService,
            new PasswordService(credentials), mqttService);

    @BeforeEach
    void freshWizard() {
        ConfigurationService.SETUP_WIZARD_PROPERTY_FILE.delete();
        // Recreates the config folder in case another test removed it, because the wizard file is
        // written inside it.
        new File("config").mkdirs();
    }

    @AfterEach
    void keepDefaultPasswordForOthers() {
        ConfigurationService.CREDENTIALS_FILE.delete();
    }

    /**
     * Reads the state back through ConfigurationService on every call instead of keeping one copy,
     * so each assertion sees what was stored last.
     */
    private SetupWizardConfig stored() {
        return configurationService.loadAppSetupWizard();
    }

    @Test
    void brokenConfigStringStaysAtConfigurationSaved() {
        StringConfigRequest request = new StringConfigRequest();
        // Content that cannot be decoded still moves the wizard to CONFIGURATION_SAVED. The
        // failure is stored as configurationOk false with an error message.
        request.setContent("kein-base64!");
        wizard.postConfig(request);
        assertThat(stored().getStep()).isEqualTo(EWizardStep.CONFIGURATION_SAVED.getStep());
        assertThat(stored().isConfigurationOk()).isFalse();
        assertThat(stored().getConfigurationMessage()).startsWith("Fehler beim Verarbeiten");
    }

    @Test
    void localTestWithoutEnabledPrinterIsStoredAsFailure() throws Exception {
        // The cast selects the print overload taking a File. The exception plays the case where no
        // printer is enabled.
        when(printerService.print((File) any(), eq(1))).thenThrow(new GenericException("No printers"));
        wizard.localTestChecked();
        // cancelAllJobs is called even though printing failed.
        verify(printerService).cancelAllJobs();
        assertThat(stored().getStep()).isEqualTo(EWizardStep.LOCAL_TEST_FINISHED.getStep());
        assertThat(stored().isLocalPrintingOk()).isFalse();
        assertThat(stored().getLocalPrintingMessage()).startsWith("Druckfehler");
    }

    @Test
    void progressReinstallsPrintersWhenNoneAndAdvancesOnMqttOnlyFromRestartSteps() {
        // An empty printer status list makes setupProgress remove all printers and create one
        // again.
        when(printerService.getPrinterStatusList()).thenReturn(List.of());
        when(mqttService.isConnected()).thenReturn(true);
        when(mqttService.isSubscriber()).thenReturn(true);

        // From NEED_RESTART, a connected and subscribed MQTT client moves the step to
        // FE2_TEST_START. The new step is both returned and stored.
        wizard.updateStep(EWizardStep.NEED_RESTART);
        SetupWizard progress = wizard.setupProgress();
        verify(printerService).removeAllPrinters();
        verify(printerService).createPrinter();
        assertThat(progress.getMqttOk()).isTrue();
        assertThat(progress.getStep()).isEqualTo(EWizardStep.FE2_TEST_START.getStep());
        assertThat(stored().getStep()).isEqualTo(EWizardStep.FE2_TEST_START.getStep());

        // The same MQTT state leaves CHANGE_PASSWORD_START unchanged, so the jump happens only
        // from the restart steps.
        wizard.updateStep(EWizardStep.CHANGE_PASSWORD_START);
        assertThat(wizard.setupProgress().getStep()).isEqualTo(EWizardStep.CHANGE_PASSWORD_START.getStep());
        assertThat(stored().getStep()).isEqualTo(EWizardStep.CHANGE_PASSWORD_START.getStep());
    }

    @Test
    void fe2TestRequestIsSentAndTimesOutWithoutPrintJob() {
        // Sending the request works here, so fe2PrintingOk is stored as true. The alarm-received
        // status stays Unknown until a print job arrives or the wait runs out.
        wizard.fe2TestChecked();
        verify(mqttService).handleAlarm(any(String.class), eq(ESubTopic.FE2TestPrintRequest));
        assertThat(stored().getStep()).isEqualTo(EWizardStep.FE2_TEST_FINISHED.getStep());
        assertThat(stored().isFe2PrintingOk()).isTrue();
        assertThat(wizard.setupProgress().getFe2PrintingAlarmReceived()).isEqualTo(EWizardResponseStatus.Unknown.name());

        // 25 s after sending, no print job arrived
        configurationService.updateAppSetupWizardFe2Printing(System.currentTimeMillis() - 25_000, true, "", EWizardStep.FE2_TEST_FINISHED.getStep());
        SetupWizard progress = wizard.setupProgress();
        assertThat(progress.getFe2PrintingAlarmReceived()).isEqualTo(EWizardResponseStatus.Fail.name());
        assertThat(progress.getFe2PrintingAlarmError()).contains("20 Sekunden");
        assertThat(stored().getFe2PrintingAlarmReceived()).isEqualTo(EWizardResponseStatus.Fail.name());
    }

    @Test
    void fe2TestSendingErrorIsStored() {
        // Any handleAlarm call throws, so the sending step fails. The failure is stored with
        // fe2PrintingOk false and the fixed message.
        doThrow(new IllegalStateException("kein Broker")).when(mqttService).handleAlarm(any(String.class), any(ESubTopic.class));
        wizard.fe2TestChecked();
        assertThat(stored().isFe2PrintingOk()).isFalse();
        assertThat(stored().getFe2PrintingMessage()).isEqualTo("Fehler beim Senden der Nachricht");
    }

    @Test
    void passwordRulesThenFinish() {
        PasswordChangeRequest weak = new PasswordChangeRequest();
        weak.setFirst("abc");
        weak.setSecond("abd");
        // "abc" and "abd" have only lowercase letters, are too short and differ. Every check
        // except lowercase is therefore false, the step still becomes CHANGE_PASSWORD_FINISHED,
        // and the password stays "admin".
        wizard.changePassword(weak);
        SetupWizardConfig afterWeak = stored();
        assertThat(afterWeak.getStep()).isEqualTo(EWizardStep.CHANGE_PASSWORD_FINISHED.getStep());
        assertThat(afterWeak.isPasswordOk()).isFalse();
        assertThat(afterWeak.isPassHasLowerCase()).isTrue();
        assertThat(afterWeak.isPassHasCapital() || afterWeak.isPassHasDigit() || afterWeak.isPassLengthOk()
                || afterWeak.isPassEquals()).isFalse();
        assertThat(credentials.checkPassword("admin")).isTrue();

        PasswordChangeRequest good = new PasswordChangeRequest();
        good.setFirst("Geheim42");
        good.setSecond("Geheim42");
        // Two equal passwords that meet all the rules move the step to FINISHED and change the
        // shared credentials.
        wizard.changePassword(good);
        assertThat(stored().getStep()).isEqualTo(EWizardStep.FINISHED.getStep());
        assertThat(stored().isPasswordOk()).isTrue();
        assertThat(credentials.checkPassword("Geheim42")).isTrue();

        // Reaching FINISHED is not enough; isSetUpFinished turns true only after finish().
        assertThat(wizard.isSetUpFinished()).isFalse();
        wizard.finish();
        assertThat(wizard.isSetUpFinished()).isTrue();
    }
}
