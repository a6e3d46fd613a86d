/*
 * Under the "espa" profile, takes alarm messages and dispatches each one on a background thread.
 * Every alarm is given the next value of the shared alarm counter on the calling thread. The task
 * then builds AlarmData with the adjusted system time, serialises it to JSON and sends it. It uses
 * HTTP when HttpAlarmService reports a configured host, and MQTT otherwise. Heartbeats are
 * forwarded only when HTTP is active.
 */
package de.jaldavo.ioespa.services.ioespa;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jaldavo.ioespa.data.alarm.AlarmData;
import de.jaldavo.ioespa.data.mqtt.ESubTopic;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.exceptions.FE2HttpException;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.TimeService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("espa")
public class AlarmService {

    private final Logger logger = LoggerHelper.getLogger(getClass());
    /**
     * The cached pool starts a new thread whenever none is idle, so concurrent alarms run in
     * parallel. They can finish in a different order than their counter values.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final MqttService mqttService;
    private final HttpAlarmService httpAlarmService;
    private final TimeService timeService;
    private final ObjectMapper objectMapper;

    @Autowired
    public AlarmService(MqttService mqttService, HttpAlarmService httpAlarmService, TimeService timeService) {
        this.mqttService = mqttService;
        this.httpAlarmService = httpAlarmService;
        this.timeService = timeService;
        this.objectMapper = new ObjectMapper();
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Does nothing when HTTP is inactive. An HTTP failure is only logged, and the caller sees no
     * exception.
     */
    public void handleHeartbeat() {
        try {
            if (httpAlarmService.isActive()) {
                httpAlarmService.handleHeartbeat();
            }
        } catch (FE2HttpException e) {
            logger.error(e.getLocalizedMessage(), e);
            logger.warn("Hearbeat konnte nicht via HTTP verschickt werden, nutze MQTT...");
        }
    }

    public void handleAlarm(String message, String port) {
        logger.debug("handleAlarm()");
        // The counter is taken before submitting, so numbers follow call order. For example, two
        // calls get 7 and 8 even if the task for 8 runs first.
        long counter = AlarmCounter.getAlarm().incrementAndGet();
        logger.debug("Aktueller Counter: {}", counter);
        Future<?> submitted = this.executor.submit(() -> {
            // The timestamp comes from when the task runs, not from when handleAlarm was called.
            AlarmData alarmData = new AlarmData(this.timeService.getAdjustedSystemTime(), message, port, counter);

            try {
                String payload = this.objectMapper.writeValueAsString(alarmData);
                logger.trace(payload);
                if (httpAlarmService.isActive()) {
                    logger.info("Verschicke Alarm via HTTP...");
                    // HttpAlarmService.handleAlarm catches its own exceptions and falls back to
                    // MQTT. Only a runtime exception from that fallback reaches the catch below.
                    httpAlarmService.handleAlarm(payload, counter);
                } else {
                    logger.info("Verschicke Alarm via MQTT...");
                    this.mqttService.handleAlarm(payload, ESubTopic.Alarm);
                }
            } catch (JsonProcessingException e) {
                logger.error("Fehler beim Konvertieren der AlarmData zur JSON", e);
            } catch (RuntimeException e) {
                logger.error("Fehler beim Versand des Alarms", e);
            }
            logger.debug("handleAlarm() abgeschlossen");
        });
        // The future is never awaited. JSON and send failures are logged inside the task; only a
        // java.lang.Error stays inside the future.
        logger.debug(submitted.toString());
    }
}
