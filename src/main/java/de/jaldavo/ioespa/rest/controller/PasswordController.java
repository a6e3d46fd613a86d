/*
 * Serves the password-change page and processes its form. A GET fills the model with an empty
 * change request, a flag that stays true until the stored credentials report a change, and the
 * application name, then renders the "password" view. A POST checks the request with a fresh
 * validator. On failure the validator object itself goes back to the form as the flash "error".
 * Otherwise the service receives the first password field, and the browser is sent to the status
 * page with a success message.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.rest.requests.PasswordChangeRequest;
import de.jaldavo.ioespa.rest.requests.PasswordValidator;
import de.jaldavo.ioespa.services.AppInfoService;
import de.jaldavo.ioespa.services.PasswordService;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller to change the password
 */
@Controller
public class PasswordController {

    private final IOCredentials credentials;
    private final PasswordService passwordService;
    private final AppInfoService appInfoService;

    public PasswordController(IOCredentials credentials, PasswordService passwordService, AppInfoService appInfoService) {
        this.credentials = credentials;
        this.passwordService = passwordService;
        this.appInfoService = appInfoService;
    }

    @GetMapping("/password")
    public String getPage(RedirectAttributes redirAttrs, Model model) {
        // The form binds to this empty request under the name "config", the same name the POST
        // handler reads back through @ModelAttribute.
        model.addAttribute("config", new PasswordChangeRequest());
        model.addAttribute("defaultPassword", !credentials.isWasChanged());
        model.addAttribute("appName", appInfoService.getAppName());
        return "password";
    }

    @PostMapping("/password")
    public String postConfig(@ModelAttribute PasswordChangeRequest request, RedirectAttributes redirAttrs) {
        // A new validator is created per request, so its result and any state it holds belong to
        // this submission only.
        PasswordValidator validatePass = new PasswordValidator();
        if (!validatePass.validatePass(request)) {
            redirAttrs.addFlashAttribute("error", validatePass);
            // Redirecting instead of rendering makes the flash attribute reach the next GET, which
            // rebuilds the rest of the model from scratch.
            return "redirect:/password";
        }
        // Only getFirst() reaches the service; if changePassword throws, no success message is set
        // and no redirect happens.
        passwordService.changePassword(request.getFirst());
        redirAttrs.addFlashAttribute("success", "Passwort erfolgreich geändert");
        return "redirect:/status";
    }
}
