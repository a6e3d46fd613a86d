/*
 * Shows and updates the HTTP alarm configuration behind the admin password, following the same
 * check-then-redirect pattern as the ESPA page. GET renders the "http" view with the current
 * config and the default-password flag. POST passes the bound HttpAlarmConfig to
 * HttpAlarmConfigService.updateConfig and redirects to /status with a flash message; it does not
 * restart anything.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.data.config.HttpAlarmConfig;
import de.jaldavo.ioespa.data.config.IOEspaCredentials;
import de.jaldavo.ioespa.services.config.HttpAlarmConfigService;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class HttpConfigController {

	private final HttpAlarmConfigService configService;
	private final IOEspaCredentials ioEspaCredentials;

	public HttpConfigController(HttpAlarmConfigService configService, IOEspaCredentials ioEspaCredentials) {
		this.configService = configService;
		this.ioEspaCredentials = ioEspaCredentials;
	}

	@GetMapping("/http")
	public String getConfigPage(@RequestParam(value = "Authorization") String authorization, Model model, RedirectAttributes redirAttrs) {
		if (!ioEspaCredentials.checkPassword(authorization)) {
			redirAttrs.addFlashAttribute("error", "Nicht autorisiert");
			return "redirect:/status";
		}

		model.addAttribute("config", configService.getHttpAlarmConfig());
		// True when the password has never been changed from the seeded default.
		model.addAttribute("defaultPassword", !ioEspaCredentials.isWasChanged());

		return "http";
	}

	@PostMapping("/http")
	public String postConfig(@ModelAttribute HttpAlarmConfig config,
			@RequestParam(value = "Authorization", required = false) String authorization,
			RedirectAttributes redirAttrs) {
		if (!ioEspaCredentials.checkPassword(authorization)) {
			redirAttrs.addFlashAttribute("error", "Nicht autorisiert");
			return "redirect:/status";
		}

		// The config is only saved after the password check has passed.
		configService.updateConfig(config);
		redirAttrs.addFlashAttribute("success", "HTTP-Config erfolgreich gespeichert");
		return "redirect:/status";
	}

}
