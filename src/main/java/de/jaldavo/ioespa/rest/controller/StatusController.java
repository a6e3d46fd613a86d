/*
 * Builds the status page from several services and offers an authenticated restart.
 * getSystemStatus fills a StatusResponse with an overall OK or ERROR verdict, times, MQTT and HTTP
 * state, COM port details, versions, the NTP server, the local IP and uptime. getStatus works
 * through its checks in order and returns ERROR at the first one that fails. COM port details are
 * rebuilt from EspaControlService inputs on every call. The IOEspaConfig is taken from the holder
 * once, at construction.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.IOEspaConfig;
import de.jaldavo.ioespa.data.config.IOEspaConfigHolder;
import de.jaldavo.ioespa.data.config.IOEspaCredentials;
import de.jaldavo.ioespa.espa.utils.serial.PortListener;
import de.jaldavo.ioespa.rest.responses.status.ComPortStatus;
import de.jaldavo.ioespa.rest.responses.status.ESystemStatus;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.EspaControlService;
import de.jaldavo.ioespa.services.HttpAlarmService;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.TimeService;
import de.jaldavo.ioespa.services.VersionService;
import de.jaldavo.ioespa.services.config.HttpAlarmConfigService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class StatusController {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final MqttService mqttService;
	private final HttpAlarmConfigService httpAlarmConfigService;
	private final HttpAlarmService httpAlarmService;
	private final EspaControlService espaControlService;
	private final TimeService timeService;
	/**
	 * The zone is fixed to the system default when the controller is created, so every timestamp
	 * on the page uses that zone.
	 */
	private final DateTimeFormatter formatter =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
					.withZone(ZoneId.systemDefault());
	private final IOEspaConfig ioEspaConfig;
	private final IOEspaCredentials credentials;
	private final VersionService versionService;

	public StatusController(HttpAlarmConfigService httpAlarmConfigService, HttpAlarmService httpAlarmService, MqttService mqttService,
			EspaControlService espaControlService, TimeService timeService, IOEspaConfigHolder ioEspaConfigHolder,
			IOEspaCredentials credentials, VersionService versionService) {
		this.mqttService = mqttService;
		this.httpAlarmConfigService = httpAlarmConfigService;
		this.httpAlarmService = httpAlarmService;
		this.espaControlService = espaControlService;
		this.timeService = timeService;
		// Only the reference present at startup is kept; a later setIoEspaConfig on the holder is
		// not seen by this controller, and a null here stays null.
		this.ioEspaConfig = ioEspaConfigHolder.getIoEspaConfig();
		this.credentials = credentials;
		this.versionService = versionService;
	}

	@GetMapping("/status")
	public String getSystemStatus(Model model) {
		StatusResponse statusResponse = new StatusResponse();
		statusResponse.setStatus(getStatus());
		// Shows the time from TimeService's adjusted clock rather than System.currentTimeMillis.
		Instant current = Instant.ofEpochMilli(timeService.getAdjustedSystemTime());
		statusResponse.setCurrentTimestamp(getFormatter().format(current));
		statusResponse.setMqttConnected(mqttService.isConnected());
		statusResponse.setCom(getComPortStatusList());
		statusResponse.setIoespaVersion(versionService.getCurrentVersion());
		statusResponse.setSpringVersion(versionService.getSpringVersion());
		statusResponse.setJavaVersion(versionService.getJavaVersion());
		statusResponse.setHttpConfigured(httpAlarmService.isActive());
		statusResponse.setHttpEndpoint(httpAlarmConfigService.getHttpAlarmConfig().getHost());
		// With no config, mqttActive stays at StatusResponse's default and missingConfig below
		// becomes true.
		if (ioEspaConfig != null) {
			statusResponse.setMqttActive(ioEspaConfig.isMqttActive());
		}

		Instant lastSync = Instant.ofEpochMilli(timeService.getLastSync());
		statusResponse.setLastNtpSync(getFormatter().format(lastSync));
		statusResponse.setNtp(timeService.getNtpServer());
		try {
			// If the local host cannot be resolved, the failure is only logged at trace level and
			// the IP is left unset.
			statusResponse.setIp(InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException e) {
			logger.trace("Fehler beim Holen der IP-Adresse", e);
		}
		statusResponse.setUptime(timeService.calculateUptime());

		statusResponse.setMissingConfig(ioEspaConfig == null);
		model.addAttribute("response", statusResponse);
		return "status";
	}

	/**
	 * The order of the checks matters only for which one fails first; every failure gives ERROR,
	 * and getComPortStatusList is queried fresh for each port check.
	 */
	private ESystemStatus getStatus() {
		// missing config file -> initial start
		if (ioEspaConfig == null) {
			return ESystemStatus.ERROR;
		}

		// no mqtt or http interface active
		if (!ioEspaConfig.isMqttActive() && !httpAlarmService.isActive()) {
			return ESystemStatus.ERROR;
		}

		// missing com port
		if (getComPortStatusList().isEmpty()) {
			return ESystemStatus.ERROR;
		}

		// com port is not connected
		if (getComPortStatusList().stream().filter(ComPortStatus::isConnected).findAny().isEmpty()) {
			return ESystemStatus.ERROR;
		}

		// com feed is not espa
		if (getComPortStatusList().stream().filter(ComPortStatus::isEspa).findAny().isEmpty()) {
			return ESystemStatus.ERROR;
		}

		return ESystemStatus.OK;
	}

	@GetMapping("/restart")
	public String restart(RedirectAttributes redirAttrs, @RequestParam(value = "Authorization") String authorization) {
		if (!credentials.checkPassword(authorization)) {
			redirAttrs.addFlashAttribute("error", "Nicht autorisiert");
			return "redirect:/status";
		}

		logger.info("Anwendung wird neu gestartet...");
		IOEspaApplication.restart();
		redirAttrs.addFlashAttribute("success", "Anwendung wird neu gestartet");

		return "redirect:/status";
	}

	private DateTimeFormatter getFormatter() {
		return formatter;
	}

	private List<ComPortStatus> getComPortStatusList() {
		// Each input becomes one ComPortStatus; "connected" means only that input.getPort() is
		// non-null.
		return espaControlService.getInputs().stream().map(input -> {
			PortListener portListener = input.getPortListener();
			ComPortStatus comPortStatus = new ComPortStatus();
			comPortStatus.setName(portListener.getName());
			comPortStatus.setConnected(input.getPort() != null);
			comPortStatus.setLastAlarm(formatTimestamp(input.getLastAlarm()));
			comPortStatus.setEspa(input.hasEspaHeartbeat());
			return comPortStatus;
		}).collect(Collectors.toList());
	}

	/**
	 * Negative timestamps mean no alarm yet and render as "", e.g. -1 gives ""; 0 still formats as
	 * the epoch in the system zone.
	 */
	private String formatTimestamp(long timestamp) {
		if (timestamp < 0) {
			return "";
		}

		return getFormatter().format(Instant.ofEpochMilli(timestamp));
	}

}
