/*
 * Keeps a systemd watchdog alive by sending "WATCHDOG=1" datagrams over the Unix socket named in
 * NOTIFY_SOCKET. The datagrams repeat at half the period given in WATCHDOG_USEC. start() resolves
 * the socket address, connects the shared static socket and only then schedules sendWatchdog on a
 * single-thread scheduler, so each scheduled send finds a connected socket. stop() shuts the
 * scheduler down and closes that socket.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.helper.LoggerHelper;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.newsclub.net.unix.AFUNIXDatagramSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.slf4j.Logger;

public final class WatchdogService {

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();
    private static final String WATCHDOG_USEC = System.getenv("WATCHDOG_USEC");
    private static final String NOTIFY_SOCKET = System.getenv("NOTIFY_SOCKET");
    private static final Logger LOGGER = LoggerHelper.getLogger(WatchdogService.class);
    public static final int TO_MILLIS = 1000;

    private static AFUNIXSocketAddress socketAddress;
    private static AFUNIXDatagramSocket socket;

    private WatchdogService() {
    }

    public static void start() {
        LOGGER.info("Starting WatchdogService...");
        // Both variables must be set; otherwise nothing is scheduled and no socket is opened.
        if (WATCHDOG_USEC == null || NOTIFY_SOCKET == null) {
            LOGGER.warn("Not running under systemd with watchdog enabled.");
            return;
        }
        long intervalMicros = Long.parseLong(WATCHDOG_USEC);

        LOGGER.info("WatchdogService started with interval {} microseconds", intervalMicros);
        // Notify at half the watchdog interval
        long intervalMillis = (intervalMicros / TO_MILLIS) / 2;

        // Example: a WATCHDOG_USEC of 30000000 gives 30000000 / 1000 / 2 = 15000 ms between pings,
        // with integer division truncating.
        try {
            socketAddress = getSocketAddress();
            socket = AFUNIXDatagramSocket.newInstance();
            socket.connect(socketAddress);

            // An initial delay of zero sends the first ping at once.
            SCHEDULER.scheduleAtFixedRate(WatchdogService::sendWatchdog, 0, intervalMillis, TimeUnit.MILLISECONDS);
            LOGGER.info("🐶 WatchdogService started");
        } catch (IOException e) {
            LOGGER.error("Error starting WatchdogService", e);
        }
    }

    public static void stop() {
        LOGGER.error("Stopping WatchdogService!!!!");
        SCHEDULER.shutdown();
        if (socket != null) {
            socket.close();
        }
    }

    private static void sendWatchdog() {
        try {
            byte[] msg = "WATCHDOG=1".getBytes(StandardCharsets.UTF_8);

            // The socket was connected in start(), so the packet carries no destination address.
            socket.send(new DatagramPacket(msg, msg.length));
        } catch (IOException e) {
            LOGGER.error("Error sending watchdog packet", e);
        }
    }

    private static AFUNIXSocketAddress getSocketAddress() throws SocketException {
        File socketFile;
        // A leading "@" marks an abstract-namespace address, which is encoded by replacing "@"
        // with a NUL byte.
        if (NOTIFY_SOCKET.startsWith("@")) {
            //Abstract
            byte[] nulByte = new byte[]{0};
            socketFile = new File(new String(nulByte, StandardCharsets.UTF_8) + NOTIFY_SOCKET.substring(1));
        } else {
            //Real
            socketFile = new File(NOTIFY_SOCKET);
        }
        // This stores the address in the static field as well as returning it.
        socketAddress = AFUNIXSocketAddress.of(socketFile);
        return socketAddress;
    }
}
