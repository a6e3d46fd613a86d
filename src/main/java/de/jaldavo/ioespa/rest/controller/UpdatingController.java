/*
 * Spring MVC controller that starts an update from a folder code given as a query parameter and
 * hands it to UpdatingService. Every outcome redirects to the remote page with a flash message. A
 * success also sets isRebootNeeded.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.UpdatingService;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class UpdatingController {

    private final Logger logger = LoggerHelper.getLogger(getClass());

    private final UpdatingService service;

    public UpdatingController(UpdatingService service) {
        this.service = service;
    }

    @GetMapping("/update")
    public String update(RedirectAttributes redirAttrs, @RequestParam(name = "folder") String folder) {
        logger.debug("Start Updating /update?folder={}", folder);
        // The code is trimmed first, so a value of only spaces counts as empty and is rejected
        // without calling the service.
        folder = folder.trim();
        if (!StringUtils.hasLength(folder)) {
            redirAttrs.addFlashAttribute("error", "Update-Code darf nicht leer sein");
            return "redirect:/remote";
        }
        // A false result from the service becomes the write-error message; no exception is handled
        // here.
        if (service.update(folder)) {
            redirAttrs.addFlashAttribute("isRebootNeeded", true);
            redirAttrs.addFlashAttribute("success", "Das Update startet in kürze automatisch. IOprint wird anschließend neu gestartet.");
        } else {
            redirAttrs.addFlashAttribute("error", "Fehler beim schreiben der Update Datei");
        }
        return "redirect:/remote";
    }
}
