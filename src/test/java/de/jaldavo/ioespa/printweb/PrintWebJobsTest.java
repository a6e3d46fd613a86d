/*
 * Drives the print program's web endpoints through MockMvc against this machine's real CUPS. The
 * sh and printers helpers run shell commands, so results can be compared with what lpstat reports.
 * Tests change shared state: the config folder, the wizard and property files, the
 * disabled-printer list and CUPS queues. Two tests remove or restore queues in finally blocks, so
 * later tests and other users of the same CUPS keep their queue set. Endpoints behind basic
 * authentication are called once without and once with credentials to check both answers. Wizard
 * steps are written directly through ConfigurationService before requests, because the controllers
 * redirect according to the stored step.
 */
package de.jaldavo.ioespa.printweb;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import alarmserver.AlarmServer;

import de.jaldavo.ioespa.data.FileInfo;
import de.jaldavo.ioespa.data.config.EWizardStep;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.FileService;
import de.jaldavo.ioespa.services.config.ConfigurationService;
import de.jaldavo.ioespa.services.ioprint.PrinterService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The print program's web jobs through its controllers, on the real CUPS of this machine (cupsd running,
 * cups-pdf installed, stubs/bin first on the PATH as the pom sets it).
 */
@SpringBootTest(properties = {"supportMultiplePrinters=true", "printer.model=Brother_HL-L2400DW",
        "printer.driverPath=lsb/usr/cups-pdf/CUPS-PDF_opt.ppd"})
@AutoConfigureMockMvc
@ActiveProfiles("print")
class PrintWebJobsTest {

    // Driver file handed to lpadmin -m for every queue these tests create. It is the same path set
    // as printer.driverPath in the test properties.
    private static final String PPD = "lsb/usr/cups-pdf/CUPS-PDF_opt.ppd";

    static {
        // Runs before the Spring context is built, so the program starts from an empty config
        // folder rather than from a previous run's files.
        FileUtils.deleteQuietly(new File("config"));
    }

    @Autowired
    private MockMvc mvc;
    @Autowired
    private PrinterService printerService;
    @Autowired
    private FileService fileService;
    @Autowired
    private ConfigurationService configurationService;

    // Goes through sh -c so pipes and || work. Stderr is merged into stdout, and the output is
    // read completely before waitFor, so a process with much output cannot stall on a full pipe.
    // The exit code is not checked; callers look only at the text.
    static String sh(String command) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    // lpstat -p writes lines such as "printer PDF is idle..."; grep keeps those and cut takes the
    // second space-separated field, giving "PDF". An empty result must become an empty list,
    // because splitting "" would yield one empty name.
    static List<String> printers() throws Exception {
        String names = sh("lpstat -p | grep ^printer | cut -d' ' -f2").trim();
        return names.isEmpty() ? List.of() : Arrays.asList(names.split("\\s+"));
    }

    @Test
    void statusRedirectsToWizardUntilFinished() throws Exception {
        // A middle wizard step marks setup as unfinished, which makes /status send the user to
        // /set_up.
        configurationService.updateAppSetupWizardStep(EWizardStep.CHECK_PRINTERS.getStep());
        mvc.perform(get("/status")).andExpect(redirectedUrl("/set_up"));
        mvc.perform(get("/set_up")).andExpect(view().name("set_up")).andExpect(model().attributeExists("setupWizard"));

        configurationService.updateAppSetupWizardFinish();
        mvc.perform(get("/set_up")).andExpect(redirectedUrl("/status"));
        // The model attribute "response" carries the StatusResponse. Its printer names must equal
        // the queues lpstat lists, in any order.
        StatusResponse status = (StatusResponse) mvc.perform(get("/status")).andExpect(view().name("status"))
                .andExpect(model().attributeExists("fileSysInfo")).andReturn().getModelAndView().getModel().get("response");
        assertThat(status.getPrinters()).extracting("name")
                .containsExactlyInAnyOrderElementsOf(printers());
        assertThat(status.getNeedReboot()).isNotNull();
        assertThat(status.getIpConfig()).contains("lo");
    }

    @Test
    void disablePrinterLeavesItOutAndTakesItBack() throws Exception {
        // as after a start: the list on disk is not read yet and is kept
        Files.writeString(new File("config/disabledPrinters").toPath(), "Drucker_Alt\n");
        // Clearing the cached list makes the service act as right after a start. The next disable
        // must therefore read the file first, and the assertions show that the older entry
        // Drucker_Alt survives the write.
        ReflectionTestUtils.setField(printerService, "disabledPrinters", null);
        mvc.perform(get("/disablePrinter").param("printerName", "Drucker_X").param("isConnected", "true"))
                .andExpect(redirectedUrl("/status"));
        assertThat(printerService.getDisabledPrinters()).contains("Drucker_X");
        assertThat(Files.readAllLines(new File("config/disabledPrinters").toPath())).contains("Drucker_X", "Drucker_Alt");

        // disabled twice, taken back once
        mvc.perform(get("/disablePrinter").param("printerName", "Drucker_X").param("isConnected", "true"));
        // isConnected=false takes the printer back. One such call is enough after two disables, so
        // no second entry of Drucker_X is left behind.
        mvc.perform(get("/disablePrinter").param("printerName", "Drucker_X").param("isConnected", "false"));
        assertThat(printerService.getDisabledPrinters()).doesNotContain("Drucker_X");
        assertThat(Files.readAllLines(new File("config/disabledPrinters").toPath())).doesNotContain("Drucker_X");
    }

