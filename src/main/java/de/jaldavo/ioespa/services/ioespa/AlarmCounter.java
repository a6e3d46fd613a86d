/*
 * Holds two process-wide counters, one for alarms and one for heartbeats, both starting at 1. The
 * getters return the shared AtomicLong objects themselves.
 */
package de.jaldavo.ioespa.services.ioespa;

import java.util.concurrent.atomic.AtomicLong;

public class AlarmCounter {

    private static final AtomicLong ALARM = new AtomicLong(1);

    private static final AtomicLong HEARTBEAT = new AtomicLong(1);

    public static AtomicLong getAlarm() {
        return ALARM;
    }

    public static AtomicLong getHeartbeat() {
        return HEARTBEAT;
    }

}
