/*
 * Serves the ESPA configuration page and accepts changes to it, behind the admin password. Each
 * request passes its Authorization parameter to IOEspaCredentials.checkPassword. A failed check
 * redirects to /status with a flash error. A successful POST stores the submitted config through
 * EspaConfigService and then restarts EspaControlService.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.data.config.IOEspaCredentials;
import de.jaldavo.ioespa.rest.responses.espa.EspaModel;
import de.jaldavo.ioespa.services.EspaControlService;
import de.jaldavo.ioespa.services.config.EspaConfigService;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class EspaConfigController {

	private final EspaConfigService espaConfigService;
	private final EspaControlService espaControlService;
	private final IOEspaCredentials credentials;

	public EspaConfigController(EspaConfigService espaConfigService, EspaControlService espaControlService, IOEspaCredentials credentials) {
		this.espaConfigService = espaConfigService;
		this.espaControlService = espaControlService;
		this.credentials = credentials;
	}

	@GetMapping("/espa")
	public String getConfigPage(@RequestParam(value = "Authorization") String authorization, Model model, RedirectAttributes redirAttrs) {
		if (!credentials.checkPassword(authorization)) {
			redirAttrs.addFlashAttribute("error", "Nicht autorisiert");
			return "redirect:/status";
		}

		// The same config goes to the view twice: wrapped in an EspaModel under "response" and
		// unwrapped under "config".
		model.addAttribute("response", new EspaModel(espaConfigService.getEspaConfig()));
		model.addAttribute("config", espaConfigService.getEspaConfig());
		// True while the password is still the seeded default, which lets the page flag it.
		model.addAttribute("defaultPassword", !credentials.isWasChanged());

		return "espa";
	}

	@PostMapping("/espa")
	public String postConfig(@ModelAttribute EspaConfig espaConfig, @RequestParam(value = "Authorization", required = false) String authorization, RedirectAttributes redirAttrs) {
		if (!credentials.checkPassword(authorization)) {
			redirAttrs.addFlashAttribute("error", "Nicht autorisiert");
			return "redirect:/status";
		}

		espaConfigService.setEspaConfig(espaConfig);
		// The restart runs only after the new config has been handed to setEspaConfig.
		espaControlService.restart();
		redirAttrs.addFlashAttribute("success", "Espa-Config erfolgreich gespeichert");
		return "redirect:/status";
	}
}