    @Test
    void testPageIsPrintedOnEnabledPrinterAndClearAllJobsCancelsIt() throws Exception {
        // a queue whose device never answers keeps the job; every other printer is left out
        sh("lpadmin -p PW_TEST -E -v socket://127.0.0.1:9 -m " + PPD);
        try {
            for (String printer : printers()) {
                // The second argument true disables a printer and false enables it, so only
                // PW_TEST stays enabled.
                printerService.disablePrinter(printer, !printer.equals("PW_TEST"));
            }
            mvc.perform(get("/test")).andExpect(redirectedUrl("/status"))
                    .andExpect(flash().attribute("success", "Testseite zum Drucken gesendet"));
            // lpstat -o names jobs as QUEUE-ID, so output starting with "PW_TEST-" shows the test
            // page is queued there.
            assertThat(sh("lpstat -o PW_TEST")).startsWith("PW_TEST-");

            // Without credentials the request is refused with 401 and the job stays. The next call
            // with admin credentials cancels it and empties the queue.
            mvc.perform(get("/clearAllJobs/PW_TEST")).andExpect(result -> assertThat(result.getResponse().getStatus()).isEqualTo(401));
            mvc.perform(get("/clearAllJobs/PW_TEST").with(httpBasic("admin", "admin"))).andExpect(redirectedUrl("/status"));
            assertThat(sh("lpstat -o PW_TEST")).isBlank();

            printerService.disablePrinter("PW_TEST", true);
            // With every printer now disabled, the test page has no target and the error flash is
            // set instead.
            mvc.perform(get("/test")).andExpect(flash().attribute("error", "Druckfehler. Möglicherweise wurden keine aktiven Drucker gefunden."));
        } finally {
            // Removes the queue even when an assertion failed, so printers() in later tests does
            // not list it.
            sh("lpadmin -x PW_TEST");
        }
    }

    @Test
    void restartCupsStartsANewScheduler() throws Exception {
        // Records the scheduler's process ids. A different list afterwards shows that a new cupsd
        // was started, not merely kept running.
        String before = sh("ps -o pid= -C cupsd");
        mvc.perform(get("/restartCups")).andExpect(redirectedUrl("/status"));
        assertThat(sh("lpstat -r")).contains("scheduler is running");
        assertThat(sh("ps -o pid= -C cupsd")).isNotEqualTo(before);
    }

    @Test
    void reinstallPrintersRemovesAllQueuesAndInstallsThePrinter() throws Exception {
        // Snapshot of the "device for NAME: URI" lines, taken before the endpoint removes every
        // queue.
        String queuesBefore = sh("lpstat -v");
        sh("lpadmin -p PW_OLD -E -v cups-pdf:/ -m " + PPD);
        try {
            mvc.perform(get("/reinstallPrinters").with(httpBasic("admin", "admin"))).andExpect(redirectedUrl("/status"));
            // After the reinstall, the old extra queue is gone and the newly installed queue
            // points at the local PDF queue over IPP.
            assertThat(sh("lpstat -v")).doesNotContain("PW_OLD")
                    .contains("device for Brother_HL-L2400DW: ipp://localhost:631/printers/PDF");
        } finally {
            // put back the queues that were there (other users of this CUPS)
            for (String line : queuesBefore.split("\n")) {
                // For "device for PDF: cups-pdf:/", parts[2] is "PDF:" (the colon is stripped
                // below) and parts[3] is "cups-pdf:/".
                String[] parts = line.split(" ");
                // Recreates only the queues the reinstall dropped. Each is created with the test
                // driver file, not necessarily with the driver it had before.
                if (line.startsWith("device for ") && !sh("lpstat -v").contains(line)) {
                    // The URI is single-quoted so the shell passes characters such as ? or &
                    // unchanged.
                    sh("lpadmin -p " + parts[2].replace(":", "") + " -E -v '" + parts[3] + "' -m " + PPD);
                }
            }
        }
    }

