/*
 * Full Spring Boot tests under the "print" profile. Each one renders a page through MockMvc as a
 * mock admin and matches substrings of the HTML. The services that read printers, files or the
 * broker are Mockito beans, and a @Primary ConfigHolder supplies the device id. page() requires a
 * /files link and no /espa link. The status test marks the setup wizard finished on disk and
 * restores the file afterwards.
 */
package de.jaldavo.ioespa.web;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.jaldavo.firemergency.ioprint.responses.EPrinterError;
import de.jaldavo.firemergency.ioprint.responses.EPrinterStatus;
import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;
import de.jaldavo.ioespa.data.FileInfo;
import de.jaldavo.ioespa.data.FolderInfo;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.rest.requests.PasswordValidator;
import de.jaldavo.ioespa.rest.responses.ioprint.SetupWizard;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.FileService;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.config.ConfigurationService;
import de.jaldavo.ioespa.services.ioprint.IOPrintStatusInfoService;
import de.jaldavo.ioespa.services.ioprint.WizardService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Each IOPrint page renders with its key data (services mocked where the data comes from CUPS, a broker or disk).
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("print")
@WithMockUser(username = "admin")
class PrintPagesTest {

    @TestConfiguration
    static class Config {
        @Bean
        @Primary
        ConfigHolder configuredHolder() {
            MqttConfig mqttConfig = new MqttConfig();
            mqttConfig.setId("print-device-5");
            return new ConfigHolder(mqttConfig);
        }
    }

    @Autowired
    private MockMvc mvc;
    @Autowired
    private ConfigurationService configurationService;
    @MockitoBean
    private IOPrintStatusInfoService statusInfoService;
    @MockitoBean
    private WizardService wizardService;
    @MockitoBean
    private FileService fileService;
    @MockitoBean
    private MqttService mqttService;

    /**
     * One ready printer, shared by the status and setup tests. Its name must show up both as text
     * and inside the clear-jobs link.
     */
    private static final List<PrinterStatusResponse> PRINTERS =
            List.of(new PrinterStatusResponse("Brother_HL-L2400DW", EPrinterStatus.Ready, EPrinterError.Unknown, true));

    private ResultActions page(String url) throws Exception {
        return mvc.perform(get(url)).andExpect(status().isOk())
                .andExpect(content().string(allOf(containsString("href=\"/files\""), not(containsString("href=\"/espa\"")))));
    }

    @Test
    void statusPage() throws Exception {
        StatusResponse response = new StatusResponse();
        response.setPrinters(PRINTERS);
        response.setSubscriber(true);
        response.setJobs("PDF-12 root 1024");
        response.setIpConfig("eth0: inet 127.0.0.1");
        when(statusInfoService.getSystemStatus()).thenReturn(response);
        File wizardFile = ConfigurationService.SETUP_WIZARD_PROPERTY_FILE;
        // Keeps the wizard file's bytes, or null if it is absent, so the finally block can restore
        // the file or delete the one written here.
        byte[] before = wizardFile.exists() ? Files.readAllBytes(wizardFile.toPath()) : null;
        // Marks the setup wizard finished on disk before /status is rendered.
        configurationService.updateAppSetupWizardFinish();
        try {
            // The jobs and IP texts come straight from the stubbed response, and "Belegt (GB)" is
            // the disk-usage label.
            page("/status").andExpect(content().string(allOf(containsString("Brother_HL-L2400DW"),
                    containsString("/clearAllJobs/Brother_HL-L2400DW"), containsString("PDF-12 root 1024"),
                    containsString("eth0: inet 127.0.0.1"), containsString("href=\"/test\""), containsString("Belegt (GB)"))));
        } finally {
            if (before == null) {
                FileUtils.deleteQuietly(wizardFile);
            } else {
                Files.write(wizardFile.toPath(), before);
            }
        }
    }

    @Test
    void setUpShowsStepResultsAndSendsTheAdminPassword() throws Exception {
        // Step 11 must render inside "Schritt <span>11</span>". The validator is new and never
        // run, and the page must show the digit rule as failed.
        SetupWizard wizard = new SetupWizard();
        wizard.setStep(11);
        wizard.setPrinters(PRINTERS);
        wizard.setMqttOk(true);
        wizard.setPasswordOk(false);
        wizard.setPasswordMessage("Falsches Passwort");
        wizard.setPasswordValidation(new PasswordValidator());
        when(wizardService.setupProgress()).thenReturn(wizard);
        // Fetched without page(), so no navigation check applies. The admin password form must
        // carry Authorization preset to "admin".
        mvc.perform(get("/set_up")).andExpect(status().isOk()).andExpect(content().string(allOf(
                containsString("Schritt <span>11</span>"), containsString("Brother_HL-L2400DW"),
                containsString("Falsches Passwort"), containsString("Fehler: mindestens eine Ziffer"),
                containsString("action=\"/wizardConfigString\""), containsString("action=\"/wizardPassword\""),
                containsString("name=\"Authorization\" value=\"admin\""), containsString("action=\"/wizardFinal\""))));
    }

    @Test
    void configPostsAllAppConfigFields() throws Exception {
        // Unlike the espa build, this config form posts every app setting along with the content.
        page("/configString").andExpect(content().string(allOf(containsString("name=\"content\""),
                containsString("name=\"numberSavedFiles\""), containsString("name=\"cleaningInterval\""),
                containsString("name=\"logLevelStr\""), containsString("name=\"duplexOn\""),
                containsString("name=\"webHook\""), containsString("name=\"secondPublicKey\""))));
    }

    @Test
    void files() throws Exception {
        // One file and a folder summary. The file link is built from the file name, and its E-42
        // label and size must appear.
        when(fileService.getFolderInfo()).thenReturn(new FolderInfo(1, "2.0 KiB"));
        when(fileService.getAllPdfFiles()).thenReturn(List.of(new FileInfo("7_1700000000.pdf", "E-42", "12.12.2026", "2.0 KiB")));
        page("/files").andExpect(content().string(allOf(containsString("href=\"/files/7_1700000000.pdf\""),
                containsString("E-42"), containsString("2.0 KiB"))));
    }

    @Test
    void mqttPasswordAndRemote() throws Exception {
        // Three pages are checked in one test, each through page() with its navigation check.
        when(mqttService.isSubscriber()).thenReturn(true);
        page("/mqtt").andExpect(content().string(containsString("print-device-5")));
        page("/password").andExpect(content().string(containsString("action=\"/password\"")));
        page("/remote").andExpect(content().string(allOf(containsString("/remote/startFRP"), containsString("action=\"/update\""))));
    }
}
