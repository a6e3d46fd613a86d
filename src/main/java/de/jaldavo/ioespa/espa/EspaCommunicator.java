/*
 * Parses a byte stream from a serial port and answers it, keeping the bytes not yet used in
 * currentData from one call to the next. Each input runs three passes in a fixed order. The first
 * finds new-message polls (1 ENQ 2 ENQ) and answers with ACK. The second finds heartbeats (2 ENQ)
 * and answers with EOT. The third collects frames from SOH through ETX plus one BCC byte into
 * messageArray. A complete frame is checksum-checked and acknowledged positively or negatively. If
 * it passes, an executor task records the alarm time and text and hands the text to AlarmService.
 */
package de.jaldavo.ioespa.espa;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.espa.utils.EspaState;
import de.jaldavo.ioespa.espa.utils.SerialLogCollector;
import de.jaldavo.ioespa.espa.utils.SerialLogEntry;
import de.jaldavo.ioespa.espa.utils.serial.PortListener;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.SignedByteHelper;
import de.jaldavo.ioespa.services.TimeService;
import de.jaldavo.ioespa.services.ioespa.AlarmService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;

/**
 * Each instance keeps the parsing state of one port; lastAlarm and lastAlarmTexts are written from
 * executor tasks, the other fields from the thread calling handleInputInternal.
 */
public class EspaCommunicator {

    /**
     * AKA "<STRG> C", AKA 0x03.
     */
    public static final int ETX = 0x03;

    /**
     * AKA "<STRG> D", AKA 0x04.
     */
    public static final int EOT = 0x04;

    /**
     * ASCII "1", AKA 0x31.
     */
    public static final int ASCII_1 = 0x31; // AKA "1"

    /**
     * ASCII "2", AKA 0x32.
     */
    public static final int ASCII_2 = 0x32; // AKA "2"

    /**
     * AKA "<STRG> E", AKA 0x05.
     */
    public static final int ENQ = 0x05;

    /**
     * Currently unused.
     */
    public static final int ENQ_OFFSET = 3;

    /**
     * Caps both currentData and messageArray; when a list grows past it after an input, that whole
     * list is cleared.
     */
    public static final int MAX_SIZE_OF_CACHE = 5000;
    /**
     * Each accepted alarm runs as its own task; a cached pool creates threads as needed.
     */
    @Getter
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * lastAlarmTexts keeps only this many of the newest texts.
     */
    public static final int MAX_ALARM_TEXTS = 10;
    /**
     * Used by hasEspaHeartbeat; a heartbeat exactly 10000 ms old still counts.
     */
    public static final int MAX_HEARTBEAT_DIFF_IN_MS = 10000; // 10 Sekunden
    @Getter
    private final PortListener port;
    @Getter
    private final Logger logger = LoggerHelper.getLogger(getClass().getSimpleName());
    /**
     * Replaced by a fresh list after each pass; holds leftovers, such as a poll split across two
     * reads, until the next call.
     */
    @Getter
    private List<Byte> currentData = new ArrayList<>();
    /**
     * Stays null until the first heartbeat.
     */
    @Getter
    private LocalDateTime lastHeartbeat;
    @Getter
    private @Setter
    long heartbeatCounter = 0L;
    /**
     * Stays -1 until the first alarm task runs; it then holds TimeService's adjusted system time.
     */
    @Getter
    private long lastAlarm = -1L;
    /**
     * Synchronized because executor tasks append to it while the getter can hand it to other
     * threads.
     */
    @Getter
    private final List<String> lastAlarmTexts = Collections.synchronizedList(new ArrayList<>());

    /**
     * Only checkForEndOfMessage changes it, and it persists across calls so a frame can span
     * several reads.
     */
    @Getter
    private EspaState state = EspaState.WAITING_FOR_ALARM;
    /**
     * Collects one frame from SOH through BCC and is cleared once that frame is handled.
     */
    @Getter
    private final List<Byte> messageArray = new ArrayList<>();
    @Getter
    private final SerialLogCollector serialLogCollector;

