/*
 * Mutable status snapshot with Lombok accessors for every field, nesting per-port status objects,
 * printer status objects and a reboot status enum.
 */
package de.jaldavo.ioespa.rest.responses.status;

import de.jaldavo.firemergency.ioprint.responses.ERebootingStatus;
import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Status object what contains system information.
 */
@Getter
@Setter
public class StatusResponse {

	private ESystemStatus status;
	private String ip;
	private String currentTimestamp;
	private String uptime;
	private String lastNtpSync;
	private String ntp;
	private String ioespaVersion;
	private String springVersion;
	private String javaVersion;
	/**
	 * Lombok keeps the is prefix for the getter (isMqttConnected) but drops it for the setter
	 * (setMqttConnected); the other is-prefixed booleans follow the same rule.
	 */
	private boolean isMqttConnected;
	/**
	 * Not initialised, so it stays null until the setter is called.
	 */
	private List<ComPortStatus> com;
	private List<PrinterStatusResponse> printers;
	private boolean missingConfig;
	private boolean isHttpConfigured;
	private boolean isMqttActive;
	private boolean isFrpRunning;
	private String httpEndpoint;
	private boolean isSubscriber;
	private String jobs;
	private String ipConfig;
	private ERebootingStatus needReboot;
	private boolean startingError;
}
