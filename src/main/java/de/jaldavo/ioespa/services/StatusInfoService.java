/*
 * Builds a fresh status snapshot for the GUI on each getSystemStatus call by polling the MQTT,
 * time, version, HTTP alarm and configuration services. The MQTT configuration is read once in the
 * constructor. If it was null then, the status is ERROR and missingConfig is true for this bean's
 * whole lifetime. All timestamps go through one shared formatter, which formatTimestamp also uses.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.responses.status.ESystemStatus;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.config.ConfigurationService;
import de.jaldavo.ioespa.services.ioespa.HttpAlarmService;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Liefert Daten für die Status-Anzeige im GUI
 */
@Service
public class StatusInfoService {

    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final MqttService mqttService;
    private final TimeService timeService;
    /**
     * DateTimeFormatter is immutable and thread-safe, so one instance serves all calls. The fixed
     * zone renders Berlin time whatever the host zone is, e.g. epoch 0 becomes "1970-01-01
     * 01:00:00 CET".
     */
    private final DateTimeFormatter formatter = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss z")
            .withZone(ZoneId.of("Europe/Berlin"));
    private final MqttConfig mqttConfig;
    private final VersionService versionService;
    private final HttpAlarmService httpAlarmService;
    private final ConfigurationService configurationService;

    public StatusInfoService(MqttService mqttService,
                             TimeService timeService,
                             ConfigHolder configHolder,
                             VersionService versionService,
                             HttpAlarmService httpAlarmService,
                             ConfigurationService configurationService) {
        this.mqttService = mqttService;
        this.timeService = timeService;
        this.versionService = versionService;
        this.httpAlarmService = httpAlarmService;
        // Only the reference returned at construction is kept, so a different config object
        // supplied later by ConfigHolder is not seen here.
        mqttConfig = configHolder.getMqttConfig();
        this.configurationService = configurationService;
    }

    /**
     * Initialisiert und füllt StatusResponse und Unter-Objekte
     *
     * @return Fertig gefülltes StatusResponse Objekt
     */
    public StatusResponse getSystemStatus() {
        StatusResponse statusResponse = new StatusResponse();
        statusResponse.setStatus(getStatus());
        statusResponse.setStartingError(configurationService.isStartingError());
        // Uses the NTP-corrected clock (system time plus last offset), so it can differ from the
        // host clock.
        Instant current = Instant.ofEpochMilli(timeService.getAdjustedSystemTime());
        statusResponse.setCurrentTimestamp(getFormatter().format(current));
        statusResponse.setMqttConnected(mqttService.isConnected());
        statusResponse.setIoespaVersion(versionService.getCurrentVersion());
        statusResponse.setSpringVersion(versionService.getSpringVersion());
        statusResponse.setJavaVersion(versionService.getJavaVersion());
        // Without a config, mqttActive is left unset rather than forced to false.
        if(mqttConfig != null) {
            statusResponse.setMqttActive(mqttConfig.isMqttActive());
        }
        statusResponse.setHttpConfigured(httpAlarmService.isActive());
        statusResponse.setHttpEndpoint(httpAlarmService.getEndpoint());
        // lastSync stays 0 until a sync succeeds, so before that this shows the epoch, 1970-01-01
        // 01:00:00 CET.
        Instant lastSync = Instant.ofEpochMilli(timeService.getLastSync());
        statusResponse.setLastNtpSync(getFormatter().format(lastSync));

        try {
            // On Windows the local host's resolved address is used. Elsewhere the raw stdout of
            // hostname -I is stored unchanged, which can hold several space-separated addresses.
            if (System.getProperty("os.name").contains("Win")) {
                statusResponse.setIp(InetAddress.getLocalHost().getHostAddress());
            } else {
                Process proc = Runtime.getRuntime().exec("hostname -I ");
                statusResponse.setIp(new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }

        } catch (IOException e) {
            // Only traced; the IP field stays unset and the rest of the response is still
            // returned.
            logger.trace("Fehler beim Holen der IP-Adresse", e);
        }
        statusResponse.setUptime(timeService.calculateUptime());
        statusResponse.setMissingConfig(mqttConfig == null);
        return statusResponse;
    }

    /**
     * @return den Systemstatus
     */
    private ESystemStatus getStatus() {
        // OK needs a config, MQTT switched on and a live connection; any other combination yields
        // ERROR.
        if(mqttConfig == null) {
            return ESystemStatus.ERROR;
        }
        if(mqttConfig.isMqttActive() && mqttService.isConnected()) {
            return ESystemStatus.OK;
        }
        return ESystemStatus.ERROR;
    }

    private DateTimeFormatter getFormatter() {
        return formatter;
    }

    /**
     * @param timestamp Unix-Timestamp in ms
     * @return Formatierter String des timestamps
     */
    public String formatTimestamp(long timestamp) {
        // Negative input yields an empty string, e.g. -1 gives "", while 0 formats as the epoch.
        if(timestamp < 0) {
            return "";
        }
        return getFormatter().format(Instant.ofEpochMilli(timestamp));
    }
}
