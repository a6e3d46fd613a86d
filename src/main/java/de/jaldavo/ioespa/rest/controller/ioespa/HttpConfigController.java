/*
 * Displays and updates the HTTP alarm configuration under the "espa" profile. The GET puts the
 * current config into the model as the form object "config", together with a flag that stays true
 * until the credentials report a password change, and renders the "http" view. The POST passes the
 * form-bound config to the service and redirects to the status page with a success message.
 */
package de.jaldavo.ioespa.rest.controller.ioespa;

import de.jaldavo.ioespa.data.config.HttpAlarmConfig;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.services.config.HttpAlarmConfigService;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Handles request, regarding the HttpConfig
 */
@Controller
@Profile("espa")
public class HttpConfigController {

    private final HttpAlarmConfigService configService;
    private final IOCredentials ioCredentials;

    public HttpConfigController(HttpAlarmConfigService configService, IOCredentials ioCredentials) {
        this.configService = configService;
        this.ioCredentials = ioCredentials;
    }

    @GetMapping("/http")
    public String getConfigPage(Model model, RedirectAttributes redirAttrs) {
        model.addAttribute("config", configService.getHttpAlarmConfig());
        model.addAttribute("defaultPassword", !ioCredentials.isWasChanged());
        return "http";
    }

    @PostMapping("/http")
    public String postConfig(@ModelAttribute HttpAlarmConfig config, RedirectAttributes redirAttrs) {
        // If updateConfig throws, neither the flash message nor the redirect happens.
        configService.updateConfig(config);
        redirAttrs.addFlashAttribute("success", "HTTP-Config erfolgreich gespeichert");
        return "redirect:/status";
    }
}
