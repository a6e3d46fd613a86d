package de.jaldavo.ioespa.shared;

import static org.assertj.core.api.Assertions.assertThat;

import alarmserver.AlarmServer;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.HttpAlarmConfig;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.StarterService;
import de.jaldavo.ioespa.services.TimeService;
import de.jaldavo.ioespa.services.config.HttpAlarmConfigService;
import de.jaldavo.ioespa.services.ioespa.AlarmService;
import de.jaldavo.ioespa.services.ioespa.EspaControlService;
import de.jaldavo.ioespa.services.ioespa.HttpAlarmService;

import java.io.File;
import java.net.BindException;
import java.net.CookieManager;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.awaitility.Awaitility;
import org.assertj.core.data.Offset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The espa program started as the README says (profile and port as system properties), unconfigured; the config
 * string is pasted over HTTP, then /restart: the program comes back connected to the broker, sends alarms and
 * heartbeats to the alarm-server stand-in by HTTP and syncs its time with the NTP server on 127.0.0.1 (a small one
 * started here when no other, e.g. chrony, serves there).
 */
@ExtendWith(OutputCaptureExtension.class)
class RestartTest {

    /**
     * The context started in startProgram. After a restart IOEspaApplication holds a different
     * one, and awaitRestart uses this reference to tell them apart.
     */
    private static ConfigurableApplicationContext context;
    /**
     * Static so stop can shut them down; each stays null if the test never got as far as starting
     * it.
     */
    private static AlarmServer server;
    private static DatagramSocket ntp;
    /**
     * The cookie manager keeps the session cookie, so the CSRF token read with GET belongs to the
     * same session as the later POST.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void startProgram() throws Exception {
        // Removes any earlier configuration so the program starts unconfigured.
        FileUtils.deleteQuietly(new File("config"));
        System.setProperty("spring.profiles.active", "espa");
        // Port 0 lets the server pick a free port, which uri() reads back from
        // `local.server.port`.
        System.setProperty("server.port", "0");
        // as IOEspaApplication.main, which would end the JVM on a failure
        context = SpringApplication.run(IOEspaApplication.class);
        // Fills the static applicationContext field by reflection because the program is not
        // started through main; getApplicationContext is polled later to detect the restart.
        ReflectionTestUtils.setField(IOEspaApplication.class, "applicationContext", context);
        // Starts the program's own services on this context.
        context.getBean(StarterService.class).init();
    }

    @AfterAll
    static void stop() throws Exception {
        // After a restart this is the new context, so the live one is stopped and closed, not the
        // original reference.
        ApplicationContext current = IOEspaApplication.getApplicationContext();
        if (current instanceof ConfigurableApplicationContext c && c.isActive()) {
            // The ESPA control service is stopped before the context closes.
            c.getBean(EspaControlService.class).stop();
            c.close();
        }
        // Cleared so later test classes do not see a closed context.
        ReflectionTestUtils.setField(IOEspaApplication.class, "applicationContext", null);
        System.clearProperty("spring.profiles.active");
        System.clearProperty("server.port");
        if (server != null) {
            server.stop();
        }
        if (ntp != null) {
            ntp.close();
        }
        // Removes the configuration written by the test.
        FileUtils.deleteQuietly(new File("config"));
    }

    @Test
    void restartAfterTheConfigStringBringsTheProgramBackConnected(CapturedOutput output) throws Exception {
        // Without configuration the broker connection is not up yet.
        assertThat(context.getBean(MqttService.class).isConnected()).isFalse();
        // unconfigured and without a host an alarm can't be sent: the failure is logged
        context.getBean(AlarmService.class).handleAlarm("Ohne Konfiguration", "COM1");
        // Sending runs asynchronously, so the test waits up to 10 s for the failure line in the
        // captured output.
        Awaitility.await().atMost(10, TimeUnit.SECONDS).until(() -> output.getOut().contains("Fehler beim Versand des Alarms"));
        server = new AlarmServer(Files.createTempDirectory("alarmserver").toFile());
        // Port 0 again; the chosen port is read later through httpPort().
        server.startHttp(0);
        // the page's form carries the CSRF token of the session
        Matcher token = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(send(HttpRequest.newBuilder(uri("/configString")).GET()).body());
        assertThat(token.find()).isTrue();
        // The config string is URL-encoded because the body is form-encoded and the string may
        // contain characters such as `+`, `=` or `&`.
        HttpResponse<String> posted = send(HttpRequest.newBuilder(uri("/configString"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("_csrf=" + token.group(1) + "&content=" + URLEncoder.encode(server.configString(), StandardCharsets.UTF_8))));
        // A redirect to `/status` means the config string was accepted.
        assertThat(posted.headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith("/status"));
        // Accepting the config string writes the private key file.
        assertThat(new File("config/keys/private.key")).isFile();
        Path properties = Path.of("config/config.properties");
        // In multiline mode `^ntp=.*$` matches the whole ntp line, and only the first one is
        // replaced. This must happen before the restart because the restarted program reads the
        // file.
        Files.writeString(properties, Files.readString(properties).replaceFirst("(?m)^ntp=.*$", "ntp=127.0.0.1"));
        startNtpServerUnlessOneRuns();

        // The response is not checked because the restart completes in the background, hence
        // awaitRestart.
        send(HttpRequest.newBuilder(uri("/restart")).GET());
        ApplicationContext restarted = awaitRestart();

        assertThat(restarted.getBean(MqttService.class).isConnected()).isTrue();
        HttpAlarmConfig host = new HttpAlarmConfig();
        // Points HTTP alarms at the server's actual port.
        host.setHost("http://127.0.0.1:" + server.httpPort());
        restarted.getBean(HttpAlarmConfigService.class).updateConfig(host);
        restarted.getBean(AlarmService.class).handleAlarm("Probealarm nach Neustart", "COM1");
        // poll waits up to 20 s and returns null on timeout, which fails the startsWith check.
        assertThat(server.received.poll(20, TimeUnit.SECONDS)).startsWith("HTTP alarm").contains("Probealarm nach Neustart");
        restarted.getBean(HttpAlarmService.class).handleHeartbeat();
        assertThat(server.received.poll(10, TimeUnit.SECONDS)).startsWith("HTTP heartbeat");

        TimeService time = restarted.getBean(TimeService.class);
        assertThat(time.getNtpServer()).isEqualTo("127.0.0.1");
        // Runs one sync directly instead of waiting for the schedule; the last sync time must then
        // be within 60 s of now.
        time.periodicallySyncTime();
        assertThat(time.isSynced()).isTrue();
        assertThat(time.getLastSync()).isCloseTo(System.currentTimeMillis(), Offset.offset(60_000L));
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port") + path);
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Every request carries HTTP Basic credentials admin:admin.
        String basic = Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        return http.send(request.header("Authorization", "Basic " + basic).build(), HttpResponse.BodyHandlers.ofString());
    }

    private ApplicationContext awaitRestart() throws InterruptedException {
        // 120 tries with a 500 ms pause give the restart up to 60 s.
        for (int i = 0; i < 120; i++) {
            ApplicationContext current = IOEspaApplication.getApplicationContext();
            // The restart is done once the current context is a different object from the first
            // one and is active.
            if (current != context && current instanceof ConfigurableApplicationContext c && c.isActive()) {
                return current;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("Programm kam nach dem Neustart nicht zurück");
    }

    /** Answers NTP requests on 127.0.0.1:123 with this machine's clock, if nothing else serves there. */
    private static void startNtpServerUnlessOneRuns() throws Exception {
        try {
            ntp = new DatagramSocket(new InetSocketAddress("127.0.0.1", NtpV3Packet.NTP_PORT));
        } catch (BindException e) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    // 48 bytes is the size of an NTP packet without extension fields.
                    DatagramPacket in = new DatagramPacket(new byte[48], 48);
                    ntp.receive(in);
                    // Taken right after receive so it can serve as the reply's receive timestamp.
                    TimeStamp received = TimeStamp.getCurrentTime();
                    NtpV3Impl request = new NtpV3Impl();
                    request.setDatagramPacket(in);
                    NtpV3Impl reply = new NtpV3Impl();
                    reply.setMode(NtpV3Packet.MODE_SERVER);
                    reply.setVersion(NtpV3Packet.VERSION_3);
                    reply.setStratum(8);
                    // Echoes the client's transmit time as the originate time, so the client can
                    // match the reply to its request and work out the offset.
                    reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                    reply.setReceiveTimeStamp(received);
                    // Set just before sending, so the client sees the server's processing time.
                    reply.setTransmitTime(TimeStamp.getCurrentTime());
                    DatagramPacket out = reply.getDatagramPacket();
                    // Replies to the address and port the request came from.
                    out.setSocketAddress(in.getSocketAddress());
                    ntp.send(out);
                }
            } catch (Exception e) {
                // socket closed at the end of the test
            }
        });
        // A daemon thread, so it cannot keep the JVM alive. The loop ends when stop closes the
        // socket and receive throws.
        thread.setDaemon(true);
        thread.start();
    }
}