    @Test
    void filesListsSavedPdfsAndDownloadsThem() throws Exception {
        // Only the byte content matters here; it is compared byte for byte when downloaded below.
        byte[] pdf = "%PDF-1.4 Testalarm".getBytes(StandardCharsets.US_ASCII);
        // "E-4711" is the external id that the listing must show. The saved file's name is taken
        // from the result so the listing and the download can use it.
        String name = fileService.save("job-1", pdf, Optional.of("E-4711"), ZonedDateTime.now(), 10L).getFile().getName();

        // The listing is behind basic authentication, so an anonymous request is refused with 401.
        mvc.perform(get("/files")).andExpect(result -> assertThat(result.getResponse().getStatus()).isEqualTo(401));
        @SuppressWarnings("unchecked")
        List<FileInfo> files = (List<FileInfo>) mvc.perform(get("/files").with(httpBasic("admin", "admin")))
                .andExpect(view().name("files")).andReturn().getModelAndView().getModel().get("files");
        assertThat(files).anySatisfy(f -> {
            assertThat(f.getFileName()).isEqualTo(name);
            assertThat(f.getExternalId()).isEqualTo("E-4711");
            // The size text of a small file is its byte count plus " B". The header string above
            // has 18 ASCII bytes, so this expects "18 B".
            assertThat(f.getSizeInMb()).isEqualTo(pdf.length + " B");
        });
        // The download must return exactly the saved bytes.
        mvc.perform(get("/files/" + name).with(httpBasic("admin", "admin"))).andExpect(content().bytes(pdf));
    }

    @Test
    void wizardImportsConfigStringAndRefusesWrongAuthorization() throws Exception {
        // With both files gone, the later doesNotExist check proves that the refused import wrote
        // nothing.
        ConfigurationService.PROPERTY_FILE.delete();
        ConfigurationService.SETUP_WIZARD_PROPERTY_FILE.delete();
        configurationService.updateAppSetupWizardStep(EWizardStep.CONFIGURATION_START.getStep());
        // AlarmServer keeps its state in a temporary directory, which is deleted once the config
        // string has been taken.
        File state = Files.createTempDirectory("alarmserver").toFile();
        String configString = new AlarmServer(state).configString();
        FileUtils.deleteQuietly(state);

        // The Authorization parameter must match the admin password; "falsch" does not, so the
        // request is refused and the step stays at CONFIGURATION_START.
        mvc.perform(post("/wizardConfigString").with(csrf()).param("content", configString).param("Authorization", "falsch"))
                .andExpect(redirectedUrl("/set_up")).andExpect(flash().attribute("error", "Nicht autorisiert"));
        assertThat(ConfigurationService.PROPERTY_FILE).doesNotExist();
        assertThat(configurationService.loadAppSetupWizard().getStep()).isEqualTo(EWizardStep.CONFIGURATION_START.getStep());

        // With the right password the import is stored, and the wizard moves to NEED_RESTART.
        mvc.perform(post("/wizardConfigString").with(csrf()).param("content", configString).param("Authorization", "admin"));
        assertThat(configurationService.loadAppSetupWizard().getStep()).isEqualTo(EWizardStep.NEED_RESTART.getStep());
        assertThat(configurationService.loadConfigFromFile().getMqttBaseTopic()).startsWith("ioespa/");

        mvc.perform(get("/wizardRestart").param("Authorization", "falsch")).andExpect(flash().attribute("error", "Nicht autorisiert"));
        assertThat(configurationService.loadAppSetupWizard().getStep()).isEqualTo(EWizardStep.NEED_RESTART.getStep());

        // Each of these wizard actions must refuse a wrong Authorization in the same way.
        for (String action : List.of("/wizardReinstallPrinters", "/wizardTestLocalChecked", "/wizardTestFE2Checked")) {
            mvc.perform(get(action).param("Authorization", "falsch")).andExpect(flash().attribute("error", "Nicht autorisiert"));
        }
        mvc.perform(post("/wizardPassword").with(csrf()).param("first", "Geheim42").param("second", "Geheim42").param("Authorization", "falsch"))
                .andExpect(flash().attribute("error", "Nicht autorisiert"));
        // After the refused password change, the stored step is CHANGE_PASSWORD_FINISHED while
        // passwordOk stays false.
        assertThat(configurationService.loadAppSetupWizard().getStep()).isEqualTo(EWizardStep.CHANGE_PASSWORD_FINISHED.getStep());
        assertThat(configurationService.loadAppSetupWizard().isPasswordOk()).isFalse();

        mvc.perform(get("/wizardFinal").param("Authorization", "falsch")).andExpect(flash().attribute("error", "Nicht autorisiert"));
        assertThat(configurationService.loadAppSetupWizard().isFinish()).isFalse();
        // With the right Authorization, /wizardFinal marks setup finished.
        mvc.perform(get("/wizardFinal").param("Authorization", "admin")).andExpect(redirectedUrl("/set_up"));
        assertThat(configurationService.loadAppSetupWizard().isFinish()).isTrue();
        // Removes the finished wizard file, so later tests do not find setup already complete.
        ConfigurationService.SETUP_WIZARD_PROPERTY_FILE.delete();
    }
}
