package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.helper.LoggerHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Hält einen System-Timer, um die Laufzeit zu erhalten.
 *
 * Kann periodisch die Systemzeit mit einem NTP-Server synchronisieren.
 */
@Service
public class TimeService {

    private final long startTimestamp;
    private final Logger logger;
    /**
     * Milliseconds to add to System.currentTimeMillis(). It stays 0 until a sync succeeds and goes
     * back to 0 whenever a sync fails.
     */
    private long offset;
    private long lastSync;
    private boolean isSynced;
    private final ConfigHolder configHolder;
    public static final String DEFAULT_NTP = "pool.ntp.org";

    /**
     * erzeugt neuen Time-Service und startet den System-Timer
     */
    public TimeService(@Autowired ConfigHolder configHolder) {
        // Uptime is measured from the creation of this bean, not from JVM start.
        startTimestamp = System.currentTimeMillis();
        logger = LoggerHelper.getLogger(getClass());
        offset = 0;
        this.configHolder = configHolder;
    }

    /**
     * Synchronisiert die Systemzeit mit dem NTP-Server in regelmäßigen Abständen
     */
    @Scheduled(fixedRate = 240, initialDelay = 1 , timeUnit = TimeUnit.MINUTES) // Alle 4 Stunden, erste Ausführung 1 Minute nach Start
    public void periodicallySyncTime() {
        logger.trace("Starte Zeitsynchronisierung");
        syncTime();
        // The LED service is fetched from the context on every run instead of being injected.
        var led = IOEspaApplication.getApplicationContext().getBean(LedService.class);
        // The LED reflects only the result of the most recent sync attempt.
        led.setNtpLed(isSynced);
    }

    /**
     * Synchronisiert die Zeit mit dem NTP-Server. Ist der Server nicht erreichbar, wird nur
     * eine Warnung ausgegeben
     */
    @SuppressFBWarnings("REC_CATCH_EXCEPTION")
    private void syncTime() {
        final NTPUDPClient client = new NTPUDPClient();
        try {
            String ntpServer = getNtpServer();
            // Cannot fire while getNtpServer falls back to DEFAULT_NTP. It guards
            // against a blank value if that method changes.
            if(StringUtils.isBlank(ntpServer)) {
                logger.warn("Kein NTP-Server hinterlegt. Zeit-Synchronisation nicht möglich");
                return;
            }
            client.open();

            logger.info("Synchronisiere Zeit mit {}", ntpServer);
            final InetAddress hostAddr = InetAddress.getByName(ntpServer);
            // 10 s for both the connect default and the socket read, so an unreachable server
            // blocks this scheduled run for at most about that long per call.
            client.setDefaultTimeout(10000);
            client.setSoTimeout(10000);
            final TimeInfo info = client.getTime(hostAddr);
            info.computeDetails();

            // getOffset is null when computeDetails could not derive an offset from the response.
            final Long offsetValue = info.getOffset();
            if (offsetValue == null) {
                logger.warn("Offset konnte nicht geladen werden (null)");
                offset = 0L;
                isSynced = false;
                return;
            }
            offset = offsetValue;
            logger.trace("Zeit wurde synchronisiert, Offset: {}", offset);
            isSynced = true;
            // Recorded in corrected time, using the offset that was just set.
            lastSync = getAdjustedSystemTime();
        } catch (Exception e) {
            logger.warn("Zeit konnte nicht synchronisiert werden ({})", e.getLocalizedMessage());
            isSynced = false;
            offset = 0L;
        } finally {
            client.close();
        }
    }

    /**
     * @return true, wenn die Zeit mit dem NTP-Server synchronisiert wurde, false bei Fehler
     */
    public boolean isSynced() {
        return isSynced;
    }

    /**
     * @return letzter Zeitpunkt der Synchronisation in Millisekunden
     */
    public long getLastSync() {
        return lastSync;
    }

    /**
     * @return korrigierte Systemzeit
     */
    public long getAdjustedSystemTime() {
        // Example: system clock 1000000 ms and offset -250 gives 999750.
        return System.currentTimeMillis() + offset;
    }

    /**
     * @return Aktuell vergangene Laufzeit des Systems seit Start des Services als lesbarer Text
     */
    public String calculateUptime() {
        // Thresholds are inclusive and counts are truncated. 90 minutes gives "1 hour", 36 hours
        // gives "1 day", 59 seconds gives "59 seconds".
        Duration uptime = Duration.ofMillis(System.currentTimeMillis() - startTimestamp);
        if (!uptime.minus(Duration.ofDays(2)).isNegative()) {
            return String.format("%s days", uptime.toDays());
        } else if (!uptime.minus(Duration.ofDays(1)).isNegative()) {
            return String.format("%s day", uptime.toDays());
        } else if (!uptime.minus(Duration.ofHours(2)).isNegative()) {
            return String.format("%s hours", uptime.toHours());
        } else if (!uptime.minus(Duration.ofHours(1)).isNegative()) {
            return String.format("%s hour", uptime.toHours());
        } else if (!uptime.minus(Duration.ofMinutes(2)).isNegative()) {
            return String.format("%s minutes", uptime.toMinutes());
        } else if (!uptime.minus(Duration.ofMinutes(1)).isNegative()) {
            return String.format("%s minute", uptime.toMinutes());
        } else {
            return String.format("%s seconds", uptime.getSeconds());
        }
    }

    /**
     * Liefert den NTP-Server aus der Serverkonfiguration oder die Standardeinstellung
     *
     * @return NTP-Server
     */
    public String getNtpServer() {
        // A missing MQTT config and a blank configured server both fall back to DEFAULT_NTP.
        String ntp = configHolder.getMqttConfig() != null ? configHolder.getMqttConfig().getNtp() : DEFAULT_NTP;
        if (StringUtils.isBlank(ntp)) {
            return DEFAULT_NTP;
        }
        return ntp;
    }
}