    /**
     * port may be null, in which case the send methods return without writing.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public EspaCommunicator(
            final PortListener port,
            final SerialLogCollector serialLogCollector //
    ) {
        this.port = port;
        this.serialLogCollector = serialLogCollector;
    }

    /**
     * The returned leftover list is not needed here, since currentData already holds it.
     */
    protected void handleInput(final byte[] buffer) {
        handleInputInternal(buffer);
    }

    /**
     * @return List of remaining bytes to process on further handling.
     */
    public List<Byte> handleInputInternal(final byte[] buffer) {
        final String receivedText = SignedByteHelper.convert(buffer);

        if (this.serialLogCollector != null) {
            this.serialLogCollector.add(SerialLogEntry.builder() //
                    .direction(SerialLogEntry.Direction.RECEIVE) //
                    .length(buffer.length) //
                    .message(receivedText) //
                    .build() //
            );
        }

        // Füge eingelesene Bytes dem Stack hinzu
        for (final byte b : buffer) {
            // New bytes go after the leftovers, so a "2" at the end of one read and an ENQ at the
            // start of the next are matched on the second call.
            currentData.add(b);
        }
        logger.info("[[{}]] Aktuelle Daten [{}]: {} ({})", state, currentData.size(), receivedText, //
                EspaLogMessageCreator.createEspaLog(currentData));
        if (!messageArray.isEmpty()) {
            logger.info("[[{}]] Aktuelle Message-Daten [{}]: {} ({})", state, messageArray.size(), receivedText, //
                    EspaLogMessageCreator.createEspaLog(messageArray));
        }

        // Check for new Message...
        currentData = checkForNewMessage(currentData.toArray(new Byte[0]));

        // Check for Espa-Heartbeat
        currentData = checkForHeartbeat(currentData.toArray(new Byte[0]));

        // Check for end of message...
        currentData = checkForEndOfMessage(currentData.toArray(new Byte[0]));

        // The three passes above must keep their order: polls are removed first, or the heartbeat
        // pass would treat the "2 ENQ" tail of "1 ENQ 2 ENQ" as a heartbeat and leave a stray "1".
        doSafetyCheckForTooLongMessages();

        // For input ending in "1 ENQ", those two bytes are returned and stay in currentData for
        // the next read.
        return currentData;
    }

    /**
     * A list over the cap is dropped whole, not trimmed, so a partial frame in messageArray is
     * lost.
     */
    private void doSafetyCheckForTooLongMessages() {
        if (currentData.size() > MAX_SIZE_OF_CACHE) {
            logger.error("FATAL: Size of currentData exceeded max allowed size of {}", MAX_SIZE_OF_CACHE);
            currentData.clear();
        }

        if (messageArray.size() > MAX_SIZE_OF_CACHE) {
            logger.error("FATAL: Size of messageArray exceeded max allowed size of {}", MAX_SIZE_OF_CACHE);
            messageArray.clear();
        }
    }

    private List<Byte> checkForEndOfMessage(final Byte[] buffer) {
        final ArrayList<Byte> byteArray = new ArrayList<>();
        for (int i = 0; i < buffer.length; i++) {
            final Byte byt = buffer[i];

            // The byte after ETX is the BCC; this check comes first, so a BCC that equals SOH or
            // ETX is still taken as the checksum.
            if (state == EspaState.END_OF_TEXT) {
                // BCC lasts only for this step; the same iteration resets state to
                // WAITING_FOR_ALARM.
                state = EspaState.BCC;
                messageArray.add(byt);
                final byte[] byteMessages = new byte[messageArray.size()];
                for (int ii = 0; ii < messageArray.size(); ii++) {
                    byteMessages[ii] = messageArray.get(ii);
                }
                final String message = SignedByteHelper.convert(byteMessages);

                handleMessage(byteMessages, message);

                // Cleared after handling so the next SOH starts an empty frame.
                messageArray.clear();

                // Fortfahren
                state = EspaState.WAITING_FOR_ALARM;
            } else if (byt == EEspaCallSign.SOH.getCallSignByte()) {
                // messageArray is not cleared here, so an SOH arriving mid-frame is appended after
                // the bytes already collected.
                logger.info("Start parsing message....");
                state = EspaState.RECEIVING;
                messageArray.add(byt);
            } else if (state == EspaState.RECEIVING && byt == ETX) {
                logger.info("Received End Of Text");
                state = EspaState.END_OF_TEXT;
                messageArray.add(byt);
            } else if (state == EspaState.WAITING_FOR_ALARM && byt == EOT) {
                // Da kein Start bereits erkannt wurde, wird dieses Zeichen übersprungen
                logger.info("Received EOT without start of message! Skipping it..");
            } else if (state == EspaState.RECEIVING) {
                messageArray.add(byt);
            } else {
                // Nicht zuordenbare Bytes verbleiben im Cache
                byteArray.add(byt);
            }
        }
        // Bytes outside any frame, other than a skipped EOT, are returned and stay in currentData
        // until used or cleared by the size cap.
        return byteArray;
    }

