/*
 * Renders the MQTT status page from MqttService's connection state, client count and last error
 * message, together with the device id and whether the default password is still in use. When no
 * MQTT configuration exists, it redirects to the status page instead.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.rest.responses.MqttResponse;
import de.jaldavo.ioespa.services.AppInfoService;
import de.jaldavo.ioespa.services.MqttService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class MqttController {

	/**
	 * Read once in the constructor and final, so a null configuration at startup keeps the page
	 * redirecting for this controller's lifetime.
	 */
	private final MqttConfig config;

	private final MqttService mqttService;
	private final IOCredentials credentials;
	private final AppInfoService appInfoService;

	public MqttController(final ConfigHolder configHolder, final MqttService mqttService,
			final IOCredentials credentials, final AppInfoService appInfoService) {
		this.config = configHolder.getMqttConfig();
		this.mqttService = mqttService;
		this.credentials = credentials;
		this.appInfoService = appInfoService;
	}

	@GetMapping("/mqtt")
	public String mqtt(Model model, RedirectAttributes redirAttrs) {
		if (config == null) {
			redirAttrs.addFlashAttribute("error", "Noch nicht vollst\u00e4ndig konfiguriert");
			return "redirect:/status";
		}

		MqttResponse res = new MqttResponse();

		res.setConnected(mqttService.isConnected());
		res.setFallbackConnected(mqttService.isFallbackConnected());
		// Only the number of client ids is shown, not the ids themselves.
		res.setClients(mqttService.getClientIds().size());

		model.addAttribute("deviceId", config.getId());
		model.addAttribute("response", res);
		model.addAttribute("defaultPassword", !this.credentials.isWasChanged());
		model.addAttribute("appName", this.appInfoService.getAppName());

		String mqttErrorMsg = this.mqttService.getMqttErrorMsg();
		// A null or whitespace-only message counts as no error.
		model.addAttribute("hasError", StringUtils.isNotBlank(mqttErrorMsg));
		model.addAttribute("mqttErrorMsg", mqttErrorMsg);

		return "mqtt";
	}
}
