/*
 * Spring component holding MQTT, DHCP and NTP LED flags; the NTP flag is seeded from the time
 * service and the others start false. The constructor and every setter call updateStates after
 * changing state.
 */
package de.jaldavo.ioespa.services;

import org.springframework.stereotype.Component;

@Component
public class LedService {

	private boolean mqttLed;
	private boolean dhcpLed;
	private boolean ntpLed;

	@SuppressWarnings("FieldCanBeLocal")
	private final TimeService timeService;

	public LedService(final TimeService timeService) {
		this.timeService = timeService;

		// Read once here; later sync changes reach this flag only through setNtpLed.
		ntpLed = timeService.isSynced();

		updateStates();
	}

	private void updateStates() {
	}

	public boolean isMqttLed() {
		return mqttLed;
	}

	public void setMqttLed(boolean mqttLed) {
		this.mqttLed = mqttLed;

		updateStates();
	}

	public boolean isDhcpLed() {
		return dhcpLed;
	}

	public void setDhcpLed(boolean dhcpLed) {
		this.dhcpLed = dhcpLed;

		updateStates();
	}

	public boolean isNtpLed() {
		return ntpLed;
	}

	public void setNtpLed(boolean ntpLed) {
		this.ntpLed = ntpLed;

		updateStates();
	}
}
