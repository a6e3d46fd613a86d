/*
 * Exposes GET endpoints, active under the "print" profile, that install a new application jar and
 * check the installed version, delegating both to UpdatingService. Results travel as flash
 * attributes across the redirect to /remote.
 */
package de.jaldavo.ioespa.rest.controller.ioprint;

import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.ioprint.UpdatingService;

import javax.management.OperationsException;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@Profile("print")
public class UpdatingController {

    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final UpdatingService service;

    public UpdatingController(UpdatingService service) {
        this.service = service;
    }

    /**
     * Spring rejects a request that lacks the folder parameter before this method runs, while a
     * value of only spaces trims to empty and gets the error below.
     */
    @GetMapping("/update")
    public String update(RedirectAttributes redirAttrs, @RequestParam(name = "folder") String folder) {
        logger.debug("Start Updating /update?folder={}", folder);

        folder = folder.trim();
        if (!StringUtils.hasLength(folder)) {
            redirAttrs.addFlashAttribute("error", "Update-Code darf nicht leer sein");
            return "redirect:/remote";
        }

        try {
            if (service.update(folder)) {
                redirAttrs.addFlashAttribute("isRebootNeeded", true);
                redirAttrs.addFlashAttribute("success", "Update erfolgreich abgeschlossen. Das Gerät wird neu gestartet.");
            } else {
                redirAttrs.addFlashAttribute("success", "Kein Update erforderlich");
            }
        } catch (OperationsException e) {
            redirAttrs.addFlashAttribute("isRebootNeeded", true);
            redirAttrs.addFlashAttribute("success", "Update erfolgreich abgeschlossen. Starte dein Gerät neu.");
        } catch (Exception e) {
            redirAttrs.addFlashAttribute("error", "Fehler beim Update-Download");
        }
        return "redirect:/remote";
    }

    @GetMapping("/isVersionActual")
    public String isVersionActual(RedirectAttributes redirAttrs) {
        // On failure no isVersionActual attribute is set, so the page gets no value rather than
        // false.
        try {
            redirAttrs.addFlashAttribute("isVersionActual", service.isActual());
        } catch (Exception e) {
            logger.debug("Error check version", e);
        }

        return "redirect:/remote";
    }
}
