/*
 * Routes heartbeats and alarms either to an HTTP endpoint or to MQTT, and uses HTTP whenever the
 * HTTP service reports itself active, that is, when it has a non-blank host. Each alarm is
 * numbered from a shared counter and carries the adjusted system time, the message and the source
 * port. It is serialized to JSON and handed to one channel. When the HTTP heartbeat attempt
 * throws, the heartbeat is sent over MQTT instead.
 */
package de.jaldavo.ioespa.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jaldavo.ioespa.data.alarm.AlarmData;
import de.jaldavo.ioespa.helper.exceptions.FE2HttpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlarmService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final MqttService mqttService;

    private final HttpAlarmService httpAlarmService;

    private final TimeService timeService;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    public AlarmService(final MqttService mqttService, final HttpAlarmService httpAlarmService, final TimeService timeService) {
        this.mqttService = mqttService;
        this.httpAlarmService = httpAlarmService;
        this.timeService = timeService;
    }

    /**
     * Never throws. An HTTP failure drops through to the MQTT attempt, and an MQTT failure is only
     * logged.
     */
    public void handleHeartbeat() {
        try {
            if (httpAlarmService.isActive()) {
                httpAlarmService.handleHeartbeat();
                return;
            }
        } catch (FE2HttpException e) {
            logger.error(e.getLocalizedMessage(), e);
            logger.warn("Hearbeat konnte nicht via HTTP verschickt werden, nutze MQTT...");
        }

        try {
            mqttService.handleHeartbeat();
        } catch (Exception e) {
            logger.error("Hearbeat konnte nicht via MQTT verschickt werden", e);
        }
    }

    public void handleAlarm(final String message, final String port) {
        logger.debug("handleAlarm()");

        // The number is taken before serialization, so a JSON failure still uses up a counter
        // value. The same value goes to HTTP as the alarm id.
        final long counter = AlarmCounter.ALARM.incrementAndGet();
        logger.debug("Aktueller Counter: {}", counter);
        final AlarmData alarmData = new AlarmData(timeService.getAdjustedSystemTime(), message, port, counter);
        try {
            final String payload = objectMapper.writeValueAsString(alarmData);
            logger.trace(payload);

            // HTTP errors need no fallback here, because HttpAlarmService.handleAlarm catches them
            // itself and passes the payload on to MQTT.
            if (httpAlarmService.isActive()) {
                logger.info("Verschicke Alarm via HTTP...");
                httpAlarmService.handleAlarm(payload, counter);
            } else {
                logger.info("Verschicke Alarm via MQTT...");
                mqttService.handleAlarm(payload);
            }

        } catch (JsonProcessingException e) {
            // If serialization fails, nothing is sent on either channel and the error is only
            // logged.
            logger.error("Fehler beim Konvertieren der AlarmData zur JSON", e);
        }
        logger.debug("handleAlarm() abgeschlossen");

    }

}
