package de.jaldavo.ioespa.services.ioespa;

import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.HeartbeatService;
import de.jaldavo.ioespa.services.MqttService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Heartbeat sender for the espa profile: via HTTP when a host is set, and via MQTT on
 * "<base>/Heartbeat".
 */
@Component
@Profile("espa")
public class HeartbeatServiceEspa implements HeartbeatService {

	/**
	 * Both values are minutes, the unit passed in scheduleHeartbeat.
	 */
	public static final int HEARTBEAT_INIT_DELAY_IN_M = 1;

	public static final int HEARTBEAT_SCHEDULE_IN_M = 10;
	private final Logger logger = LoggerHelper.getLogger(getClass());
	private final AlarmService alarmService;
	private final MqttService mqttService;
	private final ScheduledExecutorService executorService;

	public HeartbeatServiceEspa(final AlarmService alarmService, final MqttService mqttService) {
		this.alarmService = alarmService;
		this.mqttService = mqttService;
		// One thread is enough: scheduleAtFixedRate never overlaps runs of a task, and a slow run
		// delays the next one.
		this.executorService = Executors.newScheduledThreadPool(1);
	}

	@Override
	public void scheduleHeartbeat() {
		// First heartbeat after 1 minute, then every 10 minutes.
		this.executorService.scheduleAtFixedRate(this::sendHeartbeat, HEARTBEAT_INIT_DELAY_IN_M, HEARTBEAT_SCHEDULE_IN_M, TimeUnit.MINUTES);
	}

	// The heartbeats end with the context (on restart the new context schedules its own).
	@PreDestroy
	public void stop() {
		// A running heartbeat may finish. With the default policy no further periodic run starts.
		this.executorService.shutdown();
	}

	@SuppressFBWarnings("REC_CATCH_EXCEPTION")
	private void sendHeartbeat() {

		logger.trace("Sende Heartbeat...");

		// Everything is caught: an exception escaping a scheduleAtFixedRate task would cancel all
		// later runs silently.
		try {
			// Sends only when an HTTP host is set and logs its own HTTP failures.
			this.alarmService.handleHeartbeat();
		} catch (Exception e) {
			logger.error("Heartbeat konnte nicht via HTTP verschickt werden", e);
		}
		// A separate try, so an HTTP failure does not skip the MQTT heartbeat.
		try {
			this.mqttService.handleHeartbeat();
		} catch (Exception e) {
			logger.error("Heartbeat konnte nicht via MQTT verschickt werden", e);
		}
	}

}
