/*
 * Holds the 50 most recent serial log entries in arrival order and drops the oldest when full; add
 * and getAll share the instance lock.
 */
package de.jaldavo.ioespa.espa.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SerialLogCollector {

    private static final int MAX_SIZE = 50;

    private final Deque<SerialLogEntry> logEntries = new ArrayDeque<>(MAX_SIZE);

    public synchronized void add(SerialLogEntry item) {
        // With 50 entries stored, the oldest is removed before appending, so after 51 adds the
        // buffer holds entries 2 to 51.
        if (logEntries.size() == MAX_SIZE) {
            logEntries.pollFirst();
        }

        logEntries.addLast(item);
    }

    /**
     * Returns a copy so callers cannot change the buffer; synchronized like add.
     */
    public synchronized List<SerialLogEntry> getAll() {
        return new ArrayList<>(logEntries);
    }

}
