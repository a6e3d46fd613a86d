/*
 * Builds the main status dashboard of the print profile and handles its restart and disable
 * actions. getSystemStatus collects the service's system status, per-root disk usage and the
 * printer service's restart flag into the model. It then redirects to the setup wizard if the
 * stored wizard configuration is not finished. The action handlers delegate to their service and
 * redirect back to /status, so the dashboard is rebuilt after each change.
 */
package de.jaldavo.ioespa.rest.controller.ioprint;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.SetupWizardConfig;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.requests.StringConfigRequest;
import de.jaldavo.ioespa.rest.responses.status.EAppName;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.config.ConfigurationService;
import de.jaldavo.ioespa.services.ioprint.IOPrintStatusInfoService;
import de.jaldavo.ioespa.services.ioprint.PrinterService;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Profile("print")
@Controller
public class StatusController {

    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final IOPrintStatusInfoService statusInfoService;
    private final PrinterService printerService;
    private final ConfigurationService configurationService;
    /**
     * Injected from the supportMultiplePrinters property and only passed through to the view.
     */
    @Value("${supportMultiplePrinters}")
    private boolean supportMultiplePrinters;

    public StatusController(IOPrintStatusInfoService statusInfoService, PrinterService printerService,
                            ConfigurationService configurationService, ExecuteCommandHelper commandHelper) {
        this.statusInfoService = statusInfoService;
        this.printerService = printerService;
        this.configurationService = configurationService;
    }

    @GetMapping(value = "/status")
    public String getSystemStatus(Model model, String error) {
        // error has no annotation and is a simple type, so Spring binds it from an optional
        // request parameter of that name; when the parameter is absent it stays null and no error
        // attribute is set.
        if (error != null) {
            model.addAttribute("error", error);
        }
        final StatusResponse statusResponse = statusInfoService.getSystemStatus();
        List<FileSystemInfo> fileSysInfo = new ArrayList<>();
        // One entry per root of the default file system, e.g. a single '/' on Linux or one per
        // drive letter on Windows.
        for (Path root : FileSystems.getDefault().getRootDirectories()) {
            try {
                final File store = root.toFile();
                // getTotalSpace and getFreeSpace return 0 instead of throwing when the root does
                // not name a partition, and FileSystemInfo turns that into 0 percent.
                FileSystemInfo systemInfo = new FileSystemInfo(root.toString(), store.getTotalSpace(), store.getFreeSpace());
                fileSysInfo.add(systemInfo);
                logger.info("System Space Info added '{}'", systemInfo);
            } catch (Exception e) {
                // On any failure a zeroed entry is still added, so every root gets a row in the
                // view.
                fileSysInfo.add(new FileSystemInfo(root.toString(), 0L, 0L));
                logger.error("Can not get System Space Info for {}", root, e);
            }
        }
        model.addAttribute("fileSysInfo", fileSysInfo);

        model.addAttribute("response", statusResponse);
        model.addAttribute("isRestartingServicesDone", printerService.isRestartingServicesDone());

        final SetupWizardConfig setupWizardConfig = configurationService.loadAppSetupWizard();
        // The dashboard is only rendered once the wizard is finished; until then every visit is
        // sent to /set_up.
        if (!setupWizardConfig.isFinish()) {
            return "redirect:/set_up";
        }
        model.addAttribute("SUPPORT_MULTIPLE_PRINTERS", supportMultiplePrinters);
        model.addAttribute("config", new StringConfigRequest());
        model.addAttribute("appName", EAppName.IOPrint);
        return "status";
    }

    @GetMapping(value = {"/disablePrinter"})
    public String disablePrinter(@RequestParam(value = "printerName") String printerName,
                                 @RequestParam(value = "isConnected") Boolean isConnected) {
        // isConnected is a required boxed parameter, so Spring rejects a request that omits it or
        // has an unconvertible value before this line runs.
        printerService.disablePrinter(printerName, isConnected);
        return "redirect:/status";
    }

    @GetMapping(value = "/restart")
    public String restart(RedirectAttributes redirAttrs) {
        logger.info("Anwendung wird neu gestartet...");
        IOEspaApplication.restart();
        // Set after the restart call; as a flash attribute the message survives the redirect to
        // the status page.
        redirAttrs.addFlashAttribute("success", "Anwendung wird neu gestartet");
        return "redirect:/status";
    }
}
