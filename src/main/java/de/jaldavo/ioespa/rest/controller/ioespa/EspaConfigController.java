/*
 * Shows and saves the ESPA configuration, and is active only under the "espa" Spring profile. The
 * GET page collects the current config twice: once wrapped in an EspaModel response and once raw
 * as the form object "config". It adds the default-password flag, every collected serial log
 * entry, and the recent alarms of all inputs merged into one list. A POST stores the bound config
 * and then restarts the control service before redirecting to the status page.
 */
package de.jaldavo.ioespa.rest.controller.ioespa;

import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.espa.ESPAInput;
import de.jaldavo.ioespa.espa.utils.SerialLogCollector;
import de.jaldavo.ioespa.rest.responses.espa.EspaModel;
import de.jaldavo.ioespa.services.config.EspaConfigService;
import de.jaldavo.ioespa.services.ioespa.EspaControlService;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Handles requests regarding IOespa configuration
 */
@Controller
@Profile("espa")
public class EspaConfigController {

    private final EspaConfigService espaConfigService;
    private final EspaControlService espaControlService;
    private final IOCredentials credentials;
    private final SerialLogCollector serialLogCollector;

    public EspaConfigController(EspaConfigService espaConfigService, EspaControlService espaControlService, IOCredentials credentials, SerialLogCollector serialLogCollector) {
        this.espaConfigService = espaConfigService;
        this.espaControlService = espaControlService;
        this.credentials = credentials;
        this.serialLogCollector = serialLogCollector;
    }

    @GetMapping("/espa")
    public String getConfigPage(Model model, RedirectAttributes redirAttrs) {
        // getEspaConfig is called once for each of these two attributes, so they come from two
        // separate calls.
        model.addAttribute("response", new EspaModel(espaConfigService.getEspaConfig()));
        model.addAttribute("config", espaConfigService.getEspaConfig());
        model.addAttribute("defaultPassword", !credentials.isWasChanged());
        model.addAttribute("logs", serialLogCollector.getAll());
        // Each input supplies its own list of last alarms, and flatMap joins them in input order.
        // An input with no alarms adds nothing, and having no inputs gives an empty list.
        model.addAttribute("lastAlarms", espaControlService.getInputs()
                .stream()
                .map(ESPAInput::getLastAlarms)
                .flatMap(Collection::stream)
                .collect(Collectors.toList()));
        return "espa";
    }

    @PostMapping("/espa")
    public String postConfig(@ModelAttribute EspaConfig espaConfig, RedirectAttributes redirAttrs) {
        // The config is saved before the restart. The success flash and redirect happen only after
        // both calls return, so an exception from either one skips the message.
        espaConfigService.setEspaConfig(espaConfig);
        espaControlService.restart();
        redirAttrs.addFlashAttribute("success", "Espa-Config erfolgreich gespeichert");
        return "redirect:/status";
    }
}
