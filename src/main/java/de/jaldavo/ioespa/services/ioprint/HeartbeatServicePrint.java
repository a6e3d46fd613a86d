/*
 * Sends a periodic status heartbeat over MQTT while the "print" profile is active. A single-thread
 * scheduler runs sendHeartbeat one minute after scheduleHeartbeat is called, then every ten
 * minutes. Each run gathers the enabled printers, the uptime, and the version, IP and reboot flag
 * from IOPrintStatusInfoService, serializes them to JSON and passes the string to MqttService.
 * Nothing is sent until scheduleHeartbeat is called, and stop ends the schedule when the context
 * is destroyed.
 */
package de.jaldavo.ioespa.services.ioprint;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jaldavo.firemergency.ioprint.responses.IOPrintMqttHeartbeat;
import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.HeartbeatService;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.TimeService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("print")
public class HeartbeatServicePrint implements HeartbeatService {

	/**
	 * Delay before the first heartbeat, read as minutes because scheduleHeartbeat passes
	 * TimeUnit.MINUTES.
	 */
	public static final int HEARTBEAT_INIT_DELAY_IN_M = 1;

	/**
	 * Fixed-rate period in minutes, so runs start at about 1, 11, 21 minutes after scheduling.
	 */
	public static final int HEARTBEAT_SCHEDULE_IN_M = 10;
	private final Logger logger = LoggerHelper.getLogger(getClass());
	private final ObjectMapper objectMapper;
	private final PrinterService printerService;
	private final TimeService timeService;
	private final IOPrintStatusInfoService statusInfoService;
	private final MqttService mqttService;
	private final ScheduledExecutorService executorService;

	public HeartbeatServicePrint(final PrinterService printerService, final TimeService timeService, final IOPrintStatusInfoService statusInfoService, final MqttService mqttService) {

		super();
		this.printerService = printerService;
		this.timeService = timeService;
		this.statusInfoService = statusInfoService;
		this.mqttService = mqttService;
		// With one thread, heartbeats never run concurrently; a slow run pushes back the next
		// start instead of overlapping it.
		this.executorService = Executors.newScheduledThreadPool(1);
		this.objectMapper = new ObjectMapper();
		this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	}

	@Override
	public void scheduleHeartbeat() {

		// A periodic task that throws would have all later runs suppressed, so sendHeartbeat
		// catches every Exception to keep the schedule alive.
		this.executorService.scheduleAtFixedRate(this::sendHeartbeat, HEARTBEAT_INIT_DELAY_IN_M, HEARTBEAT_SCHEDULE_IN_M, TimeUnit.MINUTES);
	}

	// The heartbeats end with the context (on restart the new context schedules its own).
	@PreDestroy
	public void stop() {
		// With the default executor policy, shutdown lets a running heartbeat finish but cancels
		// further periodic runs.
		this.executorService.shutdown();
	}

	@SuppressFBWarnings("REC_CATCH_EXCEPTION")
	private void sendHeartbeat() {

		logger.trace("Sende Heartbeat...");

		try {
			// Only printers whose enable flag is true are reported; disabled printers are dropped
			// before serialization.
			final List<PrinterStatusResponse> printers = this.printerService.getPrinterStatusList().stream().filter(PrinterStatusResponse::getEnable).collect(Collectors.toList());
			final IOPrintMqttHeartbeat heartbeat = new IOPrintMqttHeartbeat(this.timeService.calculateUptime());
			heartbeat.setPrinters(printers);
			// This status call also queries frp, jobs and IP configuration, but only version, IP
			// and reboot need are copied into the heartbeat.
			final StatusResponse systemStatus = statusInfoService.getSystemStatus();
			heartbeat.setVersion(systemStatus.getIoespaVersion());
			heartbeat.setIp(systemStatus.getIp());
			heartbeat.setNeedReboot(systemStatus.getNeedReboot());

			final String json = this.objectMapper.writeValueAsString(heartbeat);
			logger.debug("Heartbeat generated {}", json);
			// Failures while building, serializing or handing over the JSON are only logged, and
			// the next scheduled run tries again.
			this.mqttService.handleHeartbeat(json);
		} catch (Exception e) {
			logger.error("Heartbeat konnte nicht via MQTT verschickt werden", e);
		}
	}

}
