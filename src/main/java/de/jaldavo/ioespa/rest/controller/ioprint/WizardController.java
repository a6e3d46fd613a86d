/*
 * Drives the first-run setup wizard of the print profile. getSetupPage renders the wizard from the
 * service's progress and redirects to /status once setup is finished, the reverse of the status
 * page's redirect to /set_up. Each action handler first checks the Authorization request parameter
 * against the stored credentials. On failure it sets an error flash message and returns to /set_up
 * without performing the action. On success it calls WizardService and redirects back to /set_up,
 * so the page is rebuilt from the updated progress.
 */
package de.jaldavo.ioespa.rest.controller.ioprint;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.EWizardStep;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.requests.PasswordChangeRequest;
import de.jaldavo.ioespa.rest.requests.StringConfigRequest;
import de.jaldavo.ioespa.rest.responses.status.EAppName;
import de.jaldavo.ioespa.services.VersionService;
import de.jaldavo.ioespa.services.ioprint.WizardService;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Profile("print")
@Controller
public class WizardController {

    public static final int STEP = 6;
    /**
     * Raw step number that wizardRestart compares with WizardService.getStep to detect the step
     * that calls for a restart.
     */
    public static final int NEED_RESTART_STEP = 6;
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final IOCredentials credentials;
    private final WizardService wizardService;
    private final VersionService versionService;
    /**
     * Injected from the defaultPassword property and passed to the setup page.
     */
    @Value("${defaultPassword}")
    private String defaultPassword;

    public WizardController(IOCredentials credentials, WizardService wizardService, VersionService versionService) {
        this.credentials = credentials;
        this.wizardService = wizardService;
        this.versionService = versionService;

    }

    @GetMapping(value = "/set_up")
    public String getSetupPage(Model model) {
        if (wizardService.isSetUpFinished()) {
            return "redirect:/status";
        }
        // Progress and restart state come from the service; the empty request objects are added
        // for the view to bind.
        model.addAttribute("setupWizard", wizardService.setupProgress());
        model.addAttribute("isRestartingServicesDone", wizardService.isRestartingServicesDone());
        model.addAttribute("config", new StringConfigRequest());
        model.addAttribute("configPass", new PasswordChangeRequest());
        model.addAttribute("appName", EAppName.IOPrint);
        model.addAttribute("defaultPassword", defaultPassword);
        model.addAttribute("appVersion", versionService.getCurrentVersion());
        return "set_up";
    }

    /**
     * saves the posted configuration
     */
    @PostMapping(value = "/wizardConfigString")
    public String postConfig(@ModelAttribute StringConfigRequest config, @RequestParam(value = "Authorization", required = false) String authorization, RedirectAttributes redirAttrs) {
        // Authorization is optional here, so a missing parameter passes null to checkPassword,
        // which alone decides the outcome.
        if (!credentials.checkPassword(authorization)) {
            redirAttrs.addFlashAttribute("error", "Nicht autorisiert");
            return "redirect:/set_up";
        }
        // The step update comes before saving, so an exception thrown by postConfig leaves the
        // step at CONFIGURATION_SAVED.
        wizardService.updateStep(EWizardStep.CONFIGURATION_SAVED);
        wizardService.postConfig(config);
        return "redirect:/set_up";

    }


    @GetMapping(value = "/wizardReinstallPrinters")
    public String reinstallPrinters(@RequestParam(value = "Authorization", required = false) String authorization, RedirectAttributes redirAttrs) {
        if (!credentials.checkPassword(authorization)) {
            redirAttrs.addFlashAttribute("error", "Nicht autorisiert");
            return "redirect:/set_up";
        }
        // Here the reinstall runs first, and the step moves to CHECK_PRINTERS only after it
        // returns without throwing.
        wizardService.reinstallPrinters();
        wizardService.updateStep(EWizardStep.CHECK_PRINTERS);
        return "redirect:/set_up";
    }


    @GetMapping(value = "/wizardTestLocalChecked")
    public String wizardTestLocalChecked(RedirectAttributes redirAttrs, @RequestParam(value = "Authorization", required = false) String authorization) {
        if (!credentials.checkPassword(authorization)) {
            redirAttrs.addFlashAttribute("error", "Nicht autorisiert");
            return "redirect:/set_up";
        }
        // The local and FE2 test handlers differ only in which confirmation they record with the
        // service.
        wizardService.localTestChecked();
        return "redirect:/set_up";
    }

    @GetMapping(value = "/wizardTestFE2Checked")
    public String wizardTestFE2Checked(RedirectAttributes redirAttrs, @RequestParam(value = "Authorization", required = false) String authorization) {
        if (!credentials.checkPassword(authorization)) {
            redirAttrs.addFlashAttribute("error", "Nicht autorisiert");
            return "redirect:/set_up";
        }
        wizardService.fe2TestChecked();
        return "redirect:/set_up";
    }

    @GetMapping(value = "/wizardFinal")
    public String wizardFinal(RedirectAttributes redirAttrs, @RequestParam(value = "Authorization", required = false) String authorization) {
        if (!credentials.checkPassword(authorization)) {
            redirAttrs.addFlashAttribute("error", "Nicht autorisiert");
            return "redirect:/set_up";
        }
        // After finish, the redirect lands on getSetupPage, which forwards to /status once the
        // service reports setup finished.
        wizardService.finish();
        return "redirect:/set_up";
    }

    @GetMapping(value = "/wizardRestart")
    public String wizardRestart(RedirectAttributes redirAttrs, @RequestParam("Authorization") String authorization) {
        // Unlike the other handlers, Authorization is required here, so Spring rejects a request
        // without it before this runs; the step is read before the password check because both
        // branches use it.
        int step = wizardService.getStep();
        if (!credentials.checkPassword(authorization)) {
            redirAttrs.addFlashAttribute("error", "Nicht autorisiert");
            if (step == NEED_RESTART_STEP) {
                wizardService.updateStep(EWizardStep.NEED_RESTART);
            }
            return "redirect:/set_up";
        }
        logger.info("Anwendung wird neu gestartet...");
        // update next step after restart
        if (step == NEED_RESTART_STEP) {
            // E.g. with step 6, equal to NEED_RESTART_STEP, the wizard moves to MQTT_CHECK; any
            // other step is left as it is.
            wizardService.updateStep(EWizardStep.MQTT_CHECK);
        }
        // Called after the step update, so the new step is already set when the restart begins.
        IOEspaApplication.restart();
        return "redirect:/set_up";
    }

    @PostMapping(value = "/wizardPassword")
    public String wizardPassword(@ModelAttribute PasswordChangeRequest request, @RequestParam(value = "Authorization", required = false) String authorization, RedirectAttributes redirAttrs) {
        if (!credentials.checkPassword(authorization)) {
            redirAttrs.addFlashAttribute("error", "Nicht autorisiert");
            wizardService.updateStep(EWizardStep.CHANGE_PASSWORD_FINISHED);
            return "redirect:/set_up";
        }
        // The change in request is applied only after the Authorization value passes the check
        // above.
        wizardService.changePassword(request);
        return "redirect:/set_up";
    }

}