    /**
     * The bounds checks keep an incomplete poll at the end of the buffer, so it can be matched
     * once more bytes arrive; for example [1, ENQ, 2, ENQ, X] sends ACK and returns [X].
     */
    public ArrayList<Byte> checkForNewMessage(final Byte[] buffer) {
        final ArrayList<Byte> byteArray = new ArrayList<>();
        for (int i = 0; i < buffer.length; i++) {
            final Byte byt = buffer[i];
            if (byt == ASCII_1 && i + 1 <= buffer.length - 1) {

                final Byte nextByt = buffer[i + 1];
                if (nextByt == ENQ && i + 2 <= buffer.length - 1) {

                    final Byte nextPlus1Byt = buffer[i + 2];
                    if (nextPlus1Byt == ASCII_2 && i + 3 <= buffer.length - 1) {

                        final Byte nextPlus2Byt = buffer[i + 3];
                        if (nextPlus2Byt == ENQ) {
                            // Treffer! Wir haben ein New-Message!
                            logger.info("🔴 Neue Espa-Nachricht verfügbar!");

                            // Positive Acknowledge senden
                            sendAcknowledge(true);

                            // Überspringe die nächsten drei Zeichen für den nächsten Durchlauf
                            i += 3;
                            // The i += 3 and the loop's i++ together skip all four poll bytes.
                            continue;
                        }
                    }
                }
            }
            byteArray.add(byt);
        }
        return byteArray;
    }

    /**
     * For example [2, ENQ, 2] bumps heartbeatCounter, sends EOT and returns [2], since the last
     * "2" has no following byte yet.
     */
    public ArrayList<Byte> checkForHeartbeat(final Byte[] buffer) {
        final ArrayList<Byte> byteArray = new ArrayList<>();
        for (int i = 0; i < buffer.length; i++) {
            final Byte byt = buffer[i];
            if (byt == ASCII_2 && i + 1 <= buffer.length - 1) {

                final Byte nextByt = buffer[i + 1];
                if (nextByt == ENQ) {

                    heartbeatCounter++;
                    logger.debug("ESPA Heartbeat ({}) received! (2<ENQ>)", heartbeatCounter);
                    sendEndOfTransmission();

                    logger.debug("Heartbeat {} empfangen und bestätigt", heartbeatCounter);
                    // Set after the EOT reply; hasEspaHeartbeat reads it.
                    lastHeartbeat = LocalDateTime.now();

                    // Überspringe 1 Zeichen für den nächsten Durchlauf
                    i += 1;
                    continue;
                }
            }
            byteArray.add(byt);
        }
        return byteArray;
    }

