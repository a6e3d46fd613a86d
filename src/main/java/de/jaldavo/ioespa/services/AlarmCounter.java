package de.jaldavo.ioespa.services;

import java.util.concurrent.atomic.AtomicLong;

public class AlarmCounter {

    public static AtomicLong ALARM = new AtomicLong(1);

    public static AtomicLong HEARTBEAT = new AtomicLong(1);

}
