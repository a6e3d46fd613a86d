package de.jaldavo.ioespa.espa;

import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.espa.utils.AbstractPortInput;
import de.jaldavo.ioespa.espa.utils.SerialLogCollector;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * ESPA input on one serial port: the received bytes go to an EspaCommunicator, which answers the
 * master and raises the alarms.
 */
public class ESPAInput extends AbstractPortInput {

    private final SerialLogCollector serialLogCollector;

    /**
     * The field is volatile so the status getters can read it without the lock taken in
     * getEspaCommunicator.
     */
    private volatile EspaCommunicator espaCommunicator;

    /**
     * Keeps the given collector itself (the Spring bean), so the ESPA page shows what this input
     * sends and receives.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public ESPAInput(final EspaConfig espaConfig, final SerialLogCollector serialLogCollector) {
        super(espaConfig);
        this.serialLogCollector = serialLogCollector;
    }

    @Override
    protected void afterComStarted() {
        getEspaCommunicator();
    }

    /**
     * Data may arrive before afterComStarted ran; the communicator is then created here.
     */
    @Override
    protected void newDataAvailable(final byte[] bytes) {
        getEspaCommunicator().handleInput(bytes);
    }

    /**
     * Synchronized so that afterComStarted and an early newDataAvailable cannot create two
     * communicators for one port.
     */
    private synchronized EspaCommunicator getEspaCommunicator() {
        if (espaCommunicator == null) {
            espaCommunicator = new EspaCommunicator(getPortListener(), serialLogCollector);
        }
        return espaCommunicator;
    }

    public boolean hasEspaHeartbeat() {
        // Read the field once into a local, because it may be null or be set at the same time; a
        // second read could differ.
        final EspaCommunicator communicator = espaCommunicator;
        return communicator != null && communicator.hasEspaHeartbeat();
    }

    /**
     * @return Zeitpunkt des letzten ESPA-Heartbeats in ms seit 1970, -1 wenn noch keiner empfangen wurde
     */
    public long getLastHeartbeat() {
        final EspaCommunicator communicator = espaCommunicator;
        final LocalDateTime lastHeartbeat = communicator == null ? null : communicator.getLastHeartbeat();
        if (lastHeartbeat == null) {
            return -1L;
        }
        // LocalDateTime has no zone, so it is read as system default time to get epoch
        // milliseconds.
        return lastHeartbeat.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * @return Kopie der letzten Alarmtexte, leer solange der Port keine Daten geliefert hat
     */
    public List<String> getLastAlarms() {
        final EspaCommunicator communicator = espaCommunicator;
        // Return a copy, so callers never hold or change the communicator's own list.
        return communicator == null ? new ArrayList<>() : new ArrayList<>(communicator.getLastAlarmTexts());
    }
}