    private void handleMessage(final byte[] rawMessage, String message) {
        try {
            logger.info("ESPA-Meldung erhalten (message): {}", message);
            logger.info("ESPA-Meldung erhalten (rawMessage): {}", new String(rawMessage, StandardCharsets.UTF_8));
            logger.info("ESPA-Meldung erhalten: {}", EspaLogMessageCreator.createEspaLog(message));

            // The check runs on the raw bytes, BCC included; on failure NEG_ACK is sent and no
            // alarm task is started.
            if (!ESPAHelper.isChecksumOK(rawMessage)) {
                logger.error("Prüfsumme nicht OK: {}", EspaLogMessageCreator.createEspaLog(message));
                sendAcknowledge(false);
                return;
            }

            // Alles im grünen Bereich, gebe OK
            sendAcknowledge(true);

            // The readable form stored and passed on shows control bytes as call-sign names and
            // the BCC as a number in brackets, e.g. "[42]".
            message = EspaLogMessageCreator.createEspaLog(message);
            // The lambda below needs an effectively final variable, and message was reassigned.
            final String finalMessage = message; // Please Java...

            // Parse Message und erstelle Alarm...
            final Future<?> future = executor.submit(() -> {
                // Runs on an executor thread; TimeService and AlarmService are fetched from the
                // application context each time.
                logger.info("Verarbeite Alarm ({})...", finalMessage);

                // Aktualisiere Zeitstempel letzter Alarm
                lastAlarm = IOEspaApplication.getApplicationContext().getBean(TimeService.class).getAdjustedSystemTime();
                lastAlarmTexts.add(finalMessage);
                // Removing index 0 drops the oldest text, keeping the newest ten.
                if (lastAlarmTexts.size() > MAX_ALARM_TEXTS) {
                    lastAlarmTexts.remove(0);
                }

                logger.info("Aktualisiere Zeitstempel letzter Alarm: {}", lastAlarm);
                IOEspaApplication.getApplicationContext().getBean(AlarmService.class).handleAlarm(finalMessage, port.getName());
                logger.info("Alarmverarbeitung abgeschlossen");
            });

            // The future is not awaited, so the catch below covers only work up to submission; an
            // exception inside the task stays in the Future.
            logger.debug("Future: {}", future.hashCode());

        } catch (final Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Answers a heartbeat with a single EOT byte and logs it as sent.
     */
    private void sendEndOfTransmission() {
        if (port == null) {
            // Serielle Schnittstelle nicht definiert!
            return;
        }
        logger.debug("Sende EndOfTransmission");

        final byte[] toSend = {EEspaCallSign.EOT.getCallSignByte()};
        port.send(toSend);
        this.serialLogCollector.add(SerialLogEntry.builder() //
                .direction(SerialLogEntry.Direction.SEND) //
                .length(toSend.length) //
                .message(new String(toSend, StandardCharsets.UTF_8)) //
                .build() //
        );
        logger.debug("EndOfTransmission gesendet");
    }

    /**
     * Sends a one-byte ACK or NEG_ACK and records it in the serial log.
     */
    private void sendAcknowledge(final boolean isPositive) {
        if (port == null) {
            // Serielle Schnittstelle nicht definiert!
            return;
        }

        if (isPositive) {
            final byte[] toSend = {EEspaCallSign.ACK.getCallSignByte()};
            port.send(toSend);
            this.serialLogCollector.add(SerialLogEntry.builder() //
                    .direction(SerialLogEntry.Direction.SEND) //
                    .length(toSend.length) //
                    .message(new String(toSend, StandardCharsets.UTF_8)) //
                    .build() //
            );
            logger.debug("OK Acknowledge gesendet");
        } else {
            final byte[] toSend = {EEspaCallSign.NEG_ACK.getCallSignByte()};
            port.send(toSend);
            this.serialLogCollector.add(SerialLogEntry.builder() //
                    .direction(SerialLogEntry.Direction.SEND) //
                    .length(toSend.length) //
                    .message(new String(toSend, StandardCharsets.UTF_8)) //
                    .build() //
            );
            logger.debug("NOK Negative Acknowledge gesendet");
        }
    }

    /**
     * @return true wenn ein Heartbeat in den letzten 10 Sekunden empfangen wurde, false andernfalls
     */
    public boolean hasEspaHeartbeat() {
        if (lastHeartbeat == null) {
            return false; // kein Heartbeat bisher erkannt, also definitiv falsch
        }

        // If the clock moves back, diff is negative and the method still returns true.
        final long diff = Duration.between(lastHeartbeat, LocalDateTime.now()).toMillis();
        return diff <= MAX_HEARTBEAT_DIFF_IN_MS;
    }
}
