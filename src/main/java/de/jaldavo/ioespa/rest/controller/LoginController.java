/*
 * Serves the login view, adding the application name from AppInfoService as the appName model
 * attribute before returning the "login" view name.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.services.AppInfoService;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
class LoginController {
    private final AppInfoService appInfoService;

    LoginController(final AppInfoService appInfoService) {
        this.appInfoService = appInfoService;
    }

    @GetMapping("/login")
    String login(Model model) {
        model.addAttribute("appName", this.appInfoService.getAppName());
        return "login";
    }
}
